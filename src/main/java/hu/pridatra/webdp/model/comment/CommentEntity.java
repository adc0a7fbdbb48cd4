/*
 * Stores one comment attached to a single instance of some business entity. The instance is
 * identified by two things: its id, held as a string, and the descriptor of its entity type. The
 * comment text and its description are large text columns. It inherits the id, version timestamp,
 * state and audit fields from BaseEntity, and Envers keeps its revisions. The static view
 * configuration reuses the edit view for viewing, and the list view for selecting.
 */
package hu.pridatra.webdp.model.comment;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@WebdpModule(defaultLabel = "Megjegyzés", value = "wdp")
@Entity
@Table(name = "wdp_comment")
@Audited
@StaticViewConfigurations(
    list = "staticList",
    edit = "staticEdit",
    view = "staticEdit",
    selector = "staticList"
)
public class CommentEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The target instance's id is kept as a string, whatever the id type of the referenced entity.
     */
    @EntityFieldType(defaultLabel = "Entitás példány azonosító", fieldType = "StringField")
    @Column(name = "entity_id")
    private String entityId;

    /**
     * Only refresh operations cascade to the descriptor, so saving or deleting a comment leaves
     * the descriptor row untouched.
     */
    @EntityFieldType(defaultLabel = "Entitás leíró", fieldType = "RelationField")
    @ManyToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "fk_bentity_id")
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * Mapped as a LOB, so the text length is not limited to an ordinary column size.
     */
    @Lob
    @EntityFieldType(defaultLabel = "Megjegyzés szövege", fieldType = "TextAreaField")
    @Column(name = "comment_text")
    private String comment;

    @Lob
    @EntityFieldType(defaultLabel = "Megjegyzés leírása", fieldType = "TextAreaField")
    @Column(name = "comment_description")
    private String commentDescription;

    /**
     * Starts as false on every new instance. It is neither editable nor configurable through the
     * field metadata, so it can only change in code.
     */
    @Column(name = "confidential")
    @EntityFieldType(defaultLabel = "Bizalmas", fieldType = "BooleanField", editable = false, configurable = false)
    private Boolean confidential = false;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentDescription() {
        return commentDescription;
    }

    public void setCommentDescription(String commentDescription) {
        this.commentDescription = commentDescription;
    }

    public Boolean getConfidential() {
        return confidential;
    }

    public void setConfidential(Boolean confidential) {
        this.confidential = confidential;
    }
}
