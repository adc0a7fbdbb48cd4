/*
 * Validates edit components by appending two checks to the inherited ConfigValidator steps. The
 * field check reads every fieldName tag from the structure XML and reports the first name whose
 * last segment is not among the fields collected from the business entity descriptor. The config
 * check reports an empty structure XML. Each check returns null on success and one ERROR message
 * otherwise.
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
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class EditComponentEntityValidator extends ConfigValidator<EditComponentEntity> {

  public EditComponentEntityValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }

  @Override
  public List<ValidationStep<EditComponentEntity>> getValidationSteps() {
    List<ValidationStep<EditComponentEntity>> validationSteps = super.getValidationSteps();
    validationSteps.add(CHECK_MISSING_FIELDS);
    validationSteps.add(CHECK_CONFIG_EXISTS);
    return validationSteps;
  }

  /**
   * A field initializer that runs after the super constructor, so getValidationConfig() already
   * returns the config stored by the base.
   */
  private ValidationStep<EditComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<EditComponentEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(EditComponentEntity e, ValidationContext context) {
      if (StringUtils.isEmpty(e.getStructureXml())) {
        return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured", ValidationUtils.generateViewLink(e), null);
      }
      return null;
    }
  };

  private ValidationStep<EditComponentEntity> CHECK_MISSING_FIELDS = new ValidationStep<EditComponentEntity>("CHECK_MISSING_FIELDS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(EditComponentEntity e, ValidationContext context) {
      // Field names come from the text of each fieldName tag in the structure XML, not from a
      // parsed settings object.
      List<String> fieldNames = ValidationUtils.getXmlContentOfTag("fieldName", e.getStructureXml());
      for (String fieldName : fieldNames) {
        // Rebuilt for each name, so fields collected earlier cannot satisfy a later name.
        List<String> resultFields = Lists.newArrayList();
        ValidationUtils.collectOwnerEntityFields(fieldName, e.getBusinessEntityDescriptor(), resultFields);
        // For example "customer.name" gives "name". A name with no dot makes lastIndexOf return
        // -1, so the substring starts at 0 and keeps the whole name.
        String correctFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
        // Stops at the first unresolved name, so a single message stands for however many names
        // are missing.
        if (!resultFields.contains(correctFieldName)) {
          return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR, "wdp/configCheckValidationMissingField", ValidationUtils.generateViewLink(e), null);
        }
      }
      return null;
    }
  };
}
