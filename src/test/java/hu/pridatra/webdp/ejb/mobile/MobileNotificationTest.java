package hu.pridatra.webdp.ejb.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.mobile.MobileNotificationManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J78: push messages through the push service, here a small server on 127.0.0.1. */
public class MobileNotificationTest {

    private static HttpServer fcm;
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Answers as the push service does: a token "bad-..." is reported as not registered. */
    @BeforeClass
    public static void startPushService() throws Exception {
        // The bean reads fcm_url and fcm_api_key once, when its class loads, so the server listens
        // where the setting points.
        URL url = new URL(ApplicationProperties.getProperty("fcm_url"));
        fcm = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        fcm.createContext(url.getPath(), exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            String answer = body.contains("\"bad-")
                    ? "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}"
                    : "{\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"m1\"}]}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        fcm.start();
    }

    @AfterClass
    public static void stopPushService() {
        fcm.stop(0);
    }

    @Test
    public void messageGoesToEachDeviceAndRejectedTokensAreDropped() throws Exception {
        User user = TestUsers.create("push-user", "Pw-12345", true);
        MobileApiManagerRemote mobile = WebdpContainer.remote("MobileApiManagerBean");
        mobile.savePushToken("push-user", "d1", "good-token");
        mobile.savePushToken("push-user", "d2", "bad-token");

        MobileNotificationManagerRemote push = WebdpContainer.remote("MobileNotificationManagerBean");
        assertEquals("Message sent to user 'push-user' ({1} device)", push.sendMessageToUser("push-user", "Hello", "Body", null));

        assertEquals(2, requests.size());
        assertTrue(requests.stream().allMatch(r -> r.startsWith("key=" + ApplicationProperties.getProperty("fcm_api_key") + " ") && r.contains("\"title\":\"Hello\"")));
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        assertEquals(Collections.singletonMap("d1", "good-token"), users.findUserDataByUser(user).getDeviceTokens());
    }

    @Test
    public void unknownUserGetsNoMessage() throws Exception {
        WebdpContainer.initialized();
        MobileNotificationManagerRemote push = WebdpContainer.remote("MobileNotificationManagerBean");
        assertNull(push.sendMessageToUser("push-nobody", "Hello", "Body", null));
    }
}
