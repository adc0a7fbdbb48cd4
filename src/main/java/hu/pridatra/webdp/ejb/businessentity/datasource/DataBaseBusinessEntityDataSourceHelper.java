/*
 * Builds JPQL parameter values for the reference expressions found while a filter is translated.
 * For each reference key the visitor reports, it takes the matching object from the context's
 * filter-referenced objects. A BusinessEntityHolderReference is replaced by the entity loaded
 * through its descriptor's Java class and id, and each requested property is then read from the
 * object. Loading uses either the crud manager's shared entity manager or a freshly created one,
 * and only the fresh one is closed afterwards.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource;

import hu.pridatra.webdp.api.authorization.filter.expression.ReferenceExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public final class DataBaseBusinessEntityDataSourceHelper {

    private DataBaseBusinessEntityDataSourceHelper() {
    }

    /**
     * Returns an empty map unless both maps have entries. Otherwise it adds one entry per key and
     * property, named by ReferenceExpression.getReferenceParameterName. For example, key "k" with
     * properties "a" and "b" gives two entries. A key with no matching filter-referenced object
     * passes null to FilterUtil.getValue for each of its properties.
     */
    public static Map<String, Object> collectReferenceValues(DataSourceContext dataSourceContext,
                                                       Map<String, List<String>> jpqlExpressionVisitorReferences, CrudManager crudManager,
                                                       BusinessEntityManager businessEntityManager) {
        Map<String, Object> references = new HashMap<>();
        Map<String, Object> filterReferencedObjectMap = dataSourceContext.getFilterReferencedObjects();
        if (CollectionUtils.isNotEmpty(jpqlExpressionVisitorReferences) &&
                CollectionUtils.isNotEmpty(filterReferencedObjectMap)) {
            // Obtained only once there is work to do, so empty input never creates a new entity
            // manager.
            EntityManager entityManager = getEntityManager(crudManager, dataSourceContext.isCreateNewEntityManager());
            try {
                for (String key : jpqlExpressionVisitorReferences.keySet()) {
                    Object filterReferencedObject = filterReferencedObjectMap.get(key);
                    List<String> referenceValues = jpqlExpressionVisitorReferences.get(key);

                    // Ha BusinessEntity a referencia, akkor lekerjuk az entitast
                    if (filterReferencedObject instanceof BusinessEntityHolderReference) {
                        // The holder carries only a descriptor id and an entity id. The descriptor
                        // supplies the Java class that EntityManager.find needs.
                        BusinessEntityDescriptor businessEntityDescriptor =
                                businessEntityManager.getBusinessEntityById(
                                        ((BusinessEntityHolderReference)filterReferencedObject)
                                                .getBusinessEntityDescriptorId());
                        filterReferencedObject = entityManager
                                .find(businessEntityDescriptor.getJavaClass(),
                                        ((BusinessEntityHolderReference)filterReferencedObject).getId());
                    }

                    // Az osszes szukseges property ertekenek bejegyzese a Map-be
                    for (String referenceValue : referenceValues) {
                        references.put(ReferenceExpression.getReferenceParameterName(key, referenceValue),
                                FilterUtil.getValue(filterReferencedObject, referenceValue));
                    }
                }
            } finally {
                // Closing is tied to the same flag that chose the manager, so the shared one from
                // crudManager is never closed here, not even when a lookup throws.
                if (dataSourceContext.isCreateNewEntityManager()) {
                    entityManager.close();
                }
            }
        }
        return references;
    }

    private static EntityManager getEntityManager(CrudManager crudManager, boolean createNewEntityManager) {
        if (createNewEntityManager) {
            return crudManager.getEntityManagerFactory().createEntityManager();
        } else {
            return crudManager.getEntityManager();
        }
    }

}
