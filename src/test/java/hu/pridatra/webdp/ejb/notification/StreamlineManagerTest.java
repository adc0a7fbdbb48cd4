/*
 * Checks entity subscriptions in the streamline feed. The test turns on the
 * wdp/showSubscriptionButtons system property and subscribes the admin user to the User entity
 * with id 4242. It then publishes a StreamlineNotification for that entity and expects it at index
 * 0 of the admin's streamline list. After unsubscribing and reloading the manager's caches, it
 * confirms the subscription is still gone. The finally block sets the property back to false
 * whether or not an assertion failed.
 */
package hu.pridatra.webdp.ejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.notification.NotificationManagerRemote;
import hu.pridatra.webdp.api.notification.StreamlineManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.notification.StreamlineNotification;
import hu.pridatra.webdp.model.user.User;

import org.junit.Test;

public class StreamlineManagerTest {

    @Test
    public void aSubscriberSeesTheNotificationsOfTheWatchedEntity() throws Exception {
        WebdpContainer.initialized();
        SystemPropertyManagerRemote properties = WebdpContainer.remote("SystemPropertyManagerBean");
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);
        // The property is saved as a boolean field with value "true", and the subscription steps
        // that follow run while it is on.
        SystemPropertyEntity show = properties.saveSystemProperty(new SystemPropertyEntity(
                WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getBusinessModuleById("wdp"),
                "wdp/showSubscriptionButtons", "notification", null, FieldType.BooleanField, "showSubscriptionButtons", "true"), context);
        try {
            StreamlineManagerRemote streamline = WebdpContainer.remote("StreamlineManagerBean");
            // The admin user is both the subscriber and the publisher of the notification.
            Long admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
            streamline.subscribeEntity("4242", "wdp/User", admin);
            assertTrue(streamline.isSubscribedEntity("4242", "wdp/User", admin));

            StreamlineNotification notification = new StreamlineNotification();
            notification.setEventId("streamlineTest");
            notification.setEventType("evt1");
            notification.setEventDescriptorId("wdp/User");
            notification.setEventEntityId("4242");
            // Only the id of the published notification is kept, to compare with the feed entry.
            Long id = WebdpContainer.<NotificationManagerRemote> remote("NotificationManagerBean").publishNotification(notification, admin).getId();

            // The admin's list is asked for again, and its element at index 0 must carry this
            // notification's id.
            assertEquals(id, WebdpContainer.<NotificationManagerRemote> remote("NotificationManagerBean")
                    .getStreamlineNotificationsByUserId(admin).get(0).getId());

            // an unsubscribed entity stays unsubscribed once the caches are loaded again
            streamline.unsubscribeEntity("4242", "wdp/User", admin);
            streamline.loadCaches();
            assertFalse(streamline.isSubscribedEntity("4242", "wdp/User", admin));
        } finally {
            // Saving the entity returned by the first save sets the same property back to "false"
            // for the tests that follow.
            show.setValue("false");
            properties.saveSystemProperty(show, context);
        }
    }
}
