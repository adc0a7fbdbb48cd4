/*
 * Two-value code-list enum for sort order; each id sits under the list's own id
 * "wdp/sortDirection", and both getters return it.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/sortDirection")
public enum SortDirection implements UniversalLanguageHolder {
    ASCENDING("wdp/sortDirection/ascending"),
    DESCENDING("wdp/sortDirection/descending");

    private final String univId;

    SortDirection(String univId) {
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
