/*
 * Adds one check to chart component validation: a chart whose structure XML is empty is reported
 * as an unconfigured ERROR of type OWN, with a link to its view.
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
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class ChartComponentValidator extends ConfigValidator<ChartComponentEntity> {

  public ChartComponentValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }

  @Override
  public List<ValidationStep<ChartComponentEntity>> getValidationSteps() {
    List<ValidationStep<ChartComponentEntity>> validationSteps = super.getValidationSteps();
    validationSteps.add(CHECK_CONFIG_EXISTS);
    return validationSteps;
  }

  /**
   * Built by a field initializer that runs after the super constructor, so getValidationConfig()
   * returns the config already handed to the base. A null result means structure XML is present.
   */
  private ValidationStep<ChartComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<ChartComponentEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(ChartComponentEntity e, ValidationContext context) {
      if (StringUtils.isEmpty(e.getStructureXml())) {
        return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured", ValidationUtils.generateViewLink(e), null);
      }
      return null;
    }
  };
}
