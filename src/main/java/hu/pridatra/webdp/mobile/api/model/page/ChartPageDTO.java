/*
 * Chart page whose constructor fixes the page type to CHART. It carries a filter reference string
 * and two ordered lists of chart component strings, one for each column.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.util.List;

public class ChartPageDTO extends PageDTO {

    private String filter;

    /**
     * Starts as null rather than an empty list, unlike the container content lists, so readers
     * must handle null.
     */
    private List<String> column1ChartComponents;

    private List<String> column2ChartComponents;

    /**
     * PageDTO has no setter for pageType, so the concrete class's constructor is the only place in
     * the shown code that decides it.
     */
    public ChartPageDTO() {
        this.pageType = PageType.CHART;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<String> getColumn1ChartComponents() {
        return column1ChartComponents;
    }

    public void setColumn1ChartComponents(List<String> column1ChartComponents) {
        this.column1ChartComponents = column1ChartComponents;
    }

    public List<String> getColumn2ChartComponents() {
        return column2ChartComponents;
    }

    public void setColumn2ChartComponents(List<String> column2ChartComponents) {
        this.column2ChartComponents = column2ChartComponents;
    }

}
