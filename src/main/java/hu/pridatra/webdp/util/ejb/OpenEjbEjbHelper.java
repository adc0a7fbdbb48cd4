package hu.pridatra.webdp.util.ejb;

import javax.ejb.EJB;
import javax.naming.NamingException;

/**
 * Lookuper of the embedded OpenEJB container, which binds a bean as
 * java:global/&lt;module&gt;/&lt;ejb name&gt;!&lt;interface&gt;.
 */
public class OpenEjbEjbHelper extends BaseLookuper {

    protected String getJndiPrefix() {
        return "java:global/";
    }

    @Override
    protected <E> String createJndiName(Class<E> cls, String module) {
        if (cls.isAnnotationPresent(EJB.class)) {
            return cls.getAnnotation(EJB.class).name();
        }
        String beanName = cls.getSimpleName() + "Bean!" + cls.getName();
        String jndiName = getJndiPrefix() + getEjbModule(cls, module) + "/" + beanName;
        try {
            initialContext.lookup(jndiName);
        } catch (NamingException e) {
            // Deployed as one jar, every part's beans are in the module webdp-ejb.
            jndiName = getJndiPrefix() + DEFAULT_MODULE_NAME + "/" + beanName;
        }
        return jndiName;
    }
}
