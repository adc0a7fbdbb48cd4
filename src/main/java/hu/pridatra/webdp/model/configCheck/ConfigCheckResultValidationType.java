/*
 * Code-list enum of the kinds of validation that can produce a configuration check result, each
 * holding its label key. Result items store the constant name, so renaming a constant leaves
 * existing rows without a match.
 */
package hu.pridatra.webdp.model.configCheck;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/configCheckResultValidationType")
public enum ConfigCheckResultValidationType implements UniversalLanguageHolder {

    OWN("wdp/configCheckResultValidationTypeOwn"),
    MISSING_RELATIONS("wdp/configCheckResultValidationTypeMissingRelations"),
    UNREFERENCED("wdp/configCheckResultValidationUnreferenced"),
    DELETED_REFERENCE("wdp/configCheckResultValidationDeletedReference"),
    MODEL_ERROR("wdp/configCheckResultValidationModelError"),
    MOBILE("wdp/configCheckResultValidationMobile");

    private String universalLanguageId;

    ConfigCheckResultValidationType(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
