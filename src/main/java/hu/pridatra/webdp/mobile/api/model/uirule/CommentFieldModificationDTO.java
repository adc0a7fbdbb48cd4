package hu.pridatra.webdp.mobile.api.model.uirule;

/**
 * The comment field of a page, tagged COMMENT_VALUE; it also carries the comment text set by the
 * UI rule. It has no scale.
 */
public class CommentFieldModificationDTO extends FieldModificationDTO {

    private String comment;

    public CommentFieldModificationDTO(String id, String componentId, Boolean visible, Boolean enabled, Boolean required,
                                       Boolean registerChangeListener, String comment) {
        super(id, componentId, visible, enabled, required, registerChangeListener, null);
        setElementType(ElementType.COMMENT_VALUE);
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
