/*
 * Exercises publishing of email notifications as the system user through the remote notification
 * manager. Each test builds an EmailNotification, or has a stored rule build one, and publishes
 * it. Where an address is set, the test reads the resulting mail text from
 * OutsideServices.nextMail and checks the recipient and a "Subject: " line. The duplicate test
 * depends on an event id being remembered for its validity time. In the rule test, an EmailEntity
 * template supplies the recipients and a subject with an {eventId} placeholder.
 */
package hu.pridatra.webdp.ejb.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.email.EmailManagerRemote;
import hu.pridatra.webdp.api.notification.NotificationManagerRemote;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutorRemote;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.notification.EmailNotification;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.stubs.OutsideServices;

import java.math.BigDecimal;

import org.junit.Test;

public class NotificationManagerTest {

    /**
     * Builds an unsaved notification whose subject carries the event id, so each test can pick out
     * its own mail. The same id is what a duplicate is matched on.
     */
    private static EmailNotification notification(String eventId) {
        EmailNotification notification = new EmailNotification();
        notification.setEventId(eventId);
        notification.setEventType("evt1");
        notification.setEventDescriptorId("wdp/User");
        notification.setEventEntityId("42");
        // A validity of 30. Within it, a second notification with the same event id counts as a
        // duplicate.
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

        // A non-null result means the notification was published. The mail is delivered afterwards
        // through the topic listener, which is why the test waits for it below.
        assertNotNull(notifications.publishNotification(notification("notificationTest1"), User.SYSTEM_USER));

        // Waits with a limit of 10000 for the next captured mail. The raw text includes headers,
        // so the subject is matched as a "Subject: " line.
        String message = OutsideServices.nextMail(10000);
        assertNotNull(message);
        assertTrue(message, message.contains("boss@example.org") && message.contains("Subject: Notice notificationTest1"));
    }

    @Test
    public void aDuplicateWithinItsValidityIsNotPublished() throws Exception {
        WebdpContainer.initialized();
        NotificationManagerRemote notifications = WebdpContainer.remote("NotificationManagerBean");

        EmailNotification first = notification("notificationTest2");
        // With the address cleared, this test looks only at what publishNotification returns.
        first.setEmailAddress(null);
        assertNotNull(notifications.publishNotification(first, User.SYSTEM_USER));
        EmailNotification again = notification("notificationTest2");
        again.setEmailAddress(null);
        // This has the same event id within the validity time, so publishNotification returns null
        // instead of a published notification.
        assertNull(notifications.publishNotification(again, User.SYSTEM_USER));
    }

    @Test
    public void aNotificationMadeByARuleIsMailedWithItsOwnFields() throws Exception {
        WebdpContainer.initialized();
        // One context for the system user is used for both saves below.
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);
        EmailEntity email = new EmailEntity();
        email.setModule(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getBusinessModuleById("wdp"));
        email.setReferenceName("ruleNotification");
        email.setDisplayNameUniv("wdp/ruleNotification");
        email.setRecipients("rule@example.org");
        email.setSubject("Rule {eventId}");
        email.setBody("<p>{eventId}</p>");
        email = WebdpContainer.<EmailManagerRemote> remote("EmailManagerBean").saveEmail(email, context);
        // The rule script builds an EMAIL notification and sets its event fields. It then attaches
        // the saved template by its id through handleAdditionalParameters and publishes with the
        // system user's id written as a long literal. The rule is bound to the wdp/CommentEntity
        // descriptor.
        RuleEntity rule = new RuleEntity("notifyrule", "notifyrule", null, "n = notification.getNotificationEntity('EMAIL'); n.setEventId('notificationTest3');"
                + " n.setEventDescriptorId('wdp/User'); n.setEventEntityId('42'); notification.handleAdditionalParameters(n, '" + email.getId() + "');"
                + " notification.publishNotification(n, " + User.SYSTEM_USER + "L)",
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CommentEntity"));
        // Marked as a runnable calculation rule so that fireRule below executes it.
        rule.setType(RuleType.CALCULATION);
        rule.setRunnable(true);
        WebdpContainer.<RuleDataManagerRemote> remote("RuleDataManagerBean").saveRule(rule, context);
        CommentEntity comment = new CommentEntity();
        comment.setBusinessEntityDescriptorId("wdp/CommentEntity");

        // The comment is never stored. It only gives the rule an object of the entity type the
        // rule is bound to.
        WebdpContainer.<RuleExecutorRemote> remote("RuleExecutorBean").fireRule("notifyrule", comment, new RuleFiringContextImpl(User.SYSTEM_USER));

        String message = OutsideServices.nextMail(10000);
        // The subject shows the template's {eventId} placeholder filled from the notification:
        // "Rule {eventId}" becomes "Rule notificationTest3".
        assertTrue(message, message != null && message.contains("rule@example.org") && message.contains("Subject: Rule notificationTest3"));
    }
}
