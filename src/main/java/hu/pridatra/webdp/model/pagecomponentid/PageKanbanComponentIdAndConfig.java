/*
 * Holds the configuration for a kanban component and adds a default page size, which is null until
 * set.
 */
package hu.pridatra.webdp.model.pagecomponentid;

public class PageKanbanComponentIdAndConfig extends PageComponentIdAndConfig {
    private Integer defaultPageSize;

    public PageKanbanComponentIdAndConfig(PageComponentId pageComponentId) {
        super(pageComponentId);
    }

    public Integer getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(Integer defaultPageSize) {
        this.defaultPageSize = defaultPageSize;
    }
}
