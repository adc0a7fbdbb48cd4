/*
 * Creates an exporter matching the export type in the context and runs its init with the
 * descriptor, property ids and context before returning it, so callers receive an exporter that
 * has already been initialized.
 */
package hu.pridatra.webdp.ejb.businessentityexport;

import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportContext;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.BaseException;

import java.util.List;

public class BusinessEntityExporterFactory {

    private BusinessEntityExporterFactory() {
    }

    public static <T extends BusinessEntityHolder<?>> BusinessEntityExporter<T> getExporter(BusinessEntityDescriptor entityDescriptor, List<String> propertyIds, BusinessEntityExportContext exportContext) {
            BusinessEntityExporter<T> exporter = createExporter(exportContext.getExportType());
            exporter.init(entityDescriptor, propertyIds, exportContext);
            return exporter;
    }

    private static <T extends BusinessEntityHolder<?>> BusinessEntityExporter<T> createExporter(BusinessEntityExportType exportType) {
        // CSV is the only supported type; any other value, including null, ends in a BaseException
        // that names the type.
        if(BusinessEntityExportType.CSV.equals(exportType)) {
            return new CsvBusinessEntityExporter<T>();
        }

        throw new BaseException("Unsupported BusinessEntityExportType '" + exportType + "'!");
    }

}
