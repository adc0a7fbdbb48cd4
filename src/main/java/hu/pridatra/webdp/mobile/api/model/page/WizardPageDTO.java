/*
 * Describes a wizard-style page: an ordered list of WizardStepDTO entries plus a final-screen icon
 * key and a finalScreenUniv value, with the page type fixed to WIZARD by the constructor.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.util.ArrayList;
import java.util.List;

public class WizardPageDTO extends PageDTO {
    private List<WizardStepDTO> steps;

    private String finalScreenIconKey;
    private String finalScreenUniv;

    public WizardPageDTO() {
        super();
        // Starts as an empty list, so getSteps returns non-null unless setSteps(null) is called.
        this.steps = new ArrayList<>();

        // Runs after super(), so it replaces any pageType left by the PageDTO constructor.
        this.pageType = PageType.WIZARD;
    }

    public List<WizardStepDTO> getSteps() {
        return steps;
    }

    public void setSteps(List<WizardStepDTO> steps) {
        this.steps = steps;
    }

    public String getFinalScreenIconKey() {
        return finalScreenIconKey;
    }

    public void setFinalScreenIconKey(String finalScreenIconKey) {
        this.finalScreenIconKey = finalScreenIconKey;
    }

    public String getFinalScreenUniv() {
        return finalScreenUniv;
    }

    public void setFinalScreenUniv(String finalScreenUniv) {
        this.finalScreenUniv = finalScreenUniv;
    }
}
