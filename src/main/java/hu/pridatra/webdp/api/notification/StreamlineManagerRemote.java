package hu.pridatra.webdp.api.notification;

import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.streamline.StreamlineWatcher;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.List;

import javax.ejb.Remote;

/**
 * Interface for managing streamlines
 * <p/>
 * {@link org.jboss.errai.bus.server.annotations.Remote}
 * {@link org.jboss.errai.bus.server.annotations.security.RequireAuthentication}
 */
@Remote
public interface StreamlineManagerRemote extends CachingManager {

    /**
     * Checks, if the entity is subscribed by the specified user.
     *
     * @param entity     entity to search.
     * @param businessEntityDescriptorId   watcher object.
     * @param userId     user id.
     * @return true if subscribed, else false.
     */
    boolean isSubscribedEntity(Object entity, String businessEntityDescriptorId, Long userId);

    /**
     * Removes subscription ot an entity for a specified user.
     *
     * @param entity     entity to unsubscribe.
     * @param businessEntityDescriptorId   watcher object.
     * @param userId     user id.
     */
    void unsubscribeEntity(Object entity, String businessEntityDescriptorId, Long userId);

    /**
     * Adds subscription of an entity for a specified user.
     *
     * @param entity     entity to subscribe.
     * @param businessEntityDescriptorId   watcher object.
     * @param userId     user id.
     */
    void subscribeEntity(Object entity, String businessEntityDescriptorId, Long userId);

    /**
     * Changes subscription status of an entity for a specified user.
     *
     * @param entity     entity to subscribe.
     * @param businessEntityDescriptorId   watcher object.
     * @param userId     user id.
     * @return True if unsubscribed, false if subscribed.
     */
    boolean toggleSubscription(Object entity, String businessEntityDescriptorId, Long userId);

    /**
     * Unlike the subscription methods above, this takes the entity id rather than the entity
     * object, scoped by the descriptor id.
     */
    List<User> getSubscribedUsersForEntity(Object entityId, String businessEntityDescriptorId);

    /**
     * Same lookup as getSubscribedUsersForEntity, but it returns only the user ids.
     */
    List<Long> getSubscribedUserIdsForEntity(Object entityId, String businessEntityDescriptorId);

    /**
     * Watchers owned by the given user, one per subscription.
     */
    List<StreamlineWatcher> getStreamlineWatchersByUserId(Long userId);

    /**
     * Marked Cacheable and takes no arguments, so the result cannot differ per user or entity.
     */
    @Cacheable
    boolean showSubscriptionButtons();

}
