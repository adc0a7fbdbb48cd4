/*
 * Validates, saves, deletes and looks up screen components and their configurations, with four
 * caches between callers and the database. Two caches key components and configurations by id. The
 * other two map a descriptor id to its components by reference name, and a component id to its
 * configurations by reference name. Name lookups load a missing map by JPQL query, then walk up
 * the business entity descriptor's parents, so a child inherits what it does not redefine under
 * the same reference name. Writes update the reference-name maps and evict id entries through
 * clearFromCache, so the next id lookup rebuilds them. loadCaches rebuilds all four caches
 * together, and suggest reads only the two reference-name maps.
 */
package hu.pridatra.webdp.ejb.screencomponentmanagment;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.AuthorizationUtil;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.exception.ScreenComponentMissingException;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManagerRemote;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager bean for screen component related entities
 */
@Stateless
@Local(value = ScreenComponentManager.class)
@Remote(value = ScreenComponentManagerRemote.class)
public class ScreenComponentManagerBean extends AbstractManager implements ScreenComponentManager {

    /**
     * Used only to log a missing business entity descriptor in getScreenComponentById.
     */
    private static final Logger logger = LoggerFactory.getLogger(ScreenComponentManagerBean.class);

    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    /**
     * Keyed by component id and filled by getScreenComponentById with the copy carrying its
     * configuration set; clearFromCache is how single entries leave it.
     */
    private WebdpCache<String, ScreenComponentEntity<?>> screenComponentByIdCache;

    /**
     * Keyed by configuration id; filled from the configuration sets of components cached by id and
     * from getComponentConfigurationEntity.
     */
    private WebdpCache<String, ComponentConfigurationEntity<?>> componentConfigByIdCache;

    /**
     * Descriptor id to a map of reference name to component.
     * getScreenComponentByNameWithoutInheritence treats any present map as loaded, while
     * getScreenComponentsForBusinessEntity also reloads when the map is empty.
     */
    private WebdpCache<String, Map<String, ScreenComponentEntity>> screenComponentCacheByDescriptorAndRefName;

    /**
     * Component id to a map of reference name to configuration. Each descriptor level's component
     * has its own id, so an overriding child component keeps a separate configuration map.
     */
    private WebdpCache<String, Map<String, ComponentConfigurationEntity>> componentConfigCacheByScreenComponentAndRefName;

    /**
     * Orders components by the declaration position of their type constant, so suggest groups
     * components by type in that order; it needs a non-null type on every component it sorts.
     */
    private static final Comparator<ScreenComponentEntity> componentTypeComparator = new Comparator<ScreenComponentEntity>() {
        @Override
        public int compare(ScreenComponentEntity o1, ScreenComponentEntity o2) {
            Integer typeNumber1 = o1.getType().ordinal();
            Integer typeNumber2 = o2.getType().ordinal();

            return typeNumber1.compareTo(typeNumber2);
        }
    };

    /**
     * Binds the fields to caches by name from the cache manager; every other method reads these
     * fields, so this must run first, which the container does after injection.
     */
    @PostConstruct
    public void init() {
        screenComponentByIdCache = cacheManager.getCache("PageComponentById");
        componentConfigByIdCache = cacheManager.getCache("ComponentConfigById");
        screenComponentCacheByDescriptorAndRefName = cacheManager.getCache("Screen component by descriptor and reference name");
        componentConfigCacheByScreenComponentAndRefName = cacheManager.getCache("Component config by screenComponent and reference name");
    }

    /**
     * Evicts a component from the id cache and, when it was cached, each configuration in that
     * cached copy's set from the configuration id cache. The reference-name maps are left as they
     * are, so callers that change names update those maps themselves.
     */
    private void clearFromCache(String componentId) {
        ScreenComponentEntity<?> screenComponentEntity = screenComponentByIdCache.get(componentId);
        if (screenComponentEntity != null) {
            // remove the cached configurations of this screenComponent
            for (ComponentConfigurationEntity<?> configurationEntity : screenComponentEntity.getConfigurations()) {
                componentConfigByIdCache.remove(configurationEntity.getId());
            }
        }
        screenComponentByIdCache.remove(componentId);
    }

    /**
     * Used directly only to refresh a configuration in getEditComponentConfigurationWithItems; the
     * queries elsewhere go through the inherited helpers.
     */
    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager entityManager;

    /**
     * Validates and saves a screen component
     */
    @Override
    public <T extends ScreenComponentEntity<?>> T saveScreenComponent(T component, MethodExecutionContext executionContext) {
        // perform validation first
        ValidationException validationException = new ValidationException();
        // Each failed check only adds a message, so one thrown exception reports every problem
        // found before the throw below.
        if (StringUtils.isEmpty(component.getReferenceName())) {
            validationException.addValidationMessage("referenceName",
                    "wdp/ModuleSpecificEntity/referenceName", "wdp/error_no_key");
        }
        if (StringUtils.isEmpty(component.getDisplayNameUniv())) {
            validationException.addValidationMessage("displayNameUniv",
                    "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/error_no_nameuniv");
        }
        if (component.getType() == null) {
            validationException.addValidationMessage("type",
                    "wdp/ScreenComponentEntity/type", "wdp/error_no_component_type");
        }
        // The duplicate check runs only for new components (empty id) and only on the component's
        // own descriptor. A child descriptor may therefore reuse an ancestor's reference name,
        // which is how getScreenComponentByName overrides work.
        if (StringUtils.isNotEmpty(component.getReferenceName()) &&
                StringUtils.isEmpty(component.getId()) &&
                getScreenComponentByNameWithoutInheritence(component.getReferenceName(), component.getBusinessEntityDescriptor()) != null) {
            validationException.addValidationMessage("referenceName",
                    "wdp/ModuleSpecificEntity/referenceName", "wdp/error_compname_already_exists");
        }

        // do not allow to save two summary components for a business entity or one of its ancestors
        // (only checked when the component is marked as summary component)
        if (component instanceof EditComponentEntity) {
            // The lookup covers this descriptor and its ancestors, and a match with the same
            // reference name counts as the same component. Example: the parent has summary
            // component "detail"; saving a child summary "detail" passes, while a child summary
            // "other" is rejected.
            if (((EditComponentEntity) component).getSummaryComponent()) {
                EditComponentEntity summaryComponent = getSummaryComponentForBusinessEntity(component.getBusinessEntityDescriptor().getId());
                if (summaryComponent != null && !component.getReferenceName().equals(summaryComponent.getReferenceName())) {
                    validationException.addValidationMessage("summaryComponent",
                            "wdp/ModuleSpecificEntity/summaryComponent", "wdp/error_summary_component");
                }
            }
        }

        validationException.throwThis();

        //Don't let to save the sort fields if showResultCount is false
        if(component instanceof ListComponentEntity){
            ListComponentEntity listComponent = (ListComponentEntity)component;
            if(!Boolean.TRUE.equals(listComponent.getShowResultCount()) &&
                (listComponent.getDefaultSortField() != null || listComponent.getDefaultSortDirection() != null)){
               listComponent.setDefaultSortField(null);
               listComponent.setDefaultSortDirection(null);
            }
        } else if (component instanceof GridComponentEntity){
            // Same rule for grid components, which carry their own copies of these properties.
            GridComponentEntity listComponent = (GridComponentEntity)component;
            if(!Boolean.TRUE.equals(listComponent.getShowResultCount()) &&
                    (listComponent.getDefaultSortField() != null || listComponent.getDefaultSortDirection() != null)){
                listComponent.setDefaultSortField(null);
                listComponent.setDefaultSortDirection(null);
            }
        }


        // The saved instance returned here, not the argument, is what goes into the caches below.
        T savedComponent = save(component, executionContext);

        // Creates the descriptor's map when absent, then puts or replaces the entry under the
        // saved reference name, so later name lookups on this descriptor see the saved state
        // without a query.
        if (screenComponentCacheByDescriptorAndRefName.get(savedComponent.getBusinessEntityDescriptor().getId()) == null) {
            screenComponentCacheByDescriptorAndRefName.put(savedComponent.getBusinessEntityDescriptor().getId(), new HashMap<String, ScreenComponentEntity>());
        }
        screenComponentCacheByDescriptorAndRefName.get(savedComponent.getBusinessEntityDescriptor().getId()).put(savedComponent.getReferenceName(), savedComponent);

        // Evicting by id makes the next getScreenComponentById re-query the component and rebuild
        // its configuration set.
        clearFromCache(savedComponent.getId());

        return savedComponent;
    }

    /**
     * Returns the summary component of the given business entity or, if it has none, of its nearest ancestor.
     *
     * @param descriptorId id of the business entity descriptor
     * @return the summary component or null
     */
    public EditComponentEntity getSummaryComponentForBusinessEntity(String descriptorId) {
        // look for the summary component on the current level, then go up the parent hierarchy

        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(descriptorId);
        // Each call uses onlyCurrentLevel=true, so every pass of the loop checks exactly one level
        // and the nearest level with a TRUE summary flag wins.
        List<ScreenComponentEntity> screenComponents = getScreenComponentsForBusinessEntity(descriptor, true);
        while (true) {
            for (ScreenComponentEntity<?> component : screenComponents) {
                if (component instanceof EditComponentEntity && Boolean.TRUE.equals(((EditComponentEntity) component).getSummaryComponent())) {
                    return (EditComponentEntity) component;
                }
            }
            // The list is a fresh ArrayList built by getScreenComponentsForBusinessEntity, so
            // clearing it touches no cache.
            screenComponents.clear();

            // Reaching a descriptor without a parent ends the loop, and null is returned when no
            // level had a summary component.
            if (descriptor.getParent() == null) {
                descriptor = null;
            } else {
                descriptor = descriptor.getParent();
                screenComponents = getScreenComponentsForBusinessEntity(descriptor, true);
            }
            if (descriptor == null) {
                break;
            }
        }
        return null;
    }

    /**
     * Returns a component by name, if it cannot find the component for the given descriptor searches the component in the ancestors
     *
     * @param name                    component name
     * @param businessEntityDescriptor descriptor to get the entity type for
     */
    @Override
    public <T extends ScreenComponentEntity<?>> T getScreenComponentByName(String name,
                                                                           BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor, "descriptor must be not null!");
        Assert.notNull(name, "ruleRerenceName must be not null!");

        // The descriptor's own level is checked first; ancestors are searched only on a miss.
        ScreenComponentEntity ret = getScreenComponentByNameWithoutInheritence(name, businessEntityDescriptor);

        if (ret == null && businessEntityDescriptor.getParent() != null) {
            // Each ancestor is reloaded by id through the business entity manager, and the
            // reloaded descriptor's parent drives the next step. Example: chain C→B→A with the
            // name only on A: C misses, B misses, A returns its component.
            BusinessEntityDescriptor tmpDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptor.getParent().getId());
            while (tmpDescriptor != null) {
                ret = getScreenComponentByNameWithoutInheritence(name, tmpDescriptor);
                if (ret != null) {
                    return (T) ret;
                }
                if (tmpDescriptor.getParent() == null) {
                    tmpDescriptor = null;
                } else {
                    tmpDescriptor = businessEntityManager.getBusinessEntityById(tmpDescriptor.getParent().getId());
                }
            }
        } else {
            // Reached on a direct hit, or on a miss when the descriptor has no parent, in which
            // case ret is null.
            return (T) ret;
        }

        // Reached only after every ancestor missed, so this returns null.
        return (T) ret;
    }

    /**
     * Returns a component by name defined directly on the given descriptor, without looking at its ancestors.
     */
    private <T extends ScreenComponentEntity<?>> T getScreenComponentByNameWithoutInheritence(String name,
                                                                                              BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor, "descriptor must be not null!");
        // Stricter than the public method's notNull check: an empty name passes that check but is
        // rejected here.
        Assert.hasText(name, "name is null or has zero length!");
        String businessEntityDescriptorId = businessEntityDescriptor.getId();
        Map<String, ScreenComponentEntity> componentEntityMap = screenComponentCacheByDescriptorAndRefName.get(businessEntityDescriptorId);
        // Only a missing map triggers the query. An empty map left by an earlier load counts as
        // loaded, so a descriptor without components is not queried again.
        if (componentEntityMap == null) {
            loadScreenComponentsToCache(businessEntityDescriptorId);
            componentEntityMap = screenComponentCacheByDescriptorAndRefName.get(businessEntityDescriptorId);

        }
        if (componentEntityMap != null && componentEntityMap.containsKey(name)) {
            return (T) componentEntityMap.get(name);
        }
        return null;
    }

    public <T extends ComponentConfigurationEntity<?>> T getComponentConfigByName(String name, ScreenComponentEntity<T> screenComponentEntity) {
        Assert.notNull(screenComponentEntity, "screenComponentEntity must be not null!");
        Assert.notNull(name, "ruleRerenceName must be not null!");

        T ret = getComponentConfigByNameWithoutInheritence(name, screenComponentEntity);

        // Ancestors are searched through the component with the same reference name on the parent
        // descriptor, since each override has its own configurations.
        if (ret == null && screenComponentEntity.getBusinessEntityDescriptor().getParent() != null) {
            // getScreenComponentByName also searches the parent's ancestors, so tmpComponent may
            // sit several levels up. The next step then starts from that component's own
            // descriptor parent.
            ScreenComponentEntity<T> tmpComponent = getScreenComponentByName(screenComponentEntity.getReferenceName(),
                    screenComponentEntity.getBusinessEntityDescriptor().getParent());
            while (tmpComponent != null) {
                ret = (T) getComponentConfigByNameWithoutInheritence(name, tmpComponent);
                if (ret != null) {
                    return ret;
                }
                // The walk ends at a component whose descriptor has no parent, or when no ancestor
                // defines a component of that name.
                if (tmpComponent.getBusinessEntityDescriptor().getParent() == null) {
                    tmpComponent = null;
                } else {
                    tmpComponent = getScreenComponentByName(screenComponentEntity.getReferenceName(), tmpComponent.getBusinessEntityDescriptor().getParent());
                }
            }
        } else {
            return ret;
        }

        return ret;
    }

    private <T extends ComponentConfigurationEntity<?>> T getComponentConfigByNameWithoutInheritence(String name, ScreenComponentEntity<?> screenComponentEntity) {
        Assert.notNull(screenComponentEntity, "screenComponentEntity must be not null!");
        Assert.notNull(name, "ruleRerenceName must be not null!");
        // Keyed by the component id, so the name is resolved only against this exact component's
        // configurations.
        String componentId = screenComponentEntity.getId();
        Map<String, ComponentConfigurationEntity> configurationEntityMap = componentConfigCacheByScreenComponentAndRefName.get(componentId);
        if (configurationEntityMap == null) {
            loadConfigurationsToCache(componentId);
            configurationEntityMap = componentConfigCacheByScreenComponentAndRefName.get(componentId);
        }
        if (configurationEntityMap != null && configurationEntityMap.containsKey(name)) {
            return (T) configurationEntityMap.get(name);
        }
        return null;
    }

    private void loadScreenComponentsToCache(String businessEntityDescriptorId) {
        // COMMIT flush mode is set only around the query, so pending changes in the persistence
        // context need not be flushed before the select. The previous mode is then restored.
        FlushModeType flushMode = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        Map<String, ScreenComponentEntity> componentMap = new HashMap<String, ScreenComponentEntity>();
        List<ScreenComponentEntity> components = runJPQLQuery("select c from " +
                ScreenComponentEntity.class.getSimpleName() +
                " c where c.businessEntityDescriptor.id = ?1", ScreenComponentEntity.class, businessEntityDescriptorId);
        for (ScreenComponentEntity entity : components) {
            // Keyed by reference name; if two rows shared a name, the later one in the result
            // would replace the earlier.
            componentMap.put(entity.getReferenceName(), entity);
        }
        // The map is stored even when empty, marking this descriptor as loaded for lookups that
        // test only for null.
        screenComponentCacheByDescriptorAndRefName.put(businessEntityDescriptorId, componentMap);
        getEntityManager().setFlushMode(flushMode);
    }

    private void loadConfigurationsToCache(String componentId) {
        // Same flush mode handling as loadScreenComponentsToCache, here for a component's
        // configurations.
        FlushModeType flushMode = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        Map<String, ComponentConfigurationEntity> configurationMap = new HashMap<String, ComponentConfigurationEntity>();
        List<ComponentConfigurationEntity> configurations = runJPQLQuery("select c from " +
                ComponentConfigurationEntity.class.getSimpleName() +
                " c where c.component.id = ?1", ComponentConfigurationEntity.class, componentId);
        for (ComponentConfigurationEntity configuration : configurations) {
            configurationMap.put(configuration.getReferenceName(), configuration);
        }
        // Stored even when empty, so getComponentConfigByNameWithoutInheritence and
        // getComponentConfigurations do not query this component again.
        componentConfigCacheByScreenComponentAndRefName.put(componentId, configurationMap);
        getEntityManager().setFlushMode(flushMode);
    }

    @Override
    public <T extends ScreenComponentEntity> T getScreenComponentById(String id, Class<T> componentClass) {
        // Callers of this overload may receive the cached copy.
        return getScreenComponentById(id, componentClass, true);
    }

    /**
     * @param id             componentID
     * @param componentClass entity class that can be a descendant of {@link ScreenComponentEntity} class
     * @param useCache       whether the cached component may be returned
     */
    @SuppressWarnings(value = "unchecked")
    public <T extends ScreenComponentEntity> T getScreenComponentById(String id, Class<T> componentClass, boolean useCache) {

        T screenComponent;
        // The cache is consulted only when useCache is true, and the assignment inside the
        // condition keeps the cached value on a hit. With useCache false the fresh result still
        // replaces the cache entry at the end.
        if (!useCache || (screenComponent = (T) screenComponentByIdCache.get(id)) == null) {

            // the descriptor is fetched in the query, the configurations are loaded separately
            screenComponent = (T) runJPQLQueryWithSingleResult("select sc from " +
                    componentClass.getSimpleName() +
                    " sc INNER JOIN FETCH sc.businessEntityDescriptor where sc.id = ?", componentClass, id);
            // A missing id raises ScreenComponentMissingException instead of returning null.
            if(screenComponent == null) {
                throw new ScreenComponentMissingException(id);
            }
            
            //check
            if (screenComponent.getBusinessEntityDescriptor().getId() == null) {
                // The exception is created and caught at once only so the log entry carries the
                // stack trace of this call; the lookup then carries on.
                try {
                    throw new RuntimeException("");
                } catch (RuntimeException e) {
                    logger.error("1: Cannot fetch the associated businessEntityDescriptor of " + componentClass.getSimpleName()+ " (id=" + id + ")", e);
                }
            }
            
            if (EditComponentEntity.class.isAssignableFrom(componentClass)) {
                // Edit configurations are fetched with their items and each item's configuration
                // in one query; distinct drops the repeated configuration rows produced by joining
                // items.
                List<EditComponentConfigurationEntity> configurations = runJPQLQuery("select distinct conf from EditComponentConfigurationEntity conf LEFT JOIN FETCH conf.configurationItems confItem LEFT JOIN FETCH confItem.configuration where conf.component = ?", EditComponentConfigurationEntity.class, screenComponent);
                // The configuration set is placed on the copy returned by copyEntity, not on the
                // queried instance, and that copy is what gets cached and returned.
                screenComponent = (T) businessEntityManager.copyEntity(screenComponent);
                screenComponent.setConfigurations(new HashSet<ComponentConfigurationEntity<?>>(configurations));
            } else {
            	List<ComponentConfigurationEntity> configurations = runJPQLQuery("select conf from "+ComponentConfigurationEntity.class.getSimpleName()+" conf where conf.component = ?", ComponentConfigurationEntity.class, screenComponent);
            	screenComponent = (T) businessEntityManager.copyEntity(screenComponent);
            	screenComponent.setConfigurations(new HashSet<>(configurations));
            }

            //check again
            if (screenComponent.getBusinessEntityDescriptor().getId() == null) {
                try {
                    throw new RuntimeException("");
                } catch (RuntimeException e) {
                    logger.error("2: Cannot fetch the associated businessEntityDescriptor of " + componentClass.getSimpleName() + " (id=" + id + ")", e);
                }
            }
            
            // Each configuration of the cached copy also enters the configuration id cache.
            // clearFromCache later finds them through this same set.
            screenComponentByIdCache.put(id, screenComponent);
            Set<ComponentConfigurationEntity> configurations =  screenComponent.getConfigurations();

            for (ComponentConfigurationEntity configuration : configurations) {
                componentConfigByIdCache.put(configuration.getId(), configuration);
            }
        }
        return screenComponent;
    }

    /**
     *
     * @param id            componentID
     * @param screenComponentClass          class of the screenComponent
     */
    public <T extends ScreenComponentEntity<?>> T getScreenComponentToSmartBuilder(String id, Class<T> screenComponentClass) {
        // Skips the caches entirely and sets no configuration set; the LEFT fetch join returns the
        // component even when it has no descriptor.
        Assert.notNull(id, "id must be not null!");
        Assert.notNull(screenComponentClass, "screenComponentClass must be not null!");
        StringBuilder query = new StringBuilder("SELECT edit FROM ");
        query.append(screenComponentClass.getSimpleName());
        query.append(" edit ");
        query.append(" LEFT JOIN FETCH edit.businessEntityDescriptor be ");
        query.append(" where edit.id = ?");
        return runJPQLQueryWithSingleResult( query.toString(), screenComponentClass, id);
    }

    @Override
    public List<ScreenComponentEntity> getAllScreenComponents() {
        // Unlike most lookups here, this reads through the inherited findAll and leaves the caches
        // alone.
        return findAll(ScreenComponentEntity.class);
    }

    private List<ScreenComponentEntity> getAllScreenComponentsWithDescriptors() {
        // The fetch join loads each component's descriptor in the same query, so loadCaches can
        // read descriptor ids without further lookups.
        return runJPQLQuery("select sc from ScreenComponentEntity sc left join fetch sc.businessEntityDescriptor", ScreenComponentEntity.class);
    }

    private List<ComponentConfigurationEntity> getAllComponentConfigsWithComponents () {
        // Fetches each configuration's component and that component's descriptor together, for
        // grouping by component id in loadCaches.
        return runJPQLQuery("select cc from ComponentConfigurationEntity cc join fetch cc.component sc left join fetch sc.businessEntityDescriptor", ComponentConfigurationEntity.class);
    }

    /**
     * Returns every screenComponent of a BusinessEntity and its parent entities' screenComponents
     *
     * @param onlyCurrentLevel returns components for the current level only, do not search for parents
     */
    @Override
    public List<ScreenComponentEntity> getScreenComponentsForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, boolean onlyCurrentLevel) {
        // A child's entries are added first and a reference name is taken only the first time, so
        // child overrides hide ancestor components of the same name. Example: child "edit", parent
        // "edit" and "list" yield the child's "edit" and the parent's "list". The HashMap gives no
        // particular order.
        Map<String, ScreenComponentEntity> refNameMap = Maps.newHashMap();
        Assert.notNull(businessEntityDescriptor, "businessEntity must be not null!");
        // Reloading the descriptor by id makes its getParent chain the manager's, matching the
        // reloads further up.
        BusinessEntityDescriptor tmpDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptor.getId());
        // An empty map is also reloaded here, so descriptors without components are queried on
        // each call that reaches them.
        if (CollectionUtils.isEmpty(screenComponentCacheByDescriptorAndRefName.get(tmpDescriptor.getId()))) {
            loadScreenComponentsToCache(tmpDescriptor.getId());
        }
        while (tmpDescriptor != null) {
            String tmpDescriptorId = tmpDescriptor.getId();
            if (screenComponentCacheByDescriptorAndRefName.get(tmpDescriptorId) != null) {
                for (ScreenComponentEntity entity : screenComponentCacheByDescriptorAndRefName.get(tmpDescriptorId).values()) {
                    if (!refNameMap.containsKey(entity.getReferenceName())) {
                        refNameMap.put(entity.getReferenceName(), entity);
                    }
                }
            }
            // With onlyCurrentLevel true, the loop stops after the first level even when parents
            // exist.
            if (tmpDescriptor.getParent() == null || onlyCurrentLevel) {
                break;
            } else {
                tmpDescriptor = businessEntityManager.getBusinessEntityById(tmpDescriptor.getParent().getId());
            }
            // The next level's map is loaded before the loop reads it at the top.
            if (CollectionUtils.isEmpty(screenComponentCacheByDescriptorAndRefName.get(tmpDescriptor.getId()))) {
                loadScreenComponentsToCache(tmpDescriptor.getId());
            }
        }
        return new ArrayList<ScreenComponentEntity>(refNameMap.values());
    }

    public List<ScreenComponentEntity> getAuthorizedScreenComponentsForBusinessEntity(Long userId, final BusinessEntityDescriptor businessEntityDescriptor, final boolean onlyCurrentLevel) {
        // The component list reaches AuthorizationUtil through this provider, which gives the same
        // result as getScreenComponentsForBusinessEntity; which entries survive is decided there.
        return AuthorizationUtil.authorizeEntities(userId, ModuleUtils.getModulAndEntityUrlForEntity(ScreenComponentEntity.class), new AuthorizationUtil.EntityProvider() {
            public Collection getEntities() {
                return getScreenComponentsForBusinessEntity(businessEntityDescriptor, onlyCurrentLevel);
            }
        }, userAuthorizationManager);
    }

    /**
     * This method returns the component configuration of the given id. No authorization is done.
     *
     * @param id the id of the configuration to fetch
     * @return the configuration
     */
    public ComponentConfigurationEntity<?> getComponentConfigurationEntity(String id) {
        return getComponentConfigurationEntity(id, true);
    }

    /**
     * This method returns the component configuration of the given id. No authorization is done.
     *
     * @param id the id of the configuration to fetch
     * @return the configuration
     */
    public ComponentConfigurationEntity<?> getComponentConfigurationEntity(String id, boolean useCache) {
        // The cache is read first even when useCache is false. With useCache false, a fresh find
        // result is returned and not written back.
        ComponentConfigurationEntity<?> result = componentConfigByIdCache.get(id);
        if (result == null || !useCache) {
            result = find(ComponentConfigurationEntity.class, id);
            if(useCache) {
                // A cache miss with useCache true stores the freshly found configuration for later
                // calls.
                componentConfigByIdCache.put(id, result);
            }
        }
        return result;
    }

    @Override
    public void deleteScreenComponent(ScreenComponentEntity<?> component, MethodExecutionContext executionContext) {
        //the quick edit component cannot be deleted
        if (component instanceof EditComponentEntity && !component.getOverwritten()) {
            EditComponentEntity quickEditComponent = getQuickEditComponent(component.getBusinessEntityDescriptor().getId());
            if (quickEditComponent != null && quickEditComponent.getId().equals(component.getId())) {
                ValidationException validationException = new ValidationException();
                validationException.addValidationMessage(null, null, "wdp/error_quick_edit_component");
                validationException.throwThis();
            }
        }

        // The configuration set comes from the cached copy built by getScreenComponentById, which
        // loaded the configurations by query. Each one is deleted through
        // deleteComponentConfiguration, which also clears its cache entries.
        ScreenComponentEntity<?> componentFromCache = getScreenComponentById(component.getId(), component.getClass());
        if (componentFromCache.getConfigurations() != null) {
            for (ComponentConfigurationEntity<?> configuration : componentFromCache.getConfigurations()) {
                deleteComponentConfiguration(configuration, executionContext);
            }
        }

        // Cache entries are removed before the entity itself is deleted: the id cache entry, its
        // configurations' id entries and the reference-name entry on the descriptor's map.
        clearFromCache(component.getId());
        if (screenComponentCacheByDescriptorAndRefName.get(component.getBusinessEntityDescriptor().getId()) != null) {
            screenComponentCacheByDescriptorAndRefName.get(component.getBusinessEntityDescriptor().getId()).remove(component.getReferenceName());
        }
        delete(component, executionContext);

    }

    @Override
    public <T extends ComponentConfigurationEntity<?>> T saveComponentConfiguration(T configuration, MethodExecutionContext executionContext) {
        ValidationException validationException = new ValidationException();
        // As in saveScreenComponent, messages are collected so that all failures are thrown
        // together.
        if (configuration.getComponent() == null) {
            validationException.addValidationMessage("component",
                    "wdp/component", "wdp/error_no_component");
        }
        if (configuration.getDisplayNameUniv() == null) {
            validationException.addValidationMessage("displayNameUniv",
                    "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/error_no_name");
        }
        // Uniqueness is checked within the component and only against configurations of the same
        // runtime class, since the entity name comes from configuration.getClass().
        List<ComponentConfigurationEntity> entitiesWithSameKey = runJPQLQuery("select c from " +
                configuration.getClass().getSimpleName() +
                " c where c.component = ? and c.referenceName = ?", ComponentConfigurationEntity.class,
                configuration.getComponent(), configuration.getReferenceName());

        // A clash is reported when any row exists and the configuration is new, or its id differs
        // from the first row's. Example: re-saving configuration X under its own name finds only X
        // and passes.
        if ((CollectionUtils.isNotEmpty(entitiesWithSameKey) &&
                (configuration.getId() == null || !configuration.getId().equals(entitiesWithSameKey.get(0).getId())))) {
            validationException.addValidationMessage(null, null, "wdp/referenceNameError");
        }
        validationException.throwThis();

        T savedConfiguration = save(configuration, executionContext);

        // Evicting the component makes its cached configuration set reload on the next id lookup.
        // The configuration's own id entry is dropped as well.
        clearFromCache(configuration.getComponent().getId());
        componentConfigByIdCache.remove(configuration.getId());
        Map<String, ComponentConfigurationEntity> cache = componentConfigCacheByScreenComponentAndRefName.get(savedConfiguration.getComponent().getId());
        // A map created here is not yet in the cache, which is why it is put back below after the
        // entry is added.
        if (cache == null) {
            cache = new HashMap<String, ComponentConfigurationEntity>();
        }
        cache.put(savedConfiguration.getReferenceName(), savedConfiguration);
        componentConfigCacheByScreenComponentAndRefName.put(savedConfiguration.getComponent().getId(), cache);

        return savedConfiguration;
    }

    @Override
    public void deleteComponentConfiguration(ComponentConfigurationEntity<?> configuration, MethodExecutionContext executionContext) {
        // Same eviction as on save, done before the entity is deleted.
        clearFromCache(configuration.getComponent().getId());
        componentConfigByIdCache.remove(configuration.getId());
        Map<String, ComponentConfigurationEntity> cache = componentConfigCacheByScreenComponentAndRefName.get(configuration.getComponent().getId());
        if (cache != null) {
            cache.remove(configuration.getReferenceName());
            // The map is written back after removing the entry, so the cache holds the updated map
            // whether or not get returned a shared instance.
            componentConfigCacheByScreenComponentAndRefName.put(configuration.getComponent().getId(), cache);
        }
        delete(configuration, executionContext);
    }

    /**
     * Returns the list of EditComponentConfigurationEntity objects for the editComponent.
     * Authorization is not done at this point.
     *
     * @param editComponent the component for which the configurations should be listed
     * @return list of EditComponentConfigurationEntity objects for the component
     */
    @Override
    public List<EditComponentConfigurationEntity> getEditComponentConfigurations(EditComponentEntity editComponent) {
        // Uses the inherited walk below, so configurations defined on the same-named component of
        // ancestor descriptors are included.
        return getComponentConfigurations(editComponent);
    }

    public List<EditComponentConfigurationEntity> getAuthorizedEditComponentConfigurations(final EditComponentEntity editComponent, Long userId) {
        // Configurations reach AuthorizationUtil through the provider; filtering by the user's
        // rights happens there.
        return AuthorizationUtil.authorizeEntities(userId, ModuleUtils.getModulAndEntityUrlForEntity(EditComponentConfigurationEntity.class), new AuthorizationUtil.EntityProvider<EditComponentConfigurationEntity>() {
            public Collection<EditComponentConfigurationEntity> getEntities() {
                return getEditComponentConfigurations(editComponent);
            }
        }, userAuthorizationManager);
    }

    private <T extends ComponentConfigurationEntity<?>> List<T> getComponentConfigurations(ScreenComponentEntity<T> component) {
        // Walks child to ancestors, keeping only the first configuration for each reference name,
        // so a component's own configurations hide inherited ones with the same name.
        Map<String, T> refNameMap = Maps.newHashMap();
        Assert.notNull(component, "component must be not null!");
        ScreenComponentEntity<T> tmpComponent = component;
        while (tmpComponent != null) {
            String tmpComponentId = tmpComponent.getId();
            // Only a missing map triggers loading; an empty stored map counts as loaded.
            if (componentConfigCacheByScreenComponentAndRefName.get(tmpComponentId) == null) {
                loadConfigurationsToCache(tmpComponentId);
            }
            Map<String, ComponentConfigurationEntity> configsMap = componentConfigCacheByScreenComponentAndRefName.get(tmpComponentId);
            if (configsMap != null) {
                for (ComponentConfigurationEntity entity : configsMap.values()) {
                    if (!refNameMap.containsKey(entity.getReferenceName())) {
                        refNameMap.put(entity.getReferenceName(), (T) entity);
                    }
                }
            }
            if (tmpComponent.getBusinessEntityDescriptor().getParent() == null) {
                break;
            } else {
                // getScreenComponentByName may skip levels that lack the name. The walk ends when
                // it returns null or reaches a descriptor with no parent.
                tmpComponent = getScreenComponentByName(tmpComponent.getReferenceName(), tmpComponent.getBusinessEntityDescriptor().getParent());
            }
        }
        return new ArrayList<T>(refNameMap.values());
    }

    @Override
    public EditComponentConfigurationEntity getEditComponentConfigurationWithItems(String configurationId) {
        // Fetches the configuration together with its component and that component's descriptor,
        // read fresh from the database rather than the caches.
        EditComponentConfigurationEntity configuration =
                (EditComponentConfigurationEntity) runJPQLQueryWithSingleResult("select config from EditComponentConfigurationEntity config INNER JOIN FETCH config.component comp INNER JOIN FETCH comp.businessEntityDescriptor bEntity where config.id = ?", EditComponentConfigurationEntity.class, configurationId);

        // Items are queried by configuration id separately from the configuration itself.
        List<EditComponentConfigurationItemEntity> confItems = runJPQLQuery("select ci from EditComponentConfigurationItemEntity ci where ci.configuration.id = ?", EditComponentConfigurationItemEntity.class, configurationId);

        //refresh only when there are no items, otherwise add the loaded items to the configuration
        if (confItems.isEmpty()) {
            entityManager.refresh(configuration);
        } else {
            for (EditComponentConfigurationItemEntity item : confItems) {
                // Adds each loaded item to the configuration's own item collection, which must
                // therefore not be null.
                configuration.getConfigurationItems().add(item);
            }
        }

        return configuration;
    }

    public EditComponentConfigurationItemEntity saveEditComponentConfigurationItem(EditComponentConfigurationItemEntity entity, MethodExecutionContext executionContext) {
        // Evicts the owning component so its cached copy, which holds configurations with their
        // items, is rebuilt with the saved item. The item needs a configuration with a component
        // set.
        EditComponentConfigurationItemEntity savedConfigItem = save(entity, executionContext);
        clearFromCache(entity.getConfiguration().getComponent().getId());
        return savedConfigItem;
    }

    public void deleteEditComponentConfigurationItem(EditComponentConfigurationItemEntity entity, MethodExecutionContext executionContext) {
        // The configuration cascades to its items: the item leaves its set too, else the flush
        // would persist it again. The configuration's component is evicted after deletion, so its
        // cached configuration set and items are reloaded on the next id lookup.
        find(EditComponentConfigurationEntity.class, entity.getConfiguration().getId()).getConfigurationItems().remove(entity);
        delete(entity, executionContext);
        clearFromCache(entity.getConfiguration().getComponent().getId());
    }

    public List<EditComponentConfigurationItemEntity> getEditComponentConfigurationItems(String configurationId) {
        // Reads straight from the database; the item's configuration is fetched in the same query.
        return runJPQLQuery("select item from EditComponentConfigurationItemEntity item INNER JOIN FETCH item.configuration where item.configuration.id = ?", EditComponentConfigurationItemEntity.class, configurationId);
    }

    @Override
    public List<EditComponentConfigurationItemEntity> getEditComponentConfigurationItems(String componentId, String configurationId) {
        // Served from the component id cache, whose edit configurations were loaded with their
        // items. Returns a new list of the matching configuration's items, or null when no
        // configuration has that id.
        EditComponentEntity editComponent = getScreenComponentById(componentId, EditComponentEntity.class);
        for (EditComponentConfigurationEntity conf : editComponent.getConfigurations()) {
            if (conf.getId().equals(configurationId)) {
                return new ArrayList<EditComponentConfigurationItemEntity>(conf.getConfigurationItems());
            }
        }
        return null;
    }

    @Override
    public void entityFilterChanged(String filterId) {
        // List and grid components whose primary filter is this one are evicted by id, so their
        // next lookup reloads with the changed filter. The reference-name maps are not touched.
        List<ListComponentEntity> listComponents = runJPQLQuery("select l from ListComponentEntity l where l.primaryFilter.id = ?", ListComponentEntity.class, filterId);
        for (ListComponentEntity listComponentEntity : listComponents) {
            clearFromCache(listComponentEntity.getId());
        }
        List<GridComponentEntity> gridComponents = runJPQLQuery("select l from GridComponentEntity l where l.primaryFilter.id = ?", GridComponentEntity.class, filterId);
        for (GridComponentEntity gridComponentEntity : gridComponents) {
            clearFromCache(gridComponentEntity.getId());
        }
    }

    @Override
    public void deleteComponentsByDescriptor(BusinessEntityDescriptor descriptor, MethodExecutionContext executionContext) {
        List<ScreenComponentEntity> screenComponentEntities = runJPQLQuery(
                "select sc from ScreenComponentEntity sc where businessEntityDescriptor=?", ScreenComponentEntity.class, descriptor);
        for (ScreenComponentEntity<?> screenComponentEntity : screenComponentEntities) {
            deleteScreenComponent(screenComponentEntity, executionContext);
        }
    }

    public EditComponentEntity getQuickEditComponent(String businessEntityDescriptorId) {
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        Assert.notNull(descriptor, "descriptor must be not null!");
        // A name set on the descriptor itself is used as is; only an empty name starts the walk up
        // through getParent.
        String quickEditComponentName = descriptor.getQuickEditComponent();

        BusinessEntityDescriptor parentDescriptor = descriptor;
        if (StringUtils.isEmpty(quickEditComponentName)) {
            parentDescriptor = descriptor.getParent();
            quickEditComponentName = parentDescriptor != null ? parentDescriptor.getQuickEditComponent() : quickEditComponentName;
            // Stops at the nearest ancestor with a non-empty name. Example: child empty, parent
            // empty, grandparent "quick" gives parentDescriptor = grandparent. The component is
            // then looked up by name on that descriptor and its ancestors.
            while (StringUtils.isEmpty(quickEditComponentName) && parentDescriptor != null) {
                parentDescriptor = parentDescriptor.getParent();
                quickEditComponentName = parentDescriptor != null ? parentDescriptor.getQuickEditComponent() : quickEditComponentName;
            }
        }
        if (StringUtils.isNotEmpty(quickEditComponentName)) {
            return (EditComponentEntity) getScreenComponentByName(quickEditComponentName, parentDescriptor);
        }
        // Null when no descriptor in the chain names a quick edit component.
        return null;
    }

    @Override
    public void loadCaches() {
        WebdpCacheLoader cacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                // Both queries run and the new maps are built before any cache is cleared, so a
                // failing query leaves the current caches in place.
                List<ScreenComponentEntity> allWithDescriptor = getAllScreenComponentsWithDescriptors();
                List<ComponentConfigurationEntity> componentConfigs = getAllComponentConfigsWithComponents();
                Map<String, Map<String, ScreenComponentEntity>> screenComponentCacheByDescriptorAndRefNameCache = Maps.newHashMap();

                for(ScreenComponentEntity entity : allWithDescriptor){
                    String descriptorId = entity.getBusinessEntityDescriptor().getId();
                    if (screenComponentCacheByDescriptorAndRefNameCache.get(descriptorId) == null) {
                        screenComponentCacheByDescriptorAndRefNameCache.put(descriptorId, new HashMap<String, ScreenComponentEntity>());
                    }
                    screenComponentCacheByDescriptorAndRefNameCache.get(descriptorId).put(entity.getReferenceName(), entity);
                }

                Map<String, Map<String, ComponentConfigurationEntity>> componentConfigCacheByScreenComponentAndRefNameCache = Maps.newHashMap();
                for(ComponentConfigurationEntity entity : componentConfigs){
                    String componentId = entity.getComponent().getId();
                    if (componentConfigCacheByScreenComponentAndRefNameCache.get(componentId) == null) {
                        componentConfigCacheByScreenComponentAndRefNameCache.put(componentId, new HashMap<String, ComponentConfigurationEntity>());
                    }
                    componentConfigCacheByScreenComponentAndRefNameCache.get(componentId).put(entity.getReferenceName(), entity);
                }

                // The id caches are emptied and left to refill lazily through
                // getScreenComponentById and getComponentConfigurationEntity.
                screenComponentByIdCache.clear();
                componentConfigByIdCache.clear();
                screenComponentCacheByDescriptorAndRefName.clear();
                componentConfigCacheByScreenComponentAndRefName.clear();
                screenComponentCacheByDescriptorAndRefName.putAll(screenComponentCacheByDescriptorAndRefNameCache);
                componentConfigCacheByScreenComponentAndRefName.putAll(componentConfigCacheByScreenComponentAndRefNameCache);
            }

        };
        // The loader is registered only on the descriptor reference-name cache, then run once now
        // to fill both maps.
        screenComponentCacheByDescriptorAndRefName.setCacheLoader(cacheLoader);
        cacheLoader.load();
    }

    @Override
    public Iterable<Suggestion> suggest(SearchInfo info) {
        List<ScreenComponentEntity> screenComponentCahce = Lists.newArrayList();
        // Only maps already in the cache are read, so components of descriptors that have not been
        // loaded or filled by loadCaches are not suggested.
        for (Map<String, ScreenComponentEntity> cache : screenComponentCacheByDescriptorAndRefName.values()) {
            screenComponentCahce.addAll(cache.values());
        }
        // Collections.sort is stable, so components of the same type keep the order in which they
        // were gathered from the maps.
        Collections.sort(screenComponentCahce, componentTypeComparator);

        List<ComponentConfigurationEntity> configurationCahce = Lists.newArrayList();
        for (Map<String, ComponentConfigurationEntity> cache : componentConfigCacheByScreenComponentAndRefName.values()) {
            configurationCahce.addAll(cache.values());
        }

        Iterable<Suggestion> screenComponents
                = SearchUtils.convertBusinessEntitiesToSuggestions(screenComponentCahce, info);

        Iterable<Suggestion> configurations
                = SearchUtils.convertBusinessEntitiesToSuggestions(configurationCahce, info);

        // Configuration suggestions come before component suggestions in the result; the
        // configurations are not sorted.
        return Iterables.concat(configurations, screenComponents);
    }

}
