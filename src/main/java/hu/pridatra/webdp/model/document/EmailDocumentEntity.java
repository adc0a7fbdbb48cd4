/*
 * Persists an email as a document subtype with sender, recipient, subject and a required message
 * id, and owns its attachments as a composition. The attachment set is the inverse side of
 * AttachmentDocumentEntity.emailDocument, with all operations cascading from the email to its
 * attachments. JOINED inheritance gives any subclass its own table joined to this one.
 */
package hu.pridatra.webdp.model.document;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RelationConfig;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.audit.AuditedRelation;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Email dokumentum típust kezelő business entitás
 */
@WebdpModule(value = "wdp", defaultLabel = "Email dokumentum")
@Entity
@Table(name = "WDP_EMAIL_DOCUMENT")
@Inheritance(strategy = InheritanceType.JOINED)
@Audited
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@AuditedRelation
public class EmailDocumentEntity extends DocumentEntity {

    /**
     * Stored in column mail_from rather than a column named after the field; the recipient below
     * likewise uses mail_to.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feladó")
    @Column(name = "mail_from")
    private String from;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Címzett")
    @Column(name = "mail_to")
    private String to;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Tárgy")
    private String subject;

    /**
     * The email_id column is declared not null, so emailId must be set before the entity is saved.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Levél azonosító")
    @Column(name = "email_id", nullable = false)
    private String emailId;

    /**
     * Adding an attachment here alone does not set its foreign key; each attachment also needs
     * setEmailDocument pointing back to this email, while cascade ALL persists, merges and removes
     * them together with it.
     */
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Csatolmányok", mandatory = false)
    @RelationConfig(relationKind = RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION)
    @OneToMany(mappedBy = "emailDocument", cascade = {CascadeType.ALL})
    private Set<AttachmentDocumentEntity> attachmentDocuments = new HashSet<>();

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    /**
     * Returns the held set itself, so callers change the attachments in place; it starts as an
     * empty set rather than null.
     */
    public Set<AttachmentDocumentEntity> getAttachmentDocuments() {
        return attachmentDocuments;
    }

    public void setAttachmentDocuments(Set<AttachmentDocumentEntity> attachmentDocuments) {
        this.attachmentDocuments = attachmentDocuments;
    }
}
