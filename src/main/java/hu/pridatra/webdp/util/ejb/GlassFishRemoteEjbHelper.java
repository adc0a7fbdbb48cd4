/*
 * Looks up remote beans over an initial context set up with the CORBA ORB host and port from
 * application properties. It uses the inherited global name with a Remote suffix. Each getEjb call
 * performs a fresh lookup, bypassing the inherited name cache and synchronization, and wraps the
 * bean in a JDK proxy that forwards calls.
 */
package hu.pridatra.webdp.util.ejb;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class GlassFishRemoteEjbHelper extends GlassFishLocalEjbHelper {

    public static final String ORG_OMG_CORBA_ORBINITIAL_HOST = "org.omg.CORBA.ORBInitialHost";
    public static final String ORG_OMG_CORBA_ORBINITIAL_PORT = "org.omg.CORBA.ORBInitialPort";

    @Override
    protected InitialContext createInitialContext() {
        try {
            Hashtable props = new Hashtable();
            String remoteHost = ApplicationProperties.getProperty(ORG_OMG_CORBA_ORBINITIAL_HOST);
            String remotePort = ApplicationProperties.getProperty(ORG_OMG_CORBA_ORBINITIAL_PORT);
            // Only properties that are set are passed on, so an unset host or port leaves the
            // naming provider's defaults in place.
            if (remoteHost != null) {
                props.put(ORG_OMG_CORBA_ORBINITIAL_HOST, remoteHost);
            }
            if (remotePort != null) {
                props.put(ORG_OMG_CORBA_ORBINITIAL_PORT, remotePort);
            }
            return new InitialContext(props);
        } catch (NamingException e) {
            throw new BaseException(e);
        }
    }

    @Override
    public <E> E getEjb(Class<E> cls, String ejbModule) {
        Object proxy = null;
        try {
            // A lookup failure here throws BaseException, unlike the inherited getEjb, which logs
            // and returns null.
            Object remoteEjb = initialContext.lookup(createJndiName(cls, ejbModule));
            // The proxy uses the interface's class loader and implements only that interface.
            proxy = Proxy.newProxyInstance(
                    cls.getClassLoader(),
                    new Class[]{cls},
                    new RemoteEjbInvocationHandler(remoteEjb)
            );
            return (E) proxy;
        } catch (NamingException e) {
            throw new BaseException(e);
        }
    }

    @Override
    protected <E> String createJndiName(Class<E> cls, String ejbModule) {
        // E.g. a name ending in !a.b.Foo becomes !a.b.FooRemote. A name taken from an EJB
        // annotation also gets the suffix.
        return super.createJndiName(cls, ejbModule) + "Remote";
    }

    private static class RemoteEjbInvocationHandler implements InvocationHandler {

        private Object remoteEjb;

        public RemoteEjbInvocationHandler(Object remoteEjb) {
            this.remoteEjb = remoteEjb;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Unwraps InvocationTargetException so the caller receives the remote bean's
                // original exception.
                return method.invoke(remoteEjb, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
