/*
 * Checks highlighter component entities during configuration checking by adding two steps to the
 * inherited validation steps. One step reports an OWN error when the structure XML is empty, so
 * the component counts as unconfigured. The other step reads every fieldName tag from that XML. It
 * reports a deleted reference when the last dotted segment of a field name is not among the fields
 * collected for the entity's business entity descriptor. Each step returns a ValidationMessage
 * when it fails and null when it passes.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.HighlighterComponentEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class HighlighterComponentEntityValidator extends ConfigValidator<HighlighterComponentEntity> {

    /**
     * Konstruktor.
     *
     * @param validationConfig validáció konfig
     */
    public HighlighterComponentEntityValidator(ValidationConfig validationConfig) {
        super(validationConfig);
    }

    @Override
    public List<ValidationStep<HighlighterComponentEntity>> getValidationSteps() {
        // Starts from the superclass's list and appends the missing-field step before the
        // config-exists step, so both follow the inherited steps in that order.
        List<ValidationStep<HighlighterComponentEntity>> validationSteps = super.getValidationSteps();
        validationSteps.add(CHECK_MISSING_FIELDS);
        validationSteps.add(CHECK_CONFIG_EXISTS);
        return validationSteps;
    }

    /**
     * Fails with an OWN error when the structure XML is empty as judged by StringUtils.isEmpty,
     * meaning no structure has been configured.
     */
    private ValidationStep<HighlighterComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<HighlighterComponentEntity>(
      "CHECK_CONFIG_EXISTS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(HighlighterComponentEntity e, ValidationContext context) {
            if (StringUtils.isEmpty(e.getStructureXml())) {
                return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured",
                  ValidationUtils.generateViewLink((AuditedEntity) e), null);
            }
            return null;
        }
    };

    private ValidationStep<HighlighterComponentEntity> CHECK_MISSING_FIELDS = new ValidationStep<HighlighterComponentEntity>(
      "CHECK_MISSING_FIELDS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(HighlighterComponentEntity e, ValidationContext context) {
            List<String> fieldNames = ValidationUtils.getXmlContentOfTag("fieldName", e.getStructureXml());
            for (String fieldName : fieldNames) {
                // A fresh list for each field name keeps the fields collected for one path from
                // matching the next path.
                List<String> resultFields = Lists.newArrayList();
                ValidationUtils.collectOwnerEntityFields(fieldName, e.getBusinessEntityDescriptor(), resultFields);
                // Keeps the text after the last dot, so "order.customer.name" has lastIndexOf 14
                // and gives "name". A name with no dot gives -1 + 1 = 0, which keeps the whole
                // string.
                String correctFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
                if (!resultFields.contains(correctFieldName)) {
                    // Returns on the first unmatched field, so a single message is reported even
                    // when several fields are missing.
                    return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR, "wdp/configCheckValidationMissingField",
                      ValidationUtils.generateViewLink((AuditedEntity) e), null);
                }
            }
            return null;
        }
    };

}
