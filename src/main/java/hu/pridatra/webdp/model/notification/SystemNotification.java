/*
 * A system-wide message notification with an active flag and dedicated grid and editor views. Its
 * natural order is newest first by creation time, the same as StreamlineNotification. It overrides
 * the base state machine, passing true for the first two flags where the base passes false.
 */
package hu.pridatra.webdp.model.notification;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotificationType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Uses named custom views instead of the static list and edit views the other notification types
 * use.
 */
@WebdpModule(value = "wdp", defaultLabel = "Rendszerüzenet")
@Entity
@Table(name = "wdp_system_notif")
@StaticViewConfigurations(
        list = "SystemNotificationGrid",
        edit = "SystemNotificationEditor",
        view = "SystemNotificationEditor",
        selector = "SystemNotificationGrid"
)
@NotificationType(type = "SYSTEM")
public class SystemNotification extends Notification implements Comparable<SystemNotification> {
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Értesítés üzenete")
    @Column(name = "message")
    @Lob
    private String message;

    /**
     * New instances start active, but a loaded row or a setActive(null) call can leave the field
     * null.
     */
    @Column(name = "is_active")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Aktív")
    private Boolean active = true;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Maps null to false, so the getter always returns TRUE or FALSE, never null, even though the
     * stored field can be null.
     */
    public Boolean getActive() {
        return Boolean.TRUE.equals(active);
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Swaps receiver and argument instead of negating the result, which gives descending order by
     * creation time; if this object's create time is null, the call on the argument's value fails
     * only when that implementation rejects null.
     */
    @Override
    public int compareTo(SystemNotification notification) {
        return notification.getCreateTime().compareTo(getCreateTime());
    }

    /**
     * Same call as the base class except that the first two flags are true; the third stays false.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        String descriptorId = getBusinessEntityDescriptorId();
        StateMachineBuilder stateMachineBuilder = DefaultStateMachine.create(getClass(), descriptorId, true, true, false);
        return stateMachineBuilder;
    }
}
