/*
 * Contract for business entity exporters: a content exporter that is first given the entity
 * descriptor, the property ids to output and the export context through init, before it is written
 * to.
 */
package hu.pridatra.webdp.ejb.businessentityexport;

import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportContext;
import hu.pridatra.webdp.ejb.listcontentexport.ContentExporter;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.util.List;

public interface BusinessEntityExporter<T extends BusinessEntityHolder<?>> extends ContentExporter<T> {

    void init(BusinessEntityDescriptor entityDescriptor, List<String> propertyIds, BusinessEntityExportContext exportContext);

}
