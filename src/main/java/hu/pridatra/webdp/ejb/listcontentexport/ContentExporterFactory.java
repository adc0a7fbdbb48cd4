/*
 * Builds a new exporter for one export run from an export context. It first makes a property value
 * resolver, either the default business entity resolver or a class named by the context and built
 * by reflection. It then passes that resolver, the output stream and the language manager to the
 * exporter chosen by the context's export type. The class keeps no state between calls.
 */
package hu.pridatra.webdp.ejb.listcontentexport;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.listcontentexport.AbstractExportContext;
import hu.pridatra.webdp.api.listcontentexport.BusinessEntityListExportPropertyValueResolver;
import hu.pridatra.webdp.api.listcontentexport.ExportContext;
import hu.pridatra.webdp.api.listcontentexport.ExportContextIntf;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.util.BaseException;

import java.io.OutputStream;
import java.lang.reflect.Constructor;

/**
 * Creates ContentExporter-s.
 */
public final class ContentExporterFactory {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ContentExporterFactory() {
    }

    /**
     * Creates an universal list exporter for given context and stream.
     *
     * @param exportContext       Export context from where the resulted class come from.
     * @param outputStream        Output stream to export to.
     * @param univManager         Universal language manager needed for plain amounts in lists with dynamic columns.
     * @param businessEntityManager Field manager to get original object values instead of naked query values.
     * @param <T>                 Type of exported entity.
     * @return New exporter for given export context.
     */
    public static <T> ContentExporter<T> createContentExporter(final ExportContextIntf exportContext, final OutputStream outputStream,
                                                               final UniversalLanguageManager univManager, final BusinessEntityManager businessEntityManager) {

        // The resolver is built before the export type is checked, so a failing custom resolver
        // class raises its BaseException even when the type would be rejected afterwards.
        ListExportPropertyValueResolver valueResolver = createPropertyValueResolver(
				exportContext.getPropertyValueResolverClass(), exportContext, univManager, businessEntityManager);

        // Each comparison calls equals on the enum constant, so a null export type matches no
        // branch and reaches the final throw, with null in its message, instead of failing here.
        if (AbstractExportContext.ExportType.CSV_EXPORT.equals(exportContext.getExportType())) {
            return new ListContentCsvExporter<T>(exportContext.getPropertyIds(), exportContext.getGeneratedPropertyIds(),
                    exportContext.getHeaderUnivs(), exportContext.getHeaderCaptions(), exportContext.getLanguageCode(), valueResolver,
                    outputStream, univManager);
        } else if (AbstractExportContext.ExportType.XLSX_EXPORT.equals(exportContext.getExportType())) {
            return new XlsxExporter<T>(exportContext.getPropertyIds(), exportContext.getGeneratedPropertyIds(),
                    exportContext.getHeaderUnivs(), exportContext.getHeaderCaptions(), exportContext.getLanguageCode(), valueResolver,
                    outputStream, univManager);
        } else if (AbstractExportContext.ExportType.PDF_EXPORT.equals(exportContext.getExportType())) {
            // Only the ExportContext subtype carries the history data source flag; any other
            // ExportContextIntf implementation exports with false.
            boolean historyDataSourceUsed = false;
            if (exportContext instanceof ExportContext) {
                historyDataSourceUsed = ((ExportContext) exportContext).isHistoryDataSourceUsed();
            }
            // Unlike the CSV and XLSX branches, this one also passes the user id and the
            // display-name universal of the business entity descriptor, so a PDF export needs a
            // non-null descriptor.
            return new PdfExporter<T>(exportContext.getPropertyIds(), exportContext.getGeneratedPropertyIds(),
                    exportContext.getHeaderUnivs(), exportContext.getHeaderCaptions(), exportContext.getLanguageCode(),
                    historyDataSourceUsed, exportContext.getUserId(), exportContext.getBusinessEntityDescriptor().getDisplayNameUniv(),
                    valueResolver, outputStream, univManager);
        }
        throw new UnsupportedOperationException("Export type " + exportContext.getExportType() + " not supported!");
    }

    private static ListExportPropertyValueResolver createPropertyValueResolver(
            final Class<? extends ListExportPropertyValueResolver> propertyValueResolverClass, final ExportContextIntf exportContext,
            final UniversalLanguageManager univManager, final BusinessEntityManager businessEntityManager) {

        // A null class means the context names no custom resolver, so the business entity resolver
        // is used.
        if (propertyValueResolverClass == null) {
            return new BusinessEntityListExportPropertyValueResolver(exportContext, univManager, businessEntityManager);
        } else {
            try {
                // A custom resolver needs a public constructor taking exactly these three
                // parameter types in this order, since getConstructor finds only public
                // constructors.
                Constructor<? extends ListExportPropertyValueResolver> constructor = propertyValueResolverClass.getConstructor(
						ExportContextIntf.class, UniversalLanguageManager.class, BusinessEntityManager.class);
                return constructor.newInstance(exportContext, univManager, businessEntityManager);
            } catch (Exception e) {
                // Any failure, such as a missing constructor, an abstract class or an exception
                // thrown inside the constructor, is wrapped in this one BaseException.
                throw new BaseException("Error instantiating listExportPropertyValueResolver.", e);
            }
        }
    }
}
