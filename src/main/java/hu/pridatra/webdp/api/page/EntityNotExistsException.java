package hu.pridatra.webdp.api.page;

import hu.pridatra.webdp.util.BaseException;

/**
 * This exception is thrown when entity with specified primary key does not exist in database.
 */
public class EntityNotExistsException extends BaseException {

    /**
     * Kept out of the message arguments so callers can read them directly.
     */
    private final String businessEntityDescriptorId;
    /**
     * Object, because entity key types vary across descriptors.
     */
    private final Object entityId;

    public EntityNotExistsException(String businessEntityDescriptorId, Object entityId) {
        // The message key is given no arguments.
        super("wdp/entityNotExists", new Object[0]);
        this.businessEntityDescriptorId = businessEntityDescriptorId;
        this.entityId = entityId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public Object getEntityId() {
        return entityId;
    }

}
