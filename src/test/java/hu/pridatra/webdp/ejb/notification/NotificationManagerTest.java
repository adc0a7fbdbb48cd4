package hu.pridatra.webdp.ejb.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.notification.NotificationManagerRemote;
import hu.pridatra.webdp.model.notification.EmailNotification;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.stubs.OutsideServices;

import java.math.BigDecimal;

import org.junit.Test;

public class NotificationManagerTest {

    private static EmailNotification notification(String eventId) {
        EmailNotification notification = new EmailNotification();
        notification.setEventId(eventId);
        notification.setEventType("evt1");
        notification.setEventDescriptorId("wdp/User");
        notification.setEventEntityId("42");
        notification.setValidityTime(new BigDecimal(30));
        notification.setEmailAddress("boss@example.org");
        notification.setEmailSubject("Notice " + eventId);
        notification.setEmailContent("Customer 42 changed");
        return notification;
    }

    @Test
    public void publishedEmailNotificationIsMailedThroughTheTopicListener() throws Exception {
        WebdpContainer.initialized();
        NotificationManagerRemote notifications = WebdpContainer.remote("NotificationManagerBean");

        assertNotNull(notifications.publishNotification(notification("notificationTest1"), User.SYSTEM_USER));

        String message = OutsideServices.nextMail(10000);
        assertNotNull(message);
        assertTrue(message, message.contains("boss@example.org") && message.contains("Subject: Notice notificationTest1"));
    }

    @Test
    public void aDuplicateWithinItsValidityIsNotPublished() throws Exception {
        WebdpContainer.initialized();
        NotificationManagerRemote notifications = WebdpContainer.remote("NotificationManagerBean");

        EmailNotification first = notification("notificationTest2");
        first.setEmailAddress(null);
        assertNotNull(notifications.publishNotification(first, User.SYSTEM_USER));
        EmailNotification again = notification("notificationTest2");
        again.setEmailAddress(null);
        assertNull(notifications.publishNotification(again, User.SYSTEM_USER));
    }
}
