/*
 * Persists an attachment as a document subtype in its own audited table and ties it to the email
 * it belongs to through a required many-to-one link, which is the owning side of that email's
 * attachment set.
 */
package hu.pridatra.webdp.model.document;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.audit.AuditedRelation;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.envers.Audited;

/**
 * Csatolmány dokumentum típust kezelő business entitás
 */
@WebdpModule(value = "wdp", defaultLabel = "Csatolmány dokumentum")
@Entity
@Table(name = "WDP_ATTACHMENT_DOCUMENT")
@Audited
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@AuditedRelation
public class AttachmentDocumentEntity extends DocumentEntity {

    /**
     * The email_id foreign key is written from this field, because EmailDocumentEntity maps its
     * set with mappedBy; although LAZY is declared, FetchMode.JOIN makes Hibernate load the email
     * with a join.
     */
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Email", mandatory = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "email_id")
    @Fetch(FetchMode.JOIN)
    private EmailDocumentEntity emailDocument;

    public EmailDocumentEntity getEmailDocument() {
        return emailDocument;
    }

    public void setEmailDocument(EmailDocumentEntity emailDocument) {
        this.emailDocument = emailDocument;
    }

}
