/*
 * Saves, deletes and reads transition configuration entities and keeps a cache of them grouped by
 * state machine entity id. Within each group, entries are keyed by reference name. Reads go
 * through getConfigurationsFromCache, which loads a missing group from the database on first
 * access. Writes update the database first and then adjust the affected groups, and they also
 * clear the state machine manager's cache for the state machine involved. The group-level cache
 * methods synchronize on one static lock. loadCaches rebuilds every group in one query and
 * registers itself as the cache loader.
 */
package hu.pridatra.webdp.ejb.statemachine.config;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManagerRemote;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(TransitionConfigurationDataManager.class)
@Remote(TransitionConfigurationDataManagerRemote.class)
public class TransitionConfigurationDataManagerBean extends AbstractManager implements TransitionConfigurationDataManager {

    @EJB
    private WebdpCacheManager cacheManager;
    @EJB
    private StateMachineManager stateMachineManager;
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Maps a state machine entity id to that state machine's configurations; assigned in init, so
     * it is only usable after PostConstruct.
     */
    private WebdpCache<String, TransitionConfigurations> transitionConfigurationCache;

    /**
     * Static, so every bean instance in the pool shares one lock for the read-load-put sequences
     * on the cache.
     */
    private static final Object CACHE_LOCK = new Object();

    @PostConstruct
    public void init() {
        transitionConfigurationCache = cacheManager.getCache("Business configurations by StateMachineEntity id");
    }

    @Override
    public TransitionConfigurationEntity saveTransitionConfiguration(
            TransitionConfigurationEntity transitionConfigurationEntity,
            MethodExecutionContext executionContext) {
        // Validation runs before anything is saved, so a duplicate reference name leaves both the
        // database and the caches untouched.
        validateBusinessConfiguration(transitionConfigurationEntity);
        String previousId = (String)EntityModelUtils.getIdFromEntity(transitionConfigurationEntity);
        // The stored version is read before saving so its old reference name and state machine can
        // be evicted even if the save changes either of them.
        TransitionConfigurationEntity previous = previousId == null ? null : getTransitionConfigurationById(previousId);
        String previousName = previous == null ? null : previous.getReferenceName();
        String previousStateMachineEntityId = previous == null ? null
                : (String)EntityModelUtils.getIdFromEntity(previous.getStateMachineEntity());
        TransitionConfigurationEntity saved = save(transitionConfigurationEntity, executionContext);
        // The old entry is removed by its previous reference name; without this, a renamed or
        // moved configuration would stay in its old group.
        if (previousStateMachineEntityId != null) {
            removeFromCache(previousStateMachineEntityId, previousName);
            stateMachineManager.clearFromCache(previousStateMachineEntityId);
        }
        // A configuration with no state machine entity is saved but never cached.
        if (saved.getStateMachineEntity() != null) {
            putIntoCache(saved);
            stateMachineManager.clearFromCache((String)EntityModelUtils.getIdFromEntity(saved.getStateMachineEntity()));
        }

        return saved;
    }

    @Override
    public Collection<TransitionConfigurationEntity> saveTransitionConfigurations(
            Collection<TransitionConfigurationEntity> transitionConfigurationEntities,
            MethodExecutionContext executionContext) {
        // Each element is saved and cached on its own; unlike the single save, no validation or
        // eviction of previous names takes place here.
        for (TransitionConfigurationEntity businessConfiguration : transitionConfigurationEntities) {
            TransitionConfigurationEntity saved = save(businessConfiguration, executionContext);
            putIntoCache(saved);
        }

        // The state machine cache is cleared once, for the first element's state machine entity
        // only.
        if (!transitionConfigurationEntities.isEmpty()) {
            stateMachineManager
                    .clearFromCache((String)EntityModelUtils
                            .getIdFromEntity(Iterables.getFirst(
                                    transitionConfigurationEntities,
                                    null).getStateMachineEntity()));
        }

        // Returns the collection passed in, not the instances returned by save.
        return transitionConfigurationEntities;
    }

    /**
     * Rejects a reference name already used by another configuration of the same state machine; an
     * entity with no id matching any row counts as a duplicate.
     */
    private void validateBusinessConfiguration(
            TransitionConfigurationEntity transitionConfigurationEntity) {
        ValidationException validationException =
                new ValidationException();

        List<TransitionConfigurationEntity> entitiesWithSameKey =
                runJPQLQuery("select c from TransitionConfigurationEntity c " +
                        "where c.referenceName = ?1 and c.stateMachineEntity.id = ?2",
                        TransitionConfigurationEntity.class,
                        transitionConfigurationEntity.getReferenceName(),
                        EntityModelUtils.getIdFromEntity(transitionConfigurationEntity.getStateMachineEntity()));
        if (CollectionUtils.isNotEmpty(entitiesWithSameKey)) {
            // Only the first matching row is compared, so a resave of the same entity (same id)
            // passes.
            if (transitionConfigurationEntity.getId() == null ||
                    !transitionConfigurationEntity.getId().equals(entitiesWithSameKey.get(0).getId())) {
                validationException
                        .addValidationMessage(null, null,
                        "wdp/businessConfKeyNotUnique",
                        new UnivParameter(
                                "wdp/ModuleSpecificEntity/referenceName"));
            }
        }

        // Called whether or not a message was added.
        validationException.throwThis();
    }

    @Override
    public void deleteTransitionConfiguration(TransitionConfigurationEntity transitionConfigurationEntity,
                                              MethodExecutionContext executionContext) {
        // As in save, the state machine manager's cache is cleared here.
        delete(transitionConfigurationEntity, executionContext);
        // Evicts by the entity's reference name from its state machine's group; nothing happens
        // when that group is not cached.
        removeFromCache(transitionConfigurationEntity);
        if (transitionConfigurationEntity.getStateMachineEntity() != null) {
            stateMachineManager.clearFromCache((String)EntityModelUtils
                    .getIdFromEntity(transitionConfigurationEntity.getStateMachineEntity()));
        }
    }

    /**
     * Returns a fresh HashSet of the cached values, so adding to or removing from the set does not
     * change the cache.
     */
    @Override
    public Set<TransitionConfigurationEntity> getTransitionConfigurations(String stateMachineEntityId) {
        return new HashSet<TransitionConfigurationEntity>(
                getConfigurationsFromCache(stateMachineEntityId).getTransitionConfigurations().values());
    }

    /**
     * Bypasses the cache and queries by business entity descriptor id on every call.
     */
    public List<TransitionConfigurationEntity> getTransitionConfigurationsForBusinessEntity(
            String businessEntityDescriptorId) {
        return getCrudManager().runJPQLQuery(
                "select tc from TransitionConfigurationEntity tc where tc.businessEntityDescriptor.id = ?1",
                TransitionConfigurationEntity.class,
                businessEntityDescriptorId);
    }

    /**
     * Linear search over the group's values, e.g. "approve" returns the entry whose reference name
     * is "approve", or null.
     */
    public TransitionConfigurationEntity getTransitionConfigurationByName(String stateMachineEntityId,
                                                                          String referenceName) {
        return getConfigurationsFromCache(stateMachineEntityId).getTransitionConfigurationByName(referenceName);
    }

    @Override
    public TransitionConfigurationEntity getTransitionConfiguration(String stateMachineEntityId, String key) {
        // Direct map lookup by reference name in the group; null when the key is absent.
        return getConfigurationsFromCache(stateMachineEntityId).get(key);
    }

    /**
     * Loads a group lazily under the lock; a state machine with no rows gets an empty group
     * cached, so later lookups do not query again.
     */
    private TransitionConfigurations getConfigurationsFromCache(String stateMachineEntityId) {
        synchronized (CACHE_LOCK) {
            TransitionConfigurations configs = transitionConfigurationCache.get(stateMachineEntityId);
            if (configs == null) {
                configs = new TransitionConfigurations();
                for (TransitionConfigurationEntity configEntity : findBusinessConfigurations(stateMachineEntityId)) {
                    configs.put(configEntity);
                }
                transitionConfigurationCache.put(stateMachineEntityId, configs);
            }

            return configs;
        }
    }

    private List<TransitionConfigurationEntity> findBusinessConfigurations(String stateMachineEntityId) {
        return runJPQLQuery(
                        "select c from TransitionConfigurationEntity c " +
                                "where c.stateMachineEntity.id = ?1",
                TransitionConfigurationEntity.class,
                stateMachineEntityId);
    }

    /**
     * Calls getConfigurationsFromCache while already holding CACHE_LOCK, which works because Java
     * monitors are reentrant; a group not yet cached is first loaded from the database, then the
     * entity is added or replaced by reference name.
     */
    private void putIntoCache(TransitionConfigurationEntity entity) {
        synchronized (CACHE_LOCK) {
            if (entity.getStateMachineEntity() != null) {
                String stateMachineEntityId = (String)EntityModelUtils
                        .getIdFromEntity(entity.getStateMachineEntity());
                TransitionConfigurations conf =
                        getConfigurationsFromCache(stateMachineEntityId);
                conf.put(entity);
                // The group is put back after the change so the cache receives the updated object.
                transitionConfigurationCache.put(
                        stateMachineEntityId, conf);
            }
        }
    }

    private void removeFromCache(String stateMachineEntityId, String referenceName) {
        synchronized (CACHE_LOCK) {
            TransitionConfigurations configs = transitionConfigurationCache.get(stateMachineEntityId);
            if (configs != null) {
                // Mutates the map returned by getTransitionConfigurations, which is the group's
                // own map, then writes the group back.
                configs.getTransitionConfigurations().remove(referenceName);
                transitionConfigurationCache.put(stateMachineEntityId, configs);
            }
        }
    }

    /**
     * No-op when the entity's state machine id is null.
     */
    private void removeFromCache(TransitionConfigurationEntity entity) {
        String stateMachineEntityId = (String)EntityModelUtils
                .getIdFromEntity(entity.getStateMachineEntity());
        if (stateMachineEntityId != null) {
            removeFromCache(stateMachineEntityId, entity.getReferenceName());
        }
    }

    /**
     * Holds one state machine's configurations keyed by reference name; adding one with an
     * existing name replaces the earlier entry.
     */
    public static class TransitionConfigurations implements Serializable {
        private final Map<String, TransitionConfigurationEntity> transitionConfigurations =
                new HashMap<String, TransitionConfigurationEntity>();

        public TransitionConfigurationEntity put(TransitionConfigurationEntity configuration) {

            // Any non-null configuration passes this check; a null one fails it and then throws
            // NullPointerException at getClass().
            if (configuration instanceof TransitionConfigurationEntity) {
                return transitionConfigurations.put((configuration.getReferenceName()), (configuration));
            }
            throw new IllegalArgumentException("Unsupported class: " + configuration.getClass());
        }

        public TransitionConfigurationEntity remove(TransitionConfigurationEntity configuration) {
            if (configuration instanceof TransitionConfigurationEntity) {
                return transitionConfigurations.remove(configuration.getReferenceName());
            }
            throw new IllegalArgumentException("Unsupported class: " + configuration.getClass());
        }

        public TransitionConfigurationEntity get(String key) {
            if (transitionConfigurations.containsKey(key)) {
                return transitionConfigurations.get(key);
            } else {
                return null;
            }
        }

        /**
         * Returns the live map, not a copy; removeFromCache relies on this to delete entries.
         */
        public Map<String, TransitionConfigurationEntity> getTransitionConfigurations() {
            return transitionConfigurations;
        }

        public TransitionConfigurationEntity getTransitionConfigurationByName(final String name) {
            Assert.notNull(name);
            // The third argument to Iterables.find is the default, so a missing name gives null
            // instead of an exception.
            return Iterables.find(
                    transitionConfigurations.values(),
                    new Predicate<TransitionConfigurationEntity>() {
                        @Override
                        public boolean apply(TransitionConfigurationEntity input) {
                            return name.equals(input.getReferenceName());
                        }
                    },
                    null);
        }

    }

    @Override
    public void deleteTransitionConfigurationsByStateMachineEntity(String stateMachineEntityId,
                                                                   MethodExecutionContext executionContext) {
        List<TransitionConfigurationEntity> businessConfigurationEntities =
                runJPQLQuery("select bc from TransitionConfigurationEntity bc " +
                        "where bc.stateMachineEntity.id = ?1",
                        TransitionConfigurationEntity.class, stateMachineEntityId);

        // Each entity goes through deleteTransitionConfiguration, so cache eviction and state
        // machine cache clearing run once per entity.
        for (TransitionConfigurationEntity transitionConfigurationEntity : businessConfigurationEntities) {
            deleteTransitionConfiguration(transitionConfigurationEntity, executionContext);
        }
    }

    public TransitionConfigurationEntity getTransitionConfigurationById(String transitionConfigurationId) {
        return find(TransitionConfigurationEntity.class, transitionConfigurationId);
    }

    @Override
    public void loadCaches() {
        WebdpCacheLoader cacheLoader = new AbstractCacheLoader() {

            @Override
            public void load() {
                // Fetch joins load each configuration's state machine entity, post functions and
                // their parameters in one query.
                List<TransitionConfigurationEntity> transitionConfigurationEntities =
                        runJPQLQuery("select c from TransitionConfigurationEntity c " +
                                "left join fetch c.stateMachineEntity " +
                                "left join fetch c.postFunctions pf " +
                                "left join fetch pf.parameters",
                                TransitionConfigurationEntity.class);

                // Build the whole cache grouped by state machine entity id, then swap it in
                Map<String, TransitionConfigurations> newCache = Maps.newHashMap();
                // Groups rows by state machine id, e.g. configs A and B on "s1" and C on "s2" give
                // {s1: {A, B}, s2: {C}}.
                for (TransitionConfigurationEntity transitionConfigurationEntity : transitionConfigurationEntities) {

                    String stateMachineEntityId = (String)EntityModelUtils
                            .getIdFromEntity(transitionConfigurationEntity.getStateMachineEntity());
                    TransitionConfigurations configs = newCache.get(stateMachineEntityId);
                    if (configs == null) {
                        configs = new TransitionConfigurations();
                        newCache.put(stateMachineEntityId, configs);
                    }
                    configs.put(transitionConfigurationEntity);
                }

                // The cache is cleared and refilled only after the complete map has been built.
                transitionConfigurationCache.clear();
                transitionConfigurationCache.putAll(newCache);
            }
        };

        // The loader is registered with the cache first and then run once immediately.
        transitionConfigurationCache.setCacheLoader(cacheLoader);
        cacheLoader.load();
    }
}
