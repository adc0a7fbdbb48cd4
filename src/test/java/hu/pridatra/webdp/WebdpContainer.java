package hu.pridatra.webdp;

import hu.pridatra.webdp.api.init.WebdpInitializerRemote;
import hu.pridatra.webdp.ejb.authentication.impl.DAOAuthenticationHandler;
import hu.pridatra.webdp.ejb.authentication.impl.FacebookAuthenticationHandler;
import hu.pridatra.webdp.ejb.authentication.impl.jaas.JAASAuthenticationHandler;
import hu.pridatra.webdp.ejb.init.WebdpServer;
import hu.pridatra.webdp.stubs.OutsideServices;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The container of all tests: booted once per JVM, as the start does; remote interfaces are
 * reached over ejbd like any remote client.
 */
public final class WebdpContainer {

    private static EJBContainer container;
    private static boolean initialized;
    private static Context remoteContext;

    private WebdpContainer() {
    }

    public static synchronized EJBContainer get() throws Exception {
        if (container == null) {
            // the outside services the settings point at: push, maps, Office 365, Facebook, SMTP, LDAP
            OutsideServices.start();
            // JAAS reads its configuration once; sign-in tries Facebook, then LDAP, then the password
            System.setProperty("java.security.auth.login.config", "stubs/services/jaas.config");
            System.setProperty("application_user_authorization_handler", FacebookAuthenticationHandler.class.getName() + ","
                    + JAASAuthenticationHandler.class.getName() + "," + DAOAuthenticationHandler.class.getName());
            // each AuditLogManagerBean instance reads the switch when it is created
            System.setProperty("application_enable_auditlog", "true");
            container = WebdpServer.start();
        }
        return container;
    }

    /**
     * Boots the container and runs WebdpInitializer.init() once per JVM: on the empty database it
     * loads module wdp from its CSV files (descriptors, admin user), the metadata most tests stand on.
     */
    public static synchronized void initialized() throws Exception {
        if (!initialized) {
            WebdpContainer.<WebdpInitializerRemote> remote("WebdpInitializerBean").init();
            initialized = true;
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T remote(String ejbName) throws Exception {
        get();
        if (remoteContext == null) {
            Properties p = new Properties();
            p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
            p.put(Context.PROVIDER_URL, "ejbd://127.0.0.1:" + System.getProperty("ejbd.port", "4201"));
            remoteContext = new InitialContext(p);
        }
        return (T) remoteContext.lookup(ejbName + "Remote");
    }

    @SuppressWarnings("unchecked")
    public static <T> T local(String ejbName, Class<T> type) throws NamingException, Exception {
        return (T) get().getContext().lookup("java:global/webdp-ejb/" + ejbName + "!" + type.getName());
    }
}
