/*
 * A message-wall notification with a title and a long message body. Its natural order puts the
 * newest notification first by creation time.
 */
package hu.pridatra.webdp.model.notification;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotificationType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@WebdpModule(value = "wdp", defaultLabel = "Üzenőfal értesítés")
@Entity
@Table(name = "wdp_streamline_notif")
@StaticViewConfigurations(
        list        = "staticList",
        edit        = "staticEdit",
        view        = "staticEdit",
        selector    = "staticList"
)
@NotificationType(type = "STREAMLINE")
public class StreamlineNotification extends Notification implements Comparable<StreamlineNotification>  {

    /**
     * It has no Column annotation, so the JPA default column name derived from the field is used.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Értesítés címe")
    private String title;

    /**
     * Stored as a large object, so message length is not bounded by a column size.
     */
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Értesítés üzenet")
    @Column(name = "message")
    @Lob
    private String message;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Negates the ascending creation-time comparison to sort newest first; for example, this
     * object created at 10:00 compared with one created at 11:00 gives a negative value, which
     * becomes positive, so the 11:00 item comes first. A null create time on this object throws
     * NullPointerException.
     */
    @Override
    public int compareTo(StreamlineNotification notification) {
        int order = getCreateTime().compareTo(notification.getCreateTime());
        return -1 *order;
    }
}
