/*
 * Remote lookuper that builds its initial context from a WebLogic provider URL property. It
 * inherits the proxied remote lookup and the Remote-suffixed names.
 */
package hu.pridatra.webdp.util.ejb;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class WeblogicRemoteEJBHelper extends GlassFishRemoteEjbHelper {

    public static final String PROVIDER_URL = "provider_url";

    @Override
    protected InitialContext createInitialContext() {
        try {
            final Hashtable<String, String> props = new Hashtable<String, String>();
            final String providerUrl = ApplicationProperties.getProperty(PROVIDER_URL);
            // The WebLogic factory is set only together with a provider URL. Without the property,
            // the context gets an empty environment and runtime defaults.
            if (providerUrl != null) {
                props.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
                props.put(Context.PROVIDER_URL, providerUrl);
            }
            return new InitialContext(props);
        } catch (NamingException e) {
            throw new BaseException(e);
        }
    }
}
