/*
 * Edit page split into an ordered list of Tab entries, with the edit type set to TAB. It also
 * carries a UI-rule name for the page, where the tabs sit (vertical or horizontal), and an
 * optional vertical tab size.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.util.ArrayList;
import java.util.List;

public class TabbedEditPageDTO extends EditPageDTO {
    public enum TabLocation {
        VERTICAL, HORIZONTAL
    }

    /**
     * Starts empty, and tabs appear in list order; the setter replaces the whole list.
     */
    private List<Tab> tabs = new ArrayList<>();

    private String nameInUIRule;

    private TabLocation tabLocation;

    /**
     * An Integer object, so null means no size was given.
     */
    private Integer verticalTabSize;

    public TabbedEditPageDTO() {
        this.editType = EditType.TAB;
    }

    /**
     * Always returns TAB without reading the inherited field, so a later change to editType does
     * not show here.
     */
    @Override
    public EditType getEditType() {
        return EditType.TAB;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    public String getNameInUIRule() {
        return nameInUIRule;
    }

    public void setNameInUIRule(String nameInUIRule) {
        this.nameInUIRule = nameInUIRule;
    }

    public TabLocation getTabLocation() {
        return tabLocation;
    }

    public void setTabLocation(TabLocation tabLocation) {
        this.tabLocation = tabLocation;
    }

    public Integer getVerticalTabSize() {
        return verticalTabSize;
    }

    public void setVerticalTabSize(Integer verticalTabSize) {
        this.verticalTabSize = verticalTabSize;
    }

}
