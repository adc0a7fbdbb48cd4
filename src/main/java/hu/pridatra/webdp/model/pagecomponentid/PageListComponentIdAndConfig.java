/*
 * Holds the configuration for a list component: page size, transition flag, auto selection,
 * filtered loading, user filter ids with a default, and an associated list implementation id. It
 * serves as both TransitionAccessModifier and UserFilterHolder, and PageGridComponentIdAndConfig
 * extends it. Only the transition flag has a default (false); every other value returns null until
 * set.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import java.util.List;

public class PageListComponentIdAndConfig extends PageComponentIdAndConfig implements TransitionAccessModifier, UserFilterHolder {
    private Integer defaultPageSize;
    private Boolean transitionsDisabled;
    private Boolean autoSelected;
    private Boolean loadFiltered;
    private List<String> userFilterIds;
    private String defaultUserFilterId;
    private String assocListImplementationId;

    public PageListComponentIdAndConfig(PageComponentId id) {
        super(id);
    }

    public Integer getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(Integer defaultPageSize) {
        this.defaultPageSize = defaultPageSize;
    }

    @Override
    public Boolean getTransitionsDisabled() {
        // Stores false in an unset field, so this read changes state the first time.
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

    public Boolean getAutoSelected() {
        return autoSelected;
    }

    public void setAutoSelected(Boolean autoSelected) {
        this.autoSelected = autoSelected;
    }

    public Boolean getLoadFiltered() {
        return loadFiltered;
    }

    public void setLoadFiltered(Boolean loadFiltered) {
        this.loadFiltered = loadFiltered;
    }

    @Override
    public List<String> getUserFilterIds() {
        return userFilterIds;
    }

    @Override
    public void setUserFilterIds(final List<String> userFilterIds) {
        // Keeps the caller's list reference, so changes the caller makes later show through.
        this.userFilterIds = userFilterIds;
    }

    @Override
    public String getDefaultUserFilterId() {
        return defaultUserFilterId;
    }

    @Override
    public void setDefaultUserFilterId(final String defaultUserFilterId) {
        this.defaultUserFilterId = defaultUserFilterId;
    }

    public String getAssocListImplementationId() {
        return assocListImplementationId;
    }

    public void setAssocListImplementationId(String assocListImplementationId) {
        this.assocListImplementationId = assocListImplementationId;
    }
}
