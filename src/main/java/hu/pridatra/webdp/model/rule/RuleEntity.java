/*
 * JPA-mapped, Envers-audited record of one business rule that belongs to a parent
 * BusinessEntityDescriptor. It stores the rule text, optional prefix, template and postfix texts,
 * a decision-table structure as XML, an uploaded resource file with its metadata, and compiled
 * rule bytes. Until an id is assigned, generateId derives one from the parent's id and the
 * reference name. getPreviousElement rebuilds the parent from the first two segments of that id,
 * so breadcrumb navigation depends on this id format. getStateMachineBuilder extends the default
 * machine with five transitions that loop on CREATED, and getStateMachine then adjusts the
 * inherited delete and redefine transitions and the CREATED page rule.
 */
package hu.pridatra.webdp.model.rule;

import com.google.common.base.Joiner;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.OverwritableEntity;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

@Entity
@Audited
@Table(name = "WDP_rule")
@WebdpModule(value = "wdp", defaultLabel = "Üzleti Szabály")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class RuleEntity extends ModuleSpecificEntity implements
        BreadcrumbElement, BusinessEntityDescriptorAware, OverwritableEntity {
    /**
     * Main rule text, stored as a LOB so its length is not limited by an ordinary string column.
     */
    @Lob
    @Column(name = "ruleContent")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Szabály")
    private String ruleContent;

    /**
     * Edit mode of the rule (technical, decision table or file based). It is persisted by constant
     * name, so reordering RuleEntityType constants keeps stored rows valid, while renaming a
     * constant would not.
     */
    @Column(name = "structuretype")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Szerkesztés típusa")
    private RuleEntityType structureType;

    /**
     * Backs getOverwritten for OverwritableEntity and defaults to false. It is marked non-editable
     * and non-configurable, so only code sets it; the field and column spelling must stay in step
     * with the getter and setter.
     */
    @Column(name = "overwride")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt", editable = false, configurable = false)
    private Boolean overwride = false;

    /**
     * Decision-table layout kept as XML text in a LOB and marked NotEntityItem, unlike the
     * labelled fields around it.
     */
    @Lob
    @Column(name = "dectable_structure")
    @NotEntityItem
    private String decisionTableStructureXML;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Mvel?")
    private Boolean mvel = true;

    /**
     * Rule kind from RuleType, stored by constant name under the default column name.
     */
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Szabály típus")
    private RuleType type;

    /**
     * Contents of the uploaded file. Lazy fetching of a basic attribute is only a hint to the JPA
     * provider, so the bytes may still load together with the entity.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @NotEntityItem
    @Column(name = "resource_file")
    private byte[] resourceBytes;

    /**
     * Name of the file held in resourceBytes; marked editable = false, so it is filled through the
     * setter rather than on the form.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feltöltött fájl neve", editable = false)
    @Column(name = "resource_file_name")
    private String resourceFileName;

    /**
     * Upload moment stored as TIMESTAMP, so both the date and the time of day are kept; it is
     * read-only on the form like the file name.
     */
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Feltöltés ideje", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "resource_file_upload_time")
    private Date resourceFileUploadTime;

    /**
     * Login name of the uploading user, read-only on the form;
     * setResourceFileUploaderUserLoginName fills it.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feltöltő felhasználó", editable = false)
    @Column(name = "resource_file_uploader_user")
    private String resourceFileUploaderUserLoginName;

    /**
     * Prefix, template and postfix are three separate LOB texts; nothing in this class combines
     * them with ruleContent.
     */
    @Lob
    @Column(name = "rule_content_prefix")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Prefix")
    private String ruleContentPrefix;

    @Lob
    @Column(name = "rule_content_template")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Sablon")
    private String ruleContentTemplate;

    @Lob
    @Column(name = "rule_content_postfix")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Postfix")
    private String ruleContentPostfix;

    /**
     * Name of the workbook sheet to import, explicitly editable.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Importálandó munkafüzet", editable = true)
    @Column(name = "sheet_name")
    private String sheetName;

    /**
     * New instances start at 2; rows loaded from the database take the column value, which can be
     * null because the type is Integer.
     */
    @Column(name = "rule_definition_rownum")
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Definíciós sorszám")
    private Integer definitionRowNumber = 2;

    /**
     * Required owner of the rule (the foreign key is not nullable). generateId also depends on it
     * while id is null. XStream serializes it through AuditedEntityConverter.
     */
    @ManyToOne
    @JoinColumn(name = "fk_parent_business_entity_id", nullable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor parentBusinessEntity;

    /**
     * Defaults to false for new instances.
     */
    @Column(name = "runnable")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Futóképes")
    private Boolean runnable = false;

    /**
     * Read-only on the form; getFromCommonCodebase reports a null value as false.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Common codebase", editable = false)
    @Column(name = "from_common_codebase")
    private Boolean fromCommonCodebase = false;

    /**
     * Compiled form of the rule, lazily fetched and excluded from Envers revisions, so audit
     * history never holds these bytes.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @NotEntityItem
    @Column(name = "compiled_rule")
    @NotAudited
    private byte[] compiledRule;

    /**
     * Defaults to true for new instances, but the getter turns a null read from the database into
     * false rather than into this default.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Szabály tartalom mentése")
    @Column(name = "store_file_based_rule_content")
    private Boolean storeFileBasedRuleContent = true;

    /**
     * Default constructor
     */
    public RuleEntity() {
    }

    /**
     * Business entity descriptor-ral paraméterezett konstruktor
     *
     * @param businessEntityDescriptor A szabály szülő üzleti entitás leírója
     */
    public RuleEntity(final BusinessEntityDescriptor businessEntityDescriptor) {
        // Sets only the parent; every other field keeps its initializer default.
        this.parentBusinessEntity = businessEntityDescriptor;
    }

    /**
     * Convenience constructor
     *
     * @param referenceName   technical name
     * @param displayNameUniv universal language key
     * @param description     description
     */
    public RuleEntity(final String referenceName, final String displayNameUniv, final String description) {
        // Leaves parentBusinessEntity null, so a parent must be set before generateId is called on
        // an entity without an id, and before the entity is persisted.
        setReferenceName(referenceName);
        setDisplayNameUniv(displayNameUniv);
        setDescription(description);
    }

    /**
     * Convenience constructor
     *
     * @param referenceName   technical name
     * @param displayNameUniv universal language key
     * @param description     description
     * @param ruleContent     rule content
     */
    public RuleEntity(final String referenceName, final String displayNameUniv,
                      final String description, final String ruleContent) {
        // Delegates the naming fields to the three-argument constructor, then adds the rule text.
        this(referenceName, displayNameUniv, description);
        this.ruleContent = ruleContent;
    }

    /**
     * Convenience constructor
     *
     * @param referenceName           technical name
     * @param displayNameUniv         universal language key
     * @param description             description
     * @param ruleContent             rule content
     * @param parentBusinessEntity    parent business entity
     */
    public RuleEntity(String referenceName, String displayNameUniv, String description, String ruleContent, BusinessEntityDescriptor parentBusinessEntity) {
        // Builds through the four-argument constructor, so this one is the only convenience
        // constructor that also fills the required parent.
        this(referenceName, displayNameUniv, description, ruleContent);
        this.parentBusinessEntity = parentBusinessEntity;
    }

    public String getRuleContent() {
        return ruleContent;
    }

    public void setRuleContent(final String ruleContent) {
        this.ruleContent = ruleContent;
    }

    public Boolean getMvel() {
        return mvel;
    }

    public void setMvel(final Boolean mvel) {
        this.mvel = mvel;
    }

    public RuleType getType() {
        return type;
    }

    public void setType(final RuleType type) {
        this.type = type;
    }

    public BusinessEntityDescriptor getParentBusinessEntity() {
        return parentBusinessEntity;
    }

    public void setParentBusinessEntity(
            final BusinessEntityDescriptor parentBusinessEntity) {
        this.parentBusinessEntity = parentBusinessEntity;
    }

    public String getDecisionTableStructureXML() {
        return decisionTableStructureXML;
    }

    public void setDecisionTableStructureXML(
            final String decisionTableStructureXML) {
        this.decisionTableStructureXML = decisionTableStructureXML;
    }

    public RuleEntityType getStructureType() {
        return structureType;
    }

    public void setStructureType(
            final RuleEntityType structureType) {
        this.structureType = structureType;
    }

    /**
     * An assigned id is returned unchanged, even if the reference name changes later. Otherwise
     * the id is the parent's generated id, a slash, and the reference name: a parent id of
     * "wdp/Customer" with reference name "discount" gives "wdp/Customer/discount".
     */
    @Override
    public String generateId() {
        if (this.id != null) {
            return this.id;
        }
        return parentBusinessEntity.generateId() + "/"
                + this.getReferenceName();
    }

    /**
     * Edits the machine returned by super, so it relies on that machine containing "delete" and
     * "redefine" transitions and a CREATED state. Delete gets display order 999, above the 1 to 5
     * used by the rule transitions; redefine gains the "isNotFunctionContainerRule" precondition;
     * CREATED gets the "ruleViewPageDecisionRule" page rule.
     */
    @Override
    public StateMachine getStateMachine() {
        StateMachine stateMachine = super.getStateMachine();
        stateMachine.getTransition("delete").setDisplayOrder(999);
        stateMachine.getTransition("redefine").getConfiguration().setPreConditionId("isNotFunctionContainerRule");
        stateMachine.getState(DefaultStateMachine.Status.CREATED.name()).setPageRuleId("ruleViewPageDecisionRule");
        return stateMachine;
    }

    /**
     * Splits the id on "/" and keeps at most the first two segments as the parent descriptor id:
     * "wdp/Customer/discount" gives "wdp/Customer". ArrayUtils.subarray clamps the range, so an id
     * without a slash is kept whole. The returned descriptor is a new object that carries only
     * this id.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        final String[] idParts = this.generateId().split("/");
        final String parentBusinessEntityDescriptorId = Joiner.on("/").join(
                ArrayUtils.subarray(idParts, 0, 2));
        final BusinessEntityDescriptor parentBusinessEntity = new BusinessEntityDescriptor();
        parentBusinessEntity.setId(parentBusinessEntityDescriptorId);

        return parentBusinessEntity;
    }

    /**
     * The breadcrumb shows the rule's display-name key.
     */
    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    /**
     * Starts from DefaultStateMachine.create for this class and descriptor id, then adds five
     * transitions with display orders 1 to 5. Each one goes from CREATED back to CREATED, so none
     * of them changes the entity's state. The first three carry a TransitionConfiguration that
     * ends with the save post-function; the last two name a web method instead.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        final StateMachineBuilder stateMachineBuilder = DefaultStateMachine.create(
                this.getClass(), this.getBusinessEntityDescriptorId(), false, true, true);

        // Same value as the one passed to create above; it is reused for each configuration.
        final String entityDescrId = this.getBusinessEntityDescriptorId();

        // Rule-content edit: the page comes from the "rulePageDecisionRule" page rule, and no
        // precondition is set, so this config adds no guard.
        final TransitionConfiguration ruleContentModifyTransitionConfig = new TransitionConfiguration();
        ruleContentModifyTransitionConfig.setId("ruleContentEdit");
        ruleContentModifyTransitionConfig.setBusinessEntityDescriptorId(entityDescrId);
        ruleContentModifyTransitionConfig.setPageRuleId("rulePageDecisionRule");
        ruleContentModifyTransitionConfig.getPostFunctions().add(
                DefaultStateMachine.getSaveFunction(getClass()));


        // Parameter edit: guarded by the "ruleModifyParamRule" precondition and opens a fixed page
        // id rather than a page rule.
        TransitionConfiguration modifyParamsDecisiontable = new TransitionConfiguration();
        modifyParamsDecisiontable.setId("ruleModifyParam");
        modifyParamsDecisiontable.setBusinessEntityDescriptorId(entityDescrId);
        modifyParamsDecisiontable.setPreConditionId("ruleModifyParamRule");
        modifyParamsDecisiontable.setPageId("RuleModifyTableParamsEditPage");
        modifyParamsDecisiontable.getPostFunctions().add(
                DefaultStateMachine.getSaveFunction(getClass()));

        // Decision-table to technical conversion: allowed only when "isDecisionTableRule" holds,
        // and a confirmation key is set for the prompt before the save post-function runs.
        TransitionConfiguration convertDecisionTableToTechnical = new TransitionConfiguration();
        convertDecisionTableToTechnical.setId("convertDecisionTableToTechnical");
        convertDecisionTableToTechnical.setBusinessEntityDescriptorId(entityDescrId);
        convertDecisionTableToTechnical.setPreConditionId("isDecisionTableRule");
        convertDecisionTableToTechnical.setConfirmationUniv("wdp/convertDecisionTableToTechnicalConfirm");
        convertDecisionTableToTechnical.getPostFunctions().add(
                DefaultStateMachine.getSaveFunction(getClass()));

        // The label keys passed here are separate from the configuration ids set above; the
        // transition names come from RuleEntityTransition.
        stateMachineBuilder
                .addTransition(StateMachineTransitionBuilder.transition(
                        RuleEntityTransition.ruleContentEdit.name(), "wdp/transition_Modify")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .withConfiguration(ruleContentModifyTransitionConfig)
                        .displayOrder(1));

        stateMachineBuilder
                .addTransition(StateMachineTransitionBuilder.transition(
                        RuleEntityTransition.modifyParam.name(), "wdp/ruleModifyParam")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .withConfiguration(modifyParamsDecisiontable)
                        .displayOrder(2)
                );
        stateMachineBuilder
                .addTransition(StateMachineTransitionBuilder.transition(
                        RuleEntityTransition.convertDecisionTableToTechnical.name(), "wdp/convertDecisionTableToTechnical")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .withConfiguration(convertDecisionTableToTechnical)
                        .displayOrder(3)
                );

        // Reference search has no TransitionConfiguration, so no precondition or save
        // post-function is attached; the named web method handles it.
        stateMachineBuilder
                .addTransition(
                        StateMachineTransitionBuilder.transition(
                                RuleEntityTransition.searchReferences.name(), "wdp/transition_searchRuleReferences")
                                .from(DefaultStateMachine.Status.CREATED.name())
                                .to(DefaultStateMachine.Status.CREATED.name())
                                .webMethodId("wdp/RuleEntity/searchRuleReferencesWebMethod")
                                .displayOrder(4)
                        );

        // File download likewise runs only its web method, with no save step attached.
        stateMachineBuilder
                .addTransition(
                        StateMachineTransitionBuilder.transition(RuleEntityTransition.fileBasedRuleDownloadWebMethod.name(), "wdp/transition_fileBasedRuleDownloadWebMethod")
                                .from(DefaultStateMachine.Status.CREATED.name())
                                .to(DefaultStateMachine.Status.CREATED.name())
                                .webMethodId("wdp/RuleEntity/fileBasedRuleDownloadWebMethod")
                                .displayOrder(5)
                        );
        // Returns the builder unbuilt, so callers can still add or change transitions before
        // building.
        return stateMachineBuilder;
    }

    public Boolean getOverwride() {
        return overwride;
    }

    public void setOverwride(Boolean overwride) {
        this.overwride = overwride;
    }

    /**
     * The BusinessEntityDescriptorAware accessors read and write the same parentBusinessEntity
     * field, so both views always agree.
     */
    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        setParentBusinessEntity(businessEntityDescriptor);
    }

    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return getParentBusinessEntity();
    }

    public Boolean getRunnable() {
        return runnable;
    }

    public void setRunnable(Boolean runnable) {
        this.runnable = runnable;
    }

    /**
     * Maps null to false, so callers always get a non-null value.
     */
    public Boolean getFromCommonCodebase() {
        return Boolean.TRUE.equals(fromCommonCodebase);
    }

    public void setFromCommonCodebase(Boolean fromCommonCodebase) {
        this.fromCommonCodebase = fromCommonCodebase;
    }

    public byte[] getResourceBytes() {
        return resourceBytes;
    }

    public void setResourceBytes(byte[] resourceBytes) {
        this.resourceBytes = resourceBytes;
    }

    public String getResourceFileName() {
        return resourceFileName;
    }

    public void setResourceFileName(String resourceFileName) {
        this.resourceFileName = resourceFileName;
    }

    public Date getResourceFileUploadTime() {
        return resourceFileUploadTime;
    }

    public void setResourceFileUploadTime(Date resourceFileUploadTime) {
        this.resourceFileUploadTime = resourceFileUploadTime;
    }

    public String getResourceFileUploaderUserLoginName() {
        return resourceFileUploaderUserLoginName;
    }

    public void setResourceFileUploaderUserLoginName(String resourceFileUploaderUserName) {
        this.resourceFileUploaderUserLoginName = resourceFileUploaderUserName;
    }

    public String getRuleContentPrefix() {
        return ruleContentPrefix;
    }

    public void setRuleContentPrefix(String ruleContentPrefix) {
        this.ruleContentPrefix = ruleContentPrefix;
    }

    public String getRuleContentTemplate() {
        return ruleContentTemplate;
    }

    public void setRuleContentTemplate(String ruleContentTemplate) {
        this.ruleContentTemplate = ruleContentTemplate;
    }

    public String getRuleContentPostfix() {
        return ruleContentPostfix;
    }

    public void setRuleContentPostfix(String ruleContentPostfix) {
        this.ruleContentPostfix = ruleContentPostfix;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Integer getDefinitionRowNumber() {
        return definitionRowNumber;
    }

    public void setDefinitionRowNumber(Integer definitionRowNumber) {
        this.definitionRowNumber = definitionRowNumber;
    }

    public byte[] getCompiledRule() {
        return compiledRule;
    }

    public void setCompiledRule(final byte[] compiledRule) {
        this.compiledRule = compiledRule;
    }

    /**
     * Passes the stored value through, so it can return null after setOverwride(null), unlike the
     * getters that use Boolean.TRUE.equals.
     */
    @Override
    public Boolean getOverwritten() {
        return this.getOverwride();
    }

    /**
     * Null reads as false here, not as the field's initial true.
     */
    public Boolean getStoreFileBasedRuleContent() {
        return Boolean.TRUE.equals(storeFileBasedRuleContent);
    }

    public void setStoreFileBasedRuleContent(Boolean storeFileBasedRuleContent) {
        this.storeFileBasedRuleContent = storeFileBasedRuleContent;
    }
}
