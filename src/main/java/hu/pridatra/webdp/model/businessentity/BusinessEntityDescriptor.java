/*
 * Persists and audits the configuration of one business entity class, and takes part in XStream
 * export. There, fields marked XStreamOmitField are skipped, and the module, parent, owner and
 * document code base are written through AuditedEntityConverter. generateId builds the id from the
 * module id and reference name unless an id is already set. getJavaClass loads the class named by
 * javaType on first use and caches it until setJavaType clears it. Several Boolean getters turn a
 * null field into a fixed default, while the others return the stored value as is.
 */
package hu.pridatra.webdp.model.businessentity;

import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.util.BaseException;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Üzleti entitás leíró: egy üzleti entitás osztály (javaType) konfigurációja. A leíró azonosítója a
 * modul azonosítója és a referencia név, pl. "wdp/CommentEntity". A mezőit a
 * BusinessEntityDescriptorItem-ek írják le.
 */
@Entity
@Audited
@Table(name = "wdp_business_entity_descr")
@WebdpModule(value = "wdp", defaultLabel = "Üzleti entitás")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
@RuleReferenced
public class BusinessEntityDescriptor extends ModuleSpecificEntity {

    /**
     * Az üzleti entitás fajtája: adatbázisban tárolt vagy egyedi adatforrású.
     */
    public static enum BusinessEntityType {
        /**
         * Written by constant name because the type field uses EnumType.STRING, so renaming a
         * constant leaves stored rows that no longer map, while adding or reordering constants
         * changes nothing stored.
         */
        DB_ENTITY, CUSTOM_ENTITY
    }

    /**
     * Required by the not-null join column. generateId reads this module's id, so a descriptor
     * without an id must have its module set before the id is generated.
     */
    @ManyToOne
    @JoinColumn(name = "business_module_entity", nullable = false)
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Üzleti modul", editable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessModuleEntity businessModuleEntity;

    /**
     * The descriptor of the Java superclass; null for a root entity.
     */
    @ManyToOne
    @JoinColumn(name = "fk_parent_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Szülő entitás", editable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor parent;

    /**
     * Inverse side of parent, so adding to this set alone persists nothing.
     */
    @XStreamOmitField
    @OneToMany(mappedBy = "parent")
    private Set<BusinessEntityDescriptor> childBusinessEntities = new HashSet<>();

    /**
     * The owning entity of an associated entity (AssociatedEntity annotation); null otherwise.
     */
    @ManyToOne
    @JoinColumn(name = "fk_owner_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Tulajdonos entitás", editable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor owner;

    /**
     * Fully qualified class name handed to Class.forName by getJavaClass; required and at most 400
     * characters. Change it through setJavaType, which also drops the cached class.
     */
    @Column(name = "java_type", length = 400, nullable = false)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Java osztály", editable = false)
    private String javaType;

    /**
     * Loaded from javaType on first use.
     */
    @Transient
    @XStreamOmitField
    private transient Class<?> javaClass;

    /**
     * Null until set, as the field has no initialiser; the getter returns it unchanged.
     */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Típus", editable = false)
    private BusinessEntityType type;

    /**
     * Starts false in a new instance and its getter returns the field unchanged; with field access
     * a loaded null column replaces the initial value, so callers can still get null.
     */
    @Column(name = "system_entity")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Rendszer entitás", editable = false)
    private Boolean systemEntity = false;

    /**
     * Has no Column annotation, so JPA maps it as a basic column named by the default naming; the
     * getter turns null into false.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Dinamikus mezők", editable = false)
    private Boolean dynamicFieldCapable = false;

    /**
     * Starts true in a new instance; getActive treats anything but an explicit FALSE as active, so
     * a null column also counts as active.
     */
    @Column(name = "active")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Aktív")
    private Boolean active = true;

    /**
     * Set from the WebdpModule annotation when the descriptor is built from the class.
     */
    @Column(name = "from_common_codebase")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Common codebase", editable = false)
    private Boolean fromCommonCodebase = false;

    /**
     * Starts false; getWorkflowEntity turns a null column into false.
     */
    @Column(name = "workflow_entity")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Munkafolyamat entitás")
    private Boolean workflowEntity = false;

    /**
     * Starts false, but getEnableAuditLog returns the stored value, so a null column reaches
     * callers as null.
     */
    @Column(name = "enable_audit_log")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Audit napló")
    private Boolean enableAuditLog = false;

    /**
     * The field and getter are spelled Auditlog while the column is enable_viewed_audit_log; the
     * getter turns null into false.
     */
    @Column(name = "enable_viewed_audit_log")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Megtekintés naplózása")
    private Boolean enableEntityViewedAuditlog = false;

    /**
     * Dotted property path from the entity to its partner (client), e.g. "order.customer".
     */
    @Column(name = "client_definition")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Ügyfél útvonal")
    private String clientDefinition;

    /**
     * Free text of at most 400 characters, stored and returned unchanged.
     */
    @Column(name = "custom_icon_key", length = 400)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Ikon")
    private String customIconKey;

    /**
     * At most 360 characters, the same limit used by the other page, component, filter and
     * progress bar columns below.
     */
    @Column(name = "default_page", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Alapértelmezett felületsablon")
    private String defaultPage;

    @Column(name = "selector_page", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Választó felületsablon")
    private String selectorPage;

    @Column(name = "system_fields_page", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Rendszermezők felületsablon")
    private String systemFieldsPage;

    @Column(name = "offline_mobile_page", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Offline mobil felületsablon")
    private String offlineMobilePage;

    /**
     * Starts false; its getter returns the stored value unchanged, null included.
     */
    @Column(name = "offline_saving")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Offline mentés")
    private Boolean offlineSaving = false;

    @Column(name = "quick_edit_component", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Gyorsszerkesztő komponens")
    private String quickEditComponent;

    /**
     * Id of the entity filter that limits the entities shown to a user.
     */
    @Column(name = "user_filter", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Felhasználói adatszűrő")
    private String userFilter;

    /**
     * Id of the default progress bar.
     */
    @Column(name = "progress_bar", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Folyamatjelző")
    private String progressBar;

    /**
     * Its getter carries no RuleReferenceMethod annotation, unlike the page and task identifier
     * rule names below.
     */
    @Column(name = "progress_bar_selector_rule")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Folyamatjelző választó szabály")
    private String progressBarSelectorRuleName;

    /**
     * No length is given, so the JPA default of 255 characters applies, as it does for the other
     * two rule name columns.
     */
    @Column(name = "page_identifier_rule")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Felület azonosító szabály")
    private String pageIdentifierRuleName;

    @Column(name = "task_identifier_rule")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feladat azonosító szabály")
    private String taskIdentifierRuleName;

    /**
     * The descriptor of the documents attached to this entity; null means DocumentEntity.
     */
    @Column(name = "document_descr_id", length = 360)
    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Dokumentum entitás")
    private String documentBusinessEntityDescriptorId;

    /**
     * The descriptor of the report documents; null falls back to the document descriptor.
     */
    @Column(name = "report_document_descr_id", length = 360)
    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Riport dokumentum entitás")
    private String reportDocumentBusinessEntityDescriptorId;

    /**
     * Code base of the document types of the entity's documents.
     */
    @ManyToOne
    @JoinColumn(name = "fk_document_code_base")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Dokumentum típus kódtár")
    @XStreamConverter(AuditedEntityConverter.class)
    private CodeBase documentCodeBase;

    /**
     * First of ten string columns with identical mapping and plain accessors; none sets a length,
     * so each one is limited to the JPA default of 255 characters.
     */
    @Column(name = "custom_field1")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 1")
    private String customField1;

    @Column(name = "custom_field2")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 2")
    private String customField2;

    @Column(name = "custom_field3")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 3")
    private String customField3;

    @Column(name = "custom_field4")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 4")
    private String customField4;

    @Column(name = "custom_field5")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 5")
    private String customField5;

    @Column(name = "custom_field6")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 6")
    private String customField6;

    @Column(name = "custom_field7")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 7")
    private String customField7;

    @Column(name = "custom_field8")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 8")
    private String customField8;

    @Column(name = "custom_field9")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 9")
    private String customField9;

    @Column(name = "custom_field10")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi mező 10")
    private String customField10;

    /**
     * Kept in its own table and saved by the business entity manager after the descriptor.
     */
    @Transient
    @XStreamOmitField
    private BusinessEntityParameter businessEntityParameter;

    /**
     * An existing id always wins. Otherwise the id is the module id, a "/" and the reference
     * name, e.g. module "wdp" and reference name "CommentEntity" give "wdp/CommentEntity". The
     * module must be set when there is no id.
     */
    @Override
    public String generateId() {
        // An id that is already set is returned unchanged, so a stored or imported descriptor
        // keeps its id even if its module or reference name changes later.
        if (getId() != null) {
            return getId();
        }
        // String concatenation turns a null reference name into the text null, e.g. module "wdp"
        // gives "wdp/null"; a null module throws NullPointerException here.
        return businessModuleEntity.getId() + "/" + getReferenceName();
    }

    /**
     * The Java class named by javaType. Raw, so it can be passed where the entity class of a
     * given kind is expected.
     *
     * @throws BaseException if the class cannot be loaded
     */
    @SuppressWarnings("rawtypes")
    public Class getJavaClass() {
        // The cache is transient and omitted from XStream, so after Java deserialization or an
        // XStream import it is null and the class is loaded again on the next call.
        if (javaClass == null) {
            try {
                // Resolved with the class loader of this class; a null javaType makes
                // Class.forName throw NullPointerException, which is not wrapped.
                javaClass = Class.forName(javaType);
            } catch (ClassNotFoundException e) {
                // Turns the checked exception into an unchecked BaseException that names the
                // descriptor id and the class name that failed to load.
                throw new BaseException("Java class of business entity descriptor '" + getId() + "' not found: " + javaType, e);
            }
        }
        return javaClass;
    }

    public String getNameUniv() {
        // Same value as getDisplayNameUniv, exposed under a second property name.
        return getDisplayNameUniv();
    }

    public BusinessModuleEntity getBusinessModuleEntity() {
        return businessModuleEntity;
    }

    public void setBusinessModuleEntity(BusinessModuleEntity businessModuleEntity) {
        this.businessModuleEntity = businessModuleEntity;
    }

    public BusinessEntityDescriptor getParent() {
        return parent;
    }

    public void setParent(BusinessEntityDescriptor parent) {
        this.parent = parent;
    }

    public Set<BusinessEntityDescriptor> getChildBusinessEntities() {
        // Returns the set itself rather than a copy; to persist a child, set its parent, since
        // this side is not written.
        return childBusinessEntities;
    }

    public BusinessEntityDescriptor getOwner() {
        return owner;
    }

    public void setOwner(BusinessEntityDescriptor owner) {
        this.owner = owner;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
        // Drops the cached class, so the next getJavaClass call loads the new name instead of
        // returning the old class.
        this.javaClass = null;
    }

    public BusinessEntityType getType() {
        return type;
    }

    public void setType(BusinessEntityType type) {
        this.type = type;
    }

    public Boolean getSystemEntity() {
        return systemEntity;
    }

    public void setSystemEntity(Boolean systemEntity) {
        this.systemEntity = systemEntity;
    }

    /**
     * Null reads as false.
     */
    public Boolean getDynamicFieldCapable() {
        // Never returns null: only Boolean.TRUE gives true, so both null and false give false.
        return Boolean.TRUE.equals(dynamicFieldCapable);
    }

    public void setDynamicFieldCapable(Boolean dynamicFieldCapable) {
        this.dynamicFieldCapable = dynamicFieldCapable;
    }

    /**
     * Null reads as true, as for a descriptor that was never deactivated.
     */
    public Boolean getActive() {
        // Never returns null: only Boolean.FALSE gives false, e.g. null gives true.
        return !Boolean.FALSE.equals(active);
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Null reads as false.
     */
    public Boolean getFromCommonCodebase() {
        return Boolean.TRUE.equals(fromCommonCodebase);
    }

    public void setFromCommonCodebase(Boolean fromCommonCodebase) {
        this.fromCommonCodebase = fromCommonCodebase;
    }

    /**
     * Null reads as false.
     */
    public Boolean getWorkflowEntity() {
        return Boolean.TRUE.equals(workflowEntity);
    }

    public Boolean getEnableAuditLog() {
        // Returns the stored value as is, null included, unlike the normalising getters around it.
        return enableAuditLog;
    }

    /**
     * Null reads as false.
     */
    public Boolean getEnableEntityViewedAuditlog() {
        return Boolean.TRUE.equals(enableEntityViewedAuditlog);
    }

    public String getClientDefinition() {
        return clientDefinition;
    }

    public String getCustomIconKey() {
        return customIconKey;
    }

    public String getDefaultPage() {
        return defaultPage;
    }

    public String getSelectorPage() {
        return selectorPage;
    }

    public String getSystemFieldsPage() {
        return systemFieldsPage;
    }

    public String getOfflineMobilePage() {
        return offlineMobilePage;
    }

    public Boolean getOfflineSaving() {
        // Returns the stored value as is, so a null column comes back as null.
        return offlineSaving;
    }

    public String getQuickEditComponent() {
        return quickEditComponent;
    }

    public String getUserFilter() {
        return userFilter;
    }

    public String getProgressBar() {
        return progressBar;
    }

    public String getProgressBarSelectorRuleName() {
        return progressBarSelectorRuleName;
    }

    /**
     * Annotated as holding a page identifier rule by its reference name; the setter stores the
     * value without checking that such a rule exists.
     */
    @RuleReferenceMethod(referenceType = RuleReferenceMethod.ReferenceType.PAGE_IDENTIFIER_RULE, referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME)
    public String getPageIdentifierRuleName() {
        return pageIdentifierRuleName;
    }

    /**
     * Same marker for the task identifier rule, using the HUMANKTASK_IDENTIFIER_RULE constant as
     * declared.
     */
    @RuleReferenceMethod(referenceType = RuleReferenceMethod.ReferenceType.HUMANKTASK_IDENTIFIER_RULE, referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME)
    public String getTaskIdentifierRuleName() {
        return taskIdentifierRuleName;
    }

    public String getDocumentBusinessEntityDescriptorId() {
        return documentBusinessEntityDescriptorId;
    }

    public String getReportDocumentBusinessEntityDescriptorId() {
        return reportDocumentBusinessEntityDescriptorId;
    }

    public CodeBase getDocumentCodeBase() {
        return documentCodeBase;
    }

    public void setDocumentCodeBase(CodeBase documentCodeBase) {
        this.documentCodeBase = documentCodeBase;
    }

    public String getCustomField1() {
        return customField1;
    }

    public void setCustomField1(String customField1) {
        this.customField1 = customField1;
    }

    public String getCustomField2() {
        return customField2;
    }

    public void setCustomField2(String customField2) {
        this.customField2 = customField2;
    }

    public String getCustomField3() {
        return customField3;
    }

    public void setCustomField3(String customField3) {
        this.customField3 = customField3;
    }

    public String getCustomField4() {
        return customField4;
    }

    public void setCustomField4(String customField4) {
        this.customField4 = customField4;
    }

    public String getCustomField5() {
        return customField5;
    }

    public void setCustomField5(String customField5) {
        this.customField5 = customField5;
    }

    public String getCustomField6() {
        return customField6;
    }

    public void setCustomField6(String customField6) {
        this.customField6 = customField6;
    }

    public String getCustomField7() {
        return customField7;
    }

    public void setCustomField7(String customField7) {
        this.customField7 = customField7;
    }

    public String getCustomField8() {
        return customField8;
    }

    public void setCustomField8(String customField8) {
        this.customField8 = customField8;
    }

    public String getCustomField9() {
        return customField9;
    }

    public void setCustomField9(String customField9) {
        this.customField9 = customField9;
    }

    public String getCustomField10() {
        return customField10;
    }

    public void setCustomField10(String customField10) {
        this.customField10 = customField10;
    }

    public BusinessEntityParameter getBusinessEntityParameter() {
        return businessEntityParameter;
    }

    /**
     * Stored only in memory, as the field is transient for JPA and omitted from XStream; it is
     * persisted only by the separate save described on the field.
     */
    public void setBusinessEntityParameter(BusinessEntityParameter businessEntityParameter) {
        this.businessEntityParameter = businessEntityParameter;
    }

    /**
     * These setters sit apart from their getters but, like the others, store their argument
     * without checks.
     */
    public void setWorkflowEntity(Boolean workflowEntity) {
        this.workflowEntity = workflowEntity;
    }

    public void setEnableAuditLog(Boolean enableAuditLog) {
        this.enableAuditLog = enableAuditLog;
    }

    public void setEnableEntityViewedAuditlog(Boolean enableEntityViewedAuditlog) {
        this.enableEntityViewedAuditlog = enableEntityViewedAuditlog;
    }

    public void setClientDefinition(String clientDefinition) {
        this.clientDefinition = clientDefinition;
    }

    public void setCustomIconKey(String customIconKey) {
        this.customIconKey = customIconKey;
    }

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    public void setSelectorPage(String selectorPage) {
        this.selectorPage = selectorPage;
    }

    public void setSystemFieldsPage(String systemFieldsPage) {
        this.systemFieldsPage = systemFieldsPage;
    }

    public void setOfflineMobilePage(String offlineMobilePage) {
        this.offlineMobilePage = offlineMobilePage;
    }

    public void setOfflineSaving(Boolean offlineSaving) {
        this.offlineSaving = offlineSaving;
    }

    public void setQuickEditComponent(String quickEditComponent) {
        this.quickEditComponent = quickEditComponent;
    }

    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    public void setProgressBar(String progressBar) {
        this.progressBar = progressBar;
    }

    public void setProgressBarSelectorRuleName(String progressBarSelectorRuleName) {
        this.progressBarSelectorRuleName = progressBarSelectorRuleName;
    }

    public void setPageIdentifierRuleName(String pageIdentifierRuleName) {
        this.pageIdentifierRuleName = pageIdentifierRuleName;
    }

    public void setTaskIdentifierRuleName(String taskIdentifierRuleName) {
        this.taskIdentifierRuleName = taskIdentifierRuleName;
    }

    public void setDocumentBusinessEntityDescriptorId(String documentBusinessEntityDescriptorId) {
        this.documentBusinessEntityDescriptorId = documentBusinessEntityDescriptorId;
    }

    public void setReportDocumentBusinessEntityDescriptorId(String reportDocumentBusinessEntityDescriptorId) {
        this.reportDocumentBusinessEntityDescriptorId = reportDocumentBusinessEntityDescriptorId;
    }

    /**
     * The id, so a descriptor written into a text gives its id there.
     */
    @Override
    public String toString() {
        // Returns getId without calling generateId, so a descriptor whose id is not set yet gives
        // null, and string concatenation then shows the text null.
        return getId();
    }
}
