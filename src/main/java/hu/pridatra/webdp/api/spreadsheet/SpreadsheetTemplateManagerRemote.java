package hu.pridatra.webdp.api.spreadsheet;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplate;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WebDP API for processing spreadsheet templates.
 */
public interface SpreadsheetTemplateManagerRemote {

    /**
     * Find and return the necessary spreadsheetTemplate(pdfdocument) for the given entity and filename. At the end of the method, the following check is made:
     * 1. There is uploaded template?
     * <p/>
     * <b>1. YES</b>
     * If yes this will be filled with the necessary data and this one will be returned.
     * <p/>
     * <b>2. NO</b>
     * If there is no uploaded input document, check is there any xsl-fo template for the given business entity with the given filename.
     * If yes generate a document with the original templates extension from the xsl-fo source with the related data from the submitter business entity. If no, exception will be thrown.
     *
     * @param spreadsheetRef spreadsheet reference name
     * @param fileName       the spreadsheet identifier which must be defined
     *
     * @return the document
     */
    TemplateDocument getTemplateDocument(String spreadsheetRef, Integer executionContext, String fileName, boolean searchForLocalStorageFile);

    /**
     * Content is looked up per template reference, entity id and language. The same template can
     * have separate content for each language.
     */
    SpreadsheetContent findSpreadsheetContent(String templateRef, Serializable entityId, String language);

    Set<String> getNestedProperties(String source, Serializable entityId, String entityProperty);

    /**
     * This is the batch form of getNestedProperties: one lookup for several entity properties.
     * Each requested property maps to its own set.
     */
    Map<String, Set<String>> getNestedProperties(String source, Serializable entityId, Set<String> entityProperties);

    /**
     * The two save overloads are chosen by the static argument type. A bare null first argument is
     * ambiguous and needs a cast.
     */
    SpreadsheetContent save(SpreadsheetContent spreadsheetContent, MethodExecutionContext context);

    SpreadsheetTemplate save(SpreadsheetTemplate spreadsheetTemplate, MethodExecutionContext context);

    /**
     * Deletion is scoped by data source, entity id and language option.
     */
    void deleteSpreadsheetContents(String dataSource, Serializable serializable, Long languageOptionId);

    int countSpreadsheetContents(String entityLangFilter, Integer executionContext);

    Integer getGreatestVersion(String filteredDataSourceName);

    /**
     * This is the export half of the transfer pair; loadSpreadsheetTemplateTransferEntities is the
     * import half.
     */
    List<SpreadsheetTemplateTransferEntity> collectSpreadsheetTemplateTransferEntities();

    /**
     * There is no return value. The outcome is recorded into configImportResult, and the load runs
     * under the given method and load contexts.
     */
    void loadSpreadsheetTemplateTransferEntities(Collection<SpreadsheetTemplateTransferEntity> spreadsheetTemplateTransferEntities, MethodExecutionContext methodExecutionContext, ConfigurationLoadContext configurationLoadContext, ConfigImportResult configImportResult);
}
