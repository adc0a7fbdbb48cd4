/*
 * Lists the kinds of rights a Right can grant, each carrying a universal language id that
 * getUniversalLanguageId returns unchanged.
 */
package hu.pridatra.webdp.model.authorization;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * The different types of the {@link hu.pridatra.webdp.model.authorization.Right}
 */
@CodeListBasedEnum(univId = "wdp/rightType")
public enum RightType implements UniversalLanguageHolder {
    /**
     * Right persists these by constant name, so renaming or removing a constant breaks stored
     * rights of that type, while reordering them does not affect stored rows.
     */
    BusinessEntityDataAccess("wdp/dataAccess"),
    TransitionAccess("wdp/transition"),
    UserTaskOwnerModificationAccess("wdp/userTaskOwnerModificationAccess"),
    UserTaskDueDateModificationAccess("wdp/userTaskDueDateModificationAccess"),
    UserTaskPriorityModificationAccess("wdp/userTaskPriorityModificationAccess"),
    EventStateMachineTransitionAccess("wdp/eventStateMachineTransitionAccess"),
    ExportAccess("wdp/exportAccess"),
    HistoryViewAccess("wdp/historyViewAccess"),
    AdditionalTransitionAccess("wdp/additionalTransitionAccess"),
    CustomAccess("wdp/customAccess"),
    CustomAccess2("wdp/customAccess2");;

    private String universalLanguageId;

    RightType(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
