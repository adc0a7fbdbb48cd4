/*
 * Lets a type expose and replace its business entity descriptor object.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

public interface BusinessEntityDescriptorAware {

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor);

    public BusinessEntityDescriptor getBusinessEntityDescriptor();

}
