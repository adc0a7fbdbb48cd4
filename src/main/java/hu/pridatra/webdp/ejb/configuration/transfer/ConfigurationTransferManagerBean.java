/*
 * Exports the whole configuration as a zip of XML files, imports such a zip back into the
 * database, and searches the collected configuration for references to a given rule. Export and
 * rule search take the same path: resetCache fills the per-descriptor maps, relation walkers
 * (business-module, system-level and injected module-specific ones) call back into this bean as
 * their Repository to collect related entities, and groupEntitiesByType files those entities per
 * module and per runtime class. Import parses every XML entry and orders the types with
 * ConfigurationTypeLoadOrderComparator and topological sorters. It can then delete existing data
 * in reverse load order, and it hands each type to the best-matching EntityLoader. The
 * per-descriptor maps are instance state of this singleton and are only fully populated after
 * resetCache has run.
 */
package hu.pridatra.webdp.ejb.configuration.transfer;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.configuration.EntityLoader;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDelete;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManager;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManagerRemote;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.progressbar.ProgressBarManager;
import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.api.rule.search.RuleReferencedWithEntityDescriptor;
import hu.pridatra.webdp.api.rule.search.RuleSearchResultItem;
import hu.pridatra.webdp.api.rule.search.WalkerResultItemContext;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.ejb.businessentity.BusinessEntityDependencySorter;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.walker.BusinessModuleRelationWalker;
import hu.pridatra.webdp.ejb.configuration.transfer.walker.EntityRelationWalker;
import hu.pridatra.webdp.ejb.configuration.transfer.walker.SystemConfigurationRelationWalker;
import hu.pridatra.webdp.ejb.configuration.transfer.walker.WalkerRepository;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.menu.MenuItemDependencySorter;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CoordinateFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.AuditedEntityIntf;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;
import hu.pridatra.webdp.model.configuration.transfer.ModuleSpecific;
import hu.pridatra.webdp.model.configuration.transfer.ModuleSpecificConfigurationWalker;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.ScannerUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposed locally both as ConfigurationTransferManager and as the Repository the walkers query,
 * and remotely through ConfigurationTransferManagerRemote; the unchecked and rawtypes suppression
 * covers the raw Class, Collection and EntityLoader uses throughout.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@Local({ConfigurationTransferManager.class, Repository.class})
@Remote(ConfigurationTransferManagerRemote.class)
@Singleton
public class ConfigurationTransferManagerBean extends AbstractManager implements Repository, ConfigurationTransferManager {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationTransferManagerBean.class);

    // Encoding used both to decode imported XML entries and to encode exported data entries; read
    // from the character_encoding application property, UTF-8 when that property is absent.
    private static final String CHARSET = ApplicationProperties.getProperty("character_encoding", "UTF-8");
    // On import only entry names ending in this extension, compared case-insensitively, are
    // parsed; on export every data entry gets it.
    private static String DATA_FILE_EXTENSION = "xml";
    // The whole rule-search snapshot is stored in the cache with this name under the single key
    // below, so each reload replaces the previous snapshot.
    public static final String RULE_SEARCH_CACHE_NAME = "Rule search data";
    public static final String RULE_SEARCH_CACHE_KEY = "ruleSearchCache";

    // Looked up in init; the code below only ever stores one RuleSearchCache in it, under
    // RULE_SEARCH_CACHE_KEY.
    private WebdpCache<String, RuleSearchCache> ruleSearchCache;

    // Eleven placeholders over four lines: release label, revision, branch, specification version
    // and build number; last-modified label and build date; webdp-version label and value; the
    // literal word version and the config version. generateRevisionInfo passes its arguments in
    // exactly this order.
    private static final String REVISION_INFO = "%s : %s : %s - %s - %s\n" + "%s : %s\n" + "%s : %s\n" + "%s : %s\n";
    private static final String WEBDP_VERSION = "webdpVersion";

    @EJB
    StateMachineManager stateMachineManager;
    @EJB
    TransitionConfigurationDataManager businessConfigurationDataManager;
    @EJB
    BusinessEntityManager businessEntityManager;
    @EJB
    UniversalLanguageManager universalLanguageManager;
    @EJB
    CodeListManager codeListManager;
    @EJB
    PageTemplateDataManager pageTemplateDataManager;
    @EJB
    ScreenComponentManager screenComponentManager;
    @EJB
    EntityFilterDataManager entityFilterDataManager;
    @EJB
    RuleDataManager ruleDataManager;
    @EJB
    StateEntityDataManager stateEntityDataManager;
    @EJB
    SystemPropertyManager systemPropertyManager;
    @EJB
    MenuManager menuManager;
    @EJB
    UserAuthorizationDataManager userAuthorizationDataManager;
    @EJB
    SpreadsheetTemplateManager spreadsheetTemplateManager;
    @EJB
    ProgressBarManager progressBarManager;
    @EJB
    WebdpCacheManager cacheManager;
    @EJB
    WalkerRepository walkerRepository;
    // This injected instance is used by loadEntities, deleteDescriptorsWithoutJavaClass and
    // findEntityLoader, while export, search and the query helpers obtain theirs through
    // getCrudManager().
    @EJB
    CrudManager crudManager;

    // Each injected walker with the ModuleSpecific qualifier runs during export, rule search and
    // modification checks; it names its module through getModule, and export reads its
    // ModuleSpecificConfigurationWalker annotation for extra collection types.
    @Inject
    @ModuleSpecific
    Instance<EntityRelationWalker<?>> moduleSpecificWalkers;

    // Every loader here is a candidate in findEntityLoader; among those whose entity class is a
    // supertype of the imported class, the lowest priority value wins.
    @Inject
    Instance<EntityLoader<?>> entityLoaders;

    // Used only by validateConfigVersion to check that an imported config version is unique.
    @EJB
    ConfigVersionManager configVersionManager;

    // Every business entity descriptor, loaded by resetCache; getChildBusinessEntities filters
    // this list, so before a reset it finds no children at all.
    private final List<BusinessEntityDescriptor> allBusinessEntity = Lists.newArrayList();
    // Caches keyed by descriptor id that back the Repository getters the walkers call. resetCache
    // preloads the filter, state machine, page and transition configuration maps; the state
    // entity, screen component and dynamic mapping maps fill on first request, and the filter and
    // state machine getters also query lazily for ids that were not preloaded.
    private final Map<String, Collection<EntityFilterEntity>> entityFilterEntityCache = Maps.newHashMap();
    private final Map<String, Collection<StateMachineEntity>> stateMachineEntityCache = Maps.newHashMap();
    private final Map<String, Collection<PageEntity>> pageEntityCache = Maps.newHashMap();
    private final Map<String, Collection<TransitionConfigurationEntity>> transitionConfigurationEntityCache = Maps.newHashMap();
    private final Map<String, Set<CodeElement>> stateEntityCache = Maps.newHashMap();
    private final Map<String, Collection<ScreenComponentEntity>> screenComponentEntityCache = Maps.newHashMap();
    private final Map<String, List<DynamicEntityMapping>> dynamicEntityMappingCache = Maps.newHashMap();

    @PostConstruct
    public void init() {
        // Done after injection because cacheManager is not yet set while the bean is being
        // constructed.
        ruleSearchCache = cacheManager.getCache(RULE_SEARCH_CACHE_NAME);
    }

    // Collects every module's configuration with the walkers, groups it per module and type, and
    // returns the zip bytes built by generateZipArchive; manifestInfo feeds the version info entry
    // and may be null, in which case that entry is omitted.
    @Override
    public byte[] exportConfiguration(Map<String, String> manifestInfo) {
        // Reloads the per-descriptor maps first, because the walkers read configuration through
        // this bean's cached getters and would otherwise see leftovers from an earlier run or
        // nothing.
        resetCache();
        // Types written as one collection file per module instead of one file per entity;
        // module-specific walkers add their own types further down.
        Set<Class> typesToSaveAsCollection = new HashSet<Class>(
                Arrays.asList(
                        UniversalLanguage.class,
                        MenuItem.class

                )
        );
        CrudManager crudManager = getCrudManager();
        // Both walkers get this bean as their Repository, so every lookup they make comes back
        // through the getters further down in this class.
        BusinessModuleRelationWalker walker = new BusinessModuleRelationWalker(this, CallType.CONFIG_EXPORT);
        walker.setWalkerRepository(walkerRepository);
        SystemConfigurationRelationWalker systemLevelWalker = new SystemConfigurationRelationWalker(this,
                CallType.CONFIG_EXPORT);
        systemLevelWalker.setWalkerRepository(walkerRepository);

        List<BusinessModuleEntity> modules = crudManager.findAll(BusinessModuleEntity.class);

        Map<String, Map<Class<?>, Collection<Object>>> moduleContainer = new HashMap<String, Map<Class<?>, Collection<Object>>>();

        for (BusinessModuleEntity businessModuleEntity : modules) {
            // Each walker result is replaced by what EntityModelUtils.getEntityImplementation
            // returns for it, so grouping keys and XML use that object's class; collecting into a
            // new list also means adding the module entity does not alter the walker's own
            // collection.
            Collection<Object> relatedEntites = walker.execute(businessModuleEntity);
            relatedEntites = relatedEntites.stream()
                    .map(EntityModelUtils::getEntityImplementation)
                    .collect(Collectors.toList());
            relatedEntites.add(businessModuleEntity);
            Map<Class<?>, Collection<Object>> consolidatedEntites = groupEntitiesByType(relatedEntites);
            moduleContainer.put(businessModuleEntity.getId(), consolidatedEntites);
        }

        // The system-level walker has no root entity; its results go under the fixed key system,
        // which becomes that group's top-level folder in the archive.
        Collection<Object> systemConfigurationEntites = systemLevelWalker.execute(null);
        Map<Class<?>, Collection<Object>> consolidatedSystemEntites = groupEntitiesByType(systemConfigurationEntites);
        moduleContainer.put("system", consolidatedSystemEntites);

        // Module-specific walkers are given the call type, this repository and the walker
        // repository here, before each run, rather than at injection.
        for (EntityRelationWalker moduleSpecificWalker : moduleSpecificWalkers) {
            ModuleSpecificConfigurationWalker walkerAnnotation = moduleSpecificWalker.getClass().getAnnotation(
                    ModuleSpecificConfigurationWalker.class);
            typesToSaveAsCollection.addAll(Arrays.asList(walkerAnnotation.typesToSaveAsCollection()));
            moduleSpecificWalker.setCallType(CallType.CONFIG_EXPORT);
            moduleSpecificWalker.setRepository(this);
            moduleSpecificWalker.setWalkerRepository(walkerRepository);
            Collection<Object> moduleSpecificRelatedEntites = moduleSpecificWalker.execute(null);
            // If the walker's module already has groups, the new groups are merged with putAll, so
            // a class the walker also returned replaces the module's earlier collection of that
            // class instead of being added to it; otherwise a new module entry is created.
            Map<Class<?>, Collection<Object>> moduleRelations = moduleContainer.get(moduleSpecificWalker.getModule());
            if (CollectionUtils.isEmpty(moduleRelations)) {
                moduleContainer.put(moduleSpecificWalker.getModule(), groupEntitiesByType(moduleSpecificRelatedEntites));
            } else {
                moduleRelations.putAll(groupEntitiesByType(moduleSpecificRelatedEntites));
            }
        }

        byte[] bytes = generateZipArchive(moduleContainer, typesToSaveAsCollection, manifestInfo);

        return bytes;
    }

    // Empties only this bean's own maps; resetCache additionally clears the shared caches and then
    // reloads the data.
    public void clearCaches() {
        allBusinessEntity.clear();
        entityFilterEntityCache.clear();
        stateMachineEntityCache.clear();
        pageEntityCache.clear();
        transitionConfigurationEntityCache.clear();
        stateEntityCache.clear();
        screenComponentEntityCache.clear();
        dynamicEntityMappingCache.clear();
    }

    @Override
    public void resetCache() {
        logger.debug("ConfigurationTransferManagerBean cache reset started");
        // Shared caches are cleared before the local maps, then the preloads below run in one pass
        // so all maps reflect the same database state.
        cacheManager.clearAllCache();
        clearCaches();


        allBusinessEntity.addAll(businessEntityManager.getAllBusinessEntity());

        // Filters come back from the data manager already grouped by descriptor id.
        entityFilterEntityCache.putAll(entityFilterDataManager.getEntityFilterEntitiesByDescriptor());

        // State machines and pages are each fetched with one query and grouped by descriptor id
        // through a multimap; asMap gives the id-to-collection view that is copied into the field.
        Multimap<String, StateMachineEntity> smeCache = HashMultimap.create();
        for (StateMachineEntity stateMachineEntity : runJPQLQuery("select s from StateMachineEntity s", StateMachineEntity.class)) {
            smeCache.put(stateMachineEntity.getBusinessEntityDescriptor().getId(), stateMachineEntity);
        }
        stateMachineEntityCache.putAll(smeCache.asMap());

        Multimap<String, PageEntity> pCache = HashMultimap.create();
        for (PageEntity pageEntity : runJPQLQuery("select page from PageEntity page", PageEntity.class)) {
            pCache.put(pageEntity.getBusinessEntityDescriptor().getId(), pageEntity);
        }
        pageEntityCache.putAll(pCache.asMap());

        // Descriptors with no filters, state machines or pages get an empty list, so the lazy
        // fallbacks in the getters are skipped for them, and getPagesByBusinessEntity, which has
        // no fallback, finds an entry for every descriptor known at reset time.
        for (BusinessEntityDescriptor entityDescriptor : allBusinessEntity) {
            if (!entityFilterEntityCache.containsKey(entityDescriptor.getId())) {
                entityFilterEntityCache.put(entityDescriptor.getId(), Collections.<EntityFilterEntity>emptyList());
            }
            if (!stateMachineEntityCache.containsKey(entityDescriptor.getId())) {
                stateMachineEntityCache.put(entityDescriptor.getId(), Collections.<StateMachineEntity>emptyList());
            }
            if (!pageEntityCache.containsKey(entityDescriptor.getId())) {
                pageEntityCache.put(entityDescriptor.getId(), Collections.<PageEntity>emptyList());
            }
        }

        // Transition configurations are grouped the same way but not padded with empty lists;
        // getTransitionConfigurations turns a missing id into an empty set.
        Multimap<String, TransitionConfigurationEntity> transitionConfigurationEntities = HashMultimap.create();
        for (TransitionConfigurationEntity transitionConfigurationEntity : getCrudManager().findAll(
                TransitionConfigurationEntity.class)) {
            transitionConfigurationEntities.put(transitionConfigurationEntity.getBusinessEntityDescriptor().getId(), transitionConfigurationEntity);
        }
        transitionConfigurationEntityCache.putAll(transitionConfigurationEntities.asMap());

        logger.debug("ConfigurationTransferManagerBean cache reset finished");
    }

    // Loads each type group in the map's iteration order, which after sortEntities is the
    // configured load order, so a type is saved only after the types it is ordered behind.
    private void loadEntities(Map<Class<?>, Collection<Object>> consolidatedEntities, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
        // One execution context, running as User.SYSTEM_USER, is shared by every loader and direct
        // save in this import.
        MethodExecutionContext mec = new MethodExecutionContext(User.SYSTEM_USER);
        mec.setUseModifierUserAsCreatorIfNull(true);
        // Starts a fresh message list that loaders can append to through importResult.
        importResult.setMessages(new ArrayList<>());
        for (Class<?> entityClass : consolidatedEntities.keySet()) {
            Collection<?> entities = consolidatedEntities.get(entityClass);
            EntityLoader entityLoader = null;
            try {
                entityLoader = findEntityLoader(entityClass);
                long start = System.currentTimeMillis();
                // When findEntityLoader returns nothing, each entity in the group is saved one by
                // one through crudManager as an AuditedEntity.
                if (entityLoader != null) {
                    entityLoader.loadEntities(entities, mec, loadContext, importResult);
                } else {
                    entities.forEach((entity) -> {
                        crudManager.save((AuditedEntity) entity, mec);
                    });
                }
                // Flushing after each type sends that type's pending writes to the database before
                // the next type is loaded, and any database error is raised inside this try so the
                // failing class is logged.
                crudManager.getEntityManager().flush();
                long end = System.currentTimeMillis();
                logger.info("{} loaded. count: {}, time: {}ms", new Object[]{entityClass.getName(), entities.size(), (end - start)});
            } catch (Exception e) {
                logger.error("Failed to load {} with loader {}", entityClass, entityLoader);
                throw e;
            }
        }
        // When the caller asked for it, the persistence context is cleared and all shared caches
        // dropped, so later reads load the imported state from the database.
        if (loadContext.isClearCache()) {
            crudManager.getEntityManager().clear();
            cacheManager.clearAllCache();
            logger.debug("Cache clear successed.");
        }
    }

    // Remote entry point: the RMIIO stream is wrapped into a local InputStream, read completely
    // into memory and passed to the byte-array overload; try-with-resources closes the wrapped
    // stream, and an IOException becomes a BaseException.
    public ConfigImportResult processArchive(RemoteInputStream remoteInputStream, boolean deleteEntries, boolean validateVersion, boolean clearCache) {
        try (InputStream inputStream = RemoteInputStreamClient.wrap(remoteInputStream)) {
            return processArchive(IOUtils.toByteArray(inputStream), deleteEntries, validateVersion, clearCache);
        } catch (IOException e) {
            throw new BaseException(e);
        }
    }

    // Parses every entry, sorts the types, optionally deletes existing data, loads, and finally
    // removes descriptors whose Java class is missing. The order matters: deletion walks types in
    // reverse load order, loading walks them forward, and the descriptor cleanup sees the state
    // after loading.
    @Override
    public ConfigImportResult processArchive(byte[] content, boolean deleteEntries, boolean validateVersion, boolean clearCache) {
        Map<Class<?>, Collection<Object>> entitiesToLoad = new HashMap<>();
        ConfigImportResult importResult = new ConfigImportResult();
        ZipEntry entry = null;

        ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(content));
        // A single reader decoding with CHARSET is stacked on the zip stream and reused for every
        // entry.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipInputStream, Charset.forName(CHARSET)));

        // Records whether the version was already validated from a version info entry, so the
        // check after the loop runs only when no such entry was seen.
        boolean versionIsValid = false;

        try {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // The version info entry is read for its version only and never parsed as entity
                // data.
                if (ConfigTransferUtils.isVersionInfoFile(entry.getName())) {
                    logger.debug("Searching for version name in version info file " + entry.getName());
                    importResult.setVersion(ConfigTransferUtils.getVersionFromVersionInfoFile(bufferedReader));
                    // validateConfigVersion throws on an empty or already used version, which
                    // stops the import before any data is deleted or loaded.
                    if (validateVersion) {
                        validateConfigVersion(importResult.getVersion());
                        versionIsValid = true;
                    }
                    logger.debug("Version name '" + importResult.getVersion() + "' found in version info file " + entry.getName());
                    continue;
                }
                // Only names ending in .xml are parsed; for example Config.XML passes, while
                // readme.txt is skipped.
                if (!isDataFile(entry.getName())) {
                    logger.debug("Non data file " + entry.getName() + " skipped.");
                    continue;
                }
                logger.debug("Unzipping " + entry.getName());
                StringBuilder sb = new StringBuilder();

                // Reads character by character until the zip stream reports the end of the current
                // entry.
                for (int data = bufferedReader.read(); data != -1; data = bufferedReader.read()) {
                    char dataChar = (char) data;
                    sb.append(dataChar);
                }
                String xmlData = sb.toString();
                // Entries with no content are skipped without error.
                if (StringUtils.isNotEmpty(xmlData)) {
                    Object fromXml = EntityUtils.fromXml(xmlData);
                    // A single entity is filed under its runtime class in a HashSet, so entities
                    // equal by equals across several entries collapse into one.
                    if (fromXml instanceof AuditedEntityIntf) {
                        AuditedEntityIntf entity = (AuditedEntityIntf) fromXml;
                        Collection<Object> entities = entitiesToLoad.get(entity.getClass());
                        if (entities == null) {
                            entities = new HashSet<>();
                            entitiesToLoad.put(entity.getClass(), entities);
                        }
                        entities.add(entity);
                    } else if (fromXml != null) {
                        Object firstElement = ((Collection) fromXml).iterator().next();
                        Collection<Object> entitiesForType = entitiesToLoad.get(firstElement.getClass());
                        if (entitiesForType == null) {
                            entitiesToLoad.put(firstElement.getClass(), (Collection) fromXml);
                        } else {
                            entitiesForType.addAll((Collection) fromXml);
                        }
                    }
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();

        } catch (IOException e) {
            throw new BaseException(e);
        }

        // Example: validateVersion is true and the archive has no version info entry, so the
        // version is still null and validateConfigVersion fails here with the VersionInfoMissing
        // message.
        if (validateVersion && !versionIsValid) {
            validateConfigVersion(importResult.getVersion());
            versionIsValid = true;
        }

        // From here on the map is the sorted TreeMap, and both deletion and loading rely on its
        // order.
        entitiesToLoad = sortEntities(entitiesToLoad);

        // Built before deletion because both deleteEntities and loadEntities read the same
        // context.
        ConfigurationLoadContext loadContext = createConfigurationLoadContext(entitiesToLoad, deleteEntries, clearCache);
        // Existing data is removed only when the caller asks for it.
        if (deleteEntries) {
            deleteEntities(entitiesToLoad, loadContext);
        }
        loadEntities(entitiesToLoad, loadContext, importResult);
        // Runs after loading so that descriptors just imported are checked too.
        deleteDescriptorsWithoutJavaClass(loadContext);

        return importResult;
    }

    // Rejects a null or empty version with a ValidationException; otherwise ConfigVersionManager
    // checks that the version has not been used before.
    private void validateConfigVersion(String version) throws ValidationException {
        if (StringUtils.isEmpty(version)) {
            throw new ValidationException("wdp/ConfigUpload_VersionInfoMissing", false);
        }
        configVersionManager.validateVersionUniqueness(version);
    }

    // Copies the groups into a TreeMap ordered by ConfigurationTypeLoadOrderComparator, so
    // iterating the result yields types in load order; the descriptor and menu item groups are
    // then replaced by the sorters' ordered output.
    private Map<Class<?>, Collection<Object>> sortEntities(Map<Class<?>, Collection<Object>> entitiesToLoad) {
        //sorting entities in load order with TreeMap
        Map<Class<?>, Collection<Object>> sortedByType = new TreeMap<>(new ConfigurationTypeLoadOrderComparator());
        sortedByType.putAll(entitiesToLoad);

        // Each group is replaced only when it is present and non-empty; otherwise the map is left
        // as it was.
        Collection<?> businessEntityDescriptors = sortedByType.get(BusinessEntityDescriptor.class);
        if (CollectionUtils.isNotEmpty(businessEntityDescriptors)) {
            //sorting descriptors with their parent-child relation with topological sort
            Collection sortedBusinessEntityDescriptors = new BusinessEntityDependencySorter((Collection<BusinessEntityDescriptor>) businessEntityDescriptors)
                    .sort();
            sortedByType.put(BusinessEntityDescriptor.class, sortedBusinessEntityDescriptors);
        }
        //sorting menuItems with their parent-child relation with topological sort
        Collection<?> menuItems = sortedByType.get(MenuItem.class);
        if (CollectionUtils.isNotEmpty(menuItems)) {
            Collection sortedMenuItems = new MenuItemDependencySorter((Collection<MenuItem>) menuItems).sort();
            sortedByType.put(MenuItem.class, sortedMenuItems);
        }
        return sortedByType;
    }

    // Collects the ids of every SystemPropertyEntity flagged environmentSpecific and hands them to
    // the load context together with the delete and clear-cache flags.
    private ConfigurationLoadContext createConfigurationLoadContext(Map<Class<?>, Collection<Object>> consolidatedEntities, boolean deleteEntries, boolean clearCache) {
        List<String> res = (List<String>) runJPQLQuery("select id from " + SystemPropertyEntity.class.getSimpleName()
                + " where environmentSpecific = true");
        return new ConfigurationLoadContext(deleteEntries, clearCache, new HashSet<String>(res));
    }

    /**
     * Removes all descriptors, whose java class doesn't exist
     *
     * @param loadContext ConfigurationLoadContext
     */
    private void deleteDescriptorsWithoutJavaClass(ConfigurationLoadContext loadContext) {
        List<BusinessEntityDescriptor> allBusinessEntities = businessEntityManager.getAllBusinessEntity();
        for (BusinessEntityDescriptor entity : allBusinessEntities) {
            try {
                // Class.forName resolves the name through this class's loader; when the javaType
                // cannot be loaded, the descriptor is deleted by id with a bulk JPQL delete.
                Class.forName(entity.getJavaType());
            } catch (ClassNotFoundException e) {
                // type doesn't exist
                String tableName = BusinessEntityDescriptor.class.getSimpleName();
                crudManager.executeUpdate("DELETE FROM " + tableName + " entity WHERE entity.id=?1", entity.getId());
            }
        }
    }

    // Visits every type known to ConfigurationTypeLoadOrderComparator, not only those in the
    // archive, and lets each type's ConfigLoadWithDelete decide what to remove using the archive
    // content.
    private void deleteEntities(Map<Class<?>, Collection<Object>> consolidatedEntities,
            ConfigurationLoadContext loadContext) {
        List<Class> entitiesToDelete = ConfigurationTypeLoadOrderComparator.getAllTypesInLoadOrder();
        MethodExecutionContext mec = new MethodExecutionContext(User.SYSTEM_USER);
        // Iterate on entities to delete in reverse load order
        for (int i = entitiesToDelete.size() - 1; i >= 0; i--) {
            Class<?> entityClass = entitiesToDelete.get(i);
            ConfigLoadWithDelete beforeSaveEntities = ConfigLoadWithDeleteProvider.getConfigLoadWithDelete(entityClass);
            // Types without a registered ConfigLoadWithDelete are left untouched.
            if (beforeSaveEntities != null) {
                logger.debug("Start to delete type: " + entityClass.getName());
                try {
                    beforeSaveEntities.deleteBeforeLoad(consolidatedEntities, loadContext, mec);
                } catch (Exception e) {
                    // Any failure is wrapped with the class name and stops the whole deletion
                    // pass.
                    throw new BaseException("Deletion of " + entityClass.getName() + " failed!", e);
                }
            } else {
                logger.debug("Skipping deletion of entity class " + entityClass.getName());
            }
        }
    }

    // Writes the optional version info entry, then one folder per module and one subfolder per
    // type; collection types become a single file, every other entity its own file named after its
    // id.
    private byte[] generateZipArchive(Map<String, Map<Class<?>, Collection<Object>>> moduleContainer,
            Set<Class> typesToSaveAsCollection, Map<String, String> manifestInfo) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(result);
            addVersionInfo(zos, manifestInfo);
            for (String moduleId : moduleContainer.keySet()) {
                logger.debug("Generating xml for module {}", moduleId);
                Map<Class<?>, Collection<Object>> consolidatedEntities = moduleContainer.get(moduleId);
                // Module entries without grouped content produce no files.
                if (consolidatedEntities == null) {
                    continue;
                }
                for (Class<?> clazz : consolidatedEntities.keySet()) {
                    logger.debug("\tGenerating xml from type: {}", clazz);
                    Collection<?> entitiesByType = consolidatedEntities.get(clazz);
                    // Example: MenuItem entities of module core are written together as
                    // core/MenuItem/MenuItem.xml.
                    if (typesToSaveAsCollection.contains(clazz)) {
                        writeNextZipEntry(
                                moduleId + "/" + clazz.getSimpleName() + "/" + clazz.getSimpleName() + "."
                                        + DATA_FILE_EXTENSION,
                                ConfigTransferUtils.toXmlWithCdataConversion(entitiesByType).getBytes(
                                        Charset.forName(CHARSET)), zos);
                    } else {
                        for (AuditedEntityIntf entity : (Collection<AuditedEntityIntf>) entitiesByType) {
                            // Entities with a null id are skipped. Example: a RuleEntity with id
                            // a/b in module core becomes core/RuleEntity/a_b.xml, since the slash
                            // would otherwise add another folder level.
                            if (entity.getId() != null) {
                                logger.debug("\t\tGenerating xml from entity: {}", entity.getId());
                                String entryName = moduleId + "/" + clazz.getSimpleName() + "/"
                                        + entity.getId().toString().replaceAll("/", "_") + "." + DATA_FILE_EXTENSION;
                                writeNextZipEntry(entryName, ConfigTransferUtils.toXmlWithCdataConversion(entity)
                                        .getBytes(Charset.forName(CHARSET)), zos);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new BaseException(e);
        } finally {
            try {
                // Closing the zip stream writes the archive's central directory, so the byte array
                // is read only after this finally block.
                zos.close();
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }
        return result.toByteArray();
    }

    private String getUnivValue(String univId) {
        // Always uses the system default language, so the labels in the version info file do not
        // depend on the caller.
        return universalLanguageManager.getValue(univId, universalLanguageManager.getSystemDefaultLanguage());
    }

    private String getManifestInfo(Map<String, String> manifestInfo, String attr) {
        // Missing or empty manifest attributes become unknown; for example a map without
        // BuildNumber prints unknown in that slot.
        return StringUtils.ifEmpty(manifestInfo.get(attr), "unknown");
    }

    private String generateRevisionInfo(Map<String, String> manifestInfo) {
        // Fills REVISION_INFO with three localised labels, the manifest values and the literal
        // version label on the last line.
        return String.format(REVISION_INFO, getUnivValue("wdp/aboutRelease"), getManifestInfo(manifestInfo, "Revision"),
                getManifestInfo(manifestInfo, "Branch"), getManifestInfo(manifestInfo, "Specification-Version"),
                getManifestInfo(manifestInfo, "BuildNumber"), getUnivValue("wdp/aboutLastModified"),
                getManifestInfo(manifestInfo, "BuildDate"), getUnivValue("wdp/aboutWebdpVersion"),
                getManifestInfo(manifestInfo, WEBDP_VERSION), "version", getManifestInfo(manifestInfo, "ConfigVersion"));
    }

    // Writes version_info.txt first, only when manifest info is given; its bytes use the platform
    // default charset rather than CHARSET.
    private void addVersionInfo(ZipOutputStream zos, Map<String, String> manifestInfo) throws IOException {
        if (manifestInfo != null) {
            byte[] data = generateRevisionInfo(manifestInfo).getBytes();
            ZipEntry versionInfo = new ZipEntry("version_info.txt");
            zos.putNextEntry(versionInfo);
            zos.write(data, 0, data.length);
            zos.closeEntry();
        }
    }

    // Each entry is opened, written in full and closed before the next; ZipOutputStream rejects a
    // second entry with the same name.
    private void writeNextZipEntry(String entryName, byte[] data, ZipOutputStream zos) throws IOException {
        ZipEntry order = new ZipEntry(entryName);
        zos.putNextEntry(order);
        zos.write(data, 0, data.length);
        zos.closeEntry();
    }

    // Groups by runtime class into HashSets, so subclasses get their own group and duplicates by
    // equals are kept once; null entries are skipped.
    private Map<Class<?>, Collection<Object>> groupEntitiesByType(Collection<Object> relatedEntities) {
        Map<Class<?>, Collection<Object>> entitiesByType = new HashMap<>();

        for (Object entity : relatedEntities) {
            if (entity == null) {
                continue;
            }
            Collection<Object> typeContainer = entitiesByType.get(entity.getClass());
            if (typeContainer == null) {
                typeContainer = new HashSet<>();
            }
            typeContainer.add(entity);
            entitiesByType.put(entity.getClass(), typeContainer);
        }

        return entitiesByType;
    }

    public <ID extends Serializable, E extends AuditedEntity<ID>> E findById(final Class<E> cls, final ID id) {
        // Delegates to the inherited find for the given class and id.
        return find(cls, id);
    }

    @Override
    public UniversalLanguage getUnivById(String univId) {
        return universalLanguageManager.getUniversalLanguageById(univId);
    }

    @Override
    public Collection<TransitionConfigurationEntity> getTransitionConfigurations(BusinessEntityDescriptor descriptor) {
        // Reads only the map filled by resetCache; a missing or empty entry yields an empty set,
        // never a database query.
        Collection<TransitionConfigurationEntity> configurationEntities = transitionConfigurationEntityCache
                .get(descriptor.getId());
        if (!CollectionUtils.isEmpty(configurationEntities)) {
            return configurationEntities;
        }
        return Collections.emptySet();
    }

    @Override
    public List<CodeElement> getStateEntitiesForBusinessEntity(BusinessEntityDescriptor descriptor) {
        // Loaded on first request per descriptor and kept until the next reset; callers receive a
        // copy, so changing it does not alter the cache.
        if (!stateEntityCache.containsKey(descriptor.getId())) {
            stateEntityCache.put(descriptor.getId(), stateEntityDataManager.getStateEntities(descriptor));
        }

        return Lists.newArrayList(stateEntityCache.get(descriptor.getId()));
    }

    @Override
    public List<BusinessEntityDescriptor> getBusinessEntityDescriptorsForModule(BusinessModuleEntity module) {
        return businessEntityManager.getByBusinessModule(module.getId());
    }

    public List<BusinessEntityDescriptor> getChildBusinessEntities(BusinessEntityDescriptor businessEntityDescriptor) {
        // Direct children only: a descriptor matches when its parent equals the given one,
        // searched in the list loaded by resetCache.
        return Lists.newArrayList(Iterables.filter(allBusinessEntity, childrenFilter(businessEntityDescriptor)));
    }

    private Predicate<BusinessEntityDescriptor> childrenFilter(final BusinessEntityDescriptor parent) {
        return new Predicate<BusinessEntityDescriptor>() {
            @Override
            public boolean apply(BusinessEntityDescriptor input) {
                return parent.equals(input.getParent());
            }
        };
    }

    public String getUnivValueByLang(UniversalLanguage univ, String lang) {
        return universalLanguageManager.getValueByLang(univ, lang);
    }

    public List<UniversalLanguageProperties> getLanguages() {
        return universalLanguageManager.getLanguages();
    }

    @Override
    public List<UniversalLanguage> getUnivsForModule(BusinessModuleEntity businessModule) {
        // Universal language entries whose module is the given module, via a positional JPQL
        // parameter.
        return runJPQLQuery("SELECT u FROM UniversalLanguage u WHERE u.module = ?1", UniversalLanguage.class,
                businessModule);
    }

    @Override
    public Collection<EmailEntity> getEmailsForModule(BusinessModuleEntity businessModule) {
        // Email entities owned by the given module, via a positional JPQL parameter.
        return runJPQLQuery("select email from EmailEntity email where email.module = ?1", EmailEntity.class,
                businessModule);
    }

    public List<CodeBase> findAllCodeBaseByBusinessModule(BusinessModuleEntity businessModule) {
        return codeListManager.findAllCodeBaseByBusinessModule(businessModule, null);
    }

    @Override
    public List<CodeBase> findAllPersistentCodeBaseByBusinessModule(BusinessModuleEntity businessModule) {
        return codeListManager.findAllPersistentCodeBaseByBusinessModule(businessModule);
    }

    public CodeBase getCodeBaseById(String codeBaseId) {
        return codeListManager.getCodeBaseById(codeBaseId);
    }

    @Override
    public Set<BusinessEntityDescriptorItem> getBusinessEntityItems(BusinessEntityDescriptor businessEntityDescriptor) {
        return businessEntityManager.getBusinessEntityItems(businessEntityDescriptor.getId());
    }

    @Override
    public List<BusinessEntityDescriptorItem> getPersistentBusinessEntityItems(BusinessEntityDescriptor businessEntityDescriptor) {
        return businessEntityManager.getOverriddenAndDynamicItemsByDescriptor(businessEntityDescriptor);
    }

    @Override
    public PageEntity getPageEntityByName(String descriptorId, String name) {
        return pageTemplateDataManager.getPageEntityByName(descriptorId, name);
    }

    @Override
    public List<PageEntity> getPagesByBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // Has no lazy fallback, so it depends on resetCache having created an entry for this
        // descriptor id.
        return Lists.newArrayList(pageEntityCache.get(businessEntityDescriptor.getId()));
    }

    @Override
    public List<ScreenComponentEntity> getScreenComponentsByBusinessEntity(
            BusinessEntityDescriptor businessEntityDescriptor) {
        // Screen components are loaded on first request per descriptor and cached until the next
        // reset; a copy is returned.
        if (!screenComponentEntityCache.containsKey(businessEntityDescriptor.getId())) {
            screenComponentEntityCache.put(businessEntityDescriptor.getId(),
                    screenComponentManager.getScreenComponentsForBusinessEntity(businessEntityDescriptor, true));
        }
        return Lists.newArrayList(screenComponentEntityCache.get(businessEntityDescriptor.getId()));
    }

    @Override
    public List<EditComponentConfigurationEntity> getEditComponentConfigurations(EditComponentEntity editComponent) {
        return screenComponentManager.getEditComponentConfigurations(editComponent);
    }

    @Override
    public List<EntityFilterEntity> getEntityFilterEntities(BusinessEntityDescriptor businessEntityDescriptor) {
        // Only ids missing after resetCache are queried here; the cached collection is copied for
        // the caller.
        if (!entityFilterEntityCache.containsKey(businessEntityDescriptor.getId())) {
            entityFilterEntityCache.put(businessEntityDescriptor.getId(),
                    entityFilterDataManager.getEntityFilterEntities(businessEntityDescriptor));
        }
        return Lists.newArrayList(entityFilterEntityCache.get(businessEntityDescriptor.getId()));
    }

    @Override
    public List<RuleEntity> getRulesForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        return ruleDataManager.getRulesForBusinessEntity(businessEntityDescriptor, true);
    }

    @Override
    public List<StateMachineEntity> getStateMachinesForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // Fallback query for descriptors created after the last reset; the result is cached and a
        // copy returned.
        if (!stateMachineEntityCache.containsKey(businessEntityDescriptor.getId())) {
            stateMachineEntityCache.put(businessEntityDescriptor.getId(), runJPQLQuery(
                    "select s from StateMachineEntity s where s.businessEntityDescriptor = ?1", StateMachineEntity.class,
                    businessEntityDescriptor));
        }
        return Lists.newArrayList(stateMachineEntityCache.get(businessEntityDescriptor.getId()));
    }

    @Override
    public List<ProgressBarEntity> getProgressBarsForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        return progressBarManager.getProgressBarsByDescriptorId(businessEntityDescriptor.getId(), true);
    }

    @Override
    public List<SystemPropertyEntity> getAllSystemPropertyForBusinessModule(BusinessModuleEntity businessModule) {
        return systemPropertyManager.getAllSystemPropertyForBusinessModule(businessModule);
    }

    @Override
    public List<MenuItem> getAllMenuItem() {
        return menuManager.getAllMenuStructure();
    }

    public List<BusinessModuleEntity> getAllBusinessModule() {
        return getCrudManager().findAll(BusinessModuleEntity.class);
    }

    @Override
    public List<IconEntity> getAllIcon() {
        return getCrudManager().findAll(IconEntity.class);
    }

    @Override
    public List<SpreadsheetTemplateTransferEntity> collectSpreadsheetTemplateTransferEntities() {
        return spreadsheetTemplateManager.collectSpreadsheetTemplateTransferEntities();
    }

    @Override
    public Collection<Right> getAllRightsForModuleRole(ModuleRole moduleRole) {
        return userAuthorizationDataManager.getRightsForModuleRole(moduleRole);
    }

    @Override
    public Collection<RoleAssignment> getRoleAssignmentsByModuleRole(ModuleRole moduleRole) {
        return userAuthorizationDataManager.getRoleAssignmentsByModuleRole(moduleRole);
    }

    @Override
    public Collection<ModuleRole> getModuleRoleForModule(BusinessModuleEntity businessModuleEntity) {
        return userAuthorizationDataManager.getModuleRolesForModule(businessModuleEntity);
    }

    @Override
    public Collection<RoleCondition> getRoleConditionsByRoleAssignment(RoleAssignment roleAssignment) {
        return userAuthorizationDataManager.getRoleConditionsByRoleAssignment(roleAssignment);
    }

    @Override
    public Collection<?> getDynamicEntityMappingForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // Cached on first request like the other lazy getters, but the cached collection itself is
        // returned, not a copy.
        if (!dynamicEntityMappingCache.containsKey(businessEntityDescriptor.getId())) {
            dynamicEntityMappingCache.put(businessEntityDescriptor.getId(),
                    businessEntityManager.getDynamicEntityMappings(businessEntityDescriptor.getId()));
        }

        return dynamicEntityMappingCache.get(businessEntityDescriptor.getId());
    }

    private boolean isDataFile(String fileName) {
        // Case-insensitive suffix check against the data file extension.
        return fileName.toLowerCase().endsWith("." + DATA_FILE_EXTENSION.toLowerCase());
    }

    private List<String> getSearchedModuleIds(String moduleId) {
        // Example: moduleId sales gives system, wdp, wdpreport and sales; a null moduleId is
        // rejected.
        Assert.notNull(moduleId, "moduleId must be not null!");
        return Lists.newArrayList("system", "wdp", "wdpreport", moduleId);
    }

    // Keeps only modules inside the search scope from getSearchedModuleIds, so a rule search walks
    // the shared modules plus the rule's own module.
    private Predicate<BusinessModuleEntity> moduleFilter(String moduleId) {
        Assert.notNull(moduleId, "moduleId must be not null!");
        final List<String> moduleScopeOfSearch = getSearchedModuleIds(moduleId);
        return new Predicate<BusinessModuleEntity>() {
            @Override
            public boolean apply(BusinessModuleEntity input) {
                return moduleScopeOfSearch.contains(input.getId());
            }
        };
    }

    // Same scope as moduleFilter, applied to the module each module-specific walker reports.
    private Predicate<EntityRelationWalker> moduleFilterForModuleSpecificWalker(final String moduleId) {
        Assert.notNull(moduleId, "moduleId must be not null!");
        final List<String> moduleScopeOfSearch = getSearchedModuleIds(moduleId);
        return new Predicate<EntityRelationWalker>() {
            @Override
            public boolean apply(EntityRelationWalker input) {
                return moduleScopeOfSearch.contains(input.getModule());
            }
        };
    }

    // Checks one value returned by a RuleReferenceMethod against the rule and returns a hit, or
    // null. The value may be an id or reference name string, a rule, a state machine function, a
    // list of such values, a coordinate field descriptor or a business module; refInstance is the
    // object the value came from.
    private RuleSearchResultItem matchRule(RuleEntity ruleEntity, Object object, Object refInstance, RuleReferenceMethod.ReferenceDataType referenceDataType) {
        Assert.notNull(ruleEntity, "ruleEntity must be not null!");
        // A rule without an id or a null value can never match.
        if (ruleEntity.getId() == null || object == null) {
            return null;
        }
        if (object instanceof String) {
            String ref = (String) object;
            // For ID references the string is compared with the rule id; for REFERENCE_NAME
            // references it is compared with the rule's reference name.
            if (RuleReferenceMethod.ReferenceDataType.ID.equals(referenceDataType) && ref.equals(ruleEntity.getId())) {
                return new RuleSearchResultItem(refInstance);
            } else if (RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME.equals(referenceDataType) && ref.equals(ruleEntity.getReferenceName())) {
                String entityDescrId = null;
                Object resItem = refInstance;
                // The descriptor id is taken from the referencing object, either as its
                // descriptor, as the descriptor itself or from a wrapper, which also supplies the
                // unwrapped object as the hit.
                if (refInstance instanceof BusinessEntityDescriptorAware) {
                    entityDescrId = ((BusinessEntityDescriptorAware) refInstance).getBusinessEntityDescriptor().getId();
                } else if (refInstance instanceof BusinessEntityDescriptor) {
                    entityDescrId = ((BusinessEntityDescriptor) refInstance).getId();
                } else if (refInstance instanceof RuleReferencedWithEntityDescriptor) {
                    entityDescrId = ((RuleReferencedWithEntityDescriptor) refInstance).getEntityDescriptorId();
                    resItem = ((RuleReferencedWithEntityDescriptor) refInstance).getRuleReferenced();
                }
                if (entityDescrId != null) {
                    // The name is resolved again within that descriptor and the ids compared, so a
                    // rule of another descriptor with the same reference name does not count as a
                    // hit.
                    RuleEntity r = ruleDataManager.getRuleEntity(entityDescrId, ref);
                    if (r != null && ruleEntity.getId().equals(r.getId())) {
                        return new RuleSearchResultItem(resItem);
                    }
                } else {
                    // Without a descriptor the match cannot be confirmed, so only a warning is
                    // logged and no hit is returned.
                    logger.warn(refInstance.getClass() + " class use rule reference name as reference. This search hit is not an exact match.");
                }
            }
        } else if (object instanceof RuleEntity) {
            // A rule value matches on id; the hit is the referencing Right, the unwrapped object
            // of a wrapper, or else the rule value itself.
            if (((RuleEntity) object).getId().equals(ruleEntity.getId())) {
                if (refInstance instanceof Right) {
                    return new RuleSearchResultItem(refInstance);
                } else if (refInstance instanceof RuleReferencedWithEntityDescriptor) {
                    return new RuleSearchResultItem(((RuleReferencedWithEntityDescriptor) refInstance).getRuleReferenced());
                }
                return new RuleSearchResultItem(object);
            }
        } else if (object instanceof Function) {
            // Only calculation rule, validation rule and create-related-entity trigger functions
            // can refer to rules.
            Function function = (Function) object;
            if (EnumSet.of(FunctionType.CALCULATION_RULE, FunctionType.VALIDATION_RULE, FunctionType.CREATE_RELATED_ENTITY_TRIGGER)
                    .contains(function.getType())) {
                String functionRuleReference;
                // Trigger functions keep the rule name in the numberOfEntity parameter; the other
                // two kinds use their reference id.
                if (function.getType() == FunctionType.CREATE_RELATED_ENTITY_TRIGGER) {
                    functionRuleReference = function.getParameters() != null ? (String) function.getParameters().get("numberOfEntity") : null;
                } else {
                    functionRuleReference = function.getReferenceId();
                }
                if (functionRuleReference != null && Objects.equal(ruleEntity.getReferenceName(), functionRuleReference)) {
                    // The name is resolved within the descriptor of the function's transition
                    // configuration and confirmed by id, as for string references.
                    RuleEntity ruleInFunction = ruleDataManager.getRuleEntity(function.getTransitionConfigurationEntity()
                            .getBusinessEntityDescriptor()
                            .getId(), functionRuleReference);
                    if (ruleInFunction != null && ruleEntity.getId().equals(ruleInFunction.getId())) {
                        return new RuleSearchResultItem(function);
                    }
                }
            }
        } else if (object instanceof List) {
            // Each element is checked on its own; the first matching element becomes the hit, and
            // the nested hit's details are dropped.
            for (Object item : (List) object) {
                if (matchRule(ruleEntity, item, refInstance, referenceDataType) != null) {
                    return new RuleSearchResultItem(item);
                }
            }
        } else if (object instanceof CoordinateFieldDescriptor) {
            CoordinateFieldDescriptor coordinateFieldDescriptor = (CoordinateFieldDescriptor) object;
            // Matches when the rule's reference name is the address getter or setter rule id; the
            // hit is typed ENTITY_ITEM_RULE.
            if (Objects.equal(ruleEntity.getReferenceName(), coordinateFieldDescriptor.getAddressGetterRuleId())
                    || Objects.equal(ruleEntity.getReferenceName(), coordinateFieldDescriptor.getAddressSetterRuleId())) {
                return new RuleSearchResultItem(refInstance, RuleReferenceMethod.ReferenceType.ENTITY_ITEM_RULE);
            }
        } else if (object instanceof BusinessModuleEntity) {
            BusinessModuleEntity businessModuleEntity = (BusinessModuleEntity) object;
            // A module matches when its notification rule equals the rule id.
            if (ruleEntity.getId().equals(businessModuleEntity.getNotificationRule())) {
                return new RuleSearchResultItem(businessModuleEntity);
            }
        }
        return null;
    }

    // Scans one module's grouped entities: for each class that is a wrapper or is assignable to a
    // RuleReferenced class, every public method carrying RuleReferenceMethod is invoked on each
    // instance and its value passed to matchRule; hits are added to searchResult.
    private void findRuleReferences(RuleEntity ruleEntity, Map<Class<?>, Collection<Object>> relations,
            List<Class<?>> ruleReferencedEntityClasses, Collection<RuleSearchResultItem> searchResult) {
        Assert.notNull(ruleEntity, "ruleEntity must be not null!");

        for (Map.Entry<Class<?>, Collection<Object>> refInstances : relations.entrySet()) {
            Class<?> clazz = refInstances.getKey();

            // Wrapper groups are always inspected; other classes must be one of the annotated
            // classes or a subclass of one.
            boolean isWrapped = RuleReferencedWithEntityDescriptor.class.isAssignableFrom(clazz);
            boolean isReferencedClass = isWrapped || ruleReferencedEntityClasses.contains(clazz);
            if (!isReferencedClass) {
                for (Class<?> refClass : ruleReferencedEntityClasses) {
                    if (refClass.isAssignableFrom(clazz)) {
                        isReferencedClass = true;
                        break;
                    }
                }
            }
            if (!isReferencedClass) {
                continue;
            }
            if (isWrapped) {
                for (Object instance : refInstances.getValue()) {
                    Object wrapped = ((RuleReferencedWithEntityDescriptor) instance).getRuleReferenced();
                    // For wrappers the methods of the wrapped object are invoked, while the
                    // wrapper itself is passed to matchRule so it can supply the descriptor id.
                    for (Method method : wrapped.getClass().getMethods()) {
                        if (method.isAnnotationPresent(RuleReferenceMethod.class)) {
                            Object result = ReflectionUtils.invokeMethod(method, wrapped);
                            RuleReferenceMethod ruleReferenceMethod = method.getAnnotation(RuleReferenceMethod.class);

                            RuleSearchResultItem searchResultItem = matchRule(ruleEntity, result, instance,
                                    ruleReferenceMethod.referenceDataType());
                            if (searchResultItem != null) {
                                // The reference type declared on the annotated method is set on
                                // every hit, and an audited entity is recorded as the hit's main
                                // item.
                                searchResultItem.setReferenceType(ruleReferenceMethod.referenceType());
                                if (wrapped instanceof AuditedEntity) {
                                    searchResultItem.setMainItemReference(wrapped);
                                }
                                searchResult.add(searchResultItem);
                            }

                        }
                    }
                }
            } else {
                for (Method method : clazz.getMethods()) {
                    if (method.isAnnotationPresent(RuleReferenceMethod.class)) {
                        // Here the methods come from the group's class, so the annotations are
                        // read once per class rather than per instance.
                        boolean isAuditedEntity = AuditedEntity.class.isAssignableFrom(clazz);
                        for (Object refInstance : refInstances.getValue()) {
                            Object result = ReflectionUtils.invokeMethod(method, refInstance);
                            RuleReferenceMethod ruleReferenceMethod = method.getAnnotation(RuleReferenceMethod.class);
                            RuleSearchResultItem searchResultItem = matchRule(ruleEntity, result, refInstance,
                                    ruleReferenceMethod.referenceDataType());
                            if (searchResultItem != null) {
                                searchResultItem.setReferenceType(ruleReferenceMethod.referenceType());
                                if (isAuditedEntity) {
                                    searchResultItem.setMainItemReference(refInstance);
                                }
                                searchResult.add(searchResultItem);
                            }
                        }
                    }
                }
            }
        }
    }

    // Orders items by their own compareTo.
    @SuppressWarnings("unchecked")
    private class WalkerResultItemComparator implements Comparator<Comparable<Object>> {

        @Override
        public int compare(Comparable<Object> item0, Comparable<Object> item1) {
            return item0.compareTo(item1);
        }

    }

    // Sets each hit's main item to the main entity of the WalkerResultItemContext whose items
    // contain it; a later matching context overwrites an earlier one.
    private void processWalkerResultItemContexts(Map<Class<?>, Collection<Object>> relations, //NOSONAR
            Collection<RuleSearchResultItem> searchResults) {
        Collection<Object> walkerResultItemContextInstances = relations.get(WalkerResultItemContext.class);
        if (walkerResultItemContextInstances == null) {
            return;
        }
        for (Object obj : walkerResultItemContextInstances) {
            WalkerResultItemContext walkerResultItemContext = (WalkerResultItemContext) obj;
            for (RuleSearchResultItem ruleSearchResultItem : searchResults) {
                // Function hits are matched by id, since the same function may appear as different
                // objects in the search data and in a context.
                if (ruleSearchResultItem.getResultItem() instanceof Function) {
                    for (Object resItem : walkerResultItemContext.getWalkerResultItems()) {
                        if (resItem instanceof Function) {
                            if (ObjectUtils.equals(((Function) ruleSearchResultItem.getResultItem()).getId(),
                                    ((Function) resItem).getId())) {
                                ruleSearchResultItem.setMainItemReference(walkerResultItemContext.getMainEntity());
                                break;
                            }
                        }
                    }
                } else if (walkerResultItemContext.getWalkerResultItems().contains(ruleSearchResultItem.getResultItem())) {
                    // Other hits need a context item equal to them and then the very same
                    // instance; an equal copy alone does not assign the main item.
                    for (Object o : walkerResultItemContext.getWalkerResultItems()) {
                        if (o == ruleSearchResultItem.getResultItem()) {
                            ruleSearchResultItem.setMainItemReference(walkerResultItemContext.getMainEntity());
                            break;
                        }
                    }
                }
            }
        }
    }

    // Snapshot stored in the rule-search cache: the classes carrying RuleReferenced and the
    // collected entities grouped per module and type.
    private class RuleSearchCache {

        private List<Class<?>> ruleReferencedEntityClasses;
        private Map<String, Map<Class<?>, Collection<Object>>> moduleContainer;

        public RuleSearchCache(List<Class<?>> ruleReferencedEntityClasses,
                Map<String, Map<Class<?>, Collection<Object>>> moduleContainer) {
            this.ruleReferencedEntityClasses = ruleReferencedEntityClasses;
            this.moduleContainer = moduleContainer;
        }

        public List<Class<?>> getRuleReferencedEntityClasses() {
            return ruleReferencedEntityClasses;
        }

        public Map<String, Map<Class<?>, Collection<Object>>> getModuleContainer() {
            return moduleContainer;
        }

    }

    @Override
    public void reloadRuleSearchCache(String moduleId) {
        reloadRuleSearchCacheWithResult(moduleId);
    }

    // Collects the search data for the modules in scope of moduleId with SEARCH walkers and stores
    // it as the single cache entry; unlike export, walker results are kept as returned and not
    // mapped to implementations.
    private RuleSearchCache reloadRuleSearchCacheWithResult(String moduleId) {
        // Classes carrying RuleReferenced are found by classpath scanning with this class's loader
        // on every reload.
        List<Class<?>> ruleReferencedEntityClasses = ScannerUtils.getClassesWithAnnotation(RuleReferenced.class, this.getClass()
                .getClassLoader());
        // Resets the per-descriptor maps, because the walkers read through this bean's cached
        // getters.
        resetCache();
        logger.debug("Data collecting for rule search started");
        CrudManager crudManager = getCrudManager();
        BusinessModuleRelationWalker walker = new BusinessModuleRelationWalker(this, CallType.SEARCH);
        walker.setWalkerRepository(walkerRepository);
        SystemConfigurationRelationWalker systemLevelWalker = new SystemConfigurationRelationWalker(this,
                CallType.SEARCH);
        systemLevelWalker.setWalkerRepository(walkerRepository);

        // Only the modules in the search scope are walked, which keeps the snapshot smaller than a
        // full export.
        List<BusinessModuleEntity> modules = Lists
                .<BusinessModuleEntity> newArrayList(Iterables.filter(crudManager.findAll(BusinessModuleEntity.class),
                        moduleFilter(moduleId)));

        Map<String, Map<Class<?>, Collection<Object>>> moduleContainer = new HashMap<String, Map<Class<?>, Collection<Object>>>();

        for (BusinessModuleEntity businessModuleEntity : modules) {
            Collection<Object> relatedEntites = walker.execute(businessModuleEntity);
            relatedEntites.add(businessModuleEntity);
            Map<Class<?>, Collection<Object>> consolidatedEntites = groupEntitiesByType(relatedEntites);
            moduleContainer.put(businessModuleEntity.getId(), consolidatedEntites);
        }

        Collection<Object> systemConfigurationEntites = systemLevelWalker.execute(null);
        Map<Class<?>, Collection<Object>> consolidatedSystemEntites = groupEntitiesByType(systemConfigurationEntites);
        moduleContainer.put("system", consolidatedSystemEntites);

        // Module-specific walkers outside the scope are skipped; in-scope results are merged into
        // their module's groups the same way as during export.
        for (EntityRelationWalker moduleSpecificWalker : Lists
                .<EntityRelationWalker> newArrayList(Iterables.filter(moduleSpecificWalkers,
                        moduleFilterForModuleSpecificWalker(moduleId)))) {
            ModuleSpecificConfigurationWalker walkerAnnotation = moduleSpecificWalker.getClass().getAnnotation(
                    ModuleSpecificConfigurationWalker.class);
            moduleSpecificWalker.setCallType(CallType.SEARCH);
            moduleSpecificWalker.setRepository(this);
            moduleSpecificWalker.setWalkerRepository(walkerRepository);
            Collection<Object> moduleSpecificRelatedEntites = moduleSpecificWalker.execute(null);
            Map<Class<?>, Collection<Object>> moduleRelations = moduleContainer.get(moduleSpecificWalker.getModule());
            if (CollectionUtils.isEmpty(moduleRelations)) {
                moduleContainer.put(moduleSpecificWalker.getModule(), groupEntitiesByType(moduleSpecificRelatedEntites));
            } else {
                moduleRelations.putAll(groupEntitiesByType(moduleSpecificRelatedEntites));
            }
        }
        logger.debug("Data collecting for rule search finished");
        RuleSearchCache ruleSearchCacheData = new RuleSearchCache(ruleReferencedEntityClasses, moduleContainer);
        ruleSearchCache.put(RULE_SEARCH_CACHE_KEY, ruleSearchCacheData);
        return ruleSearchCacheData;
    }

    // Searches the cached snapshot for everything referring to the given rule, then assigns main
    // items to the hits from the walker contexts.
    @Override
    public Collection<RuleSearchResultItem> findRuleReferences(RuleEntity ruleEntity, boolean cacheReload) {
        Assert.notNull(ruleEntity, "ruleEntity must be not null!");
        // The rule's module is reached through its parent descriptor, so a rule without one cannot
        // be searched.
        String moduleId = ruleEntity.getParentBusinessEntity()
                .getBusinessModuleEntity()
                .getId();
        RuleSearchCache ruleSearchCacheData = null;
        // The cached snapshot is used only when no reload was requested and the cache holds
        // something.
        if (!cacheReload && !ruleSearchCache.getKeys().isEmpty()) {
            ruleSearchCacheData = ruleSearchCache.get(RULE_SEARCH_CACHE_KEY);
        }
        // Example: the snapshot was built for module a, holding system, wdp, wdpreport and a; a
        // rule of module b finds no key b, so the snapshot is rebuilt for b.
        if (ruleSearchCacheData == null || !ruleSearchCacheData.getModuleContainer().containsKey(moduleId)) {
            ruleSearchCacheData = reloadRuleSearchCacheWithResult(moduleId);
        }

        logger.debug("Rule search processing of collected data started");

        // A set, so a hit reported from several places is kept once according to
        // RuleSearchResultItem equality.
        Set<RuleSearchResultItem> searchResult = new HashSet<RuleSearchResultItem>();

        for (Map.Entry<String, Map<Class<?>, Collection<Object>>> module : ruleSearchCacheData.getModuleContainer().entrySet()) {
            findRuleReferences(ruleEntity, module.getValue(), ruleSearchCacheData.getRuleReferencedEntityClasses(),
                    searchResult);
        }
        logger.debug("Found " + searchResult.size() + " references");

        // Done in a second pass after all hits are collected, so each module's contexts are
        // checked against hits found in every module.
        for (Map.Entry<String, Map<Class<?>, Collection<Object>>> module : ruleSearchCacheData.getModuleContainer().entrySet()) {
            processWalkerResultItemContexts(module.getValue(), searchResult);
        }
        logger.debug("Rule search processing of collected data finished");

        return searchResult;
    }

    // Returns true as soon as any walker reports an entity modified relative to the activation
    // time and revision; the business-module walker goes first, then the system walker, then each
    // module-specific walker.
    @Override
    public boolean searchForModifiedConfiguration(Date activationTime, Long configVersionRevNumber) {
        Assert.notNull(activationTime, "activationTime must be not null!");
        Set<Class<?>> inspectedClasses = new HashSet<>();

        // No call type is set; the same inspectedClasses set, seeded with BusinessModuleEntity, is
        // passed to every walker.
        EntityRelationWalker<?> walker = new BusinessModuleRelationWalker(this, null);
        walker.setWalkerRepository(walkerRepository);
        inspectedClasses.add(BusinessModuleEntity.class);
        if (walker.searchForModifiedEntities(activationTime, configVersionRevNumber, inspectedClasses)) {
            return true;
        }

        walker = new SystemConfigurationRelationWalker(this, null);
        walker.setWalkerRepository(walkerRepository);
        if (walker.searchForModifiedEntities(activationTime, configVersionRevNumber, inspectedClasses)) {
            return true;
        }
        // Module-specific walkers get this repository and the walker repository before searching;
        // the first hit stops the loop.
        for (EntityRelationWalker<?> moduleSpecificWalker : moduleSpecificWalkers) {
            moduleSpecificWalker.setRepository(this);
            moduleSpecificWalker.setWalkerRepository(walkerRepository);
            if (moduleSpecificWalker.searchForModifiedEntities(activationTime, configVersionRevNumber,
                    inspectedClasses)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Collection<EventDescriptor> getAllEventDescriptor(BusinessModuleEntity businessModule) {
        // Event descriptors whose descriptor belongs to the given module, via an inner join in
        // JPQL.
        return getCrudManager()
                .runJPQLQuery(
                        "select e from EventDescriptor e inner join e.businessEntityDescriptor be where be.businessModuleEntity = ?1",
                        EventDescriptor.class, businessModule);
    }

    @Override
    public List<WSRuleMapping> getWSRuleMappings() {
        return getCrudManager().findAll(WSRuleMapping.class);
    }

    // Chooses how one imported type is loaded: the matching injected loader with the lowest
    // priority value, else a new AuditedEntityLoader for audited entities, else null.
    public EntityLoader findEntityLoader(Class entityClass) {
        List<EntityLoader> loaders = Lists.newArrayList();

        for (EntityLoader entityLoader : entityLoaders) {
            // A loader matches when its entity class is the imported class or a supertype of it;
            // loaders that declare no class are ignored.
            if (entityLoader.getEntityClass() != null && entityLoader.getEntityClass().isAssignableFrom(entityClass)) {
                loaders.add(entityLoader);
            }
        }

        // Sorted ascending, so with matching loaders of priority 10 and 5 the one with 5 is
        // returned.
        Collections.sort(loaders, (l1, l2) -> l1.getPriority() - l2.getPriority());

        if (!loaders.isEmpty()) {
            return loaders.get(0);
        }

        // The fallback loader is built fresh on each call and given this bean's crudManager and
        // businessEntityManager.
        if (AuditedEntity.class.isAssignableFrom(entityClass)) {
            AuditedEntityLoader entityLoader = new AuditedEntityLoader(entityClass);
            entityLoader.setCrudManager(crudManager);
            entityLoader.setBusinessEntityManager(businessEntityManager);
            return entityLoader;
        }
        return null;
    }
}
