/*
 * Contract for an entity tied to a main entity, exposing the main entity's descriptor id and
 * instance id.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

/**
 * Additional entity
 */
public interface AdditionalEntity {
    String getMainEntityDescriptorId();

    void setMainEntityDescriptor(BusinessEntityDescriptor mainEntityDescriptor);

    String getMainEntityId();

    void setMainEntityId(String mainEntityId);

}
