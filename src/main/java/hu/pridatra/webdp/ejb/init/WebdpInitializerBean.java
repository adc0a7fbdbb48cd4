/*
 * Runs startup initialization as a stateless bean exposed both locally and remotely. It first
 * initializes the module cache, then resets the current node's session counter, and then decides
 * how much configuration to load. A full configuration run happens only when the startup property
 * asks for it; otherwise only the "wdp" module is loaded, and only when it is absent.
 */
package hu.pridatra.webdp.ejb.init;

import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.cache.WebdpModuleCacheInitializer;
import hu.pridatra.webdp.api.configuration.ConfigurationInitializer;
import hu.pridatra.webdp.api.init.WebdpInitializer;
import hu.pridatra.webdp.api.init.WebdpInitializerRemote;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.util.ApplicationProperties;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(WebdpInitializer.class)
@Remote(WebdpInitializerRemote.class)
public class WebdpInitializerBean implements WebdpInitializer {

    private static Logger logger = LoggerFactory.getLogger(WebdpInitializerBean.class);

    private static final String REFRESH_MODULES = "refresh_modules_onstartup";

    @EJB
    private ConfigurationInitializer configurationInitializer;

    @EJB
    private WebdpModuleCacheInitializer webdpModuleCacheInitializer;

    @EJB
    private UserManager userManager;

    @EJB
    private BusinessModuleManager businessModuleManager;

    @EJB
    private WebdpCacheManager webdpCacheManager;

    @Override
    public void init() {
        webdpModuleCacheInitializer.init();

        // Reseting session counters on current node to reflect a clean state as we are (re)starting
        userManager.resetNodeSessionCounter();
        // The property defaults to an empty string, so a missing value, or any value other than
        // exactly "true", skips the full run.
        if ("true".equals(ApplicationProperties.getProperty(REFRESH_MODULES, ""))) {
            logger.info("Configuration initializer started");
            configurationInitializer.run();
            logger.info("Configuration initializer finished");
        } else {
            // When the module is missing, it is loaded from its CSV data and the caches are then
            // cleared through the cache manager; when it already exists, nothing is loaded.
            if (businessModuleManager.getByName("wdp") == null) {
                logger.info("Refresh {} module", "wdp");
                configurationInitializer.refreshModuleFromCsv("wdp");
                webdpCacheManager.clearAllCache();
            } else {
                logger.info("Configuration initializer skipped");
            }
        }
    }
}
