/*
 * Validates a rule configuration by appending one step to the inherited ones, which reports an
 * ERROR of type OWN when the rule has no content.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

/**
 * Rule config validator
 *
 */
public class RuleEntityValidator extends ConfigValidator<RuleEntity> {

    public RuleEntityValidator(ValidationConfig validationConfig) {
        super(validationConfig);
    }

    /**
     * The rule step runs after every step the base class supplies.
     */
    @Override
    public List<ValidationStep<RuleEntity>> getValidationSteps() {
        //register own steps
        List<ValidationStep<RuleEntity>> validationSteps = super.getValidationSteps();
        validationSteps.add(CHECK_EMPTY_RULE_CONTENT);
        return validationSteps;
    }

    /**
     * Initialised after the super constructor, so getValidationConfig() can draw on the
     * validator's config; the step returns null when rule content is present.
     */
    private ValidationStep<RuleEntity> CHECK_EMPTY_RULE_CONTENT = new ValidationStep<RuleEntity>("CHECK_EMPTY_RULE_CONTENT", getValidationConfig()) {
        @Override
        public ValidationMessage execute(RuleEntity entity, ValidationContext context) {
            // The error message links to the rule's view so the empty rule can be opened directly.
            if (StringUtils.isEmpty(entity.getRuleContent()))   {
                return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/confifCheckValidationEmptyRuleContent",
                        ValidationUtils.generateViewLink((AuditedEntity) entity), null);
            }
            return null;
        }
    };
}
