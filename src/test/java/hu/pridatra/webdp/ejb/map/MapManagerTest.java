package hu.pridatra.webdp.ejb.map;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.map.MapManagerRemote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ejb.EJBException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J79. The map and geocoding addresses are fixed in the code; the only setting that routes them is
 * the HTTP proxy, so the test stands a small proxy on 127.0.0.1 that records where each request is
 * headed and refuses to go further.
 */
public class MapManagerTest {

    private static ServerSocket proxy;
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startProxy() throws Exception {
        proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception closed) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        System.setProperty("application_proxyServer", "127.0.0.1");
        System.setProperty("application_proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("application_coordinateField_apiKey", "AIza-local-test-key");
    }

    @AfterClass
    public static void stopProxy() throws Exception {
        System.clearProperty("application_proxyServer");
        System.clearProperty("application_proxyPort");
        System.clearProperty("application_coordinateField_apiKey");
        proxy.close();
    }

    @Test
    public void staticMapAndGeocodingGoToTheMapServiceThroughTheProxy() throws Exception {
        WebdpContainer.get();
        MapManagerRemote maps = WebdpContainer.remote("MapManagerBean");
        try {
            maps.createStaticMap(47.5, 19.04);
            fail();
        } catch (EJBException refusedByTheProxy) {
        }
        try {
            maps.geocode("Budapest");
            fail();
        } catch (EJBException refusedByTheProxy) {
        }
        assertTrue(requests.toString(), requests.size() >= 2);
        assertTrue(requests.toString(), requests.stream().allMatch(r -> r.startsWith("CONNECT maps.googleapis.com:443")));
    }
}
