/*
 * Lists the eight transitions of the human-task state machine, each paired with a
 * universal-language id. HumanTaskInstance uses the constant names as transition ids and passes
 * each universal-language id along with its name.
 */
package hu.pridatra.webdp.model.humantask;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum HumanTaskTransition implements UniversalLanguageHolder {
    CREATE("wdp/transition_Create"),
    MODIFY("wdp/transition_Modify"),
    ASSIGN("wdp/httransition_assign"),
    UNASSIGN("wdp/httransition_unassign"),
    FINISH("wdp/httransition_finish"),
    FINISH_CREATED("wdp/httransition_finishcreated"),
    CANCEL("wdp/httransition_cancel"),
    CANCEL_CREATED("wdp/httransition_cancelcreated");

    private final String univId;
    
    HumanTaskTransition(String uniId) {
        this.univId = uniId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
