/*
 * Code-list enum of entity filter kinds, each carrying the universal-language id of its label.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * Describes the type of an entity filter.
 */
@CodeListBasedEnum(univId = "wdp/filterType")
public enum FilterEntityType
    implements UniversalLanguageHolder
{
    TECHNICAL("wdp/filterTypeTechnical"), TABULAR("wdp/filterTypeTabular");

    private String universalLanguageId;

    private FilterEntityType(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
