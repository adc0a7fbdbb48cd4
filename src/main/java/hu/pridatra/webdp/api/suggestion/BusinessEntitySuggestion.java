package hu.pridatra.webdp.api.suggestion;

import com.google.common.base.Objects;

/**
 * Suggests one business entity. Its category is the entity's descriptor id, and two suggestions
 * of the same entity (same descriptor id and entity id) are equal, so duplicates coming from
 * different sources can be dropped.
 */
public class BusinessEntitySuggestion implements Suggestion {

    private static final long serialVersionUID = 1L;

    private String businessEntityDescriptorId;

    /**
     * The entity's id, of whatever type the entity uses.
     */
    private Object entityId;

    private String title;

    private String categoryDisplayName;

    /**
     * True for entities that exist only in memory (in code), not in the database.
     */
    private boolean memoryBased;

    /**
     * The entity id as text; null while no entity id is set.
     */
    @Override
    public String getId() {
        return entityId == null ? null : entityId.toString();
    }

    @Override
    public String getCategory() {
        return businessEntityDescriptorId;
    }

    @Override
    public String getCategoryDisplayName() {
        return categoryDisplayName;
    }

    public void setCategoryDisplayName(String categoryDisplayName) {
        this.categoryDisplayName = categoryDisplayName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A business entity suggestion carries no detail text.
     */
    @Override
    public String getDetail() {
        return null;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public Object getEntityId() {
        return entityId;
    }

    public void setEntityId(Object entityId) {
        this.entityId = entityId;
    }

    public boolean isMemoryBased() {
        return memoryBased;
    }

    public void setMemoryBased(boolean memoryBased) {
        this.memoryBased = memoryBased;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessEntitySuggestion that = (BusinessEntitySuggestion) o;
        return Objects.equal(businessEntityDescriptorId, that.businessEntityDescriptorId) && Objects.equal(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(businessEntityDescriptorId, entityId);
    }
}
