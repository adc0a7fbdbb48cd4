/*
 * Base for walkers that start from one entity, collect every configuration object reachable from
 * it, and check whether any involved table has changed. Subclasses supply getRelatedEntities and
 * searchForModifiedEntity, while the final methods execute and searchForModifiedEntities recurse
 * through the WalkerRepository. That repository must therefore be set before either method is
 * called. The call type selects what subclasses collect, and SEARCH marks a rule search, in which
 * the addToResult helpers also record context items. The repository, call type and walker
 * repository are mutable fields set through constructors or setters.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.api.rule.search.RuleReferencedWithEntityDescriptor;
import hu.pridatra.webdp.api.rule.search.WalkerResultItemContext;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.util.Assert;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityRelationWalker<E> {

    private static final Logger logger = LoggerFactory.getLogger(EntityRelationWalker.class);


    private Repository repository;
    private CallType callType;
    private WalkerRepository walkerRepository;

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public EntityRelationWalker() {

    }

    public EntityRelationWalker(Repository r) {
        this.repository = r;
    }

    public EntityRelationWalker(Repository r, CallType callType) {
        this.repository = r;
        this.callType = callType;
    }

    /**
     * Visitor első lépése, mezőjéből lekéri az összes releváns entitást.
     *
     * @param e Az őt meglátogató kiindulási entitás.
     * @return A felsorolt entitások.
     */
    public Collection<Object> getRelatedEntities(E e) {
        // Returns an empty, mutable HashSet so that subclasses can add to it.
        Collection<Object> relatedEntities = new HashSet<>();
        return relatedEntities;
    }

    /**
     * @return A visitor repository-ja, amit ebben a környezetben is használni
     * illik.
     */
    public Repository getRepository() {
        return repository;
    }

    /**
     * Végigjárja egy objektum csomópont mezőit és gyerek mezőit.
     *
     * @param e JPA entity csomópont.
     * @return A csomóponthoz és gyerekeihez tartozó entitások.
     */
    @SuppressWarnings("unchecked")
    public final Collection<Object> execute(E e) {
        // Child results go into a separate set and are appended after the loop. Adding to
        // relatedEntities while iterating over it would throw ConcurrentModificationException.
        Collection<Object> relatedEntities = getRelatedEntities(e);
        Collection<Object> childRelations = new HashSet<>();

        for (Object entity : relatedEntities) {
            // The child walker is looked up for the object's runtime class with this walker's call
            // type, so the root's call type applies throughout the walk. Objects without a walker
            // stay as leaves.
            EntityRelationWalker<Object> walker = (EntityRelationWalker<Object>) getWalkerRepository().getWalkerFor(entity.getClass(), callType);
            if (walker != null) {
                Collection<Object> relationWalkerResult = walker.execute(entity);
                if (relationWalkerResult != null) {
                    childRelations.addAll(relationWalkerResult);
                }
            }
        }

        relatedEntities.addAll(childRelations);

        return relatedEntities;
    }

    /**
     * Returns true as soon as this walker, or any walker reached through the classes it returns,
     * detects a change. inspectedClasses is shared across the whole recursion and filled by it, so
     * each returned class is searched at most once per call tree.
     */
    public final boolean searchForModifiedEntities(Date activationTime, Long configVersionRevNumber, Set<Class<?>> inspectedClasses) {
        Assert.notNull(activationTime, "activationTime must be not null!");
        Assert.notNull(inspectedClasses, "inspectedClasses must be not null!");

        try {
            Set<Class<?>> entityClassesToInspect = searchForModifiedEntity(activationTime, configVersionRevNumber);

            if (entityClassesToInspect != null) {
                for (Class<?> entityClass : entityClassesToInspect) {
                    if (!inspectedClasses.contains(entityClass)) {
                        // Here the lookup passes a null call type, unlike the lookup in execute.
                        EntityRelationWalker<?> walker = getWalkerRepository().getWalkerFor(entityClass, null);
                        if (walker != null) {
                            // The class is marked before recursing, so a path that leads back to
                            // it stops at the contains check.
                            inspectedClasses.add(entityClass);
                            // recursive search!
                            if (walker.searchForModifiedEntities(activationTime, configVersionRevNumber, inspectedClasses)) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        } catch (EntityModifiedException e) {
            return true;
        }
    }

    protected abstract Set<Class<?>> searchForModifiedEntity(Date activationTime, Long configVersionRevNumber)
            throws EntityModifiedException;

    /**
     * @return Az az üzleti modul, ahova a walker éppen életre kelt.
     */
    public String getModule() {
        return "wdp";
    }

    public WalkerRepository getWalkerRepository() {
        return walkerRepository;
    }

    public void setWalkerRepository(WalkerRepository walkerRepository) {
        this.walkerRepository = walkerRepository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    /**
     * A rule search is the SEARCH call type. A null call type counts as not a rule search.
     */
    protected boolean isRuleSearch() {
        return CallType.SEARCH.equals(getCallType());
    }

    /**
     * A null obj adds nothing. In a rule search the object is added twice: once wrapped with its
     * main entity as context, and once plain.
     */
    protected void addToResult(Collection<Object> result, Object obj, Object mainEntity) {
        if (obj != null) {
            if (isRuleSearch()) {
                result.add(new WalkerResultItemContext(obj, mainEntity));
            }

            result.add(obj);
        }
    }

    /**
     * For rule references the context item wraps the referenced rule, while the wrapper itself is
     * still added plainly.
     */
    protected void addToResult(
            Collection<Object> result,
            RuleReferencedWithEntityDescriptor obj,
            Object mainEntity) {
        if (obj != null) {
            if (isRuleSearch()) {
                result.add(new WalkerResultItemContext((Object) obj.getRuleReferenced(), mainEntity));
            }

            result.add(obj);
        }
    }

    /**
     * A null or empty list adds nothing. In a rule search a single context item holds the whole
     * list rather than one item per element.
     */
    protected void addAllToResult(Collection<Object> result, Collection<Object> objList,
                                  Object mainEntity) {
        if (objList != null && !objList.isEmpty()) {
            if (isRuleSearch()) {
                result.add(new WalkerResultItemContext(objList, mainEntity));
            }

            result.addAll(objList);
        }
    }

    /**
     * A checked exception used only to unwind change detection; it carries no message.
     */
    public static class EntityModifiedException extends Exception {

        public EntityModifiedException() {
            super();
        }

    }
}
