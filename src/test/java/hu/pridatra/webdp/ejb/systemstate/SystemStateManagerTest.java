/*
 * Switches the system state as user admin and checks both the stored state and the message
 * broadcast on "webdpTopic". The TestTopic is opened before the first change, so the broadcast
 * sent by that change can be received. The finally block sets ONLINE again, so later tests find
 * the system online even when an assertion fails.
 */
package hu.pridatra.webdp.ejb.systemstate;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.jms.BroadcastMessage;
import hu.pridatra.webdp.api.systemstate.SystemStateManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.jms.TestTopic;
import hu.pridatra.webdp.model.systemstate.SystemState;

import org.junit.Test;

public class SystemStateManagerTest {

    @Test
    public void adminChangesTheStateAndItIsBroadcast() throws Exception {
        WebdpContainer.initialized();
        SystemStateManagerRemote states = WebdpContainer.remote("SystemStateManagerBean");
        Long admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();

        try (TestTopic topic = new TestTopic("webdpTopic")) {
            states.changeSystemState(SystemState.NORMAL_MODE_OFFLINE, admin);
            try {
                assertEquals(SystemState.NORMAL_MODE_OFFLINE, states.getSystemState());
                // Waits up to 5000 ms for the broadcast. The message carries the event type
                // "systemStateChange" and the new state as its data.
                BroadcastMessage message = (BroadcastMessage) topic.receive(5000);
                assertEquals("systemStateChange", message.getEventType());
                assertEquals(SystemState.NORMAL_MODE_OFFLINE, message.getData());
                states.changeSystemState(SystemState.OFFLINE, admin);
                assertEquals(SystemState.OFFLINE, states.getSystemState());
            } finally {
                states.changeSystemState(SystemState.ONLINE, admin);
            }
        }
    }
}
