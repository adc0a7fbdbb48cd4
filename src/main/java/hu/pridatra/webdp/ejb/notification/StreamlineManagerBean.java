/*
 * Records which users watch which business entities as StreamlineWatcher rows and mirrors them in
 * two caches: user id to a set of (entity id, descriptor id) pairs, and that pair back to a set of
 * user ids. The subscription methods and lookups first check the system property
 * wdp/notification/showSubscriptionButtons and return false, null or nothing when it is off or
 * missing. Subscribe and unsubscribe write the watcher row, then patch both caches in place;
 * lookups try a cache and fall back to JPQL, caching what they find. loadCaches installs one
 * loader on both caches that rebuilds them from all active rows, so it needs init to have obtained
 * the caches first.
 */
package hu.pridatra.webdp.ejb.notification;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.notification.StreamlineManager;
import hu.pridatra.webdp.api.notification.StreamlineManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.streamline.StreamlineWatcher;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.Pair;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Stateless EJB with local and remote views; the two caches are fetched by name from
 * WebdpCacheManager, and every method here reads and changes them directly.
 */
@Stateless
@Local({StreamlineManager.class})
@Remote({StreamlineManagerRemote.class})
public class StreamlineManagerBean extends AbstractManager implements StreamlineManager {

    // Gyorsitotar nev a felhasznaloira vonatkozo streamline tablahoz
    private static final String CACHE_BY_USER_NAME = "Streamline cache by user id";
    // Gyorsitotar nev az elemre vonatkozo streamline tablahoz
    private static final String CACHE_BY_WATCHED_ENTITY_NAME = "Streamline cache by watched entity";
    // felhasznalo id => entitas azonosito, tipus gyorsitotar
    private WebdpCache<Long, Set<Pair<String, String>>> cacheByUserId;

    // entitas azonosito, tipus => felhasznalo id gyorsitotar
    private WebdpCache<Pair<String, String>, Set<Long>> cacheByWatchedEntity;

    @EJB
    private UserManager userManager;
    @EJB
    private WebdpCacheManager cacheManager;

    // Supplies the feature switch read by showSubscriptionButtons.
    @EJB
    private SystemPropertyManager systemPropertyManager;

    // Has no active filter, so subscribeEntity can find and revive a deactivated row instead of
    // inserting a second one; parameters are user id, descriptor id, then entity id as a string.
    private static final String JQPL_WATCHED_ENTITES_BY_USER_AND_ENTITYID_AND_DESCRIPTOR =
            "select watcher " +
            "from StreamlineWatcher watcher " +
            "where watcher.user.id = ?1 " +
            "and watcher.watchedDescriptorId = ?2 " +
            "and watcher.watchedEntityId = ?3";

    // With JPQL null semantics, active != false keeps only rows whose active is true; a null
    // active makes the comparison unknown and the row is left out.
    private static final String JQPL_WATCHED_ENTITES_BY_USER_AND_ENTITYID_AND_DESCRIPTOR_AND_ACTIVE =
            "select watcher " +
            "from StreamlineWatcher watcher " +
            "where watcher.user.id = ?1 " +
            "and watcher.watchedDescriptorId = ?2 " +
            "and watcher.watchedEntityId = ?3 " +
            "and watcher.active != false";

    // Runs after injection, so cacheManager is set; every other method assumes both cache fields
    // are already filled here.
    @PostConstruct
    private void init() {
        cacheByUserId = cacheManager.getCache(CACHE_BY_USER_NAME);
        cacheByWatchedEntity = cacheManager.getCache(CACHE_BY_WATCHED_ENTITY_NAME);
    }

    // Only the cache loader calls this, right before refilling both caches.
    private void clearCaches() {
        cacheByUserId.clear();
        cacheByWatchedEntity.clear();
    }

    // A cache hit answers true at once; on a miss the active-row query decides, and only a
    // positive result is cached, so an entity the user does not watch is queried again on every
    // call.
    public boolean isSubscribedEntity(Object entityId, String businessEntityDescriptorId, Long userId) {
        if (! showSubscriptionButtons())
            return false;

        Assert.notNull(userId);
        Assert.notNull(entityId);
        Assert.notNull(businessEntityDescriptorId);

        // Using toString lets a Long 42 and a String "42" give the same key ("42", descriptor);
        // the (entity, descriptor) order must match the keys built by the loader.
        Pair<String, String> pairKey = new Pair<>(entityId.toString(), businessEntityDescriptorId);

        // Null when the user has no cached entry yet.
        Set<Pair<String, String>> pairs = cacheByUserId.get(userId);

        if (pairs != null && pairs.contains(pairKey)) {
            return true;
        }

        // megnezzuk hogy van-e a megfigyeltek kozott ez az entitas
        List<StreamlineWatcher> resultList =
                runJPQLQuery(JQPL_WATCHED_ENTITES_BY_USER_AND_ENTITYID_AND_DESCRIPTOR_AND_ACTIVE,
                        StreamlineWatcher.class, userId, businessEntityDescriptorId, entityId.toString());

        boolean hasWatchedElements = resultList != null && resultList.size() > 0;

        // ha lekerdezes eredmenye igazzal ter vissza akkor a pairs mappekkel is foglalkozni kell
        if (hasWatchedElements) {
            Set<Pair<String, String>> watchedList = Sets.newHashSet();

            for (StreamlineWatcher watch : resultList) {
                watchedList.add(new Pair<>(watch.getWatchedEntityId(), watch.getWatchedDescriptorId()));
            }
            // userid->Entity mappek update
            if (cacheByUserId.get(userId) != null) {
                cacheByUserId.get(userId).add(pairKey);
            } else {
                // A new mutable HashSet, since later calls add to and remove from the cached set
                // in place.
                cacheByUserId.put(userId, Sets.newHashSet(pairKey));
            }

            // Entity => userid mappek update
            if (cacheByWatchedEntity.get(pairKey) != null) {
                cacheByWatchedEntity.get(pairKey).add(userId);
            } else {
                // Keeps the reverse index in step with the per-user entry written just above.
                cacheByWatchedEntity.put(pairKey, Sets.newHashSet(userId));
            }
        }


        return hasWatchedElements;
    }

    /**
     * entitas leiratkozasa a streamline-rol
     */
    public void unsubscribeEntity(Object entityId, String businessEntityDescriptorId, Long userId) {
        if (! showSubscriptionButtons())
            return;

        Assert.notNull(userId);
        Assert.notNull(entityId);
        Assert.notNull(businessEntityDescriptorId);

        // pairs torlese
        StreamlineWatcher watcher = runJPQLQueryWithSingleResult(
                JQPL_WATCHED_ENTITES_BY_USER_AND_ENTITYID_AND_DESCRIPTOR_AND_ACTIVE, StreamlineWatcher.class,
                userId, businessEntityDescriptorId, entityId.toString());

        // Only an active row is found, so a second unsubscribe writes nothing; the period is
        // recorded in subscriptionTimes keyed by lastTime, the start time set by subscribeEntity,
        // with now as its end.
        if (watcher != null) {
            watcher.setActive(false);
            watcher.getSubscriptionTimes().put(watcher.getLastTime(), new Date());
            save((AuditedEntity) watcher, new MethodExecutionContext(userId));
        }

        // The caches are cleaned even when no active row existed; sets left empty stay in the
        // cache.
        Pair<String, String> pairKey = new Pair<>(entityId.toString(), businessEntityDescriptorId);

        // delete pairs
        if (cacheByUserId.get(userId) != null) {
            cacheByUserId.get(userId).remove(pairKey);
        }

        // update users
        if (cacheByWatchedEntity.get(pairKey) != null) {
            cacheByWatchedEntity.get(pairKey).remove(userId);
        }
    }

    /**
     * entitas feliratkoztatasa a streamline-ra
     */
    @Override
    public void subscribeEntity(Object entityId, String businessEntityDescriptorId, Long userId) {
        if (! showSubscriptionButtons())
            return;

        Assert.notNull(userId);

        // The system user is silently ignored before any user lookup.
        if (User.SYSTEM_USER.equals(userId)) {
            return;
        }

        User userById = userManager.findUserById(userId);

        // The user must exist, since a new watcher row is tied to this User object.
        Assert.notNull(userById);

        Assert.notNull(entityId);
        Assert.notNull(businessEntityDescriptorId);

        // This check also warms the cache; when it already reports a subscription, no row is
        // written and only the cache updates below run, which is harmless because they add to
        // sets.
        if (! isSubscribedEntity(entityId, businessEntityDescriptorId, userId)) {
            // Looks for any row, active or not, so a resubscribe reuses the old row and keeps its
            // subscriptionTimes history.
            StreamlineWatcher watcher = runJPQLQueryWithSingleResult(
                    JQPL_WATCHED_ENTITES_BY_USER_AND_ENTITYID_AND_DESCRIPTOR, StreamlineWatcher.class,
                    userId, businessEntityDescriptorId, entityId.toString());

            if (watcher == null) {
                watcher = new StreamlineWatcher(userById, entityId.toString(), businessEntityDescriptorId);
                // Only a newly created row gets the CREATED state; a revived row keeps its state.
                watcher.setState("CREATED");
            }
            watcher.setActive(true);
            // This start time later becomes the key under which unsubscribeEntity stores the end
            // of the period.
            watcher.setLastTime(new Date());

            save((AuditedEntity) watcher, new MethodExecutionContext(userId));
        }

        Pair<String, String> pairKey = new Pair<>(entityId.toString(), businessEntityDescriptorId);

        // userid->Entity mappek update
        if (cacheByUserId.get(userId) != null) {
            cacheByUserId.get(userId).add(pairKey);
        } else {
            cacheByUserId.put(userId, Sets.newHashSet(pairKey));
        }

        // Entity => userid mappek update
        if (cacheByWatchedEntity.get(pairKey) != null) {
            cacheByWatchedEntity.get(pairKey).add(userId);
        } else {
            cacheByWatchedEntity.put(pairKey, Sets.newHashSet(userId));
        }
    }

    /**
     * Hozzaadas/torles a streamline-bol
     */
    public boolean toggleSubscription(Object entityId, String businessEntityDescriptor, Long userId) {
        if (! showSubscriptionButtons())
            return false;

        Assert.notNull(userId);
        Assert.notNull(entityId);
        Assert.notNull(businessEntityDescriptor);

        // megnezzuk hogy benne van-e, ha benne van akkor torlunk,
        // ha nem akkor adunk hozza
        if (isSubscribedEntity(entityId, businessEntityDescriptor, userId)) {
            unsubscribeEntity(entityId, businessEntityDescriptor, userId);
            return false;
        } else {
            subscribeEntity(entityId, businessEntityDescriptor, userId);
            return true;
        }
    }

    // Answers from the reverse cache when it holds a non-empty set; otherwise queries active rows
    // and caches a non-empty result.
    public List<Long> getSubscribedUserIdsForEntity(Object entityId, String businessEntityDescriptorId) {
        if (! showSubscriptionButtons())
            return null;

        Assert.notNull(entityId);
        Assert.notNull(businessEntityDescriptorId);

        Pair pairKey = new Pair<String, String>(entityId.toString(), businessEntityDescriptorId);
        Set<Long> cachedUsers = cacheByWatchedEntity.get(pairKey);

        // An empty cached set, as left behind by unsubscribes, counts as a miss and goes to the
        // database.
        if (cachedUsers != null && cachedUsers.size() > 0) {
            return Lists.newArrayList((cachedUsers));
        }

        String queryString = "select watchers.user.id "
                + "from StreamlineWatcher watchers "
                + "where watchers.watchedEntityId = ?1 "
                + "and watchers.businessEntityDescriptorId = ?2 "
                + "and watchers.active != false";

        // The query selects ids only, so the untyped result list is cast to List<Long>.
        List<Long> findUsers = (List<Long>) runJPQLQuery(queryString,
                entityId.toString(), businessEntityDescriptorId);

        // An empty result is not cached, so an entity with no watchers is queried on every call.
        if (findUsers != null && findUsers.size() > 0) {
            cacheByWatchedEntity.put(pairKey, Sets.newHashSet(findUsers));
        }

        return findUsers;
    }

    // Resolves each id from getSubscribedUserIdsForEntity with one userManager lookup, keeping the
    // id list's order.
    public List<User> getSubscribedUsersForEntity(Object entityId, String businessEntityDescriptorId) {
        if (! showSubscriptionButtons())
            return null;

        Assert.notNull(entityId);
        Assert.notNull(businessEntityDescriptorId);

        List<User> returnList = Lists.newArrayList();

        List<Long> subscribedUserIdsForEntity =
                getSubscribedUserIdsForEntity(entityId, businessEntityDescriptorId);

        for (Long userId : subscribedUserIdsForEntity) {
            returnList.add(userManager.findUserById(userId));
        }

        return returnList;
    }

    // gyorsitotarak feltoltese az adatbazisbol
    @Override
    public void loadCaches() {

        // The caches are cleared before the property check, so with the feature off they stay
        // empty. Both maps are built locally and copied in only after the loop over every active
        // watcher row.
        AbstractCacheLoader cacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {

                // Clearing first drops deactivated or removed watchers that earlier calls put into
                // the caches.
                clearCaches();

                if (! showSubscriptionButtons())
                    return;

                // levegyunk minden aktiv elemet az adatbazisbol
                List<StreamlineWatcher> streamLineWatchers =
                        runJPQLQuery("select watchers from StreamlineWatcher watchers "
                                + "where watchers.active != false",
                                StreamlineWatcher.class);

                Map<Long, Set<Pair<String, String>>> localById = Maps.newHashMap();
                Map<Pair<String, String>, Set<Long>> localByEntity = Maps.newHashMap();

                // vegigmenve az adatbazisban talalt elemeken
                for (StreamlineWatcher watcher : streamLineWatchers) {
                    // Key built from the stored strings in (entity id, descriptor id) order, the
                    // same layout isSubscribedEntity and the other methods use.
                    Pair<String, String> byEntityKey = new Pair<String, String>(watcher.getWatchedEntityId(),
                            watcher.getWatchedDescriptorId());

                    // ha mar letezik a user, bovitjuk a kollekciot,
                    // kulonben letrehozzuk
                    if (localById.containsKey(watcher.getUser().getId())) {

                        Set<Pair<String, String>> watchers
                                = localById.get(watcher.getUser().getId());

                        // bovit a kollekcio
                        watchers.add(byEntityKey);

                        localById.put(watcher.getUser().getId(), watchers);
                    } else {
                        //nem letezett
                        localById.put(watcher.getUser().getId(), Sets.newHashSet(byEntityKey));
                    }

                    // Builds the reverse index from the same row; for rows (user 1, "42", "X") and
                    // (user 2, "42", "X") this gives ("42", "X") → {1, 2} and, above, 1 → {("42",
                    // "X")} and 2 → {("42", "X")}.
                    if (localByEntity.containsKey(byEntityKey)) {
                        Set<Long> watchers =
                                localByEntity.get(byEntityKey);

                        watchers.add(watcher.getUser().getId());

                        localByEntity.put(byEntityKey, watchers);
                    } else {
                        localByEntity.put(byEntityKey, Sets.newHashSet(watcher.getUser().getId()));
                    }

                }

                // Empty maps leave both caches empty, as clearCaches left them.
                cacheByUserId.putAll(localById);
                cacheByWatchedEntity.putAll(localByEntity);
            }
        };

        // Both caches get the same loader, and one load clears and refills both, so a reload
        // through either cache also rebuilds the other.
        cacheByUserId.setCacheLoader(cacheLoader);
        cacheByWatchedEntity.setCacheLoader(cacheLoader);

        // gyorsitotar kitoltese
        cacheLoader.load();
    }

    // Unlike the other queries, this returns all of the user's watcher rows, inactive ones
    // included, and it bypasses the caches.
    public List<StreamlineWatcher> getStreamlineWatchersByUserId(Long userId) {
        if (! showSubscriptionButtons())
            return null;

        Assert.notNull(userId);

        return runJPQLQuery("select watcher from StreamlineWatcher watcher where watcher.user.id = ?1",
                StreamlineWatcher.class, userId);
    }

    // A missing property or a null value both count as off, because only Boolean.TRUE gives true.
    @Override
    public boolean showSubscriptionButtons() {
        try {
            Boolean showSubscription =
            systemPropertyManager.getPropertyValueAsBoolean("wdp", "notification", "showSubscriptionButtons");

            return Boolean.TRUE.equals(showSubscription);
        } catch (SystemPropertyNotFoundException e) {
            return false;
        }
    }
}
