/*
 * Two modes for multiselect search, starts-with and contains, each with a universal-language id
 * that is returned as its label key.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/multiselectSearchMode")
public enum MultiselectSearchMode implements UniversalLanguageHolder {
    StartsWith("wdp/multiselectSearchMode_startsWith"),
    Contains("wdp/multiselectSearchMode_contains");

    /**
     * The label key given in the constant's declaration, returned by getUniversalLanguageId.
     */
    private String univId;

    MultiselectSearchMode(final String univId) {
        this.univId = univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
