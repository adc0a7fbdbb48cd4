/*
 * Chooses and prepares a reader for the context's import type. getImporter obtains the instance
 * from createImporter and calls init with the descriptor and stream before returning it, so
 * callers receive a ready importer. Only CSV is handled; any other type raises BaseException. The
 * caller chooses T, and the CSV importer is returned to it without a type check.
 */
package hu.pridatra.webdp.ejb.businessentityimport;

import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportContext;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.BaseException;

import java.io.InputStream;

public class BusinessEntityImporterFactory {
    private BusinessEntityImporterFactory() {
    }
    
    public static <T extends BusinessEntityHolder<?>> BusinessEntityImporter<T> getImporter(BusinessEntityDescriptor entityDescriptor, BusinessEntityImportContext importContext,
            InputStream inputStream) {
        final BusinessEntityImporter<T> importer = createImporter(importContext.getImportType());
        importer.init(entityDescriptor, inputStream);
        return importer;
    }

    private static <T extends BusinessEntityHolder<?>> BusinessEntityImporter<T> createImporter(BusinessEntityExportType importType) {
        if (BusinessEntityExportType.CSV.equals(importType)) {
            return new CsvImporter();
        } else {
            throw new BaseException("Unsupported " + BusinessEntityExportType.class.getSimpleName() + " '" + importType + "'!");
        }
    }
}
