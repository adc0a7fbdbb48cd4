/*
 * Abstract node of a page's layout tree, where the type parameter is the child type. Vertical,
 * horizontal and caption containers hold further containers, while FormContainer holds FieldDTO
 * leaves. Each subclass sets the protected type in its constructor, and this class offers no
 * setter for it. Caption key, UI-rule name and collapsible state are plain shared properties.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public abstract class Container<T> implements Serializable {

    public enum ContainerType {
        VERTICAL,
        HORIZONTAL,
        FORM,
        TAB,
        CAPTION
    }

    public enum CollapsibleState {
        CLOSED,
        OPENED,
        DISABLED
    }

    private String captionUnivId;

    private String nameInUIRule;

    /**
     * Null means no collapsible state was given, which is distinct from DISABLED.
     */
    private CollapsibleState collapsible;

    protected ContainerType type;

    /**
     * Returns the same field as getType.
     */
    public ContainerType geType() {
        return type;
    };

    public String getCaptionUnivId() {
        return captionUnivId;
    }

    public void setCaptionUnivId(String captionUnivId) {
        this.captionUnivId = captionUnivId;
    }

    public ContainerType getType() {
        return type;
    }

    public String getNameInUIRule() {
        return nameInUIRule;
    }

    public void setNameInUIRule(String nameInUIRule) {
        this.nameInUIRule = nameInUIRule;
    }

    /**
     * Each subclass backs this with its own list field; CaptionContainer returns null here.
     */
    public abstract List<T> getContent();

    public CollapsibleState getCollapsible() {
        return collapsible;
    }

    public void setCollapsible(CollapsibleState collapsible) {
        this.collapsible = collapsible;
    }
}
