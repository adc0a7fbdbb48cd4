/*
 * Validates summarized value viewer component entities with only the inherited validation steps,
 * since it overrides nothing and just passes the configuration on.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.SummarizedValueViewerComponentEntity;

public class SummarizedValueViewerComponentEntityValidator extends ConfigValidator<SummarizedValueViewerComponentEntity> {
	public SummarizedValueViewerComponentEntityValidator(ValidationConfig validationConfig) {
		super(validationConfig);
	}
}
