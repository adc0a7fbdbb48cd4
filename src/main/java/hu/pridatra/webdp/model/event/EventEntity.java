package hu.pridatra.webdp.model.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Objects;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.util.EntityUtils;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Represents an event. An event holds its modified data separately from the main entity
 * it belongs to, and is saved into the database in a similar way as other entities.
 * <p>An event is created, then it is either approved or rejected.</p>
 */
@Entity
@Audited
@Table(name = "WDP_EVENT")
@WebdpModule(value = "wdp", defaultLabel = "Esemény")
@Inheritance(strategy = InheritanceType.JOINED)
@StaticViewConfigurations(list = "staticList",
        edit = "staticEdit",
        view = "staticView",
        selector = "staticSelector")
public class EventEntity extends BaseEntity implements EventEntityIntf {

    /**
     * The main entity dynamic ID field.
     */
    @Column(name = "main_id", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Fő entitás példány azonosító", editable = false)
    private String mainEntityId;

    /**
     * The main entity descriptor id field.
     */
    @Column(name = "main_descr_id")
    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Esemény entitás leíró", editable = false)
    private String mainEntityDescrId;

    /**
     * The last modification time of the main entity.
     */
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Fő entitás utolsó módosítás időpontja", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "main_entity_last_time")
    protected Date mainEntityLastTime;

    /**
     * The event state.
     */
    @Column(name = "event_state")
    @EntityFieldType(fieldType = "StateField", defaultLabel = "Esemény állapota", editable = false)
    private String eventState;

    /**
     * The modified data container in XML format.
     */
    @NotEntityItem
    @Lob
    @Column(name = "modified_data_xml")
    private String modifiedDataXml;

    /**
     * The modified data container. It is built from the XML on first access, or
     * created empty if there is no XML.
     */
    @XStreamOmitField
    @Transient
    private ModifiedData modifiedData;

    /**
     * Field for the reject reason.
     */
    @Column(length = 800)
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Elutasítás oka")
    private String disapprovalReason;

    /**
     * The event descriptor which created this event.
     */
    @ManyToOne
    @JoinColumn(name = "fk_event_descr_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Esemény leíró", editable = false)
    private EventDescriptor eventDescriptor;

    /**
     * The current event's event starter transition.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Esemény indító átmenet", editable = false)
    private String eventStarterTransition;

    /**
     * The related entity dynamic identifier.
     */
    @Column(name = "relation_entity_id", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Kapcsolódó entitás példány azonosító"
            , editable = false)
    private String relationEntityId;

    /**
     * The related entity descriptor identifier.
     */
    @Column(name = "rel_ent_descr_id")
    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Kapcsolódó entitás leíró"
            , editable = false)
    private String relationEntityDescrId;

    /**
     * The primary entity's ID.
     */
    @Column(name = "primary_id", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Elsődleges entitás id"
            , editable = false)
    private String primaryEntityId;

    /**
     * The primary entity's descriptor.
     */
    @Column(name = "primary_descr_id", length = 360)
    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Elsődleges entitás leíró"
            , editable = false)
    private String primaryEntityDescrId;

    /**
     * The primary association.
     */
    @Column(name = "primary_assoc", length = 255)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Elsődleges kapcsolat"
            , editable = false)
    private String primaryAssociation;

    /**
     * Value day.
     */
    @Temporal(TemporalType.DATE)
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Érték nap")
    private Date valueDay;

    /**
     * The system date at the creation of the event.
     */
    @Column(name = "create_system_date")
    @Temporal(TemporalType.TIMESTAMP)
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Létrehozáskori rendszer dátum", editable = false)
    private Date createSystemDate;

    /**
     * Stored in main_id, up to 360 characters.
     */
    @Override
    public String getMainEntityId() {
        return mainEntityId;
    }

    @Override
    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    @Override
    public String getMainEntityDescrId() {
        return mainEntityDescrId;
    }

    @Override
    public void setMainEntityDescrId(String mainEntityDescrId) {
        this.mainEntityDescrId = mainEntityDescrId;
    }

    /**
     * Getter method for 'mainEntityLastTime' param.
     *
     * @return the mainEntityLastTime attribute
     */
    public Date getMainEntityLastTime() {
        return mainEntityLastTime;
    }

    /**
     * Setter method for 'mainEntityLastTime' param.
     *
     * @param mainEntityLastTime the new mainEntityLastTime attribute
     */
    public void setMainEntityLastTime(Date mainEntityLastTime) {
        this.mainEntityLastTime = mainEntityLastTime;
    }

    /**
     * Getter method for Event state attribute.
     *
     * @return The state attribute value.
     */
    @Override
    public String getEventState() {
        return eventState;
    }

    @Override
    public void setEventState(String eventState) {
        this.eventState = eventState;
    }

    /**
     * Gets the event data in XML format.
     *
     * @return the string
     */
    @Override
    public String getModifiedDataXml() {
        return modifiedDataXml;
    }

    @Override
    public void setModifiedDataXml(String modifiedDataXml) {
        // Does not clear an already built container, so getModifiedData keeps returning the old
        // one.
        this.modifiedDataXml = modifiedDataXml;
    }

    /**
     * Gets the modified data container. If no XML, then returns an instance.
     *
     * @return modifiedData the modified data
     */
    @Override
    public ModifiedData getModifiedData() {
        // The container is built once and cached. After that the XML is not read again until
        // setModifiedData(null) clears the cache.
        if (modifiedData == null) {
            // Without stored XML an empty container is returned. Being transient, changes to it
            // are persisted only when turned back into XML and passed to setModifiedDataXml.
            if (modifiedDataXml == null) {
                modifiedData = new ModifiedData();
            } else {
                // The stored XML must describe a ModifiedData, or the cast fails with a
                // ClassCastException.
                modifiedData = (ModifiedData) (EntityUtils.fromXml(modifiedDataXml));
            }
        }
        return modifiedData;
    }

    /**
     * Sets the modified data container.
     *
     * @param modifiedData the new modifiedData
     */
    @Override
    public void setModifiedData(ModifiedData modifiedData) {
        // Only the transient container is replaced; modifiedDataXml keeps its old value, so the
        // persisted data is unchanged.
        this.modifiedData = modifiedData;
    }

    /**
     * Get the disapproval reason.
     *
     * @return disapproval reason
     */
    @Override
    public String getDisapprovalReason() {
        return disapprovalReason;
    }

    /**
     * Set the disapproval reason.
     *
     * @param disapprovalReason the disapproval reason
     */
    @Override
    public void setDisapprovalReason(String disapprovalReason) {
        this.disapprovalReason = disapprovalReason;
    }

    @Override
    public String getEventStarterTransition() {
        return eventStarterTransition;
    }

    @Override
    public void setEventStarterTransition(String eventStarterTransition) {
        this.eventStarterTransition = eventStarterTransition;
    }

    @Override
    @JsonIgnore
    public StateMachineBuilder getStateMachineBuilder() {
        // The machine name joins the module value and the runtime class's simple name, e.g.
        // "wdp/EventEntity", so each subclass gets its own name. A class without a visible
        // @WebdpModule makes getAnnotation return null and this line throw.
        StateMachineBuilder builder = DefaultStateMachine.create(this.getClass(),
                this.getClass().getAnnotation(WebdpModule.class).value() + "/" + getClass().getSimpleName(),
                true,
                false);
        // APPROVED and REJECTED are entered only from CREATED, and nothing here leads out of them,
        // matching isClosed treating both as closed.
        builder.addNode(StateMachineBuilder.StateMachineStateBuilder.state(
                EventEntityConstants.STATE_APPROVED,
                "wdp/EventEntityStateApprovedName",
                new BigDecimal("0.4"),
                new BigDecimal("0.35")));
        // CREATED is not added in this builder; the transitions only refer to it by code.
        builder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition(
                EventEntityConstants.TRANSITION_APPROVE,
                "wdp/EventEntityTransApproveName")
                .from(EventEntityConstants.STATE_CREATED)
                .to(EventEntityConstants.STATE_APPROVED));

        builder.addNode(StateMachineBuilder.StateMachineStateBuilder.state(
                EventEntityConstants.STATE_REJECTED,
                "wdp/EventEntityStateRejectedName",
                new BigDecimal("0.4"),
                new BigDecimal("0.05")));
        builder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition(
                EventEntityConstants.TRANSITION_REJECT,
                "wdp/EventEntityTransRejectName")
                .from(EventEntityConstants.STATE_CREATED)
                .to(EventEntityConstants.STATE_REJECTED));
        return builder;
    }

    @Override
    public EventDescriptor getEventDescriptor() {
        return eventDescriptor;
    }

    @Override
    public void setEventDescriptor(EventDescriptor eventDescriptor) {
        this.eventDescriptor = eventDescriptor;
    }

    @Override
    public String getRelationEntityId() {
        // Stored in relation_entity_id, up to 360 characters.
        return relationEntityId;
    }

    @Override
    public void setRelationEntityId(String relationEntityId) {
        this.relationEntityId = relationEntityId;
    }

    @Override
    public String getRelationEntityDescrId() {
        return relationEntityDescrId;
    }

    @Override
    public void setRelationEntityDescrId(String relationEntityDescrId) {
        this.relationEntityDescrId = relationEntityDescrId;
    }

    /**
     * Getter for primary entity id.
     *
     * @return primary entity id
     */
    public String getPrimaryEntityId() {
        return primaryEntityId;
    }

    /**
     * Setter for primary entity id.
     *
     * @param primaryEntityId the new primary entity id
     */
    public void setPrimaryEntityId(String primaryEntityId) {
        this.primaryEntityId = primaryEntityId;
    }

    /**
     * Getter for primary entity descriptor id.
     *
     * @return the primary entity descriptor id
     */
    public String getPrimaryEntityDescrId() {
        return primaryEntityDescrId;
    }

    /**
     * Setter for primary entity descriptor id.
     *
     * @param primaryEntityDescrId the new primary entity descriptor id
     */
    public void setPrimaryEntityDescrId(String primaryEntityDescrId) {
        this.primaryEntityDescrId = primaryEntityDescrId;
    }

    /**
     * Getter for primary association.
     *
     * @return the primary association.
     */
    public String getPrimaryAssociation() {
        return primaryAssociation;
    }

    /**
     * Setter for primary association.
     *
     * @param primaryAssociation the new primary association
     */
    public void setPrimaryAssociation(String primaryAssociation) {
        this.primaryAssociation = primaryAssociation;
    }

    /**
     * Getter for 'valueDay' attribute.
     *
     * @return the 'valueDay' value
     */
    @Override
    public Date getValueDay() {
        return valueDay;
    }

    /**
     * Setter for 'valueDay' attribute.
     *
     * @param valueDay the new 'valueDay' value
     */
    @Override
    public void setValueDay(Date valueDay) {
        this.valueDay = valueDay;
    }

    /**
     * Getter for 'createSystemDate' attribute.
     *
     * @return the 'createSystemDate' value
     */
    public Date getCreateSystemDate() {
        return createSystemDate;
    }

    /**
     * Setter for 'createSystemDate' attribute.
     *
     * @param createSystemDate the new 'createSystemDate' value
     */
    public void setCreateSystemDate(Date createSystemDate) {
        this.createSystemDate = createSystemDate;
    }

    @Override
    @JsonIgnore
    public StateMachine getStateMachine() {
        // The CREATED state must exist in the inherited machine, or this throws; its name key is
        // set again on every call.
        StateMachine stateMachine = super.getStateMachine();
        stateMachine.getState(EventEntityConstants.STATE_CREATED)
                .setNameUniv("wdp/EventEntityStateCreatedName");
        return stateMachine;
    }

    /**
     * Determines whether the event is closed or not.
     *
     * @return true, if event is closed
     */
    public boolean isClosed() {
        // Reads the inherited getState(), not the eventState field. Objects.equal is null-safe, so
        // a null state counts as not closed.
        return Objects.equal(EventEntityConstants.STATE_APPROVED,
                getState())
                || Objects.equal(EventEntityConstants.STATE_REJECTED,
                getState());
    }
}
