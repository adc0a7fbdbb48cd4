/*
 * Checks grid components with two steps added after the inherited ConfigValidator steps. One
 * extracts the fieldName tags from the structure XML and stops at the first field that the
 * business entity descriptor does not yield. The other flags a grid with an empty structure XML.
 * Both produce an ERROR linked to the grid's view, or null when nothing is wrong.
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
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class GridComponentEntityValidator extends ConfigValidator<GridComponentEntity> {

  public GridComponentEntityValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }

  @Override
  public List<ValidationStep<GridComponentEntity>> getValidationSteps() {
    List<ValidationStep<GridComponentEntity>> validationSteps = super.getValidationSteps();
    validationSteps.add(CHECK_MISSING_FIELDS);
    validationSteps.add(CHECK_CONFIG_EXISTS);
    return validationSteps;
  }

  /**
   * Initialized after the super constructor has run, so the config passed in is already visible
   * through getValidationConfig().
   */
  private ValidationStep<GridComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<GridComponentEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(GridComponentEntity e, ValidationContext context) {
      if (StringUtils.isEmpty(e.getStructureXml())) {
        return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured", ValidationUtils.generateViewLink(e), null);
      }
      return null;
    }
  };

  private ValidationStep<GridComponentEntity> CHECK_MISSING_FIELDS = new ValidationStep<GridComponentEntity>("CHECK_MISSING_FIELDS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(GridComponentEntity e, ValidationContext context) {
      // Reads column field names from the fieldName tags of the structure XML.
      List<String> fieldNames = ValidationUtils.getXmlContentOfTag("fieldName", e.getStructureXml());
      for (String fieldName : fieldNames) {
        // A new list for each field keeps results from one lookup out of the next.
        List<String> resultFields = Lists.newArrayList();
        ValidationUtils.collectOwnerEntityFields(fieldName, e.getBusinessEntityDescriptor(), resultFields);
        // Takes the last segment of a dotted path, so "order.total" gives "total". An undotted
        // name yields index -1 + 1 = 0 and stays whole.
        String correctFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
        // Returns at the first unresolved field, so at most one DELETED_REFERENCE message comes
        // out of each run.
        if (!resultFields.contains(correctFieldName)) {
          return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR, "wdp/configCheckValidationMissingField", ValidationUtils.generateViewLink(e), null);
        }
      }
      return null;
    }
  };
}
