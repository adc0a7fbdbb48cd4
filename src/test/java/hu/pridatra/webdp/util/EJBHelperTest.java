package hu.pridatra.webdp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.user.UserManager;

import org.junit.Test;

/**
 * EJB lookup by business interface in the embedded container (OpenEjbEjbHelper).
 */
public class EJBHelperTest {

    /** An interface that no bean implements. */
    public interface NoSuchManager {
    }

    @Test
    public void getEjbFindsBeansByInterfaceAndModule() throws Exception {
        WebdpContainer.initialized();
        assertEquals("admin", EJBHelper.getInstance().getEjb(UserManager.class).findUserByLoginName("admin").getLoginName());
        // module webdp-cache-ejb is not deployed on its own: the bean is found in webdp-ejb
        assertNotNull(EJBHelper.getInstance().getEjb(WebdpCacheManager.class).getCacheNames());
        assertNull(EJBHelper.getInstance().getEjb(NoSuchManager.class));
    }
}
