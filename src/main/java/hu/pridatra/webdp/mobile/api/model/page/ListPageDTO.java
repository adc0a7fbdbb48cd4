/*
 * List page whose constructor fixes the page type to LIST. It carries filter and list-component
 * reference strings and a flag for disabling transitions.
 */
package hu.pridatra.webdp.mobile.api.model.page;

public class ListPageDTO extends PageDTO {

    private String filter;

    private String listComponent;

    /**
     * A primitive boolean, so it is false whenever JSON leaves it out; a null value cannot be
     * stored here.
     */
    private boolean transitionsDisabled = false;

    public ListPageDTO() {
        this.pageType = PageType.LIST;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getListComponent() {
        return listComponent;
    }

    public void setListComponent(String listComponent) {
        this.listComponent = listComponent;
    }

    public boolean isTransitionsDisabled() {
        return transitionsDisabled;
    }

    public void setTransitionsDisabled(boolean transitionsDisabled) {
        this.transitionsDisabled = transitionsDisabled;
    }
}
