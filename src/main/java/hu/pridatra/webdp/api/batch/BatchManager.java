package hu.pridatra.webdp.api.batch;

import javax.persistence.metamodel.EntityType;

/**
 * Batch manager interface.
 *
 * @see BatchManagerRemote
 */
public interface BatchManager extends BatchManagerRemote {

    /**
     * Finds the JPA entity type by its entity name, ignoring case.
     *
     * @param entityName the entity name
     * @return the entity type, or null if none matches
     */
    EntityType<?> getEntityTypeByEntityName(String entityName);

    /**
     * Returns the table name given by the entity's Table annotation.
     *
     * @param entityType the entity type
     * @return the table name, or null if the entity has no Table annotation
     */
    String getDbTableNameByJavaType(EntityType<?> entityType);
}
