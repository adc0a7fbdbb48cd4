/*
 * Code-list enum of the two severities a configuration check result can have, each holding its
 * label key. Result items store the constant name.
 */
package hu.pridatra.webdp.model.configCheck;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/configCheckResultSeverity")
public enum ConfigCheckResultSeverity implements UniversalLanguageHolder {
    ERROR("wdp/configCheckResultError"),
    WARNING("wdp/configCheckResultWarning");

    private String universalLanguageId;

    ConfigCheckResultSeverity(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
