/*
 * Extends the list configuration for grids with flags that disable the view transition and the
 * header buttons. Both flags read as false when unset.
 */
package hu.pridatra.webdp.model.pagecomponentid;

public class PageGridComponentIdAndConfig extends PageListComponentIdAndConfig {
    private Boolean viewTransitionDisabled;
    private Boolean headerButtonsDisabled;

    public PageGridComponentIdAndConfig(final PageComponentId id) {
        super(id);
    }

    /**
     * Writes false into an unset field on first read. This flag is separate from the inherited
     * transitionsDisabled.
     */
    public Boolean getViewTransitionDisabled() {
        if (viewTransitionDisabled == null)
            viewTransitionDisabled = false;
        return viewTransitionDisabled;
    }

    public void setViewTransitionDisabled(Boolean viewTransitionDisabled) {
        // A null argument is stored as false.
        if (viewTransitionDisabled == null)
            viewTransitionDisabled = false;
        this.viewTransitionDisabled = viewTransitionDisabled;
    }

    public Boolean getHeaderButtonsDisabled() {
        if (headerButtonsDisabled == null)
            headerButtonsDisabled = false;
        return headerButtonsDisabled;
    }

    /**
     * A null argument is stored as false, the same as in the view-transition setter.
     */
    public void setHeaderButtonsDisabled(Boolean headerButtonsDisabled) {
        if (headerButtonsDisabled == null)
            headerButtonsDisabled = false;
        this.headerButtonsDisabled = headerButtonsDisabled;
    }
}
