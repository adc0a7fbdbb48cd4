/*
 * Audited JPA entity describing a kind of email that can be sent: its recipients, subject and HTML
 * body, plus the business module that owns it. A shared OWASP sanitizer policy restricts which
 * HTML may appear in email content. Ids are built from the owning module's id and the reference
 * name, and the module is the breadcrumb parent. Notifications that use this email are reached
 * through an eagerly fetched inverse collection that is left out of auditing and XStream export.
 */
package hu.pridatra.webdp.model;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.notification.EmailNotification;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/**
 * Describes a type of email which can be sent.
 */
@WebdpModule(value = "wdp", defaultLabel = "Email")
@Entity
@Audited
@Table(name = "wdp_email_entity")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class EmailEntity
        extends ModuleSpecificEntity
        implements BreadcrumbElement
{
    /**
     * Built once and shared, since a PolicyFactory is immutable. It keeps style attributes, common
     * block elements and common inline formatting elements; the sanitizer removes any other
     * elements and attributes.
     */
    public static final PolicyFactory EMAIL_SANITIZER_POLICY = new HtmlPolicyBuilder()
            .allowStyling()
            .allowCommonBlockElements()
            .allowCommonInlineFormattingElements()
            .toFactory();

    private static final long serialVersionUID = 1L;

    /**
     * The recipients of the email.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Email címzettjei", mandatory = true)
    @Column(name = "email_recipients", nullable = false, length = 300)
    private String recipients;

    /**
     * The subject of the message.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Email tárgya", mandatory = true)
    @Column(name = "email_subject", nullable = false, length = 1000)
    private String subject;

    /**
     * The body of the message.
     */
    @Lob
    @EntityFieldType(fieldType = "ExpandingTextAreaField", defaultLabel = "Email szövege", mandatory = true)
    @Column(name = "email_body", nullable = false, length = 6000)
    private String body;

    /**
     * Optional owning module. When it is null, generateId falls back to the bare reference name
     * and the breadcrumb has no parent.
     */
    @ManyToOne
    @JoinColumn(name = "fk_business_module_id")
    private BusinessModuleEntity module;

    /**
     * The email notifications referencing this email entity.
     */
    @XStreamOmitField
    @NotAudited
    @OneToMany(mappedBy = "emailEntity", fetch = FetchType.EAGER)
    private Set<EmailNotification> notifications = new HashSet<>();

    /**
     * No-argument constructor required by JPA for instantiating loaded rows.
     */
    public EmailEntity() {
    }

    /**
     * Sets the reference and display names through the inherited setters, but leaves subject and
     * body null. Both columns are declared not null, so they must be set before the entity is
     * flushed.
     */
    public EmailEntity(String referenceName, String displayNameUniv, String recipients, BusinessModuleEntity module) {
        setReferenceName(referenceName);
        setDisplayNameUniv(displayNameUniv);
        this.recipients = recipients;
        this.module = module;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public BusinessModuleEntity getModule() {
        return module;
    }

    public void setModule(BusinessModuleEntity module) {
        this.module = module;
    }

    /**
     * Example: module id "crm" with reference name "welcome" gives "crm/welcome". Once an id is
     * assigned, it is returned unchanged.
     */
    @Override
    public String generateId() {
        if (getId() != null) {
            return getId();
        }
        if (module == null) {
            return getReferenceName();
        }
        return module.getId() + "/" + getReferenceName();
    }

    /**
     * The breadcrumb steps back to the owning module.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getModule();
    }

    /**
     * Returns the display name's universal-language id for use as the breadcrumb label.
     */
    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    /**
     * This is the inverse side of EmailNotification.emailEntity, so adding to or removing from
     * this set alone does not change the stored links.
     */
    public Set<EmailNotification> getNotifications() {
        return notifications;
    }

    public void setNotifications(Set<EmailNotification> notifications) {
        this.notifications = notifications;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

}
