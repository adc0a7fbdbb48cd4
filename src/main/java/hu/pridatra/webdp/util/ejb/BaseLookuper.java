/*
 * Shared base for the server-specific EJB lookupers. It builds one InitialContext at construction,
 * turns a bean interface plus an optional module into a JNDI name through the subclass's
 * createJndiName, and caches that name per (class, module) pair before looking the bean up.
 * getEjbModule gives subclasses the module rule: an explicit argument first, then a configured
 * module for the file manager interface, then the CustomEJBLookup annotation, and otherwise the
 * default module.
 */
package hu.pridatra.webdp.util.ejb;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.annotation.CustomEJBLookup;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLookuper implements EJBHelper.EJBLookuper {

    protected static final String DEFAULT_MODULE_NAME = "webdp-ejb";
    protected static final String FILE_MANAGER_MODULE_PROPERTY_KEY = "file_manager_module";
    protected static final String FILE_MANAGER_CLASS_NAME = "hu.pridatra.webdp.api.document.FileManager";

    private Logger LOG = LoggerFactory.getLogger(BaseLookuper.class);

    protected final InitialContext initialContext;
    /**
     * createJndiName runs once per (interface, module) pair, but the bean itself is looked up
     * again on every call.
     */
    protected final Map<Pair<Class<?>, String>, String> jndiNames = Maps.newConcurrentMap();

    public BaseLookuper() {
        // The overridable createInitialContext runs inside this constructor, so a subclass
        // override runs before that subclass's own fields are initialised.
        initialContext = createInitialContext();
    }

    protected InitialContext createInitialContext() {
        try {
            Hashtable props = new Hashtable();
            return new InitialContext(props);
        } catch (NamingException e) {
            throw new BaseException(e);
        }
    }

    @Override
    public <E> E getEjb(Class<E> cls) {
        return getEjb(cls, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <E> E getEjb(Class<E> cls, String ejbModule) {

        Pair key = new Pair(cls, ejbModule);
        String jndiName = jndiNames.get(key);

        try {
            // A missing or empty cached name triggers building it. A null module is a separate key
            // from any named module.
            if (StringUtils.isEmpty(jndiName)) {
                jndiName = createJndiName(cls, ejbModule);
                jndiNames.put(key, jndiName);
            }
            return (E) initialContext.lookup(jndiName);
        } catch (NamingException e) {
            // A lookup failure is logged and yields null instead of an exception, so callers must
            // check for null.
            LOG.error("Can't find ejb reference " + cls.getSimpleName() + " registered with name '" + jndiName + "'. " + e.getMessage());
            return null;
        }
    }

    protected abstract <E> String createJndiName(Class<E> cls, String ejbModule);

    protected String getEjbModule(Class<?> cls, String module) {
        String ejbModule;
        // An explicit module wins. E.g. getEjb(FileManager, null) reads file_manager_module,
        // defaulting to webdp-ejb, while any other interface without the annotation gets
        // webdp-ejb.
        if (module != null) {
            ejbModule = module;
        } else {
            if (FILE_MANAGER_CLASS_NAME.equals(cls.getName())) {
                ejbModule = ApplicationProperties.getProperty(FILE_MANAGER_MODULE_PROPERTY_KEY, DEFAULT_MODULE_NAME);
            } else {
                ejbModule = cls.isAnnotationPresent(CustomEJBLookup.class) ? cls.getAnnotation(CustomEJBLookup.class).ejbModule() : DEFAULT_MODULE_NAME;
            }
        }
        return ejbModule;
    }
}
