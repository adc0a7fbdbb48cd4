/*
 * Kinds of configured functions, each tied to a universal-language id exposed through
 * UniversalLanguageHolder. The static isRuleType groups the calculation and validation kinds as
 * rules.
 */
package hu.pridatra.webdp.model.statemachine.config;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum FunctionType implements UniversalLanguageHolder {
    OPERATION( "wdp/operation" ),
    CALCULATION_RULE( "wdp/1130" ),
    VALIDATION_RULE( "wdp/1140" ),
    RELATIONS_STATE_TRIGGER("wdp/relRefresherFunctionType"),
    CREATE_RELATED_ENTITY_TRIGGER("wdp/createRelatedEntityFunctionType"),
    TRANSACTION_BOUNDARY("wdp/transactionBoundaryFunctionType");


    private final String universalLanguageId;

    FunctionType(String s) {
        universalLanguageId = s;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }

    /**
     * True only for CALCULATION_RULE and VALIDATION_RULE; a null argument gives false, because
     * equals is called on the constant.
     */
    public static boolean isRuleType(FunctionType type) {
        return CALCULATION_RULE.equals(type) || VALIDATION_RULE.equals(type);
    }
}
