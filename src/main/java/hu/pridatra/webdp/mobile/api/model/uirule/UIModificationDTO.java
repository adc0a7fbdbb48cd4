/*
 * Base record of a UI rule modification, tagged with an element type and addressed by element id
 * and component id. Through JsonTypeInfo, Jackson writes the class name relative to this package
 * into an "@class" property, and reads it back, so a subclass keeps its own type in JSON.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * One UI rule modification of a page element, named by id within the component componentId
 * (null for page-level elements).
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public class UIModificationDTO implements Serializable {

    private ElementType elementType;
    private String id;
    private String componentId;

    public UIModificationDTO() {
    }

    public UIModificationDTO(ElementType elementType, String id, String componentId) {
        this.elementType = elementType;
        this.id = id;
        this.componentId = componentId;
    }

    public ElementType getElementType() {
        return elementType;
    }

    /**
     * Only the element type has a setter, so a subclass constructor can retag itself after calling
     * super, as CommentFieldModificationDTO does with COMMENT_VALUE.
     */
    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

    public String getId() {
        return id;
    }

    public String getComponentId() {
        return componentId;
    }
}
