/*
 * Checks kanban component entities during configuration checking by adding two steps to the
 * inherited validation steps. The config-exists step reports an OWN error when the raw settings
 * XML string is empty. The missing-field step works from the parsed settings object and takes the
 * property ids of its detail implementation settings. It reports a deleted reference when the last
 * dotted segment of an id is not among the fields collected from the entity's business entity
 * descriptor. Each step returns a ValidationMessage on failure and null when it passes.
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
import hu.pridatra.webdp.model.component.kanban.KanbanComponentEntity;
import hu.pridatra.webdp.model.component.kanban.KanbanComponentSettings;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class KanbanComponentEntityValidator extends ConfigValidator<KanbanComponentEntity> {

    /**
     * Konstruktor.
     *
     * @param validationConfig validáció konfig
     */
    public KanbanComponentEntityValidator(ValidationConfig validationConfig) {
        super(validationConfig);
    }

    @Override
    public List<ValidationStep<KanbanComponentEntity>> getValidationSteps() {
        // Appends the config-exists step before the missing-field step, after whatever steps the
        // superclass list already holds.
        List<ValidationStep<KanbanComponentEntity>> validationSteps = super.getValidationSteps();
        validationSteps.add(CHECK_CONFIG_EXISTS);
        validationSteps.add(CHECK_MISSING_FIELDS);
        return validationSteps;
    }

    private ValidationStep<KanbanComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<KanbanComponentEntity>(
      "CHECK_CONFIG_EXISTS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(KanbanComponentEntity e, ValidationContext context) {
            // Tests the raw settings XML string, not the settings object that the missing-field
            // step reads.
            if (StringUtils.isEmpty(e.getComponentSettingsXml())) {
                return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured",
                  ValidationUtils.generateViewLink((AuditedEntity) e), null);
            }
            return null;
        }
    };

    private ValidationStep<KanbanComponentEntity> CHECK_MISSING_FIELDS = new ValidationStep<KanbanComponentEntity>(
      "CHECK_MISSING_FIELDS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(KanbanComponentEntity e, ValidationContext context) {
            KanbanComponentSettings componentSettings = e.getComponentSettings();
            // A null at any link of the chain (settings, detail implementation settings or
            // property ids) means there are no fields to check. In that case the step passes
            // instead of throwing.
            if (componentSettings == null || componentSettings.getDetailImplSettings() == null || componentSettings.getDetailImplSettings().getPropertyIds() == null) {
                return null;
            }

            for (String fieldName : componentSettings.getDetailImplSettings().getPropertyIds()) {
                // A new list for each property id means collected fields never carry over from one
                // id to the next.
                List<String> resultFields = Lists.newArrayList();
                ValidationUtils.collectOwnerEntityFields(fieldName, e.getBusinessEntityDescriptor(), resultFields);
                // An id such as "a.b" has its last dot at index 1 and yields "b". An id with no
                // dot is compared whole, because -1 + 1 = 0.
                String correctFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
                if (!resultFields.contains(correctFieldName)) {
                    // The first missing id ends the loop, so at most one message comes back for
                    // each entity.
                    return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR, "wdp/configCheckValidationMissingField",
                      ValidationUtils.generateViewLink((AuditedEntity) e), null);
                }
            }

            return null;
        }
    };

}
