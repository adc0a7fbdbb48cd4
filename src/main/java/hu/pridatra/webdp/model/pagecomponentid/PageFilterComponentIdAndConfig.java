/*
 * Holds the configuration for a filter component together with the ids of the components that this
 * filter applies to.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import com.google.common.collect.Lists;

import java.util.List;

public class PageFilterComponentIdAndConfig extends PageComponentIdAndConfig {

    public PageFilterComponentIdAndConfig(PageComponentId pageComponentId) {
        super(pageComponentId);
    }

    /**
     * List of Components that can be filtered by this filter.
     */
    private List<PageComponentId> filterablePageComponentIds = Lists.newArrayList();

    /**
     * Returns the live list, which starts empty, so callers can add targets to it directly.
     */
    public List<PageComponentId> getFilterablePageComponentIds() {
        return filterablePageComponentIds;
    }

    /**
     * Replaces the list reference; a null argument makes the getter return null.
     */
    public void setFilterablePageComponentIds(List<PageComponentId> filterablePageComponentIds) {
        this.filterablePageComponentIds = filterablePageComponentIds;
    }
}
