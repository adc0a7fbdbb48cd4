/*
 * Adapts a stored EntityFilterEntity to the FilterExpressionOwner contract by reading the id and
 * the display and validation univ keys from the wrapped entity on each call. Equality and hash
 * code depend only on the wrapped entity, so owners around equal entities act as the same key in
 * hash-based collections.
 */
package hu.pridatra.webdp.api.entityFilter;

import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.util.Assert;

public class EntityFilterEntityOwner extends FilterExpressionOwner {

    private final EntityFilterEntity entity;

    public EntityFilterEntityOwner(EntityFilterEntity entity) {
        Assert.notNull(entity, "entity must be not null!");
        this.entity = entity;
    }

    @Override
    public String getId() {
        return getEntity().getId();
    }

    @Override
    public String getDisplayNameUniv() {
        return getEntity().getDisplayNameUniv();
    }

    @Override
    public String getEntityDescriptorId() {
        // Returns null instead of failing when the filter has no business entity descriptor.
        return getEntity().getBusinessEntityDescriptor() == null ? null : getEntity().getBusinessEntityDescriptor().getId();
    }

    @Override
    public String getValidationUniv() {
        return getEntity().getValidationUniv();
    }

    public EntityFilterEntity getEntity() {
        return entity;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Single-field form of the 31-based pattern, giving 31 + entity.hashCode(), or 31 when
        // entity is null.
        result = prime * result + ((entity == null) ? 0 : entity.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof EntityFilterEntityOwner))
            return false;
        EntityFilterEntityOwner other = (EntityFilterEntityOwner) obj;
        if (entity == null) {
            if (other.entity != null)
                return false;
        } else if (!entity.equals(other.entity))
            return false;
        return true;
    }

}
