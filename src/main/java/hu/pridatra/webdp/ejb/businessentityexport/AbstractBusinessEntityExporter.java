/*
 * Base class for business entity exporters. init keeps the entity descriptor, the ordered property
 * ids, and the output stream and language code from the export context, and subclasses read them
 * back through the protected getters. The per-property descriptor map is built from the descriptor
 * and property ids, so init must run before getItemDescriptors is first called.
 */
package hu.pridatra.webdp.ejb.businessentityexport;

import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportContext;
import hu.pridatra.webdp.ejb.businessentity.BusinessEntityDescriptorItemCollector;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public abstract class AbstractBusinessEntityExporter<T extends BusinessEntityHolder<?>> implements BusinessEntityExporter<T> {

    private List<String> propertyIds;

    private BusinessEntityDescriptor entityDescriptor;
    private Map<String, BusinessEntityDescriptorItem> itemDescriptors;

    private OutputStream outputStream;

    private String languageCode;

    @Override
    public void init(BusinessEntityDescriptor entityDescriptor, List<String> propertyIds, BusinessEntityExportContext exportContext) {
        this.entityDescriptor = entityDescriptor;
        this.propertyIds = propertyIds;
        // Only the stream and language code are kept from the context; the context object itself
        // is not retained.
        this.outputStream = exportContext.getOutputStream();
        this.languageCode = exportContext.getLanguageCode();
    }

    protected List<String> getPropertyIds() {
        return propertyIds;
    }

    protected BusinessEntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    protected Map<String, BusinessEntityDescriptorItem> getItemDescriptors() {
        // Built on the first call and cached for the life of this exporter instance.
        if (itemDescriptors == null) {
            itemDescriptors = BusinessEntityDescriptorItemCollector
                    .collectDescriptors(getEntityDescriptor(), getPropertyIds(), null, false)
                    .getItemDescriptors();
        }
        return itemDescriptors;
    }

    protected OutputStream getOutputStream() {
        return outputStream;
    }

    protected String getLanguageCode() {
        return languageCode;
    }

}
