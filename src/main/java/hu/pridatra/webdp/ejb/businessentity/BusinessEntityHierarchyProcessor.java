package hu.pridatra.webdp.ejb.businessentity;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

/**
 * Via this interface we can process the business entity hierarchy
 */
public interface BusinessEntityHierarchyProcessor<T> {

    /**
     * Processes the business entity descriptor
     */
    T process(BusinessEntityDescriptor businessEntityDescriptor, T currentValue);
}
