package hu.pridatra.webdp.api.spreadsheet;

/**
 * WebDP API for processing spreadsheet templates.
 */
public interface SpreadsheetTemplateManager extends SpreadsheetTemplateManagerRemote {
}
