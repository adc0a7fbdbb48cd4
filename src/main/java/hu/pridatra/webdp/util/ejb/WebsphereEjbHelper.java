/*
 * Names each bean ejblocal: followed by its fully qualified interface name, ignoring the module
 * argument.
 */
package hu.pridatra.webdp.util.ejb;

public class WebsphereEjbHelper extends BaseLookuper {

    @Override
    protected <E> String createJndiName(Class<E> cls, String ejbModule) {
        return "ejblocal:" + cls.getName();
    }

}
