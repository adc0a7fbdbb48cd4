package hu.pridatra.webdp.stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPURL;

import hu.pridatra.webdp.util.ApplicationProperties;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * STAND-IN, not the real services: plain replacements, on 127.0.0.1, of the cloud services and
 * the directory server the program calls, answering from the request and the data files in
 * stubs/services. Ports come from the program's settings (application.properties):
 * <ul>
 * <li>HTTP on the port of {@code fcm_url}: Firebase push {@code POST /fcm/send}, Google static map
 * {@code /maps/api/staticmap} (a blank PNG of the requested size) and geocoding
 * {@code /maps/api/geocode/json} (places.json), Office 365 {@code /api/v2.0/me/messages/{m}/attachments/{a}}
 * (the file outlook/{m}/{a}), Facebook {@code /me} (facebook-tokens.properties);</li>
 * <li>SMTP on {@code smtp_server_port}: accepts every message and prints it;</li>
 * <li>LDAP where the {@code userProvider} of jaas.config (entry {@code jaas.configurationName}) points:
 * an in-memory directory loaded from directory.ldif.</li>
 * </ul>
 * Start from the project root: {@code mvn -q compile exec:exec -Dexec.executable=java
 * -Dexec.args="-cp %classpath hu.pridatra.webdp.stubs.OutsideServices"}; the tests start it in their JVM.
 */
public final class OutsideServices {

    static final File DATA = new File("stubs/services");
    private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
    /** The mails received, for a caller in the same JVM (the tests). */
    private static final BlockingQueue<String> MAILS = new LinkedBlockingQueue<>(100);
    private static boolean started;

    private OutsideServices() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Outside services stand-in is up on 127.0.0.1 (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, new URL(ApplicationProperties.getProperty("fcm_url")).getPort()), 0);
        http.createContext("/fcm/send", OutsideServices::push);
        http.createContext("/maps/api/staticmap", OutsideServices::staticMap);
        http.createContext("/maps/api/geocode/json", OutsideServices::geocode);
        http.createContext("/api/v2.0/me/messages/", OutsideServices::attachment);
        http.createContext("/me", OutsideServices::facebookMe);
        http.start();

        ServerSocket smtp = new ServerSocket(Integer.parseInt(ApplicationProperties.getProperty("smtp_server_port")), 10, local);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = smtp.accept()) {
                    smtp(client);
                } catch (Exception e) {
                    System.out.println("SMTP: " + e);
                }
            }
        }, "stand-in-smtp");
        thread.setDaemon(true);
        thread.start();

        AppConfigurationEntry jaas = Configuration.getInstance("JavaLoginConfig", new URIParameter(new File(DATA, "jaas.config").toURI()))
                .getAppConfigurationEntry(ApplicationProperties.getProperty("jaas.configurationName"))[0];
        LDAPURL ldap = new LDAPURL((String) jaas.getOptions().get("userProvider"));
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ldap.getBaseDN());
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", local, ldap.getPort(), null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, new File(DATA, "directory.ldif"));
        directory.startListening();
        started = true;
    }

    /** The next mail received (recipients, subject and body as printed), or null if none comes in time. */
    public static String nextMail(long millis) throws InterruptedException {
        return MAILS.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** A delivered push for a well-formed token; FCM's InvalidRegistration for any other. */
    private static void push(HttpExchange exchange) throws IOException {
        Map<?, ?> message = JSON.readValue(exchange.getRequestBody(), Map.class);
        Map<?, ?> notification = message.get("notification") instanceof Map ? (Map<?, ?>) message.get("notification") : Collections.emptyMap();
        String token = String.valueOf(message.get("to"));
        // Only the token's characters are checked: any token made of word characters, colons and
        // dashes counts as delivered, whereas FCM rejects tokens it never issued.
        boolean wellFormed = token.matches("[\\w:-]+");
        System.out.println("push to " + token + (wellFormed ? "" : " (malformed: InvalidRegistration)") + ": " + notification.get("title") + " / " + notification.get("body"));
        json(exchange, 200, map("multicast_id", System.currentTimeMillis(), "success", wellFormed ? 1 : 0, "failure", wellFormed ? 0 : 1, "canonical_ids", 0,
                "results", Collections.singletonList(wellFormed ? map("message_id", "0:" + System.nanoTime()) : map("error", "InvalidRegistration"))));
    }

    private static void staticMap(HttpExchange exchange) throws IOException {
        // Unlike Google's Static Maps API, which draws a map, this returns an all-black image of
        // the WIDTHxHEIGHT size requested.
        String[] size = query(exchange).get("size").split("x");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    /** address: the places named so (or so addressed); latlng: the nearest place. */
    @SuppressWarnings("unchecked")
    private static void geocode(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        List<Map<String, Object>> places = JSON.readValue(new File(DATA, "places.json"), List.class);
        List<Map<String, Object>> results;
        if (query.containsKey("address")) {
            String address = query.get("address");
            // Only exact matches on name or formatted_address count, ignoring case, unlike Google
            // geocoding, which also resolves partial and free-form addresses.
            results = places.stream().filter(p -> address.equalsIgnoreCase((String) p.get("name")) || address.equalsIgnoreCase((String) p.get("formatted_address")))
                    .collect(Collectors.toList());
        } else {
            double[] at = Arrays.stream(query.get("latlng").split(",")).mapToDouble(Double::parseDouble).toArray();
            // Reverse lookup returns the single place with the smallest plain Euclidean distance
            // in degrees, however far away it is. An empty places file gives ZERO_RESULTS.
            results = places.stream().min(Comparator.comparingDouble(p -> {
                Map<String, Number> location = (Map<String, Number>) ((Map<String, Object>) p.get("geometry")).get("location");
                return Math.hypot(location.get("lat").doubleValue() - at[0], location.get("lng").doubleValue() - at[1]);
            })).map(Collections::singletonList).orElse(Collections.emptyList());
        }
        json(exchange, 200, map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
    }

    private static void attachment(HttpExchange exchange) throws IOException {
        String[] ids = exchange.getRequestURI().getPath().substring("/api/v2.0/me/messages/".length()).split("/attachments/");
        File file = new File(DATA, "outlook/" + ids[0] + "/" + (ids.length > 1 ? ids[1] : ""));
        if (ids.length != 2 || !file.isFile()) {
            json(exchange, 404, map("error", map("code", "ErrorItemNotFound", "message", "The specified object was not found in the store.")));
            return;
        }
        json(exchange, 200, map("Id", ids[1], "ContentBytes", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
    }

    /** The profile of a listed access token (query access_token or Authorization header). */
    private static void facebookMe(HttpExchange exchange) throws IOException {
        String token = query(exchange).get("access_token");
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && header != null) {
            token = header.replaceFirst("^(?i)(Bearer|OAuth) ", "");
        }
        Properties tokens = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA, "facebook-tokens.properties"))) {
            tokens.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String profile = token == null ? null : tokens.getProperty(token);
        if (profile == null) {
            json(exchange, 400, map("error", map("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
            return;
        }
        String[] fields = profile.split(";");
        // Returns id, name and email from the token's semicolon-separated entry whatever fields
        // are asked for, whereas the Graph API gives only id and name by default.
        json(exchange, 200, map("id", fields[0], "name", fields[1], "email", fields[2]));
    }

    private static void smtp(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        List<String> recipients = new ArrayList<>();
        out.print("220 127.0.0.1 stand-in SMTP\r\n");
        out.flush();
        String line;
        while ((line = in.readLine()) != null) {
            // Every command other than DATA and QUIT, including HELO, EHLO and MAIL FROM, gets 250
            // in any order with no address check, unlike a real SMTP server.
            String command = line.toUpperCase();
            if (command.startsWith("RCPT TO:")) {
                recipients.add(line.substring(8).trim());
            } else if (command.startsWith("DATA")) {
                out.print("354 end with .\r\n");
                out.flush();
                StringBuilder data = new StringBuilder();
                while (!(line = in.readLine()).equals(".")) {
                    data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                }
                MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
                String mail = "mail to " + String.join(", ", recipients) + "\nSubject: " + message.getSubject() + "\n" + message.getContent();
                System.out.println(mail);
                // offer drops the mail once 100 unread mails are queued.
                MAILS.offer(mail);
                recipients.clear();
            } else if (command.startsWith("QUIT")) {
                out.print("221 bye\r\n");
                out.flush();
                return;
            }
            out.print("250 ok\r\n");
            out.flush();
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return query;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        reply(exchange, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
