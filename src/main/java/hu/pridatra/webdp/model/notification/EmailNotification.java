/*
 * A persisted e-mail notification that adds recipient, subject, body and an optional link to an
 * e-mail entity on top of the common notification data. It inherits the base notification's fields
 * and state machine. Its own columns live in wdp_email_notification, joined to the base row by the
 * inheritance strategy set on Notification.
 */
package hu.pridatra.webdp.model.notification;

import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotificationType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@WebdpModule(value = "wdp", defaultLabel = "E-mail értesítés")
@Entity
@Table(name = "wdp_email_notification")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticEdit",
        selector = "staticList"
)
@NotificationType(type = "EMAIL")
public class EmailNotification extends Notification {
    /**
     * The label speaks of addresses in the plural, but they are stored as one plain string column;
     * no separator or format is enforced here.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "E-mail címek")
    @Column(name = "email_address")
    private String       emailAddress;
    /**
     * Marked as a large object, so the body has no column length limit, unlike the subject.
     */
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "E-mail tartalma")
    @Column(name = "email_content")
    @Lob
    private String       emailContent;
    /**
     * Capped at 1000 characters by the column definition. This is a separate column from the
     * subject field inherited from Notification, so the two values can differ.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "E-mail tárgya")
    @Column(name = "email_subject", length = 1000)
    private String       emailSubject;
    /**
     * Many-to-one, so several notifications may point at the same EmailEntity through
     * fk_email_entity_id; the link can be null.
     */
    @ManyToOne
    @JoinColumn(name = "fk_email_entity_id")
    private EmailEntity emailEntity;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public EmailEntity getEmailEntity() {
        return emailEntity;
    }

    public void setEmailEntity(EmailEntity emailEntity) {
        this.emailEntity = emailEntity;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

}
