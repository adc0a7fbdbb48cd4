package hu.pridatra.webdp.api.businessentity;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Üzleti entitás választó lista segédszolgáltatását nyújtó osztály.
 */
public final class BusinessEntitySelectHelper {

    /**
     * null is treated the same as NONE by hasRightToEntity.
     */
    public static enum AuthorizationCheck {
        NONE,
        ENTITY,
        ENTITY_AND_INIT_TRANSITION,
    }

    private final Long userId;
    private final BusinessEntityManager businessEntityManager;
    private final UserAuthorizationManager userAuthorizationManager;

    /**
     * No null checks; both managers are used on every recursion step, and userId is passed to the
     * authorization checks.
     */
    public BusinessEntitySelectHelper(Long userId,
                                      BusinessEntityManager businessEntityManager,
                                      UserAuthorizationManager userAuthorizationManager
    ) {
        this.userId = userId;
        this.businessEntityManager = businessEntityManager;
        this.userAuthorizationManager = userAuthorizationManager;
    }

    /**
     * Visszaadja a jogosultsággal szűrt üzleti entitás leírók hierarchikus listáját.
     *
     * @param businessModule                  üzleti modul
     * @param rootBusinessEntities            nem kötelező paraméter, a kiinduló root elemek;
     *                                        ha üres, akkor a modulhoz tartozó root leírókból indul ki
     * @param excludedRootBusinessEntityIds   kizárt üzleti entitások azonosítói, ezek és leszármazottaik kimaradnak
     * @param onlyShowEntitiesWithoutChildren ha igaz, akkor csak a gyermek nélküli leírókat adja vissza
     * @param onlyShowActiveEntities          ha igaz, akkor csak az aktív leírókat adja vissza
     * @param authorizationCheck              jogosultság típusa, amelynek meg kell feleljen, ha "null" vagy NONE értéket kap,
     *                                        akkor nincs jogosultsági szűrés
     * @return üzleti entitás leíró lista
     */
    public List<BusinessEntityDescriptor> getAvailableBusinessEntityDescriptors(BusinessModuleEntity businessModule,
                                                                                List<BusinessEntityDescriptor> rootBusinessEntities,
                                                                                List<String> excludedRootBusinessEntityIds,
                                                                                boolean onlyShowEntitiesWithoutChildren,
                                                                                boolean onlyShowActiveEntities,
                                                                                AuthorizationCheck authorizationCheck) {
        // A null module gives a new mutable empty list, even when explicit roots are passed.
        if (businessModule == null) {
            return new ArrayList<BusinessEntityDescriptor>();
        }
        //Ha vannak megadott root elemek, akkor csak azokbol indul ki
        List<BusinessEntityDescriptor> result = Lists.newArrayList();
        // Null and empty root lists both fall back to the module roots; explicit roots are not
        // checked against the module.
        Collection<BusinessEntityDescriptor> rootBusinessEntityDescriptors = CollectionUtils.isEmpty(rootBusinessEntities) ?
                getRootBusinessEntityDescriptorsByModule(businessModule) : rootBusinessEntities;
        // Subtrees are appended in root order without deduplication, so if root A and its child B
        // are both given, B's subtree appears twice.
        for (BusinessEntityDescriptor rootEntity : rootBusinessEntityDescriptors) {
            List<BusinessEntityDescriptor> businessEntityDescriptors = buildHierarchicalSelectorList(rootEntity,
                    excludedRootBusinessEntityIds,
                    onlyShowEntitiesWithoutChildren,
                    onlyShowActiveEntities,
                    authorizationCheck);
            result.addAll(businessEntityDescriptors);
        }

        return result;
    }

    /**
     * Visszaadja az adott üzleti modulhoz tartozó root üzleti entitás leírókat.
     *
     * @param businessEntityModule üzleti modul egység
     * @return üzleti entitás leíró lista
     */
    private List<BusinessEntityDescriptor> getRootBusinessEntityDescriptorsByModule(
            BusinessModuleEntity businessEntityModule
    ) {
        List<BusinessEntityDescriptor> result = new ArrayList<BusinessEntityDescriptor>();
        for (BusinessEntityDescriptor businessEntityDescriptor : this.businessEntityManager.getRootBusinessEntityDescriptors()) {
            // Objects.equal is null-safe; the module here is never null, so descriptors without a
            // module never match.
            if (Objects.equal(businessEntityModule, businessEntityDescriptor.getBusinessModuleEntity())) {
                result.add(businessEntityDescriptor);
            }
        }
        return result;
    }

    /**
     * Rekurzív algoritmus, amely a megadott üzleti entitásból kiindulva elkészíti a legördülő menü hierarchikus
     * listáját.
     *
     * @param parentEntity                    az üzleti entitás leíró, amelyből kiindulva bejárja az alacsonyabb szintű entitásokat
     * @param excludedRootBusinessEntityIds   kizárt üzleti entitások azonosítói
     * @param onlyShowEntitiesWithoutChildren ha igaz, akkor csak a gyermek nélküli leírókat veszi fel
     * @param onlyShowActiveEntities          ha igaz, akkor csak az aktív leírókat veszi fel
     * @param authorizationCheck              jogosultság típusa, amelynek meg kell feleljen adott entitás
     * @return üzleti entitás leíró lista
     */
    private List<BusinessEntityDescriptor> buildHierarchicalSelectorList(BusinessEntityDescriptor parentEntity,
                                                                         List<String> excludedRootBusinessEntityIds,
                                                                         boolean onlyShowEntitiesWithoutChildren,
                                                                         boolean onlyShowActiveEntities,
                                                                         AuthorizationCheck authorizationCheck) {
        List<BusinessEntityDescriptor> result = new ArrayList<BusinessEntityDescriptor>();

        // Kizart entitas, vagy jogosultsag hianya eseten ures listat ad vissza
        if (((excludedRootBusinessEntityIds != null) && (excludedRootBusinessEntityIds.contains(parentEntity.getId())))
                || (userAuthorizationManager.isAuthorizationEnabled() && (!hasRightToEntity(parentEntity, authorizationCheck)))) {
            // Immutable empty list; callers only addAll from it, so it must not be returned where
            // items get added.
            return Collections.emptyList();
        }

        //Meghatarozza a gyermek leiro elemeket, adott leiroelemhez
        List<BusinessEntityDescriptor> children = businessEntityManager.getFirstLevelChildrenByBusinessEntity(parentEntity.getId());

        // A null child list and an empty one both count as a leaf.
        boolean hasChildren = children != null && !children.isEmpty();

        // With onlyShowEntitiesWithoutChildren, parents are hidden but still walked, so for A with
        // children B and C only B and C come out.
        if (!onlyShowEntitiesWithoutChildren || !hasChildren) {
            // result is still empty here, so contains never rejects anything; an inactive node is
            // hidden but its active children still appear.
            if (!onlyShowActiveEntities || (parentEntity.getActive() && !result.contains(parentEntity))) {
                result.add(parentEntity);
            }
        }

        // Depth-first pre-order: each node comes before its descendants. The descriptor graph must
        // be acyclic or the recursion never ends.
        if (children != null) {
            for (BusinessEntityDescriptor childEntity : children) {
                List<BusinessEntityDescriptor> childSelectorList = buildHierarchicalSelectorList(childEntity,
                        excludedRootBusinessEntityIds,
                        onlyShowEntitiesWithoutChildren,
                        onlyShowActiveEntities,
                        authorizationCheck);
                result.addAll(childSelectorList);
            }
        }

        return result;
    }

    /**
     * Ellenőrzi, hogy a user jogosult-e az adott leíróra a megadott jogosultság típus szerint.
     *
     * @param entityDescriptor   az ellenőrzéseknél használt entitás leíró
     * @param authorizationCheck jogosultság típusa, amelynek meg kell feleljen adott entitás
     * @return hogy a user jogosult-e a leiro elemre
     */
    private boolean hasRightToEntity(BusinessEntityDescriptor entityDescriptor, AuthorizationCheck authorizationCheck) {
        // Both null and NONE grant access without calling the authorization manager.
        if (authorizationCheck == null || AuthorizationCheck.NONE.equals(authorizationCheck)) {
            return true;
        }

        boolean hasRight;
        switch (authorizationCheck) {
            case ENTITY:
                hasRight = userAuthorizationManager.hasRight(
                        userId,
                        new BusinessEntityAccessAuthorizable(entityDescriptor.getId()));
                break;
            case ENTITY_AND_INIT_TRANSITION:
                hasRight = userAuthorizationManager.hasRightToEntityAndInitialTransition(userId, entityDescriptor.getId());
                break;
            // Reached only by a constant not handled above.
            default:
                throw new IllegalArgumentException("Unsupported " +AuthorizationCheck.class.getSimpleName() + " constant: " + authorizationCheck);
        }
        return hasRight;
    }

    /**
     * Visszaadja a megadott azonosítókhoz tartozó üzleti entitás leírókat.
     *
     * @param businessEntityDescriptorIds az entitás leírók azonosítóinak listája
     * @return üzleti entitás leíró lista
     */
    public List<BusinessEntityDescriptor> getBusinessEntityDescriptorsByIds(List<String> businessEntityDescriptorIds) {

        // Lists.transform is a lazy view; copying into a new list runs each lookup exactly once,
        // now. A null id list throws NullPointerException, and each position keeps whatever the
        // lookup returns for its id.
        return Lists.newArrayList(
                Lists.transform(businessEntityDescriptorIds, new Function<String, BusinessEntityDescriptor>() {
                    @Override
                    public BusinessEntityDescriptor apply(String businessEntityDescriptorId) {
                        return businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
                    }
                }));
    }
}
