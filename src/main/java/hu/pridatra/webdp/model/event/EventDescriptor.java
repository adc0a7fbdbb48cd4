package hu.pridatra.webdp.model.event;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Represents an event descriptor of a {@link hu.pridatra.webdp.model.common.BaseEntity}.
 */
@Entity
@Audited
@Table(name = "WDP_EVENT_DESCRIPTOR")
@WebdpModule(value = "wdp", defaultLabel = "Esemény leíró")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class EventDescriptor extends ModuleSpecificEntity
        implements BreadcrumbElement, BusinessEntityDescriptorAware {

    /**
     * The business entity descriptor of the entity to which this descriptor is related.
     */
    @EntityFieldType(fieldType = "RelationField", mandatory = true, configurable = false,
            defaultLabel = "Kapcsolódó üzleti entitás")
    @ManyToOne
    @JoinColumn(name = "fk_businessentity_id", nullable = false)
    @XStreamConverter(value = AuditedEntityConverter.class)
    private BusinessEntityDescriptor businessEntityDescriptor;


    /**
     * The event business entity descriptor.
     */
    @EntityFieldType(fieldType = "RelationField", mandatory = true, configurable = false,
            defaultLabel = "Esemény üzleti entitás leíró")
    @ManyToOne
    @JoinColumn(name = "fk_event_descr_id")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private BusinessEntityDescriptor eventBusinessEntityDescriptor;

    /**
     * The state machine for the event descriptor.
     */
    @ManyToOne
    @JoinColumn(name = "fk_state_machine_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Állapotgép")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private StateMachineEntity stateMachineEntity;

    /**
     * The name of the relation property in the entity to which is associated this event.
     */
    @Column(name = "relation_name", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Kapcsolódó enitás")
    private String relationName;

    /**
     * The business entity descriptor of the related entity.
     */
    @EntityFieldType(fieldType = "RelationField", mandatory = false, defaultLabel = "Kapcsolt entitás leszármazott")
    @ManyToOne
    @JoinColumn(name = "relation_descr_id")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private BusinessEntityDescriptor relationBusinessEntityDescriptor;

    /**
     * The event type.
     */
    @Column(name = "event_type", nullable = false)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus")
    @Enumerated(EnumType.STRING)
    private EventType type;

    /**
     * The rule which sets the event data.
     */
    @EntityFieldType(fieldType = "RelationField", configurable = false, defaultLabel = "Esemény adatok átvétele")
    @ManyToOne
    @JoinColumn(name = "fk_event_data_setter_rule")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private RuleEntity eventDataSetter;

    /**
     * The event type definitions.
     */
    @CodeListBasedEnum(univId = "wdp/Function/type")
    public enum EventType implements UniversalLanguageHolder {

        /**
         * Direct event for its entity.
         */
        DIRECT("wdp/EventDescriptor/type/direct"),

        /**
         * Related event for a related entity.
         */
        INDIRECT("wdp/EventDescriptor/type/indirect");

        /**
         * The univ id for the enumeration.
         */
        private final String universalLanguageId;

        /**
         * The parameterized constructor.
         *
         * @param universalLanguageId The univ id for the enumeration.
         */
        EventType(String universalLanguageId) {
            // Each constant keeps its universal language key, returned as is by
            // getUniversalLanguageId.
            this.universalLanguageId = universalLanguageId;
        }

        @Override
        public String getUniversalLanguageId() {
            return universalLanguageId;
        }
    }

    /**
     * The switch that specifies whether after an event is closed the system loads or not the main entity page.
     */
    @EntityFieldType(fieldType = "BooleanField", configurable = false,
            defaultLabel = "Esemény zárás után fő entitás oldalának betöltése")
    @Column(name = "load_main_page_aft_evnt_close")
    private Boolean loadMainEntityPageAfterEventClosing = Boolean.TRUE;

    /**
     * The default page identifier.
     */
    @Column(name = "default_page_id")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Alapértelmezett oldal")
    private String defaultPage;

    /**
     * Gets the state machine for the event descriptor.
     *
     * @return the state machine
     */
    public StateMachineEntity getStateMachineEntity() {
        return stateMachineEntity;
    }

    /**
     * Sets the state machine for the event descriptor.
     *
     * @param stateMachineEntity the new state machine
     */
    public void setStateMachineEntity(StateMachineEntity stateMachineEntity) {
        this.stateMachineEntity = stateMachineEntity;
    }

    /**
     * Gets the event business entity descriptor.
     *
     * @return the business entity descriptor
     */
    public BusinessEntityDescriptor getEventBusinessEntityDescriptor() {
        return eventBusinessEntityDescriptor;
    }
    /**
     * Sets the event business entity descriptor.
     *
     * @param eventBusinessEntityDescriptor the new business entity descriptor
     */
    public void setEventBusinessEntityDescriptor(BusinessEntityDescriptor eventBusinessEntityDescriptor) {
        // Stored through fk_event_descr_id.
        this.eventBusinessEntityDescriptor = eventBusinessEntityDescriptor;
    }

    /**
     * Generates the dynamic identifier of an event descriptor. The identifier contains the
     * identifier of the business entity descriptor to which this descriptor is related.
     *
     * @return the business entity descriptor dynamic identifier
     */
    @Override
    public String generateId() {
        // An identifier already set is returned as is, so the generated form is only built while
        // the id is still null.
        if (getId() != null) {
            return getId();
        }
        // Needs the business entity descriptor to be set. E.g. descriptor id "invoice" and
        // reference name "approval" give "invoice/event/approval"; a null reference name ends the
        // result in "null".
        return businessEntityDescriptor.getId() + "/event/" + getReferenceName();
    }

    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        // Required by the non-null join column, and generateId reads it while no identifier is
        // set.
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The breadcrumb steps back to the owning business entity descriptor.
        return getBusinessEntityDescriptor();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // The breadcrumb label is the display name key.
        return getDisplayNameUniv();
    }

    @Override
    public StateMachine getStateMachine() {
        // Delegates unchanged to the superclass.
        return super.getStateMachine();
    }

    /**
     * Gets the relation name.
     *
     * @return the relation name
     */
    public String getRelationName() {
        return relationName;
    }

    /**
     * Sets the relation name.
     *
     * @param relationName the new relation name
     */
    public void setRelationName(String relationName) {
        // Stored in relation_name, up to 360 characters.
        this.relationName = relationName;
    }

    /**
     * Gets the event type.
     *
     * @return the event type
     */
    public EventType getType() {
        return type;
    }

    /**
     * Sets the event type.
     *
     * @param type the new event type
     */
    public void setType(EventType type) {
        // The event_type column is not nullable, so a type must be set before the entity is
        // stored; it is saved by constant name.
        this.type = type;
    }

    /**
     * Gets the rule which sets the event data.
     *
     * @return the event data rule
     */
    public RuleEntity getEventDataSetter() {
        return eventDataSetter;
    }

    /**
     * Sets the rule which sets the event data.
     *
     * @param eventDataSetter the event data setter rule
     */
    public void setEventDataSetter(RuleEntity eventDataSetter) {
        this.eventDataSetter = eventDataSetter;
    }

    /**
     * Gets the business entity descriptor of the related entity.
     *
     * @return the relation business entity descriptor
     */
    public BusinessEntityDescriptor getRelationBusinessEntityDescriptor() {
        // Optional, unlike the owning business entity descriptor.
        return relationBusinessEntityDescriptor;
    }

    /**
     * Sets the business entity descriptor of the related entity.
     *
     * @param relationBusinessEntityDescriptor the new relation business entity descriptor
     */
    public void setRelationBusinessEntityDescriptor(BusinessEntityDescriptor relationBusinessEntityDescriptor) {
        this.relationBusinessEntityDescriptor = relationBusinessEntityDescriptor;
    }

    /**
     * Getter for the 'loadMainEntityPageAfterEventClosing' attribute.
     *
     * @return the 'loadMainEntityPageAfterEventClosing' attribute
     */
    public boolean isLoadMainEntityPageAfterEventClosing() {
        // A null value, e.g. from a row where the column is empty, counts as true, matching the
        // field default.
        if (loadMainEntityPageAfterEventClosing == null) {
            return Boolean.TRUE;
        }
        return loadMainEntityPageAfterEventClosing;
    }

    /**
     * Setter for the 'loadMainEntityPageAfterEventClosing' attribute.
     *
     * @param loadMainEntityPageAfterEventClosing the new 'loadMainEntityPageAfterEventClosing' value
     */
    public void setLoadMainEntityPageAfterEventClosing(boolean loadMainEntityPageAfterEventClosing) {
        // The primitive parameter means this setter never stores null.
        this.loadMainEntityPageAfterEventClosing = loadMainEntityPageAfterEventClosing;
    }

    /**
     * Getter for the 'defaultPage' attribute.
     *
     * @return the 'defaultPage' attribute
     */
    public String getDefaultPage() {
        return defaultPage;
    }

    /**
     * Setter for the 'defaultPage' attribute.
     *
     * @param defaultPage the new 'defaultPage' value
     */
    public void setDefaultPage(String defaultPage) {
        // Kept as a plain page identifier string in default_page_id, not as a reference to a page
        // entity.
        this.defaultPage = defaultPage;
    }
}
