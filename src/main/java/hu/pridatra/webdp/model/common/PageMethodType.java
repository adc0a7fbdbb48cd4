/*
 * Code-list enum of page method kinds, each tied to a universal-language id and marked useable.
 * getUnivId and getUniversalLanguageId return the same value.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/pagemethodtype")
public enum PageMethodType implements UniversalLanguageHolder, Useable {

    SELECTOR("wdp/selector", true),
    VIEW("wdp/View", true),
    /**
     * Shares its id with PageType.EDIT and ScreenComponentType.EDIT, as LIST does with "wdp/1610".
     */
    EDIT("wdp/1620", true),
    LIST("wdp/1610", true),
    CUSTOM("wdp/custom", true);


    private final String univId;

    private final boolean useable;

    PageMethodType(String univId, boolean useable) {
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
