/*
 * Code-list enum of system property value types, each with a universal-language id.
 * publicFieldType is private, starts true and is never reassigned, so isUseable returns true for
 * all four.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/1000")
public enum SystemPropertyType implements UniversalLanguageHolder, Useable {
    STRING("wdp/940"),
    BOOLEAN("wdp/950"),
    INTEGER("wdp/960"),
    DATE("wdp/970");

    private boolean publicFieldType = true;

    private final String universalLanguageId;

    SystemPropertyType(String univId) {
        universalLanguageId = univId;
    }

    public String getUnivId() {
        return universalLanguageId;
    }

    @Override
    public boolean isUseable() {
        return publicFieldType;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
