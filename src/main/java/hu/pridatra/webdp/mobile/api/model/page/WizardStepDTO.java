/*
 * Plain mutable holder for one wizard step: two name-related strings, a page component id and a
 * RelationInfo, all null until their setters run, since only the implicit no-arg constructor
 * exists.
 */
package hu.pridatra.webdp.mobile.api.model.page;

public class WizardStepDTO {
    private String stepNameUniv;
    private String nameInUIRule;

    private String pageComponentId;
    /**
     * Nothing assigns this at construction, so callers reading getRelationInfo must handle null.
     */
    private RelationInfo relationInfo;

    public String getStepNameUniv() {
        return stepNameUniv;
    }

    public void setStepNameUniv(String stepNameUniv) {
        this.stepNameUniv = stepNameUniv;
    }

    public String getNameInUIRule() {
        return nameInUIRule;
    }

    public void setNameInUIRule(String nameInUIRule) {
        this.nameInUIRule = nameInUIRule;
    }

    public String getPageComponentId() {
        return pageComponentId;
    }

    public void setPageComponentId(String pageComponentId) {
        this.pageComponentId = pageComponentId;
    }

    public RelationInfo getRelationInfo() {
        return relationInfo;
    }

    public void setRelationInfo(RelationInfo relationInfo) {
        this.relationInfo = relationInfo;
    }
}
