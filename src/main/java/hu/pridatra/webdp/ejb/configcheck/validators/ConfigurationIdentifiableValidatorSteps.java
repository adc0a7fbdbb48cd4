/*
 * Builds reusable validation steps for audited entities that also implement
 * ConfigurationIdentifiable, covering the display-name key and the description. The steps are
 * created in the constructor after the config is stored, so each one captures that config.
 * Entities of any other type get null from every step. The check for a deleted key looks the key
 * up through a CrudManager that is shared by all instances.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.ConfigurationIdentifiable;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationIdentifiableValidatorSteps<E extends AuditedEntity<?>> {

  /**
   * Static, so it is resolved through EJBHelper when the class is initialized and then used by
   * every instance and step.
   */
  public static final CrudManager univManager = EJBHelper.getInstance().getEjb(CrudManager.class);
  private final ValidationConfig validationConfig;

  private ValidationStep<E> CHECK_MISSING_NAME_UNIV;

  private ValidationStep<E> CHECK_MISSING_DESCRIPTION;

  private ValidationStep<E> CHECK_DELETED_NAME_UNIV;

  public ConfigurationIdentifiableValidatorSteps(ValidationConfig validationConfig) {
    // Must be assigned before the steps below are built, because each step constructor reads it
    // through getValidationConfig().
    this.validationConfig = validationConfig;

    // Reports a MISSING_RELATIONS error naming displayNameUniv only when the key is null. A key
    // that is set but points nowhere is left to CHECK_DELETED_NAME_UNIV.
    CHECK_MISSING_NAME_UNIV = new ValidationStep<E>("CHECK_MISSING_NAME_UNIV", getValidationConfig()) {
      @Override
      public ValidationMessage execute(E e, ValidationContext context) {
        if(e instanceof ConfigurationIdentifiable) {
          if (((ConfigurationIdentifiable) e).getDisplayNameUniv() == null) {
            return new ValidationMessage(ValidationType.MISSING_RELATIONS, Severity.ERROR, "wdp/configCheckValidationMissingDisplayName", ValidationUtils.generateViewLink(e), "displayNameUniv");
          }
        }
        return null;
      }
    };

    // Raises a WARNING rather than an ERROR when the description is null or empty under
    // commons-lang3 isEmpty. Text made only of whitespace passes.
    CHECK_MISSING_DESCRIPTION = new ValidationStep<E>("CHECK_MISSING_DESCRIPTION", getValidationConfig()) {
      @Override
      public ValidationMessage execute(E e, ValidationContext context) {
        if(e instanceof ConfigurationIdentifiable) {
          if (StringUtils.isEmpty(((ConfigurationIdentifiable) e).getDescription())) {
            return new ValidationMessage(ValidationType.MISSING_RELATIONS, Severity.WARNING, "wdp/configCheckValidationMissingDescription", ValidationUtils.generateViewLink(e), "description");
          }
        }
        return null;
      }
    };

    CHECK_DELETED_NAME_UNIV = new ValidationStep<E>("CHECK_DELETED_NAME_UNIV", getValidationConfig()) {
      @Override
      public ValidationMessage execute(E e, ValidationContext context) {
        if(e instanceof ConfigurationIdentifiable) {
          if (((ConfigurationIdentifiable) e).getDisplayNameUniv() != null) {
            // Makes one lookup per entity. A null result means the key matches no
            // UniversalLanguage, and this is reported as DELETED_REFERENCE.
            UniversalLanguage univ = univManager.find(UniversalLanguage.class, ((ConfigurationIdentifiable) e).getDisplayNameUniv());
            if (univ == null) {
              return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR, "wdp/configCheckValidationUnivNotExists", ValidationUtils.generateViewLink(e), "displayNameUniv");
            }
          }
        }
        return null;
      }
    };
  }

  public ValidationConfig getValidationConfig() {
    return validationConfig;
  }

  public List<ValidationStep<E>> getValidationSteps() {
    // Returns a new list on each call, so a caller can append steps without affecting later calls.
    // The missing-name step comes before the deleted-name step.
    return Lists.<ValidationStep<E>>newArrayList(CHECK_MISSING_NAME_UNIV, CHECK_DELETED_NAME_UNIV);
  }
}
