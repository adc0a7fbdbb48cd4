/*
 * Contract for format-specific readers: init binds a descriptor and one zip entry's stream, then
 * readNext or readAll return parsed entity holders.
 */
package hu.pridatra.webdp.ejb.businessentityimport;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.io.InputStream;
import java.util.List;

public interface BusinessEntityImporter<T extends BusinessEntityHolder<?>> {
    void init(BusinessEntityDescriptor entityDescriptor, InputStream zipInputStream);
    T readNext();
    List<T> readAll();    
}
