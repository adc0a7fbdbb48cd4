/*
 * Lists the four states a human task can take, each with a universal-language id;
 * HumanTaskInstance uses the constant names as state ids.
 */
package hu.pridatra.webdp.model.humantask;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum HumanTaskState implements UniversalLanguageHolder {
    CREATED("wdp/htstate_created"),
    ASSIGNED("wdp/htstate_assigned"),
    DONE("wdp/htstate_done"),
    CANCELLED("wdp/htstate_cancelled");

    private final String univId;
    
    HumanTaskState(String uniId) {
        this.univId = uniId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
