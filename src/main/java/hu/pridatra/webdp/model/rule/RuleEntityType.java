/*
 * Edit modes for a rule, each tied to a universal-language key that getUniversalLanguageId
 * returns; the annotation links the enum to the "wdp/ruleeditmode" code list.
 */
package hu.pridatra.webdp.model.rule;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * "Szerkesztési mód" mező értékei.
 */
@CodeListBasedEnum(univId = "wdp/ruleeditmode")
public enum RuleEntityType implements UniversalLanguageHolder {
    TechnicalRule("wdp/technicalrule"),
    DecisionTableRule("wdp/decisiontablerule"),
    FileBasedRule("wdp/filebasedrule");

    /**
     * Assigned only by the constructor, and no setter exists.
     */
    private String universalLanguageId;

    RuleEntityType(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
