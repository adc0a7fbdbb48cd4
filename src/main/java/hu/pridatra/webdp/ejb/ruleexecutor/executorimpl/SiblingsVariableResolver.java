/*
 * Gives rules the set of entities that share this entity's parent association. The set is built
 * lazily on the first getValue and then cached as an unmodifiable set. The parent and its
 * association field come from the AssociationModificationInfo in the rule firing context. For a
 * composition, the siblings are read from the owner object in memory. Otherwise the owner is
 * loaded by id and its related entities are queried, and then the pending new and modified
 * entities from the modification info are merged in. Writes are refused.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.GeneralMvelQuery;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.ToManyRelatedEntityMvelQuery;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Testvérek meghatározására szolgáló VariableResolver.
 * 
 */
public class SiblingsVariableResolver extends AbstractWebdpVariableResolver {

  /** the entity. */
  private final BusinessEntityHolder<?> entity;

  /** the ruleFiringContext. */
  private final WebdpRule.RuleFiringContext ruleFiringContext;

  /** the user. */
  private final User user;

  /** A belső value. */
  private Set<BusinessEntityHolder> siblings;

  /** Konstruktor. */
  public SiblingsVariableResolver(BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext ruleFiringContext, User user) {
    super(true);
    this.entity = entity;
    this.ruleFiringContext = ruleFiringContext;
    this.user = user;
  }

  @Override
  public Class getType() {
    return Set.class;
  }

  public void setStaticType(Class type) {
    // nothing to do here since the only possible type is Set
  }

  @Override
  public Set<BusinessEntityHolder> getValue() {
    // The set is built once, so later changes to the entity graph are not seen by this resolver.
    if (siblings == null) {
      siblings = new HashSet<BusinessEntityHolder>();

      AssociationModificationInfo info = ruleFiringContext.getAssociationModificationInfoOfParent();
      // Without modification info, the result is an empty set.
      if (info != null) {
        BusinessEntityDescriptorItem assocFieldDescrOfOwnerEntity = EJBHelper.getInstance()
            .getEjb(BusinessEntityManager.class).getBusinessEntityDescriptorItemById(info.getAssociationFieldDescriptorOfOwnerEntity());
        RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor) assocFieldDescrOfOwnerEntity.getDescriptor();
        if (RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(fieldDescriptor.getRelationKind())) {
          // The owner is reached through the entity's back-reference field named by
          // targetMappedBy. If that field is null, the set stays empty and does not even hold the
          // entity.
          BusinessEntityHolder assocOwnerEntity = (BusinessEntityHolder) ReflectionUtils.invokeGetterByFieldName(fieldDescriptor.getTargetMappedBy(), entity);
          if (assocOwnerEntity != null) {
            Collection<BusinessEntityHolder> entities = (Collection<BusinessEntityHolder>) ReflectionUtils
                .invokeGetterByFieldName(assocFieldDescrOfOwnerEntity.getReferenceName(), assocOwnerEntity);
            if (entities != null) {
              siblings.addAll(entities);
            }
            if (CollectionUtils.isNotEmpty(info.getNewCompositeEntities())) {
              siblings.addAll(info.getNewCompositeEntities());
            }
            // The entity itself is counted among its own siblings.
            siblings.add(entity);
          }
        } else {
          BusinessEntityHolder assocOwnerEntity = EJBHelper.getInstance().getEjb(CrudManager.class)
              .find(assocFieldDescrOfOwnerEntity.getBusinessEntityDescriptor().getJavaClass(), (Serializable) info.getIdOfOwnerEntity());
          // Only this branch reads user, for both the language code and the query context, so user
          // must be non-null here.
          GeneralMvelQuery.MvelQueryContextImpl queryContext = new GeneralMvelQuery.MvelQueryContextImpl(user.getLanguageCode(), user);
          queryContext.setAssociationModificationInfo(Arrays.asList(info));
          siblings.addAll((List) new ToManyRelatedEntityMvelQuery(ruleFiringContext).select(assocFieldDescrOfOwnerEntity.getReferenceName(),
              null, assocOwnerEntity, queryContext));
          if (CollectionUtils.isNotEmpty(info.getNewCompositeEntities())) {
            siblings.addAll(info.getNewCompositeEntities());
          }
          //remove entity even if there is an entity with the same ID
          if (siblings.contains(entity)) {
            // HashSet.add keeps an existing equal element, so removing it first makes the set hold
            // this exact instance.
            siblings.remove(entity);
          }
          siblings.add(entity);

          // update modified entities
          if (CollectionUtils.isNotEmpty(info.getModifiedCompositeEntities())) {
            // The same trick applies here: removeAll and then addAll swaps each stored equal
            // element for its modified instance.
            siblings.removeAll(info.getModifiedCompositeEntities());
            siblings.addAll(info.getModifiedCompositeEntities());
          }
        }
      }
      siblings = Collections.unmodifiableSet(siblings);
    }
    return siblings;
  }

  @Override
  protected void setValueToVariable(Object value) {
    // Every write throws, because the sibling set is derived and not stored.
    throw new BaseException("Cannot set new value to a readonly variable!");
  }
}
