/*
 * Checks list component entities during configuration checking by adding two steps to the
 * inherited ones. One step reports an OWN error when the structure XML is empty. The other reports
 * a deleted reference for any fieldName tag in that XML whose last dotted segment is not among the
 * fields collected for the entity's business entity descriptor. Both steps return a
 * ValidationMessage on failure and null on success, and they share nothing but the entity they are
 * handed.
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
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class ListComponentEntityValidator extends ConfigValidator<ListComponentEntity> {

    /**
     * Konstruktor.
     *
     * @param validationConfig validáció konfig
     */
    public ListComponentEntityValidator(ValidationConfig validationConfig) {
        super(validationConfig);
    }

    @Override
    public List<ValidationStep<ListComponentEntity>> getValidationSteps() {
        // The missing-field step is appended before the config-exists step, and both come after
        // the superclass's steps.
        List<ValidationStep<ListComponentEntity>> validationSteps = super.getValidationSteps();
        validationSteps.add(CHECK_MISSING_FIELDS);
        validationSteps.add(CHECK_CONFIG_EXISTS);
        return validationSteps;
    }

    private ValidationStep<ListComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<ListComponentEntity>(
      "CHECK_CONFIG_EXISTS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(ListComponentEntity e, ValidationContext context) {
            // An empty structure XML, as judged by StringUtils.isEmpty, marks the list component
            // as not configured.
            if (StringUtils.isEmpty(e.getStructureXml())) {
                return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured",
                  ValidationUtils.generateViewLink((AuditedEntity) e), null);
            }
            return null;
        }
    };

    private ValidationStep<ListComponentEntity> CHECK_MISSING_FIELDS = new ValidationStep<ListComponentEntity>(
      "CHECK_MISSING_FIELDS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(ListComponentEntity e, ValidationContext context) {
            // Pulls the text of each fieldName tag out of the structure XML, and each value is
            // treated as a dotted field path.
            List<String> fieldNames = ValidationUtils.getXmlContentOfTag("fieldName", e.getStructureXml());
            for (String fieldName : fieldNames) {
                List<String> resultFields = Lists.newArrayList();
                ValidationUtils.collectOwnerEntityFields(fieldName, e.getBusinessEntityDescriptor(), resultFields);
                // For "x.y.z", lastIndexOf returns 3, which leaves "z". Without a dot, the index
                // becomes 0 and the whole name is kept.
                String correctFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
                if (!resultFields.contains(correctFieldName)) {
                    // Stops at the first unmatched field, so one message stands for however many
                    // fields are missing.
                    return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR, "wdp/configCheckValidationMissingField",
                      ValidationUtils.generateViewLink((AuditedEntity) e), null);
                }
            }
            return null;
        }
    };

}
