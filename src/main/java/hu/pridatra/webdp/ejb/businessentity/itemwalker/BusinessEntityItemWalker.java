package hu.pridatra.webdp.ejb.businessentity.itemwalker;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Stack;

import org.hibernate.proxy.HibernateProxy;

/**
 * Egy üzleti entitás betöltött kapcsolatait rekurzívan bejáró osztály, amely minden kapcsolaton meghívja a visitort.
 */
public class BusinessEntityItemWalker {

  private final BusinessEntityManager businessEntityManager;

  public BusinessEntityItemWalker(BusinessEntityManager businessEntityManager) {
    Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");
    this.businessEntityManager = businessEntityManager;
  }

  public void walk(BusinessEntityHolder<?> entity, EntityInfo entityInfo, BusinessEntityItemVisitor visitor) {
    Assert.notNull(entity, "entity must be not null!");
    Assert.notNull(visitor, "visitor must be not null!");
    if (isLoadedEntity(entity)) {
      // The root itself is never passed to the visitor and is not on the stack. A relation leading
      // back to it is therefore visited and walked once more before the cycle check stops it.
      doWalk(entity, entityInfo == null ? new EntityInfo() : entityInfo, new Stack<Pair<String, BusinessEntityHolder<?>>>(), visitor);
    }
  }

  protected void doWalk(BusinessEntityHolder<?> entity, EntityInfo entityInfo, Stack<Pair<String, BusinessEntityHolder<?>>> previousEntities, BusinessEntityItemVisitor visitor) {
    BusinessEntityDescriptor entityDescriptor = getBusinessEntityManager().getBusinessEntityById(entity.getBusinessEntityDescriptorId());
    Assert.notNull(entityDescriptor, "BusinessEntityDescriptor doesn't exists with id: " + entity.getBusinessEntityDescriptorId());

    // Every relation item must carry a RelationFieldDescriptor, otherwise this cast throws.
    for (BusinessEntityDescriptorItem item : businessEntityManager.getRelationItems(entityDescriptor.getId())) {
      RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor)item.getDescriptor();

      Collection<BusinessEntityHolder<?>> nextEntities = getNextEntities(entity, item, previousEntities);
      // A relation whose value is not loaded gets no visit call at all.
      if (BusinessEntityUtils.isLoaded(nextEntities)) {
        if (CollectionUtils.isEmpty(nextEntities)) {
          //Üres kapcsolat esetén null következő entitással hívjuk meg a visitort.
          visitor.visit(entity, null, item, previousEntities);
        } else {
          // Iterates over a copy, so changes made to the entity's own collection during visit or
          // recursion cannot break this loop.
          nextEntities = new ArrayList<BusinessEntityHolder<?>>(nextEntities);
          for (BusinessEntityHolder<?> nextEntity : nextEntities) {
            //Ha korábban már bejártuk az adott nextEntity-t akkor nem visitáljuk,
            //máskülönben visitáljuk és ha a visitor ezt engedélyezi akkor bejárjuk
            boolean continueWalk = !entityWasVisitedBefore(nextEntity, previousEntities) && visitor.visit(entity, nextEntity, item, previousEntities);
            // Proxies and unloaded entities still get a visit call but are never descended into.
            if (continueWalk && isLoadedEntity(nextEntity)) {
              //Ha a kapcsolat kompozíció, akkor megkeressük a következő entitáshoz tartozó EntityInfo-t
              EntityInfo nextEntityInfo = null;
              if (RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(fieldDescr.getRelationKind())) {
                nextEntityInfo = entityInfo.getCompositeEntityInfo(item.getReferenceName(), nextEntity);
              }
              // The push/pop pair keeps only the current path on the stack. An entity reached
              // through two separate branches is walked in both; only cycles along one path are
              // cut.
              previousEntities.push(new Pair<String, BusinessEntityHolder<?>>(item.getReferenceName(), nextEntity));
              // Non-composition links, or compositions with no matching info, start from an empty
              // EntityInfo. Info is therefore never handed across other relation kinds.
              doWalk(nextEntity, nextEntityInfo == null ? new EntityInfo() : nextEntityInfo, previousEntities, visitor);
              previousEntities.pop();
            }
          }
        }
      }
    }
  }

  protected boolean isLoadedEntity(BusinessEntityHolder<?> entity) {
    return entity != null && !(entity instanceof HibernateProxy) && BusinessEntityUtils.isLoaded(entity);
  }

  /**
   * Visszaadja az adott kapcsolaton (previousItem) keresztül elérhető entitásokat.
   * toOne kapcsolat esetén egyelemű listát ad vissza, null érték esetén null-t.
   *
   * @param previousEntity    az entitás, amelynek a kapcsolatát olvassuk
   * @param previousItem      a kapcsolatot leíró elem
   * @param previousEntities  az eddig bejárt (referencianév, entitás) párok
   * @return a kapcsolódó entitások
   */
  protected Collection<BusinessEntityHolder<?>> getNextEntities(BusinessEntityHolder<?> previousEntity, BusinessEntityDescriptorItem previousItem, Stack<Pair<String, BusinessEntityHolder<?>>> previousEntities) {
    Object fieldValue = ReflectionUtils.invokeGetterByFieldName(previousItem.getReferenceName(), previousEntity);
    Collection<BusinessEntityHolder<?>> result = null;

    //Ha toMany relation van akkor a fieldValue-t cast-olni kell, ellenkező esetben Collection-be kell majd berakni
    if (RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(((RelationFieldDescriptor)previousItem.getDescriptor()).getRelationType())) {
      if (fieldValue != null) {
        result = new ArrayList<BusinessEntityHolder<?>>(1);
        result.add((BusinessEntityHolder<?>)fieldValue);
      }
    } else {
      // Unchecked cast of the to-many value; a null value is returned as null.
      result = (Collection<BusinessEntityHolder<?>>)fieldValue;
    }
    return result;
  }

  /**
   * Visszatér azzal, hogy az adott entity (nextEntity) szerepel-e már a bejárt entitások között.
   * Így elkerülhető a végtelen ciklus.
   */
  protected boolean entityWasVisitedBefore(BusinessEntityHolder<?> nextEntity, Stack<Pair<String, BusinessEntityHolder<?>>> previousEntities) {
    for (Pair<String, BusinessEntityHolder<?>> entity : previousEntities) {
      // Uses equals, not identity, so two equal holders count as the same entity.
      if (Objects.equals(entity.getSecond(), nextEntity)) {
        return true;
      }
    }
    return false;
  }

  protected BusinessEntityManager getBusinessEntityManager() {
    return businessEntityManager;
  }

  public interface BusinessEntityItemVisitor {

    /**
     * A BusinessEntityItemWalker által minden bejárt kapcsolatra meghívott callback
     *
     * @param previousEntity a bejárt entitás, amelynek a kapcsolatát vizsgáljuk
     * @param nextEntity a bejárt entitáshoz kapcsolódó entitás; üres kapcsolat esetén null
     * @param previousItem  a kapcsolatot leíró elem
     * @param previousEntities az eddig bejárt (referencianév, entitás) párok verme
     * @return true, ha a rekurzió a jelen irányba lefelé haladva tovább folytatódjon; ellenkező esetben false
     */
    boolean visit(BusinessEntityHolder<?> previousEntity, BusinessEntityHolder<?> nextEntity, BusinessEntityDescriptorItem previousItem, Stack<Pair<String, BusinessEntityHolder<?>>> previousEntities);

  }
}
