/*
 * Keeps business module entities in a name-keyed cache and serves lookups, ordered lists and
 * per-user filtered lists from it. getByName reads the cache and falls back to a query by
 * reference name. getSortedBusinessModules orders modules by the configured "modules" property,
 * and getAuthorizedSortedBusinessModules filters that list through AuthorizationUtil. init must
 * obtain the cache before any lookup, and loadCaches fills it in bulk and registers a loader so
 * the cache can reload itself.
 */
package hu.pridatra.webdp.ejb.businessmodule;

import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.AuthorizationUtil;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.util.ApplicationProperties;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * The Class BusinessModuleManagerBean is responsible for creating and manipulating application BusinessModuleEntities
 */
@Stateless
@Local(BusinessModuleManager.class)
@Remote(BusinessModuleManagerRemote.class)
public class BusinessModuleManagerBean extends AbstractManager implements BusinessModuleManager {

    /**
     * Key of the application property that getSortedBusinessModules reads: a comma-separated list
     * of module reference names giving their order.
     */
    private static final String MODULES_PROP = "modules";

    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private UniversalLanguageManager universalLanguageManager;
    @EJB
    private WebdpCacheManager cacheManager;
    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    /**
     * Reference name to module; obtained in init, filled in bulk by loadCaches and one entry at a
     * time by getByName.
     */
    private WebdpCache<String, BusinessModuleEntity> businessModuleEntityCache;

    /**
     * Runs after injection, so cacheManager is set; every cache access in this bean depends on
     * this having run first.
     */
    @PostConstruct
    public void init() {
        businessModuleEntityCache = cacheManager.getCache("Business Module By Name");
    }

    @Override
    public BusinessModuleEntity saveBusinessModule(BusinessModuleEntity businessModuleEntity, MethodExecutionContext executionContext) {
        return save(businessModuleEntity, executionContext);
    }

    @Override
    public void deleteBusinessModule(BusinessModuleEntity businessModuleEntity, MethodExecutionContext executionContext) {
        delete(businessModuleEntity, executionContext);
    }

    public List<BusinessModuleEntity> getAllBusinessModules(AuthorizationData authorizationData,
                                                            Map<String, Object> filterParameters) {
        // No expression, paging or sort arguments are passed, so the order of the list is whatever
        // the query yields; getSortedBusinessModules calls this with null authorization data.
        return getCrudManager().findByExpression(BusinessModuleEntity.class, null, authorizationData, null, null, null, null, false);
    }

    @Override
    public BusinessModuleEntity getBusinessModuleById(String id) {
        return find(BusinessModuleEntity.class, id);
    }

    public BusinessModuleEntity getWebdpSystemModule() {
        // Queries the database directly by the fixed reference name "wdp" and does not use the
        // name cache.
        return runJPQLQueryWithSingleResult("select m from BusinessModuleEntity m where m.referenceName = ?1",
                BusinessModuleEntity.class, "wdp");
    }

    public BusinessModuleEntity getWebdpReportModule() {
        return runJPQLQueryWithSingleResult("select m from BusinessModuleEntity m where m.referenceName = ?1",
                BusinessModuleEntity.class, "wdpreport");
    }

    @Override
    public BusinessModuleEntity getByName(String name) {
        // On a cache miss the module is queried by reference name; a name with no match is not
        // stored, so each later lookup of it queries again and returns null.
        if (businessModuleEntityCache.get(name) == null) {
            BusinessModuleEntity module = runJPQLQueryWithSingleResult("select m from BusinessModuleEntity m where m.referenceName = ?1", BusinessModuleEntity.class, name);
            if (module != null) {
                businessModuleEntityCache.put(name, module);
            }
        }
        // Reads the cache again instead of returning module, so a hit and a freshly stored miss
        // both return the cached entry.
        return businessModuleEntityCache.get(name);
    }

    @Override
    public List<BusinessModuleEntity> getAuthorizedSortedBusinessModules(Long userId) {
        // Hands the user id, the module URL from ModuleUtils and the authorization manager to
        // AuthorizationUtil, with getSortedBusinessModules wrapped as the EntityProvider that
        // supplies the candidates; the returned list is what that utility yields.
        return AuthorizationUtil.authorizeEntities(userId, ModuleUtils.getModulAndEntityUrlForEntity(BusinessModuleEntity.class), new AuthorizationUtil.EntityProvider<BusinessModuleEntity>() {
            @Override
            public Collection<BusinessModuleEntity> getEntities() {
                return getSortedBusinessModules();
            }
        },userAuthorizationManager);
    }

    public List<BusinessModuleEntity> getSortedBusinessModules() {
        List<BusinessModuleEntity> result = Lists.newArrayList();
        // Example: a property value "wdp, wdpreport,,x" yields wdp, wdpreport and x, with
        // whitespace trimmed and the empty entry dropped; an absent property yields no names.
        Iterable<String> modules = FluentIterable.from(Splitter.on(",").omitEmptyStrings().trimResults().split(ApplicationProperties.getProperty(MODULES_PROP, ""))).toList();
        for (String moduleName : modules) {
            // Names with no module are skipped, and the rest keep the configured order.
            BusinessModuleEntity businessModuleEntity = getByName(moduleName);
            if (businessModuleEntity != null) {
                result.add(businessModuleEntity);
            }
        }

        // If no configured name matched, or none was configured, all modules are returned
        // unordered.
        return result.isEmpty() ? getAllBusinessModules(null, null) : result;
    }

    @Override
    public void loadCaches() {
        AbstractCacheLoader businessModuleCacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                // Builds a complete replacement map; if two modules share a reference name, the
                // later one in the list wins.
                List<BusinessModuleEntity> allModules = findAll(BusinessModuleEntity.class);
                Map<String, BusinessModuleEntity> newValues = Maps.newHashMap();
                for (BusinessModuleEntity module : allModules) {
                    newValues.put(module.getReferenceName(), module);
                }
                // Clearing before putAll drops modules that are no longer in the database.
                businessModuleEntityCache.clear();
                businessModuleEntityCache.putAll(newValues);
            }
        };
        // The loader is registered so the cache can run it again later, then it runs once at once.
        businessModuleEntityCache.setCacheLoader(businessModuleCacheLoader);
        businessModuleCacheLoader.load();
    }

}
