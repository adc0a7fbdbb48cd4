/*
 * Pairs a business entity descriptor id with an entity id held as Object, so the entity id may be
 * of any type.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

public class CustomMenuDTO implements Serializable {

    private String businessEntityDescriptorId;
    private Object businessEntityId;

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public Object getBusinessEntityId() {
        return businessEntityId;
    }

    /**
     * Writes the same field as setBusinessEntityId; either setter may be used, and the getter
     * returns whichever value was written last.
     */
    public void setEntityId(Object businessEntityId) {
        this.businessEntityId = businessEntityId;
    }

    public void setBusinessEntityId(Object businessEntityId) {
        this.businessEntityId = businessEntityId;
    }
}
