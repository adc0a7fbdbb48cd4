package hu.pridatra.webdp.ejb.email;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A few lines of SMTP on 127.0.0.1, once per JVM: the data of every message received is queued.
 * start() points the program's mail settings at it; MailSender reads them when it is first loaded,
 * so tests that send mail call start() before anything sends.
 */
public final class TestSmtpServer {

    private static final BlockingQueue<String> MESSAGES = new LinkedBlockingQueue<>();
    private static ServerSocket socket;

    private TestSmtpServer() {
    }

    public static synchronized void start() throws Exception {
        if (socket != null) {
            return;
        }
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        System.setProperty("application_email_service_enabled", "true");
        System.setProperty("application_smtp_server_host", "127.0.0.1");
        System.setProperty("application_smtp_server_port", String.valueOf(socket.getLocalPort()));
        System.setProperty("application_email_from", "webdp@localhost");
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (Exception e) {
                    return;
                }
            }
        }, "test-smtp");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        StringBuilder message = new StringBuilder();
        out.print("220 localhost\r\n");
        out.flush();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("DATA")) {
                out.print("354 go on\r\n");
                out.flush();
                while (!(line = in.readLine()).equals(".")) {
                    message.append(line).append('\n');
                }
                MESSAGES.add(message.toString());
                message.setLength(0);
            } else if (command.startsWith("QUIT")) {
                out.print("221 bye\r\n");
                out.flush();
                return;
            }
            out.print("250 ok\r\n");
            out.flush();
        }
    }

    /** The next message received, or null if none comes within the given time. */
    public static String next(long millis) throws InterruptedException {
        return MESSAGES.poll(millis, TimeUnit.MILLISECONDS);
    }
}
