/*
 * Adapts the generic CSV exporter to business entity export: each write, flush and close is
 * forwarded to one CsvExporter, built on first use. Building it looks up the language and
 * field-type provider beans through EJBHelper. It then turns each collected item descriptor into a
 * localized header caption with the import utility's header helper. The property ids set the
 * column order, and the language code and output stream come from init.
 */
package hu.pridatra.webdp.ejb.businessentityexport;

import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.businessentityimport.BusinessEntityImportUtil;
import hu.pridatra.webdp.ejb.listcontentexport.CsvExporter;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvBusinessEntityExporter<T extends BusinessEntityHolder<?>> extends AbstractBusinessEntityExporter<T> {

    private CsvExporter<T> exporter;

    @Override
    public void write(List<T> entities) {
        getCsvExporter().write(entities);
    }

    @Override
    public void write(T entity) {
        getCsvExporter().write(entity);
    }

    @Override
    public void flush() throws IOException {
        getCsvExporter().flush();
    }

    @Override
    public void close(boolean exportSucceded) throws IOException {
        getCsvExporter().close(exportSucceded);
    }

    private CsvExporter<T> getCsvExporter() {
        // Construction waits until first use because it needs the values stored by init; calling
        // close before any write still builds the exporter.
        if (exporter == null) {
            UniversalLanguageManager univManager = (UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
            FieldTypeProviderManager fieldTypeProviderManager = (FieldTypeProviderManager) EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);

            Map<String, String> headerCaptions = new HashMap<String, String>(getItemDescriptors().size());
            for(Map.Entry<String, BusinessEntityDescriptorItem> entry : getItemDescriptors().entrySet()) {
                headerCaptions.put(entry.getKey(), BusinessEntityImportUtil.createCsvHeaderColumn(entry.getKey(), entry.getValue(), univManager, fieldTypeProviderManager, getLanguageCode()));
            }

            exporter = new CsvExporter<T>(getPropertyIds(), null, null, headerCaptions,
                    getLanguageCode(), null, getOutputStream(), univManager);
        }

        return exporter;
    }
}
