/*
 * Checks that asking the remote user manager to publish a logout puts a BroadcastMessage on the
 * "webdpTopic" topic. The TestTopic subscriber is opened before the call because a topic only
 * delivers messages sent after a consumer exists.
 */
package hu.pridatra.webdp.ejb.jms;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.jms.BroadcastMessage;
import hu.pridatra.webdp.api.user.UserManagerRemote;

import org.junit.Test;

public class WebdpTopicSenderTest {

    @Test
    public void logoutPublishingIsBroadcastOnTheTopic() throws Exception {
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        try (TestTopic topic = new TestTopic("webdpTopic")) {
            users.logoutUserPublishing(987654L);
            // Waits up to five seconds; if nothing arrives the cast yields null and the next line
            // fails with a NullPointerException instead of an assertion message.
            BroadcastMessage message = (BroadcastMessage) topic.receive(5000);
            assertEquals("logoutUserPublishing", message.getEventType());
            assertEquals(987654L, message.getData());
        }
    }
}
