package hu.pridatra.webdp.ejb.init;

import hu.pridatra.webdp.api.init.WebdpInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts webdp in an embedded OpenEJB container: deploys the beans, runs WebdpInitializer.init() and
 * serves remote clients (ejbd on localhost) until the process is stopped.
 */
public class WebdpServer {

    private static Logger logger = LoggerFactory.getLogger(WebdpServer.class);

    /**
     * Boots the container with the settings of container.properties (each overridable by a JVM
     * system property of the same name).
     */
    public static EJBContainer start() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = WebdpServer.class.getClassLoader().getResourceAsStream("container.properties")) {
            properties.load(in);
        }
        for (String key : properties.stringPropertyNames()) {
            properties.setProperty(key, System.getProperty(key, properties.getProperty(key)));
        }
        return EJBContainer.createEJBContainer(properties);
    }

    public static void main(String[] args) throws Exception {
        EJBContainer container = start();
        ((WebdpInitializer) container.getContext().lookup("java:global/webdp-ejb/WebdpInitializerBean!" + WebdpInitializer.class.getName())).init();
        logger.info("webdp is up: remote clients connect to ejbd://127.0.0.1:" + System.getProperty("ejbd.port", "4201"));
        Thread.currentThread().join();
    }
}
