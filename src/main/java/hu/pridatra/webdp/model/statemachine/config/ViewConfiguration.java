/*
 * Business configuration choosing the page used to view an entity, either by page id or by a page
 * rule id. Two flags mark it as the default configuration and as independent of state; both start
 * false.
 */
package hu.pridatra.webdp.model.statemachine.config;

public class ViewConfiguration extends BusinessConfiguration {
    private String pageId;
    private String pageRuleId;
    private boolean defaultConfig = false;
    private boolean stateIndependent;

    public ViewConfiguration() {
    }

    /**
     * Sets only the page id; the rule id stays null and both flags stay false.
     */
    public ViewConfiguration(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Deprecated
    public String getPageRuleId() {
        return pageRuleId;
    }

    public void setPageRuleId(String pageRuleId) {
        this.pageRuleId = pageRuleId;
    }

    public boolean isDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(boolean defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    public boolean isStateIndependent() {
        return stateIndependent;
    }

    public void setStateIndependent(boolean stateIndependent) {
        this.stateIndependent = stateIndependent;
    }
}
