/*
 * Enumerates the kinds of change a history entry can record, each holding a universal-language id
 * that getUniversalLanguageId returns. The CodeListBasedEnum annotation ties the enum to the code
 * list under CODE_BASE_ID.
 */
package hu.pridatra.webdp.model.history;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(id = HistoryOperation.CODE_BASE_ID, univId = HistoryOperation.CODE_BASE_ID)
public enum HistoryOperation implements UniversalLanguageHolder {

    ADD("wdp/historyOperation/entityAddedOperationForHistory"),
    UNLINK("wdp/historyOperation/entityUnlinkOperationForHistory"),
    DELETE("wdp/historyOperation/entityDeletedOperationForHistory"),
    MODIFY("wdp/historyOperation/entityModifiedOperationForHistory"),
    CREATE("wdp/historyOperation/entityCreateOperationForHistory"),
    SWITCH("");

    /**
     * Used as both ids of the annotation above, and the common prefix of every non-empty constant
     * id.
     */
    public final static String CODE_BASE_ID = "wdp/historyOperation";

    private String universalLanguageId;

    private HistoryOperation(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
