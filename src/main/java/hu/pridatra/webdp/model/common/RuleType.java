/*
 * Code-list enum of rule kinds, each mapped to a universal-language id; no per-constant flag is
 * kept, so isUseable returns true for every constant.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/ruletype")
public enum RuleType implements UniversalLanguageHolder, Useable {
    VALIDATION("wdp/validationRule"),
    LOGICAL("wdp/logicalRule"),
    CALCULATION("wdp/calculationRule"),
    PAGE_SELECTOR("wdp/pageSelectorRule"),
    STATE_SELECTOR("wdp/stateSelectorRule"),
    /**
     * The constant name and its id differ here: AUTHORIZATION maps to "wdp/dataAccessRule".
     */
    AUTHORIZATION("wdp/dataAccessRule"),
    BUSINESS_IDENTIFIER("wdp/identifierRule"),
    UI("wdp/uiRule"),
    FUNCTION_CONTAINER("wdp/functionContainer"),
    GENERIC_RULE("wdp/genericRule"),
    WSHANDLER("wdp/wsHandler");

    private final String univId;

    RuleType(String univId) {
        this.univId = univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }

    @Override
    public boolean isUseable() {
        return true;
    }
}
