/*
 * Holds the configuration for a chart component: the user filter ids it can offer and the default
 * one, exposed through UserFilterHolder. Neither value has a default.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import java.util.List;

public class PageChartComponentIdAndConfig extends PageComponentIdAndConfig implements UserFilterHolder {
    private List<String> userFilterIds;
    private String defaultUserFilterId;

    public PageChartComponentIdAndConfig(final PageComponentId id) {
        super(id);
    }

    @Override
    public List<String> getUserFilterIds() {
        return userFilterIds;
    }

    @Override
    public void setUserFilterIds(final List<String> userFilterIds) {
        // Keeps the caller's list reference, so later changes the caller makes to that list show
        // through here.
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
}
