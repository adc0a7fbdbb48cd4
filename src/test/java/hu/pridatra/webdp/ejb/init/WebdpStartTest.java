/*
 * Tests the start of the application through the initializer. A direct init call creates module
 * wdp, the admin user and the wdp/User descriptor, marked as a system entity. When the refresh
 * flag and a module list are set as system properties, init also loads the listed jobsrun module.
 * The properties are cleared again even if init fails.
 */
package hu.pridatra.webdp.ejb.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.init.WebdpInitializerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;

import org.junit.Test;

public class WebdpStartTest {

    @Test
    public void initCreatesTheWdpModuleFromItsCsv() throws Exception {
        WebdpInitializerRemote initializer = WebdpContainer.remote("WebdpInitializerBean");
        // init is called directly here, and the checks below show what it created.
        initializer.init();

        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        assertEquals("wdp", modules.getByName("wdp").getReferenceName());
        assertNotNull(WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin"));
        BusinessEntityManagerRemote descriptors = WebdpContainer.remote("BusinessEntityManagerBean");
        assertTrue(descriptors.getBusinessEntityById("wdp/User").getSystemEntity());
    }

    @Test
    public void initWithRefreshOnStartupLoadsEveryListedModule() throws Exception {
        WebdpContainer.initialized();
        // Both properties are read by init: the refresh flag, and a comma-separated list of module
        // names.
        System.setProperty("application_refresh_modules_onstartup", "true");
        System.setProperty("application_modules", "wdp,jobsrun");
        try {
            WebdpContainer.<WebdpInitializerRemote> remote("WebdpInitializerBean").init();
        } finally {
            // Clearing the properties in finally keeps them from reaching later tests.
            System.clearProperty("application_refresh_modules_onstartup");
            System.clearProperty("application_modules");
        }
        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        // The jobsrun description is only set when that module's load has run.
        assertEquals("module loaded by run", modules.getByName("jobsrun").getDescription());
    }
}
