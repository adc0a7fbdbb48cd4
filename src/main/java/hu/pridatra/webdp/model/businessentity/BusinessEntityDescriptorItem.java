package hu.pridatra.webdp.model.businessentity;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.CodeBaseField;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptorConverter;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.DynamicTypedEntity;
import hu.pridatra.webdp.model.common.OverwritableEntity;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Meghatározza az üzleti entitás mezőit.
 * 
 */
@Entity
@Audited
@Table(name = "wdp_business_entity_ditem")
@WebdpModule(value = "wdp", defaultLabel = "Üzleti entitás mező")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@RuleReferenced
public class BusinessEntityDescriptorItem extends AbstractBusinessEntityItem implements
        Serializable, BreadcrumbElement, DynamicTypedEntity, BusinessEntityDescriptorAware, OverwritableEntity {

    /**
     * A kódlista üzleti mező típusának a lehetséges értékei.
     */
    @CodeListBasedEnum(univId = "wdp/1000")
    public static enum BusinessEntityItemType implements UniversalLanguageHolder {
        /**
         * Each constant carries the universal text id of its label.
         */
        STATIC("wdp/850"), DYNAMIC("wdp/860");

        private BusinessEntityItemType(String univId) {
            this.univId = univId;
        }

        /**
         * Visszaadja az üzleti mező típust azonosító univerzális szöveg azonosítóját.
         */
        @Override
        public String getUniversalLanguageId() {
            return univId;
        }

        private final String univId;
    }

    /** XStream objektum a descriptor szerializálásához. */
    private static XStream xStream = new XStream();
    static {
        // Turns on XStream's allow-list, so that fromXML only reads types that are explicitly
        // permitted. The next two lines permit ItemDescriptor subtypes and the model packages. A
        // descriptor class outside them makes getDescriptor throw.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypeHierarchy(ItemDescriptor.class);
        xStream.allowTypesByWildcard(new String[] { "hu.pridatra.webdp.model.**" });
        // Stored XML elements that no longer match a field are skipped instead of failing the
        // parse. This keeps older fieldTypeXml values readable after a descriptor class drops a
        // field.
        xStream.ignoreUnknownElements();
        // Registered on the single shared instance, so every read and write of fieldTypeXml goes
        // through this converter.
        xStream.registerConverter(new ItemDescriptorConverter());
    }

    /** Az üzleti mező típusát jellemzi. */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus")
    private BusinessEntityItemType type;

    /** Azt jelöli, hogy az üzleti mező virtuális e, vagyis nem jelenik meg a nézeten. */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Virtuális")
    @Column(name = "virtual", nullable = false)
    private Boolean virtual = false;

    /** Azt jelöli, hogy az üzleti mező típusa konfigurálható e. */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Konfigurálható?")
    @Column(name = "configurable", nullable = false)
    private Boolean configurable;

    /**
     * Azt jelöli, hogy az üzleti mező a rendszer számára fenntartott
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Rendszer mező")
    @Column(name = "system_field")
    private Boolean systemField = false;

    /** Adatbázis szinten kötelező mező. */
    @Column(name = "db_mandatory")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Kötelező (adatbázis mentéshez)")
    private Boolean dbMandatory;

    /** Az üzleti mezőhöz használandó beviteli mező típusa (pl. boolean), minta referencia. */
    @Column(name = "field_type", length = 40)
    @CodeBaseField("AllFieldTypes")
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Mező típus")
    private String fieldType;

    /** Az üzleti mező megjelenítéséhez és szerkesztéséhez használandó mező alapértelmezett értéke. */
    @Column(name = "defaultValue", length = 200)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Alapértelmezett érték")
    private String defaultValue;

    /** Az üzleti mezőhöz tartozó súgó elkészítéséhez használandó univerzális szöveg referencia. (Azonosító) */
    @Column(name = "fk_hint_univ")
    @EntityFieldType(fieldType = "UnivLongField", defaultLabel = "Súgó")
    private String hintUniv;

    /**
     * Az üzleti entitás, melyhez ez az üzleti mező tartozik.
     */
    @ManyToOne
    @JoinColumn(name = "fk_business_entity", nullable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * A mező típusának konfigurálható paraméterei XML formátumban tárolva.
     */
    @Column(name = "input_type_parameter", length = 1500)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Típus specifikus paraméterek", editable = false, configurable = false)
    private String fieldTypeXml;

    /** Felül lett e írva a mező. */
    @Column(name = "overwride")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt", editable = false, configurable = false)
    private Boolean overwride = false;

    /** True ha a codebase-be lett hozzá véve */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Common codebase", editable = false)
    @Column(name = "from_common_codebase")
    private Boolean fromCommonCodebase = false;

    /**
     * Az ItemDescriptor, mely objektum alkalmas az egyes típusok konfigurálható értékeinek tárolására (dinamikus, plugin
     * típusoknál).
     */
    @Transient
    @XStreamOmitField
    private ItemDescriptor descriptor;

    /** True, if only the definition of the item is in the code, but the item is not in the DB */
    @Transient
    @XStreamOmitField
    private boolean onlyInCode = false;

    /**
     * Az osztály explicit konstruktora.
     */
    public BusinessEntityDescriptorItem() {
    }

    /**
     * Az osztály copy konstruktora.
     *
     * @param businessEntityDescriptorItem A másolandó üzleti mező.
     */
    public BusinessEntityDescriptorItem(BusinessEntityDescriptorItem businessEntityDescriptorItem) {
        // The id is copied too, so the copy denotes the same stored item rather than a new one.
        this.setMandatory(businessEntityDescriptorItem.getMandatory());
        this.setEditable(businessEntityDescriptorItem.getEditable());
        this.setId(businessEntityDescriptorItem.getId());
        this.setReferenceName(businessEntityDescriptorItem.getReferenceName());
        this.setDisplayNameUniv(businessEntityDescriptorItem.getDisplayNameUniv());
        this.setDescription(businessEntityDescriptorItem.getDescription());
        this.setState(businessEntityDescriptorItem.getState());
        this.setLastTransition(businessEntityDescriptorItem.getLastTransition());
        this.setDeleted(businessEntityDescriptorItem.getDeleted());
        this.setLastTime(businessEntityDescriptorItem.getLastTime());
        this.setLastUser(businessEntityDescriptorItem.getLastUser());
        this.setCreateTime(businessEntityDescriptorItem.getCreateTime());
        this.setCreateUser(businessEntityDescriptorItem.getCreateUser());
        this.type = businessEntityDescriptorItem.getType();
        this.virtual = businessEntityDescriptorItem.getVirtual();
        this.configurable = businessEntityDescriptorItem.getConfigurable();
        this.dbMandatory = businessEntityDescriptorItem.getDbMandatory();
        this.fieldType = businessEntityDescriptorItem.getFieldType();
        this.defaultValue = businessEntityDescriptorItem.getDefaultValue();
        this.hintUniv = businessEntityDescriptorItem.getHintUniv();
        // The owning entity is shared by reference, not copied.
        this.businessEntityDescriptor = businessEntityDescriptorItem.getBusinessEntityDescriptor();
        this.fieldTypeXml = businessEntityDescriptorItem.getFieldTypeXml();
        this.overwride = businessEntityDescriptorItem.getOverwride();
        // The descriptor is the only member copied deeply, so editing the copy's descriptor leaves
        // the source untouched. Reading it from the source may first parse the source's
        // fieldTypeXml and can throw BaseException.
        this.descriptor = businessEntityDescriptorItem.getDescriptor() != null ? businessEntityDescriptorItem.getDescriptor().copy()
                : null;
        this.systemField = businessEntityDescriptorItem.getSystemField();
        this.onlyInCode = businessEntityDescriptorItem.isOnlyInCode();
        this.fromCommonCodebase = businessEntityDescriptorItem.getFromCommonCodebase();
    }

    /**
     * Az osztály konstruktora. Paraméterként átadható az üzleti mező összes értéke.
     *
     * @param type A mező típusa.
     * @param referenceName A mező egyedi azonosítója.
     * @param displayNameUniv Az univerzális szöveg azonosítója, mely a mező megjelenített nevét adja meg.
     * @param editable Szerkeszthető e a mező.
     * @param dbMandatory Az adatbázis szinten kötelező e a mező.
     * @param mandatory Felhasználói felületen kötelező e a mező kitöltése.
     * @param fieldType Beviteli mező típusát meghatározó érték, minta referencia.
     * @param inputTypeParameter A konfigurálható paraméterek XML formátumú szöveges formája.
     * @param hintUniv A súgók felirata által képviselt univerzális szöveg azonosítója.
     * @param businessEntityDescriptor Az üzleti entitás, melyhez a mező tartozik.
     */
    public BusinessEntityDescriptorItem(BusinessEntityItemType type, String referenceName, String displayNameUniv,
            Boolean editable, Boolean dbMandatory, Boolean mandatory, String fieldType,
            String inputTypeParameter, String hintUniv, BusinessEntityDescriptor businessEntityDescriptor) {
        // Fields not set here keep their initializers: virtual, systemField, overwride and
        // fromCommonCodebase start false, and configurable stays null. The XML is only stored
        // here; getDescriptor parses it on first use.
        this.type = type;
        this.setReferenceName(referenceName);
        this.setDisplayNameUniv(displayNameUniv);
        this.setEditable(editable);
        this.dbMandatory = dbMandatory;
        this.setMandatory(mandatory);
        this.fieldType = fieldType;
        this.setFieldTypeXml(inputTypeParameter);
        this.setHintUniv(hintUniv);
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    /**
     * Visszaadja az üzleti mező típusát.
     *
     * @return Az üzleti mező típusa.
     */
    public BusinessEntityItemType getType() {
        return this.type;
    }

    /**
     * Beállítja az üzleti mező típusát.
     *
     * @param type Az új üzleti mező típus.
     */
    public void setType(BusinessEntityItemType type) {
        this.type = type;
    }

    /**
     * Visszaadja azt a tulajdonságot, mely eldönti, hogy egy üzleti mező megjelenik e a felhasználói felületen.
     *
     * @return True, ha virtuális egy üzleti mező, ezzel jelezve, hogy nem jelenik meg a felhasználói felületen.
     */
    public Boolean getVirtual() {
        return this.virtual;
    }

    /**
     * Beállítja az üzleti mező virtualitását.
     *
     * @param virtual True ha az üzleti mező virtuális, false ha nem.
     */
    public void setVirtual(Boolean virtual) {
        this.virtual = virtual;
    }

    /**
     * Visszaadja azt a tulajdonságot, mely megadja az üzleti mező konfigurálhatóságát.
     *
     * @return Az üzleti mező konfigurálhatósága.
     */
    public Boolean getConfigurable() {
        return this.configurable;
    }

    /**
     * Beállítja az üzleti mező konfigurálhatóságát.
     *
     * @param configurable Az üzleti mező új konfigurálhatósága.
     */
    public void setConfigurable(Boolean configurable) {
        this.configurable = configurable;
    }

    /**
     * Visszaadja az adatbázis kötelező tulajdonságát, ami az adatbázis szinten szükséges mezőket jelöli.
     *
     * @return True ha adatbázis szinten kötelező a mező, false különben.
     */
    public Boolean getDbMandatory() {
        return this.dbMandatory;
    }

    /**
     * Beállítja az üzleti mező adatbázis szintű kötelezettségét.
     *
     * @param dbMandatory True ha kötelező legyen a mező az adatbázis szinten, false ha nem.
     */
    public void setDbMandatory(Boolean dbMandatory) {
        this.dbMandatory = dbMandatory;
    }

    /**
     * Visszaadja az üzleti mező típusát meghatározó kódlista értékét.
     *
     * @return Az üzleti mezőtípust azonosító kódlista érték.
     */
    @Override
    public String getFieldType() {
        return this.fieldType;
    }

    /**
     * Beállítja az üzleti mező típusát meghatározó kódlista értékét.
     *
     * @param inputType Az üzleti mező új típusa kódlista értékének formájában.
     */
    public void setFieldType(String inputType) {
        this.fieldType = inputType;
    }

    /**
     * Visszaadja az üzleti mező alapértelmezett értékét adó tulajdonságot.
     *
     * @return Az üzleti mező alapértelmezett értéke.
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Beállítja az üzleti mező új alapértelmezett értékét.
     *
     * @param defaultValue Az üzleti mező új alapértelmezett értéke, egy karakterekből álló szöveg.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Visszaadja az üzleti mező súgóját azonosító univerzális szöveg egyedi azonosítóját.
     *
     * @return Az üzleti mező súgója által hivatkozott univerzális szöveg azonosítója.
     */
    public String getHintUniv() {
        return this.hintUniv;
    }

    /**
     * Beállítja az üzleti mező súgóját azonosító univerzális szöveg új értékét.
     *
     * @param hintUniv Az üzleti mező új univerzális szöveg azonosítója, mely a súgót definiálja.
     */
    public void setHintUniv(String hintUniv) {
        this.hintUniv = hintUniv;
    }

    /**
     * Visszaadja a típus specifikus paraméterek XMl formátumú szöveges reprezentációját.
     *
     * @return A típus specifikus paraméterek XMl formája.
     */
    public String getFieldTypeXml() {
        return this.fieldTypeXml;
    }

    /**
     * Beállítja a típus specifikus paraméterek XMl formátumát.
     *
     * @param fieldTypeXml A típus specifikus paraméterek új XMl formátuma.
     */
    public void setFieldTypeXml(String fieldTypeXml) {
        this.fieldTypeXml = fieldTypeXml;
    }

    /**
     * Visszaadja azt az üzleti entitást, melybe a mező tartozik.
     */
    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    /**
     * Beállítja az üzleti mezőhöz tartozó üzleti entitást.
     *
     * @param businessEntityDescriptor Az új üzleti entitás,mely tartalmazza az üzleti mezőt.
     */
    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    /**
     * Visszaadja az üzleti mező típus specifikus konfigurációját leíró objektumot. Ha még nincs betöltve, a
     * {@link #fieldTypeXml} mezőből állítja elő.
     * 
     * @return Az üzleti mező típusát konfiguráció leíró {@link ItemDescriptor}.
     */
    @Override
    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.ENTITY_ITEM, referenceType = RuleReferenceMethod.ReferenceType.UNKNOWN)
    public ItemDescriptor getDescriptor() {
        // Parses lazily and caches the result; a null or empty fieldTypeXml yields null. Once
        // cached, later setFieldTypeXml calls do not refresh the descriptor; only setDescriptor
        // keeps the two in step.
        if (descriptor == null && StringUtils.isNotEmpty(fieldTypeXml)) {
            try {
                descriptor = (ItemDescriptor) getDescriptorItemXStream().fromXML(fieldTypeXml);
            } catch (Exception e) {
                // Any parse failure is rethrown with the item id, so the row with unreadable XML
                // can be found.
                throw new BaseException("Cannot parse fieldTypeXml of BusinessEntityDescriptorItem '"
                        + getId() + "'!", e);
            }
        }
        return descriptor;
    }

    /**
     * Beállítja az üzleti mező típus specifikus paramétereinek leírását szolgáltató objektumot. Az objektum XML-be
     * szerializált tartalma a {@link #fieldTypeXml} mezőben kerül tárolásra.
     * 
     * @param descriptor A típus specifikus paraméterek leírását szolgáltató objektum.
     */
    public void setDescriptor(ItemDescriptor descriptor) {
        // Updates both forms together: null clears the stored XML, any other value regenerates the
        // XML from the object.
        this.descriptor = descriptor;
        if (descriptor == null) {
            setFieldTypeXml(null);
        } else {
            setFieldTypeXml(getDescriptorItemXStream().toXML(descriptor));
        }
    }

    /**
     * Visszaadja a típus specifikus konfigurációt szolgáltató objektum [{@link ItemDescriptor}] osztályok XML-be
     * szerializálásához szükséges XStream objektumot.
     * 
     * @return Az üzleti entitás mezők típusainak konfigurációját reprezentáló objektumok szerializálását elvégző
     *         XStream objektum.
     */
    private XStream getDescriptorItemXStream() {
        // Every item uses the one static XStream configured in the static initializer, not an
        // instance of its own.
        return xStream;
    }

    @Override
    public String generateId() {
        // An existing id always wins. Otherwise the id is the owner's generated id, a "/", and the
        // reference name. For example, owner "wdp/order" and reference name "total" give
        // "wdp/order/total". The owning entity must be set whenever id is null.
        if (this.id != null) {
            return this.id;
        }
        return businessEntityDescriptor.generateId() + "/"
                + getReferenceName();
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getBusinessEntityDescriptor();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    @Override
    public StateMachine getStateMachine() {
        // Each call gives the inherited "delete" transition a fresh configuration carrying the
        // "deleteItem" precondition, replacing any it had. The inherited machine must contain a
        // transition named "delete".
        StateMachine stateMachine = super.getStateMachine();
        StateMachineTransition deleteTransition = stateMachine.getTransition(
                "delete");
        TransitionConfiguration deleteConfiguration = new TransitionConfiguration();
        deleteConfiguration.setPreConditionId("deleteItem");
        deleteTransition.setConfiguration(deleteConfiguration);
        return stateMachine;
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        return DefaultStateMachine.create(this.getClass(), getBusinessEntityDescriptorId(), true,
                true, true);
    }

    public Boolean getOverwride() {
        return overwride;
    }

    public void setOverwride(Boolean overwride) {
        this.overwride = overwride;
    }

    @Override
    public Boolean getOverwritten() {
        // Returns the raw overwride value, so it is null if null was set.
        return getOverwride();
    }

    public Boolean getFromCommonCodebase() {
        // A null stored value reads as false, so this getter never returns null, while the column
        // itself may hold null.
        return Boolean.TRUE.equals(this.fromCommonCodebase);
    }

    public void setFromCommonCodebase(Boolean fromCommonCodebase) {
        this.fromCommonCodebase = fromCommonCodebase;
    }

    @Override
    public String getValueFieldUniv() {
        return "wdp/490";
    }

    @Override
    public String getValueField() {
        // Must name the field that setValue writes; the two have to change together.
        return "defaultValue";
    }

    public Boolean getSystemField() {
        // As with fromCommonCodebase, null reads as false.
        return Boolean.TRUE.equals(this.systemField);
    }

    public void setSystemField(Boolean systemField) {
        this.systemField = systemField;
    }

    public boolean isOnlyInCode() {
        return onlyInCode;
    }

    public void setOnlyInCode(boolean onlyInCode) {
        this.onlyInCode = onlyInCode;
    }

    @Override
    public void setValue(String value) {
        // Writes the field named by getValueField.
        this.setDefaultValue(value);
    }

    public boolean isRelation() {
        // Exact, case-sensitive match on the field type code; a null fieldType is not a relation.
        return "RelationField".equals(fieldType);
    }

    /**
     * Returns true if the field describes an one-to-one relation to business entities.
     *
     * @return True if the field describes an one-to-one relation to business entities.
     */
    public boolean isOneToOneRelation() {
        // Once fieldType is "RelationField", the descriptor is assumed to be a
        // RelationFieldDescriptor, and any other type throws ClassCastException here.
        // getDescriptor can also throw BaseException on unreadable XML. A relation with no
        // descriptor gives false.
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).isOneToOne();
    }

    /**
     * Returns true if the field describes an many-to-one relation to business entities.
     *
     * @return True if the field describes an many-to-one relation to business entities.
     */
    public boolean isManyToOneRelation() {
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).isManyToOne();
    }

    /**
     * Returns true if the field describes a to-one relationship.
     *
     * @return True if the field describes a to-one relationship.
     */
    public boolean isToOneRelation() {
        // Follows the same rules as the single-kind checks: false for non-relations and for
        // relations without a descriptor.
        return isOneToOneRelation() || isManyToOneRelation();
    }

    /**
     * Returns true if the field describes a to-many relationship.
     *
     * @return True if the field describes a to-many relationship.
     */
    public boolean isToManyRelation() {
        // The two to-many kinds; the same descriptor and cast rules apply.
        return isOneToManyRelation() || isManyToManyRelation();
    }

    /**
     * Returns true if the field describes an one-to-many relation to business entities.
     *
     * @return True if the field describes an one-to-many relation to business entities.
     */
    public boolean isOneToManyRelation() {
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).isOneToMany();
    }

    /**
     * Returns true if the field describes an many-to-many relation to business entities.
     *
     * @return True if the field describes an many-to-many relation to business entities.
     */
    public boolean isManyToManyRelation() {
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).isManyToMany();
    }

    /**
     * Returns true if the field describes a composition relationship.
     *
     * @return True if the field describes a composition relationship.
     */
    public boolean isComposition() {
        // Compares the enum constant by identity; a null relation kind gives false.
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION;
    }

    /**
     * Returns true if the field describes a reference relationship.
     *
     * @return True if the field describes a reference relationship.
     */
    public boolean isReference() {
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE;
    }

    /**
     * Returns true if this relation has an opposite side desribed within another business entity.
     *
     * @return True if this relation has an opposite side desribed within another business entity.
     */
    public boolean hasTargetMappedBy() {
        // True only when the descriptor names a mapped-by side; an empty value still counts as
        // present.
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).getTargetMappedBy() != null;
    }

    /**
     * Returns true if the relation has a join column.
     * 
     * @return True if the relation has a join column.
     */
    public boolean hasJoinColumn() {
        return isRelation() && getDescriptor() != null
                && ((RelationFieldDescriptor) getDescriptor()).isHasJoinColumn();
    }

    /**
     * Az üzleti mező publikus adatait a humán olvasó számára megfelelő formátumban jeleníti meg.
     */
    @Override
    public String toString() {
        // Leaves out the descriptor, so printing an item never triggers XML parsing or its
        // exceptions.
        StringBuilder sb = new StringBuilder("BusinessEntityDescriptorItem{");
        sb.append("referenceName=").append(getReferenceName());
        sb.append(", id=").append(getId());
        sb.append(", type=").append(getType());
        sb.append(", fieldType=").append(getFieldType());
        sb.append('}');
        return sb.toString();
    }
}
