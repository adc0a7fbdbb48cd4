/*
 * Edit page whose constructor sets the edit type to SIMPLE. It points to a single page component
 * by its id string and may carry RelationInfo. The page component type is kept out of JSON, so it
 * exists only on the side that built the object.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SimpleEditPageDTO extends EditPageDTO {

    private String pageComponentId;

    private RelationInfo relationInfo;

    /**
     * Ignored by Jackson, so a deserialized page always has null here even when the sender had it
     * set.
     */
    @JsonIgnore
    private MobilePageComponentDTO.PageComponentType pageComponentType;

    public SimpleEditPageDTO() {
        this.editType = EditType.SIMPLE;
    }

    public String getPageComponentId() {
        return pageComponentId;
    }

    public void setPageComponentId(String pageComponentId) {
        this.pageComponentId = pageComponentId;
    }

    public MobilePageComponentDTO.PageComponentType getPageComponentType() {
        return pageComponentType;
    }

    public void setPageComponentType(MobilePageComponentDTO.PageComponentType pageComponentType) {
        this.pageComponentType = pageComponentType;
    }

    public RelationInfo getRelationInfo() {
        return relationInfo;
    }

    public void setRelationInfo(RelationInfo relationInfo) {
        this.relationInfo = relationInfo;
    }
}
