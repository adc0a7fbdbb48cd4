/*
 * One tab of a tabbed edit page: a name key and icon key, the id string of the page component it
 * shows, an optional filter component reference, relation info and a UI-rule name. The page
 * component type is marked JsonIgnore, so like SimpleEditPageDTO it is sent only as a component
 * id, and the type is null after reading JSON.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class Tab implements Serializable {

    private String tabNameUniv;
    private String tabIconKey;
    private String pageComponentId;
    private String nameInUIRule;

    /**
     * Only the code that builds the tab fills this; it neither leaves nor enters through JSON.
     */
    @JsonIgnore
    private MobilePageComponentDTO.PageComponentType pageComponentType;

    private RelationInfo relationInfo;

    /**
     * A reference string, null when the tab has no filter component.
     */
    private String filterComponent;

    public String getTabNameUniv() {
        return tabNameUniv;
    }

    public void setTabNameUniv(String tabNameUniv) {
        this.tabNameUniv = tabNameUniv;
    }

    public String getTabIconKey() {
        return tabIconKey;
    }

    public void setTabIconKey(String tabIconKey) {
        this.tabIconKey = tabIconKey;
    }

    public String getPageComponentId() {
        return pageComponentId;
    }

    public void setPageComponentId(String pageComponentId) {
        this.pageComponentId = pageComponentId;
    }

    public String getFilterComponent() {
        return filterComponent;
    }

    public void setFilterComponent(String filterComponent) {
        this.filterComponent = filterComponent;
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

    public String getNameInUIRule() {
        return nameInUIRule;
    }

    public void setNameInUIRule(String nameInUIRule) {
        this.nameInUIRule = nameInUIRule;
    }
}
