/*
 * Validates a pivot component configuration by adding, after the inherited steps, one step that
 * reports an ERROR of type OWN when the component has no structure XML.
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
import hu.pridatra.webdp.model.component.pivot.PivotComponentEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

/**
 * Pivot component config validator
 *
 */
public class PivotComponentEntityValidator extends ConfigValidator<PivotComponentEntity> {

    public PivotComponentEntityValidator(ValidationConfig validationConfig) {
        super(validationConfig);
    }

    /**
     * Appends the pivot step to the end of the list returned by the base class.
     */
    @Override
    public List<ValidationStep<PivotComponentEntity>> getValidationSteps() {
        //register own steps
        List<ValidationStep<PivotComponentEntity>> validationSteps = super.getValidationSteps();
        validationSteps.add(CHECK_CONFIG_EXISTS);
        return validationSteps;
    }

    /**
     * The field initialiser runs after the super constructor, so getValidationConfig() is called
     * once ConfigValidator has received the config. The step returns null when structure XML is
     * present.
     */
    private ValidationStep<PivotComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<PivotComponentEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(PivotComponentEntity e, ValidationContext context) {
            // An empty structure means the pivot has no layout; the message carries a link to the
            // component's view.
            if (StringUtils.isEmpty(e.getStructureXml()))    {
                return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured",
                        ValidationUtils.generateViewLink((AuditedEntity) e), null);
            }
            return null;
        }
    };
}
