/*
 * Business method kinds backed by the "wdp/methodtype" code list. Each constant has a label id,
 * which getUnivId and getUniversalLanguageId both return, and a useable flag that is true for both
 * constants.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

/**
 * Üzleti metódus típusa
 */
@CodeListBasedEnum(univId = "wdp/methodtype")
public enum BusinessMethodType implements UniversalLanguageHolder, Useable {

    PAGE("wdp/2050", true),
    OPERATION("wdp/2070", true);

    private final String univId;
    private final boolean useable;

    BusinessMethodType(String univId, boolean useable) {
        this.univId = univId;
        this.useable = useable;
    }

    public String getUnivId() {
        return univId;
    }

    @Override
    public boolean isUseable() {
        return useable;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
