/*
 * Code list of two statuses, each carrying the universal-language id that getUniversalLanguageId
 * returns as its label key.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/univStatus")
public enum UnivStatus implements UniversalLanguageHolder {

    CREATED("wdp/univStatus_Created"),

    DELETED("wdp/univStatus_Deleted");

    /**
     * Fixed per constant when the enum is constructed and never changed.
     */
    private final String universalLanguageId;

    UnivStatus(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
