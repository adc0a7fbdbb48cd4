/*
 * Three ways to fetch an entity for editing: through a parent's class, id and property name; by
 * the entity's own id; or as a dynamically mapped entity within a named process.
 */
package hu.pridatra.webdp.api.pagecomponent;

import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.io.Serializable;
import java.util.Set;

public interface EditPageComponentManagerRemote {

    /**
     * Returns a plain AuditedEntity, while the other two return a BusinessEntityHolder. The page
     * id is a string here.
     */
    AuditedEntity getEditedEntityByParentClassAndId(
            Class parentClass,
            Serializable parentId,
            String pageId,
            String parentPropertyName,
            Set<String> fieldNames
    );

    /**
     * Included fields come as one string and association paths as a set; validatorFor is an extra
     * string.
     */
    BusinessEntityHolder getEditedEntity(
            Serializable entityId,
            String includedFields,
            DataSourceContext dsc,
            Set<String> associationPaths,
            String validatorFor
    );

    /**
     * Included fields come as a set here, unlike getEditedEntity, and the target is given by a
     * property path and a dynamic mapping class name.
     */
    BusinessEntityHolder getEditedDynamicMappedEntity(
            String processName,
            Serializable entityId,
            String propertyPath,
            String dynamicMappingClass,
            Set<String> includedFields,
            DataSourceContext dsc
    );
}
