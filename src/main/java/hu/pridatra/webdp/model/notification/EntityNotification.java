/*
 * The ENTITY notification type adds no fields, so its wdp_entity_notification row carries only the
 * joined key, and all of its data comes from the base notification row.
 */
package hu.pridatra.webdp.model.notification;

import hu.pridatra.webdp.model.annotation.NotificationType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Entity;
import javax.persistence.Table;

@WebdpModule(value = "wdp", defaultLabel = "Entitás értesítés")
@Entity
@Table(name = "wdp_entity_notification")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticEdit",
        selector = "staticList"
)
@NotificationType(type = "ENTITY")
public class EntityNotification extends Notification {

}
