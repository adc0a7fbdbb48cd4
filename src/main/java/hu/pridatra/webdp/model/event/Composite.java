package hu.pridatra.webdp.model.event;

import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

/**
 * Represents the association entity of an event.
 */
public class Composite extends AbstractModifiedData {

    /**
     * The identifier.
     */
    private Serializable id;

    /**
     * The identifier of the business entity descriptor.
     */
    private String businessEntityDescriptorId;

    /**
     * Instantiates a new composite.
     *
     * @param id                        the identifier
     * @param businessEntityDescriptorId the associated entity descriptor identifier
     */
    public Composite(Serializable id, String businessEntityDescriptorId) {
        // The descriptor identifier must have text at construction; the identifier itself may be
        // null here.
        Assert.hasText(businessEntityDescriptorId,
                "businessEntityDescriptorId is null or has zero length!");
        this.id = id;
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    /**
     * Gets the identifier.
     *
     * @return the identifier
     */
    public Serializable getId() {
        return id;
    }

    /**
     * Sets the identifier.
     *
     * @param id the new identifier
     */
    public void setId(Serializable id) {
        this.id = id;
    }

    /**
     * Gets the identifier of the business entity descriptor.
     *
     * @return the identifier
     */
    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    /**
     * Sets the identifier of the business entity descriptor.
     *
     * @param businessEntityDescriptorId the new identifier
     */
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        // Unlike the constructor, this setter accepts any value, including null or an empty
        // string.
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }
}
