/*
 * Persists one configuration value of a business module together with its section, value type and
 * an optional type-specific descriptor kept as XML. The descriptor is parsed lazily from
 * fieldTypeXml by a restricted XStream reader and cached in a transient field, while setDescriptor
 * writes it back into the XML column. getStateMachine adjusts the inherited machine so that delete
 * and modify share one precondition rule. getStateMachineBuilder adds two transitions that each
 * keep the entity in CREATED, each with its own page, precondition and save step.
 */
package hu.pridatra.webdp.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.DynamicTypedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.StringUtils;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_system_property")
@WebdpModule(value = "wdp", defaultLabel = "Rendszer paraméter")
@StaticViewConfigurations(list = "staticList", edit =
        "staticEdit", view =
        "staticEdit", selector = "staticList")
public class SystemPropertyEntity extends ModuleSpecificEntity implements BreadcrumbElement, DynamicTypedEntity {

    /**
     * Owning module, loaded eagerly with the property and required by the join column; generateId
     * reads its reference name, so it must be set before an id is generated for a new property.
     */
    @ManyToOne(cascade = CascadeType.REFRESH, fetch = FetchType.EAGER)
    @JoinColumn(name = "fk_bmodule_id", nullable = false)
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Üzleti modul", mandatory = true, editable = false, configurable = false)
    private BusinessModuleEntity businessModule;

    @Column(name = "SECTION")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Szekció")
    private String section;

    /**
     * Stored as the enum constant's name rather than its ordinal, so reordering FieldType
     * constants leaves stored rows readable; getFieldType exposes the same name.
     */
    @Column(name = "TYPE", nullable = false)
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Érték típusa")
    private FieldType type;

    @Column(name = "VALUE", length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Érték")
    private String value;

    @Column(name = "ACTUAL_DATE")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Aktuális nap")
    private Boolean actualDate;

    /**
     * Starts as false on new instances because the column rejects nulls; the setter accepts null,
     * so callers must keep it non-null before saving.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Környezetfüggő")
    @Column(name = "environment_specific", nullable = false)
    private Boolean environmentSpecific = false;

    /**
     * XML form of the type-specific descriptor, limited to 1000 characters; getDescriptor parses
     * it and setDescriptor rewrites it.
     */
    @Column(name = "field_type_xml", length = 1000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Típus specifikus paraméterek", editable = false,
            configurable = false)
    private String fieldTypeXml;

    /**
     * May be null in stored rows; getFromCommonCodebase reads null as false.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Common codebase", editable = false)
    @Column(name = "from_common_codebase")
    private Boolean fromCommonCodebase = false;

    /**
     * Cache of the parsed fieldTypeXml, kept out of JPA persistence and out of any XStream output
     * of this entity.
     */
    @XStreamOmitField
    @Transient
    private ItemDescriptor descriptor;

    public SystemPropertyEntity() {
    }

    /**
     * Display name, description and reference name go through inherited setters; the other fields
     * are assigned directly or keep their defaults.
     */
    public SystemPropertyEntity(BusinessModuleEntity businessModule, String displayNameUniv, String section,
                                String description, FieldType type, String referenceName, String value) {
        this.businessModule = businessModule;
        setDisplayNameUniv(displayNameUniv);
        this.section = section;
        setDescription(description);
        this.type = type;
        setReferenceName(referenceName);
        this.value = value;
    }

    public BusinessModuleEntity getBusinessModule() {
        return businessModule;
    }

    public void setBusinessModule(BusinessModuleEntity businessModule) {
        this.businessModule = businessModule;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getActualDate() {
        return actualDate;
    }

    public void setActualDate(Boolean actualDate) {
        this.actualDate = actualDate;
    }

    public Boolean getEnvironmentSpecific() {
        return environmentSpecific;
    }

    public void setEnvironmentSpecific(Boolean environmentSpecific) {
        this.environmentSpecific = environmentSpecific;
    }

    public String getFieldTypeXml() {
        return fieldTypeXml;
    }

    public void setFieldTypeXml(String fieldTypeXml) {
        this.fieldTypeXml = fieldTypeXml;
    }

    public Boolean getFromCommonCodebase() {
        // Never returns null: null gives false, FALSE gives false, TRUE gives true.
        return Boolean.TRUE.equals(fromCommonCodebase);
    }

    public void setFromCommonCodebase(Boolean fromCommonCodebase) {
        this.fromCommonCodebase = fromCommonCodebase;
    }

    @Override
    public ItemDescriptor getDescriptor() {
        // Parses only when nothing is cached and the XML is non-empty, then caches the result, so
        // a later setFieldTypeXml does not change what this returns while a descriptor is cached;
        // with empty XML and no cache the result is null.
        if (descriptor == null && StringUtils.isNotEmpty(fieldTypeXml)) {
            XStream stream = createDescriptorReader();
            descriptor = (ItemDescriptor) stream.fromXML(fieldTypeXml);
        }
        return descriptor;
    }

    /**
     * Only ItemDescriptor subtypes and classes under hu.pridatra.webdp are admitted. Any other
     * class named in the XML makes fromXML throw.
     */
    private static XStream createDescriptorReader() {
        XStream stream = new XStream();
        XStream.setupDefaultSecurity(stream);
        stream.allowTypeHierarchy(ItemDescriptor.class);
        stream.allowTypesByWildcard(new String[] {"hu.pridatra.webdp.**"});
        return stream;
    }

    /**
     * Caches the descriptor and rewrites fieldTypeXml from it; passing null clears the cache but
     * keeps the old XML, so the next getDescriptor parses that XML again.
     */
    public void setDescriptor(ItemDescriptor descriptor) {
        this.descriptor = descriptor;
        if (descriptor != null) {
            // The XML written here must stay readable by createDescriptorReader, which admits only
            // ItemDescriptor subtypes and classes under hu.pridatra.webdp.
            XStream stream = new XStream();
            setFieldTypeXml(stream.toXML(descriptor));
        }
    }

    @Override
    public String generateId() {
        // A stored id wins; otherwise the id is module reference name/section/reference name, so
        // wdp, mail and host give wdp/mail/host, and a null section appears as the text null.
        if (getId() != null) {
            return getId();
        }
        return businessModule.getReferenceName() + "/" + section + "/" + getReferenceName();
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The owning business module is the element that precedes this property.
        return getBusinessModule();
    }

    /*
     * ********************* Breadcrumb methods ********************* */
    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    /*
     * ********************* DynamicTypedEntity methods ********************* */
    @Override
    public String getFieldType() {
        // The enum constant name, or null while no type is set.
        return type == null ? null : type.name();
    }

    /*
     * ********************* Business Entity methods ********************* */
    @Override
    public String getValueFieldUniv() {
        return "wdp/SystemPropertyEntity/value";
    }


    @Override
    public String getValueField() {
        return "value";
    }
    
    @Override
    public StateMachine getStateMachine() {
        // Changes the inherited machine in place: delete gets a new configuration holding only an
        // id and the precondition, while modify keeps its configuration and gains the same
        // precondition. The inherited machine must already contain both transitions, and modify
        // must already have a configuration.
        StateMachine stateMachine = super.getStateMachine();
        TransitionConfiguration systemPropertyDeleteTransitionConfiguration = new TransitionConfiguration();
        systemPropertyDeleteTransitionConfiguration.setId("systemPropertyDeleteTransitionConfig");
        systemPropertyDeleteTransitionConfiguration.setPreConditionId("systemPropertyDeleteAndModifyPreconditionRule");
        stateMachine.getTransition("delete").setConfiguration(systemPropertyDeleteTransitionConfiguration);
        stateMachine.getTransition("modify").getConfiguration().setPreConditionId("systemPropertyDeleteAndModifyPreconditionRule");
        return stateMachine;
    }
    
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        // Both added configurations carry this entity's business entity descriptor id and a save
        // post-function for this class, so a successful transition stores the entity after its own
        // edit page and precondition rule have run.
        StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();

        TransitionConfiguration sysDateModifyTransitionConfig = new TransitionConfiguration();
        sysDateModifyTransitionConfig.setId("sysDateModifyTransitionConfig");
        sysDateModifyTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        sysDateModifyTransitionConfig.setPageId("sysDateEditPage");
        sysDateModifyTransitionConfig.setPreConditionId("sysDateModifyPreconditionRule");
        sysDateModifyTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
        
        TransitionConfiguration modifyParamsTransitionConfig = new TransitionConfiguration();
        modifyParamsTransitionConfig.setId("modifyParamsConfig");
        modifyParamsTransitionConfig.setPageId("SystemPropertyEditParamsPage");
        modifyParamsTransitionConfig.setPreConditionId("systemPropertyModifyParamsPreconditionRule");        
        modifyParamsTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        modifyParamsTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
        
        // ONLY CREATED --> CREATED
        stateMachineBuilder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("sysdateModify", "wdp/transition_Modify")
                .from(DefaultStateMachine.Status.CREATED.name())
                .to(DefaultStateMachine.Status.CREATED.name())
                .withConfiguration(sysDateModifyTransitionConfig));

        stateMachineBuilder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("modifyParams", "wdp/transition_modifyParams")
                .from(DefaultStateMachine.Status.CREATED.name())
                .to(DefaultStateMachine.Status.CREATED.name())
                .withConfiguration(modifyParamsTransitionConfig));

        return stateMachineBuilder;
    }

}
