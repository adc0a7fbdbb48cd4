package hu.pridatra.webdp.ejb.evententity;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.AssociationPath;
import hu.pridatra.webdp.model.event.Composite;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Megkeresi az elvárt asszociáció-útvonalak által meghatározott entitást; a mentés során be nem járt
 * útvonal részeket a legutolsó megtalált entitástól kiindulva járja be.
 */
public class FindAssociatedEntityByAssocPaths implements FieldModifiedListener {

    // Elvárt asszociáció útvonal lista (a gyökér entitásból kiindulva)
    private final List<AssociationPath> expectedAssociationPaths;
    // Az aktuálisan bejárt asszociáció útvonal
    private List<AssociationPath> tempPaths;
    // Az elvárt útvonalakból már feldolgozott elemek száma
    private int pathIndex = 0;

    // A preloadolni kívánt mezők join-stringjeinek listája
    private final Iterable<String> joins;

    // A keresés eredménye: az elvárt útvonal által meghatározott entitás
    private BusinessEntityHolder<?> listenerResult;
    // listenerResult-hoz kapcsolódó EntityInfo objektum
    private EntityInfo listenerResultEntityInfo;

    /**
     * The paths must be non-empty. The list is kept by reference, so it must not change while the
     * listener is in use. The joins are used only for the final preload.
     */
    public FindAssociatedEntityByAssocPaths(List<AssociationPath> expectedAssociationPaths, Iterable<String> joins) {
        Assert.isTrue(CollectionUtils.isNotEmpty(expectedAssociationPaths), "expectedAssociationPaths is null or empty!");
        this.expectedAssociationPaths = expectedAssociationPaths;
        // The capacity is only a hint. tempPaths grows and shrinks as a stack with the composite
        // depth.
        this.tempPaths = new ArrayList<>(expectedAssociationPaths.size());
        this.joins = joins;
    }

    /* (non-Javadoc)
     * @see FieldModifiedListener#beforeCompositeModified(BusinessEntityHolder, EntityInfo, BusinessEntityHolder, EntityInfo, BusinessEntityDescriptorItem, Composite)
     */
    @Override
    public void beforeCompositeModified(BusinessEntityHolder<?> parentEntity, EntityInfo parentEntityInfo, BusinessEntityHolder<?> compositeEntity, EntityInfo entityInfo,
            BusinessEntityDescriptorItem processedItem, Composite changedCompositeInfo) {
        // Pushes the step being entered. A composite without an id pushes a null id, which matches
        // only an expected step that has no id.
        this.tempPaths.add(new AssociationPath(processedItem.getReferenceName(), (changedCompositeInfo.getId() == null) ? null : changedCompositeInfo.getId().toString()));
    }

    /* (non-Javadoc)
     * @see FieldModifiedListener#afterCompositeModified(BusinessEntityHolder, EntityInfo, BusinessEntityHolder, EntityInfo, BusinessEntityDescriptorItem, Composite)
     */
    @Override
    public void afterCompositeModified(BusinessEntityHolder<?> parentEntity, EntityInfo parentEntityInfo, BusinessEntityHolder<?> compositeEntity, EntityInfo entityInfo,
            BusinessEntityDescriptorItem processedItem, Composite changedCompositeInfo) {
        // Hosszabb-e a tempPaths a pathIndex-nél, és csak az elvárt útvonalak elejéből áll-e
        if ((tempPaths.size() > pathIndex) && tempPathsContainsExpectedPathsOnly()) {
            // An inner composite's after-call comes before its parent's, and pathIndex only grows,
            // so the deepest match wins. Example: with expected [a#1, b#2], the after-call of b
            // sets pathIndex to 2. The later after-call of a has size 1, which is not greater than
            // 2, so it cannot override.
            listenerResult = compositeEntity;
            listenerResultEntityInfo = entityInfo;
            pathIndex = tempPaths.size();
        }
        // Az utolsó útvonal elem eltávolítása
        this.tempPaths.remove(tempPaths.size() - 1);
    }

    /**
     * Visszaadja, hogy a tempPaths tartalma megegyezik-e az expectedAssociationPaths elejével.
     * @return  igaz, ha a tempPaths tartalma megegyezik az expectedAssociationPaths elejével,
     *          hamis egyébként
     */
    private boolean tempPathsContainsExpectedPathsOnly() {
        // A path longer than the expected list cannot be a prefix of it.
        if (tempPaths.size() > expectedAssociationPaths.size()) {
            return false;
        }
        for (int i = 0; i < tempPaths.size(); i++) {
            AssociationPath expected = expectedAssociationPaths.get(i);
            AssociationPath tp = tempPaths.get(i);
            if (!areEqual(expected, tp)) {
                return false;
            }
        }
        return true;
    }

    private boolean areEqual(AssociationPath expected, AssociationPath path) {
        // Association names must match exactly. An expected step without an id accepts any id,
        // including null.
        return expected.getAssociation().equals(path.getAssociation())
                && ((expected.getId() == null) || expected.getId().equals(path.getId()));
    }

    /**
     * A mentés végén megkeresi a még fel nem dolgozott útvonalak alapján az entitást, és lefuttatja rá a preloadolást,
     * lásd:
     * {@linkplain #findAssociatedEntity(BusinessEntityHolder, EntityInfo, List)},
     * {@linkplain BusinessEntityUtils#callRelationGetterMethodsOfEntity(BusinessEntityHolder, Iterable)}.
     *
     * @see FieldModifiedListener#afterEntityModified(BusinessEntityHolder, EntityInfo)
     */
    @Override
    public void afterEntityModified(BusinessEntityHolder<?> parentEntity, EntityInfo parentEntityInfo) {
        // Resumes from the deepest entity matched during the save, or from the root if nothing
        // matched, walking only the remaining steps.
        findAssociatedEntity(this.listenerResult == null ? parentEntity : this.listenerResult, this.listenerResultEntityInfo == null ? parentEntityInfo : this.listenerResultEntityInfo,
                getUnprocessedAssociationPaths());
        // findAssociatedEntity has just set listenerResult, so the preload runs on the final
        // result.
        BusinessEntityUtils.callRelationGetterMethodsOfEntity(this.listenerResult, this.joins);
    }

    /**
     * Visszaadja a listener által fel nem dolgozott asszociáció útvonalakat
     *
     * @return  fel nem dolgozott útvonalak, vagy null, ha nincs ilyen
     */
    private List<AssociationPath> getUnprocessedAssociationPaths() {
        // Returns null when the save matched every step. Example: with 3 expected steps and
        // pathIndex 1, steps 2 and 3 are copied.
        return (pathIndex >= expectedAssociationPaths.size()) ? null
                : new ArrayList<>(expectedAssociationPaths.subList(pathIndex, expectedAssociationPaths.size()));
    }

    // ------------------------------------------------ Getters -------------------------------------------------------

    /**
     * Visszaadja a megtalált entitást
     * @param rootEntity        gyökér entitás
     * @param rootEntityInfo    a gyökér entitáshoz társított EntityInfo objektum
     * @return  a megtalált entitás a hozzá tartozó EntityInfo objektummal
     */
    public EntityWithInfo<?> getAssociatedEntity(BusinessEntityHolder<?> rootEntity, EntityInfo rootEntityInfo) {
        // Before afterEntityModified has run, both parts may still be null.
        return new EntityWithInfo<>(listenerResult, listenerResultEntityInfo);
    }

    /**
     * A bejárandó asszociáció útvonal alapján megkeresi az entitást, és eltárolja eredményként.
     * Ha nincs bejárandó útvonal, a megadott entitás lesz az eredmény.
     *
     * @param entity            a kiinduló entitás
     * @param entityInfo        a kiinduló entitáshoz kapcsolódó EntityInfo objektum
     * @param associationPaths  a bejárandó asszociáció útvonal
     */
    private void findAssociatedEntity(BusinessEntityHolder<?> entity, EntityInfo entityInfo, List<AssociationPath> associationPaths) {
        if (CollectionUtils.isNotEmpty(associationPaths)) {
            BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
            // Entities reached by walking have no EntityInfo. The result's EntityInfo is therefore
            // null whenever at least one step is walked here.
            entityInfo = null; // A bejárt entitáshoz nincs EntityInfo, ezért null marad.

            for (AssociationPath path : associationPaths) {
                // Each step is resolved against the current entity's descriptor, so the steps must
                // run in order from the start entity.
                BusinessEntityDescriptorItem association = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), path.getAssociation());
                RelationFieldDescriptor associationDescr = (RelationFieldDescriptor) association.getDescriptor();
                // The string id is cast to the target entity's id type so that equals against
                // getId() can succeed.
                Serializable id = (path.getId() == null) ? null : businessEntityManager.getCastedId(associationDescr.getTargetBusinessEntityId(), path.getId());
                BusinessEntityHolder<?> nextEntity = null;

                // For to-one relations, the related entity is taken when no id is expected or when
                // its id matches.
                if (RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(associationDescr.getRelationType())) {
                    BusinessEntityHolder<?> tmpEntity = (BusinessEntityHolder<?>) ReflectionUtils.invokeGetterByFieldName(association.getReferenceName(), entity);
                    if ((tmpEntity != null) && ((id == null) || id.equals(tmpEntity.getId()))) {
                        nextEntity = tmpEntity;
                    }
                } else {
                    // For to-many relations, an id is required to pick one element. A null
                    // collection gives no match.
                    Assert.notNull(id, "id must be not null for ToMany association path " + path);
                    Collection<BusinessEntityHolder<?>> entities = (Collection<BusinessEntityHolder<?>>) ReflectionUtils.invokeGetterByFieldName(association.getReferenceName(), entity);
                    if (entities != null) {
                        for (BusinessEntityHolder<?> e : entities) {
                            if (id.equals(e.getId())) {
                                nextEntity = e;
                                break;
                            }
                        }
                    }
                }
                // A step without a match aborts the whole search instead of returning a partial
                // result.
                if (nextEntity == null) {
                    throw new BaseException("Entity not found for association path " + path);
                }
                entity = nextEntity;
            }
        }
        listenerResult = entity;
        listenerResultEntityInfo = entityInfo;
    }



}
