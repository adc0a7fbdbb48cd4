/*
 * Sort directions for a grid column, including no sorting. Each returns the same label id through
 * both getters.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/gridSort")
public enum GridSort implements UniversalLanguageHolder {

    NONE("wdp/gridSort/none"),
    ASCENDING("wdp/gridSort/ascending"),
    DESCENDING("wdp/gridSort/descending");

    private final String univId;

    GridSort(String univId) {
        this.univId = univId;
    }

    public String getUnivId() {
        return univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
