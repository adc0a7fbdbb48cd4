/*
 * Adds one step to entity filter validation: it reports an ERROR of type OWN, linked to the
 * filter's view, when the filter's condition list XML is empty.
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
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class EntityFilterValidator extends ConfigValidator<EntityFilterEntity> {

  public EntityFilterValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }

  @Override
  public List<ValidationStep<EntityFilterEntity>> getValidationSteps() {
    List<ValidationStep<EntityFilterEntity>> validationSteps = super.getValidationSteps();
    validationSteps.add(CHECK_CONFIG_EXISTS);
    return validationSteps;
  }

  /**
   * Created by a field initializer after super(validationConfig) returns. A null result signals
   * that condition XML is present.
   */
  private ValidationStep<EntityFilterEntity> CHECK_CONFIG_EXISTS = new ValidationStep<EntityFilterEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(EntityFilterEntity e, ValidationContext context) {
      if (StringUtils.isEmpty(e.getConditionListXml())) {
        return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured", ValidationUtils.generateViewLink(e), null);
      }
      return null;
    }
  };
}
