/*
 * Builds JNDI names for remote EJB lookups: an @EJB annotation on the looked-up class supplies the
 * name directly, otherwise the name is composed from the subclass's prefix, the application name,
 * the module, the bean name and the interface name. The application name is resolved once, when
 * the object is constructed, from the ejb_application_name property or the subclass default.
 */
package hu.pridatra.webdp.util.ejb;

import hu.pridatra.webdp.util.ApplicationProperties;

import javax.ejb.EJB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteEjbHelper extends BaseLookuper {

    protected Logger LOG = LoggerFactory.getLogger(this.getClass());
    /**
     * getDefaultAppName runs here only when ejb_application_name is not set, and then it runs
     * before subclass fields are initialised.
     */
    protected final String APP = resolveAppName();

    private String resolveAppName() {
        String name = ApplicationProperties.getProperty("ejb_application_name", null);
        return name != null ? name : getDefaultAppName();
    }

    protected abstract String getJndiPrefix();

    protected abstract String getDefaultAppName();

    @Override
    protected <E> String createJndiName(Class<E> cls, String module) {
        String jndiName;
        // A class carrying @EJB skips the composed name entirely, so prefix, application and
        // module do not apply to it.
        if (cls.isAnnotationPresent(EJB.class)) {
            jndiName = cls.getAnnotation(EJB.class).name();
        } else {
            String ejbModule = getEjbModule(cls, module);
            // Example: prefix + myapp/webdp-ejb/FooBean!com.x.Foo
            jndiName = getJndiPrefix() + APP + "/" + ejbModule + "/" + cls.getSimpleName() + "Bean!" + cls.getName();
        }
        return jndiName;
    }
}
