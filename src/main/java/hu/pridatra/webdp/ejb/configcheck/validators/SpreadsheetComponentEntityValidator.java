/*
 * Validates spreadsheet component configurations with only the steps ConfigValidator supplies,
 * since it neither overrides getValidationSteps nor adds steps of its own.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetComponentEntity;

/**
 * Spreadsheet component config validator
 *
 */
public class SpreadsheetComponentEntityValidator extends ConfigValidator<SpreadsheetComponentEntity> {

    public SpreadsheetComponentEntityValidator (ValidationConfig validationConfig) {
        super(validationConfig);
    }
}
