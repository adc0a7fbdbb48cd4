/*
 * Validates a business module with the inherited steps unchanged, adjusting only how related
 * objects are treated: language, code base and system property objects are not true references,
 * and system properties, module roles and WS rule mappings are skipped entirely.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.rule.WSRuleMapping;

public class BusinessModuleValidator extends ConfigValidator<BusinessModuleEntity> {

	public BusinessModuleValidator(ValidationConfig validationConfig) {
		super(validationConfig);
	}

	@Override
	protected boolean isTrueReference(Object related) {
		if (related instanceof UniversalLanguage
				|| related instanceof CodeBase
				|| related instanceof SystemPropertyEntity) {
			return false;
		}

		return super.isTrueReference(related);
	}

	@Override
	protected boolean skipFromValidation(Object related){
		// System properties, module roles and WS rule mappings (walked with module wdp) have no
		// validator and are left out of validation entirely.
		if(related instanceof SystemPropertyEntity || related instanceof ModuleRole || related instanceof WSRuleMapping){
			return true;
		}
		return false;
	}
}
