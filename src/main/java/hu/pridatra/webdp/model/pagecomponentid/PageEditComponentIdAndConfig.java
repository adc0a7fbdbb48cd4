/*
 * Holds the configuration for an edit component: whether icon buttons show, whether transitions
 * are disabled, and a quick-edit UI rule name.
 */
package hu.pridatra.webdp.model.pagecomponentid;

public class PageEditComponentIdAndConfig extends PageComponentIdAndConfig implements TransitionAccessModifier {
    private Boolean showIconButtons;
    private Boolean transitionsDisabled;
    private String quickEditUIRuleName;

    public PageEditComponentIdAndConfig(PageComponentId pageComponentId) {
        super(pageComponentId);
    }

    @Override
    public Boolean getTransitionsDisabled() {
        // An unset flag is stored as false on first read.
        if (transitionsDisabled == null)
            transitionsDisabled = false;
        return transitionsDisabled;
    }

    @Override
    public void setTransitionsDisabled(Boolean transitionsDisabled) {
        // A null argument is stored as false.
        if (transitionsDisabled == null)
            transitionsDisabled = false;
        this.transitionsDisabled = transitionsDisabled;
    }

    public String getQuickEditUIRuleName() {
        return quickEditUIRuleName;
    }

    public void setQuickEditUIRuleName(String quickEditUIRuleName) {
        this.quickEditUIRuleName = quickEditUIRuleName;
    }

    /**
     * Defaults to true when unset, the opposite of the transition default. The setter stores null
     * as given, and the next read turns it back into true.
     */
    public Boolean getShowIconButtons() {
        if (showIconButtons == null)
            showIconButtons = true;
        return showIconButtons;
    }

    public void setShowIconButtons(Boolean showIconButtons) {
        this.showIconButtons = showIconButtons;
    }
}
