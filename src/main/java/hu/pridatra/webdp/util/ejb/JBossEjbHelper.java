/*
 * Builds java:app/module/InterfaceBean!interface-class names for bean lookup. The lookup runs on a
 * context configured with the JBoss EJB client naming package.
 */
package hu.pridatra.webdp.util.ejb;

import hu.pridatra.webdp.util.BaseException;

import java.util.Hashtable;

import javax.ejb.EJB;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JBossEjbHelper extends BaseLookuper {

    private Logger LOG = LoggerFactory.getLogger(JBossEjbHelper.class);

    protected String getJndiPrefix() {
        return "java:app/";
    }

    @Override
    protected InitialContext createInitialContext() {
        try {
            Hashtable props = new Hashtable();
            // Registers the JBoss EJB client package as a URL context factory package for JNDI.
            props.put("java.naming.factory.url.pkgs", "org.jboss.ejb.client.naming");
            return new InitialContext(props);
        } catch (NamingException e) {
            throw new BaseException(e);
        }
    }

    @Override
    protected <E> String createJndiName(Class<E> cls, String module) {
        String jndiName;
        if (cls.isAnnotationPresent(EJB.class)) {
            jndiName = cls.getAnnotation(EJB.class).name();
        } else {
            String ejbModule = getEjbModule(cls, module);
            // E.g. interface a.b.Foo with no module argument and no annotation yields
            // java:app/webdp-ejb/FooBean!a.b.Foo.
            jndiName = getJndiPrefix() + ejbModule + "/" + cls.getSimpleName() + "Bean!" + cls.getName();
        }
        return jndiName;
    }
}
