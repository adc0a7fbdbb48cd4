/*
 * Callback contract for observing modifications of an entity's composite children. Before and
 * after hooks surround each composite change, and afterEntityModified reports the finished parent
 * entity.
 */
package hu.pridatra.webdp.ejb.evententity;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.Composite;
import hu.pridatra.webdp.model.statemachine.EntityInfo;

public interface FieldModifiedListener {
    /**
     * Receives the parent and child holders with their EntityInfo, the descriptor item being
     * processed, and the change info.
     */
    void beforeCompositeModified(BusinessEntityHolder<?> parentEntity, EntityInfo parentEntityInfo, BusinessEntityHolder<?> compositeEntity, EntityInfo entityInfo,
                                 BusinessEntityDescriptorItem processedItem, Composite changedCompositeInfo);
    void afterCompositeModified(BusinessEntityHolder<?> parentEntity, EntityInfo parentEntityInfo, BusinessEntityHolder<?> compositeEntity, EntityInfo entityInfo,
                                BusinessEntityDescriptorItem processedItem, Composite changedCompositeInfo);
    void afterEntityModified(BusinessEntityHolder<?> parentEntity, EntityInfo entityInfo);
}
