/*
 * Holds the configuration for a card-list component: default item count, number of fields shown,
 * and flags for transitions, header buttons and filtered loading, on top of the base id-and-config
 * holder. The transition and header-button flags never return null. A missing value is stored as
 * false on the first read or on a null write.
 */
package hu.pridatra.webdp.model.pagecomponentid;

public class PageCardListComponentIdAndConfig extends PageComponentIdAndConfig implements TransitionAccessModifier {
    private Integer defaultItemsSize;
    private Integer numberOfFieldsToDisplay;
    private Boolean transitionsDisabled;
    private Boolean headerButtonsDisabled;
    private Boolean loadFiltered;

    public PageCardListComponentIdAndConfig(PageComponentId pageComponentId) {
        super(pageComponentId);
    }

    public Integer getDefaultItemsSize() {
        return defaultItemsSize;
    }

    public void setDefaultItemsSize(Integer defaultItemsSize) {
        this.defaultItemsSize = defaultItemsSize;
    }

    public Integer getNumberOfFieldsToDisplay() {
        return numberOfFieldsToDisplay;
    }

    public void setNumberOfFieldsToDisplay(Integer numberOfFieldsToDisplay) {
        this.numberOfFieldsToDisplay = numberOfFieldsToDisplay;
    }

    @Override
    public Boolean getTransitionsDisabled() {
        // Reading writes false into an unset field, so the getter changes state the first time.
        if (transitionsDisabled == null) {
            transitionsDisabled = false;
        }
        return transitionsDisabled;
    }

    @Override
    public void setTransitionsDisabled(Boolean transitionsDisabled) {
        // A null argument is stored as false, so the flag cannot be reset to unset.
        if (transitionsDisabled == null) {
            transitionsDisabled = false;
        }
        this.transitionsDisabled = transitionsDisabled;
    }

    public Boolean getHeaderButtonsDisabled() {
        if (headerButtonsDisabled == null)
            headerButtonsDisabled = false;
        return headerButtonsDisabled;
    }

    public void setHeaderButtonsDisabled(Boolean headerButtonsDisabled) {
        if (headerButtonsDisabled == null)
            headerButtonsDisabled = false;
        this.headerButtonsDisabled = headerButtonsDisabled;
    }

    /**
     * loadFiltered has no default and returns null until it is set.
     */
    public Boolean getLoadFiltered() {
        return loadFiltered;
    }

    public void setLoadFiltered(Boolean loadFiltered) {
        this.loadFiltered = loadFiltered;
    }
}
