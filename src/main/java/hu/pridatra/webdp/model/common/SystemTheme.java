/*
 * Code-list enum of system themes; the constant names are lower case, so name() and valueOf use
 * lower case, for example valueOf("light").
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/systemThemes")
public enum SystemTheme implements UniversalLanguageHolder {
    light("wdp/systemThemes/light"),
    custom("wdp/systemThemes/custom"),
    material("wdp/systemThemes/material");


    private String univId;

    SystemTheme(String id) {
        univId = id;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
