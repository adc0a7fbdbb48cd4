/*
 * Fills the caches of every injected caching manager when init is called, one at a time in a fixed
 * order. The business module manager goes first, followed by the type-based managers and then the
 * rest. Each load is timed and logged. loadCache can skip a manager whose class matches one of the
 * listed interfaces when the DISABLE_CACHE_LOADERS flag is set.
 */
package hu.pridatra.webdp.ejb.cache;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.cache.WebdpModuleCacheInitializer;
import hu.pridatra.webdp.api.cache.WebdpModuleCacheInitializerRemote;
import hu.pridatra.webdp.api.chart.ChartDataManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.api.notification.StreamlineManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManager;
import hu.pridatra.webdp.cache.CachingManager;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Local(WebdpModuleCacheInitializer.class)
@Remote(WebdpModuleCacheInitializerRemote.class)
public class WebdpModuleCacheInitializerBean implements WebdpModuleCacheInitializer {

    private static final Logger logger = LoggerFactory.getLogger(WebdpModuleCacheInitializerBean.class);

    /**
     * Managers whose cache loading may be switched off. A manager is matched when its runtime
     * class is assignable to one of these types, so a bean implementing a listed interface is
     * skipped.
     */
    private static final List<Class<? extends CachingManager>> DISABLE_CACHE_LOADER_SUPPORTED_MANAGERS = Lists.newArrayList(
            RuleDataManager.class,
            ScreenComponentManager.class,
            TransitionConfigurationDataManager.class,
            CodeListManager.class,
            PageTemplateDataManager.class,
            StateMachineEntityDataManager.class,
            EventEntityManager.class,
            StreamlineManager.class
    );

    @EJB
    RuleDataManager ruleDataManagerBean;

    @EJB
    SystemPropertyManager systemPropertyManagerBean;

    @EJB
    RuleExecutor ruleExecutorBean;

    @EJB
    ScreenComponentManager screenComponentManagerBean;

    @EJB
    TransitionConfigurationDataManager businessConfigurationDataManagerBean;

    @EJB
    IconManager iconManagerBean;

    @EJB
    CodeListManager codeListManagerBean;

    @EJB
    PageTemplateDataManager pageTemplateDataManagerBean;

    @EJB
    WebdpBusinessMethodManager webdpBusinessMethodManagerBean;

    @EJB
    UniversalLanguageManager universalLanguageManagerBean;

    @EJB
    StateMachineEntityDataManager stateMachineEntityDataManagerBean;

    @EJB
    BusinessEntityManager businessEntityManagerBean;

    @EJB
    UserManager userManager;

    @EJB
    BusinessModuleManager businessModuleManagerBean;

    @EJB
    DocumentManager documentManager;

    @EJB
    private EntityFilterDataManager entityFilterDataManager;

    @EJB
    ChartDataManager chartDataManager;

    @EJB
    WebdpWebServiceManager webdpWebServiceManager;

    @EJB
    EventEntityManager eventEntityManager;

    @EJB
    StreamlineManager streamlineWatchers;

    /**
     * Each of the twenty injected fields is loaded exactly once here. An exception thrown by a
     * manager's loadCaches propagates out of init, so managers later in the sequence are left
     * unloaded.
     */
    @Override
    public void init() {
        logger.info("Webdp module cache loading started...");
        long start = System.currentTimeMillis();

        //First modules!
        loadCache(businessModuleManagerBean);

        //Type based
        loadCache(universalLanguageManagerBean);
        loadCache(codeListManagerBean);
        loadCache(businessEntityManagerBean);

        //Other stuff
        loadCache(ruleDataManagerBean);
        loadCache(ruleExecutorBean);
        loadCache(systemPropertyManagerBean);
        loadCache(screenComponentManagerBean);
        loadCache(pageTemplateDataManagerBean);
        loadCache(webdpBusinessMethodManagerBean);
        loadCache(businessConfigurationDataManagerBean);
        loadCache(stateMachineEntityDataManagerBean);
        loadCache(iconManagerBean);
        loadCache(userManager);
        loadCache(documentManager);
        loadCache(webdpWebServiceManager);
        loadCache(entityFilterDataManager);
        loadCache(chartDataManager);
        loadCache(streamlineWatchers);
        loadCache(eventEntityManager);

        logger.info("Webdp module cache loading finished:{} ms", (System.currentTimeMillis() - start));
    }

    /**
     * Times a single manager's load and logs either the elapsed milliseconds or that loading was
     * disabled. The time is logged only when the load actually ran.
     */
    private void loadCache(CachingManager cachingManager) {
        long start = System.currentTimeMillis();
        boolean disabledCacheLoader = false;
        // When the flag is off the list is never consulted, and every manager loads.
        if (DISABLE_CACHE_LOADERS) {
            for (Class<? extends CachingManager> supportedManager : DISABLE_CACHE_LOADER_SUPPORTED_MANAGERS) {
                // Example: with the flag set, codeListManagerBean matches CodeListManager and is
                // skipped. iconManagerBean matches no entry and still loads.
                if (supportedManager.isAssignableFrom(cachingManager.getClass())) {
                    disabledCacheLoader = true;
                    break;
                }
            }
        }
        if (!disabledCacheLoader) {
            // For BusinessModuleManagerBean, this installs its name-cache loader and fills the
            // cache immediately.
            cachingManager.loadCaches();
            logger.info("Cache loading finished in {} finished: {} ms", cachingManager.getClass().getName(), System.currentTimeMillis() - start);
        } else {
            logger.info("Cache loading '{}' disabled", cachingManager.getClass().getName());

        }

    }
}
