/*
 * The root of the notification entity hierarchy. It holds the event reference, type, ordering,
 * validity and subject fields that every subtype shares. JOINED inheritance stores these in
 * wdp_notification, and each subclass keeps only its extra columns in its own table, linked by
 * primary key. Each subclass carries a NotificationType tag, and this base type is DEFAULT. The
 * default state machine is built from the runtime class, so subclasses that do not override it
 * still get one keyed to their own type.
 */
package hu.pridatra.webdp.model.notification;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotificationType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.DynamicBaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * With JOINED inheritance, loading any subtype reads this table plus the subtype's table. Renaming
 * a column here affects every notification kind.
 */
@WebdpModule(value = "wdp", defaultLabel = "Értesítés")
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "wdp_notification")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticEdit",
        selector = "staticList"
)
@NotificationType(type = "DEFAULT")
public class Notification extends DynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Esemény entitás példány azonosító")
    @Column(name = "event_entity_id")
    private String eventEntityId;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Esemény entitás leíró")
    @Column(name = "event_descriptor_id")
    private String eventDescriptorId;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Esemény azonosítója")
    @Column(name = "event_id")
    private String eventId;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Értesítés típusa")
    @Column(name = "event_type")
    private String eventType;

    /**
     * A primitive int, so an unset value is stored as 0, never null.
     */
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Értesítés sorszáma típuson belül")
    @Column(name = "sequence_number")
    private int sequenceNumber;

    /**
     * Precision 20 with scale 5 allows up to 15 integer digits and 5 decimals; for example, 1.5 is
     * held as 1.50000. The unit of time is not stated here.
     */
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "Értesítés érvényességi ideje")
    @Column(name = "validity_time" ,precision = 20, scale = 5)
    private BigDecimal validityTime;

    /**
     * Shares its label with validityTime but holds an absolute moment; TIMESTAMP keeps both date
     * and time.
     */
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Értesítés érvényességi ideje")
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "valid_until")
    private Date validUntil;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Értesítés tárgya")
    @Column(name = "subject")
    private String subject;

    /**
     * Passes getClass() rather than Notification.class, so a subclass instance is registered under
     * its own type; all three flags are false here, while SystemNotification overrides this with
     * two of them true.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        return DefaultStateMachine.create(getClass(), getBusinessEntityDescriptorId(), false, false, false);
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public void setEventEntityId(String entityId) {
        this.eventEntityId = entityId;
    }

    public String getEventDescriptorId() {
        return eventDescriptorId;
    }

    public void setEventDescriptorId(String eventDescriptorId) {
        this.eventDescriptorId = eventDescriptorId;
    }

    public String getEventEntityId() {
        return eventEntityId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String event_type) {
        this.eventType = event_type;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public BigDecimal getValidityTime() {
        return validityTime;
    }

    public void setValidityTime(BigDecimal validityTime) {
        this.validityTime = validityTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }
}
