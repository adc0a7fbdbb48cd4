/*
 * Warns when a universal language entry has an empty value in any language that the validation
 * configuration selects. The language list and the values come from a UniversalLanguageManager
 * that is fetched once, when the class is initialized, and shared by all instances.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UnivValidator extends ConfigValidator<UniversalLanguage> {

	private static UniversalLanguageManager universalLanguageManager =
			(UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

	public UnivValidator(ValidationConfig validationConfig) {
		super(validationConfig);
	}

	@Override
	public List<ValidationStep<UniversalLanguage>> getValidationSteps() {
		List<ValidationStep<UniversalLanguage>> validationSteps = super.getValidationSteps();
		validationSteps.add(CHECK_MISSING_VALUES);
		return validationSteps;
	}

	private ValidationStep<UniversalLanguage> CHECK_MISSING_VALUES =
			new ValidationStep<UniversalLanguage>("CHECK_MISSING_VALUES", getValidationConfig()) {
				@Override
				public ValidationMessage execute(UniversalLanguage univ, ValidationContext context) {
					boolean hasEmptyValue = false;
					for (UniversalLanguageProperties language : universalLanguageManager.getLanguages()) {
						// A null language list in the configuration means every language known to
						// the manager is checked; otherwise only the languages the list contains
						// are checked.
						if (getValidationConfig().getLanguages() == null
								|| getValidationConfig().getLanguages().contains(language.getLanguage())) {
							// The commons-lang3 isEmpty treats null and the empty string as empty
							// but not whitespace, so a single space passes. The first empty value
							// stops the loop, so one warning covers the whole entry.
							if (StringUtils.isEmpty(
									universalLanguageManager.getValueByLang(univ, language.getLanguage()))) {
								hasEmptyValue = true;
								break;
							}
						}
					}
					if (hasEmptyValue) {
						// A missing value is reported only as a warning, not as an error.
						return new ValidationMessage(ValidationType.OWN, Severity.WARNING,
								"wdp/configCheckValidationEmptyUnivValue",
								ValidationUtils.generateViewLink(univ), null);
					}
					return null;
				}
			};

}
