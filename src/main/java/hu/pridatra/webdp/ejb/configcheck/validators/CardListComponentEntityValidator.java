/*
 * Checks card list components by appending two steps to those inherited from ConfigValidator. One
 * step flags a component whose settings XML is empty. The other walks the property ids in the
 * parsed detail settings and flags the first one that does not resolve to a field of the
 * component's business entity. Each step returns null when nothing is wrong and a single
 * ValidationMessage otherwise.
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
import hu.pridatra.webdp.model.component.cardlist.CardListComponentEntity;
import hu.pridatra.webdp.model.component.cardlist.CardListComponentSettings;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class CardListComponentEntityValidator extends ConfigValidator<CardListComponentEntity> {

  public CardListComponentEntityValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }

  @Override
  public List<ValidationStep<CardListComponentEntity>> getValidationSteps() {
    List<ValidationStep<CardListComponentEntity>> validationSteps = super.getValidationSteps();
    validationSteps.add(CHECK_CONFIG_EXISTS);
    validationSteps.add(CHECK_MISSING_FIELDS);
    return validationSteps;
  }

  /**
   * This field initializer runs after super(validationConfig) returns, so getValidationConfig()
   * already sees the config held by the base. It tests the raw settings XML, not the parsed
   * settings object.
   */
  private ValidationStep<CardListComponentEntity> CHECK_CONFIG_EXISTS = new ValidationStep<CardListComponentEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(CardListComponentEntity e, ValidationContext context) {
      if (StringUtils.isEmpty(e.getComponentSettingsXml())) {
        return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured", ValidationUtils.generateViewLink(e), null);
      }
      return null;
    }
  };

  private ValidationStep<CardListComponentEntity> CHECK_MISSING_FIELDS = new ValidationStep<CardListComponentEntity>("CHECK_MISSING_FIELDS", getValidationConfig()) {
    @Override
    public ValidationMessage execute(CardListComponentEntity e, ValidationContext context) {
      CardListComponentSettings componentSettings = e.getComponentSettings();
      // Any level of the parsed settings may be null. A component with no settings, no detail
      // settings or no property ids gets no message from this step.
      if (componentSettings != null && componentSettings.getDetailImplSettings() != null && componentSettings.getDetailImplSettings().getPropertyIds() != null) {
        for (String fieldName : componentSettings.getDetailImplSettings().getPropertyIds()) {
          // A fresh list for each property id stops fields collected for one path from satisfying
          // the next.
          List<String> resultFields = Lists.newArrayList();
          ValidationUtils.collectOwnerEntityFields(fieldName, e.getBusinessEntityDescriptor(), resultFields);
          // Keeps the text after the last dot, so "address.city" gives "city". With no dot,
          // lastIndexOf returns -1, the start index becomes 0, and the whole name is kept.
          String correctFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
          // Returns on the first unresolved id, so at most one message is reported however many
          // ids are missing.
          if (!resultFields.contains(correctFieldName)) {
            return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR, "wdp/configCheckValidationMissingField", ValidationUtils.generateViewLink(e), null);
          }
        }
      }
      return null;
    }
  };
}
