/*
 * Code-list enum of page kinds, each with a universal-language id and a useable flag; isUseable
 * returns true for all six constants.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/pagetype")
public enum PageType implements UniversalLanguageHolder, Useable {

    /**
     * EDIT and LIST reuse the ids of PageMethodType's EDIT and LIST.
     */
    EDIT("wdp/1620", true),
    LIST("wdp/1610", true),
    CUSTOM("wdp/custom", true),
    MOBILE_CUSTOM("wdp/mobileCustom", true),
    WIZARD("wdp/wizard", true),
    DASHBOARD("wdp/Dashboard", true);

    private final String univId;

    private final boolean useable;

    PageType(String univId, boolean useable) {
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
