/*
 * Code list of two text types, short and long description, each carrying the universal-language id
 * that getUniversalLanguageId returns as its label key.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/UnivTypeEnum")
public enum UnivType implements UniversalLanguageHolder {

    SHORT_DESCRIPTION("wdp/UnivType/ShortDescription"),

    LONG_DESCRIPTION("wdp/UnivType/LongDescription");

    private final String univId;

    UnivType(final String univId) {
        this.univId = univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }

}
