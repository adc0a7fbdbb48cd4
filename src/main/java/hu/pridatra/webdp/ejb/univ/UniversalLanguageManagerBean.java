/*
 * Manages multilingual text records (UniversalLanguage) as a stateless EJB, keeping an in-memory
 * cache of them keyed by id that loadCaches fills from all stored records and that save and delete
 * keep in step. Lookups by id, value formatting, the similar and exact-match searches, and the
 * de-duplicating createUniv methods all read that cache instead of querying the store. getValue
 * normalizes the language, formats the stored text after turning nested UnivParameter arguments
 * into localized strings, falls back to English for ids starting with "wdp/", and otherwise
 * returns a bracketed placeholder. loadConfiguration must have run before any method that touches
 * the configuration or the cache.
 */
package hu.pridatra.webdp.ejb.univ;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.univ.languageconfiguration.LanguagesUtil;
import hu.pridatra.webdp.ejb.univ.languageconfiguration.UniversalLanguageConfiguration;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.UnivType;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(UniversalLanguageManager.class)
@Remote(UniversalLanguageManagerRemote.class)
public class UniversalLanguageManagerBean extends AbstractManager implements UniversalLanguageManager {

    private static final Logger LOG = LoggerFactory.getLogger(UniversalLanguageManagerBean.class);
    /**
     * Name under which loadConfiguration asks the cache manager for the id-to-record cache.
     */
    public static final String CACHE_NAME = "UniversalLanguage By Id";

    private UniversalLanguageConfiguration univConfiguration;
    private WebdpCache<String, UniversalLanguage> univCache;

    @EJB
    private WebdpCacheManager cacheManager;
    @EJB
    private BusinessModuleManager moduleManager;


    /**
     * Runs after injection, so cacheManager is already set; every method that reads
     * univConfiguration or univCache depends on this having run.
     */
    @PostConstruct
    public void loadConfiguration() {
        univConfiguration = UniversalLanguageConfiguration.getInstance();
        univCache = cacheManager.getCache(UniversalLanguageManagerBean.CACHE_NAME);
    }

    /**
     * Keys by the record's id, replacing any earlier entry for that id, so the cache holds the
     * latest saved instance.
     */
    private void putIntoCache(UniversalLanguage univ) {
        univCache.put(univ.getId(), univ);
    }

    @Override
    public List<UniversalLanguageProperties> getLanguages() {
        return univConfiguration.getLanguages();
    }

    @Override
    public String getSystemDefaultLanguage() {
        return univConfiguration.getDefaultLanguage();
    }

    public List<UniversalLanguageProperties> getLanguagesForUnivChooser() {
        return univConfiguration.getLanguagesForUnivChooser();
    }

    /**
     * Normalizes a caller-supplied language code; getValue, the searches and the String-based save
     * and createUniv pass their language through it before reading values or building
     * placeholders.
     */
    private String getLang(String lang) {
        return LanguagesUtil.getLanguage(lang);
    }

    @Override
    public boolean isAvailableLanguage(String languageCode) {
        return univConfiguration.isAvailableLanguage(languageCode);
    }

    public boolean isSupportedLanguage(String languageCode) {
        return univConfiguration.isSupportedLanguage(languageCode);
    }


    @Override
    public UniversalLanguage save(UniversalLanguage entity, MethodExecutionContext executionContext) {
        // Caches the instance returned by the superclass save rather than the argument, so the
        // cached copy is the persisted one with its id.
        UniversalLanguage univ = (UniversalLanguage) super.save((AuditedEntity) entity, executionContext);
        putIntoCache(univ);
        return univ;
    }

    @Override
    public void delete(UniversalLanguage entity, MethodExecutionContext executionContext) {
        // The cache entry is removed before the delete; if the delete fails, the record stays out
        // of the cache until a later save or loadCaches puts it back.
        univCache.remove(entity.getId());
        super.delete((AuditedEntity) entity, executionContext);
    }

    /**
     * Builds a new record holding a value only in the normalized language and saves it with no
     * execution context.
     */
    public UniversalLanguage save(String value, String lang) {
        lang = getLang(lang);
        return save(setValueByLang(new UniversalLanguage(), lang, value), null);
    }

    /**
     * Reads only the cache; the NEVER attribute makes the container reject calls made through the
     * bean interface while a client transaction is active.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public UniversalLanguage findById(String id) {
        UniversalLanguage univ = univCache.get(id);
        if (univ == null) {
            LOG.debug("Missing univ '{}'", id);
        }
        return univ;
    }

    @Override
    public String getValue(String id, String lang, Object... params) {
        lang = getLang(lang);
        // A null id skips every lookup and ends in the placeholder, e.g. "[univ-null-hu]".
        if (id != null) {
            UniversalLanguage univ = findById(id);
            if (univ != null) {
                String value = getValueByLang(univ, lang);
                if (value != null) {
                    // Formatting happens only when arguments are given, so a stored value
                    // containing % sequences is returned as is when params is empty.
                    if (params != null && params.length > 0) {
                        // Univ value contains parameters so we have to prepare
                        // them first
                        params = resolveUnivParameters(params, lang);
                        try {
                            // For a stored value "Found %s items" and params {3} this returns
                            // "Found 3 items"; a format error such as too few arguments is logged
                            // and rethrown as BaseException.
                            return String.format(value, params);
                        } catch (Exception e) {
                            LOG.error("Error while reading formatted univ value (Univ id '{}')", id);
                            throw new BaseException(e);
                        }
                    } else {
                        return value;
                    }
                }
            }
        }

        // Ids under "wdp/" that have no value in the requested language are retried in English,
        // whose own failure yields an "-en" placeholder.
        if (id != null && id.startsWith("wdp/")) {
            if (!"en".equals(lang)) {
                return getValue(id, "en", params);
            }
        }

        // Return as missing univ
        return "[univ-" + id + "-" + lang + "]";
    }


    // Replaces UnivParameter arguments with their localized values
    private Object[] resolveUnivParameters(Object[] parameters, String language) {
        if (parameters == null || parameters.length == 0) {
            return parameters;
        }
        // Works on a copy so the caller's array is left unchanged; each UnivParameter is resolved
        // through getValue, so its own nested arguments are resolved as well, while other
        // arguments pass through untouched.
        Object[] result = Arrays.copyOf(parameters, parameters.length);
        for (int i = 0; i < result.length; i++) {
            if (result[i] instanceof UnivParameter) {
                UnivParameter univParam = (UnivParameter) result[i];
                result[i] = getValue(univParam.getUnivId(), language, univParam.getParameters());
            }
        }

        return result;
    }

    /**
     * Case-insensitive substring search over the cache, limited to records of the same module
     * whose type is unset or equal to univType, sorted by their value in the normalized language
     * using the default-locale Collator.
     */
    public Collection<UniversalLanguage> getSimilarValues(String lang, String value, BusinessModuleEntity businessModuleEntity,
            final UnivType univType) {
        final String language = getLang(lang);
        List<UniversalLanguage> similarUnivs = Lists.newArrayList();
        // A null search value skips the scan and returns an empty list.
        if (value != null) {
            value = value.toUpperCase();
            for (Map.Entry<String, UniversalLanguage> univEntry : univCache.entrySet()) {
                UniversalLanguage univ = univEntry.getValue();
                // With no module given, only records whose module id is null match.
                String businessModuleEntityId = businessModuleEntity != null ? businessModuleEntity.getId() : null;
                if (univ != null && Objects.equal(businessModuleEntityId, getModuleId(univ))
                        && (univ.getType() == null || univType == univ.getType())) {
                    String univValue = getValueByLang(univ, language);
                    if (univValue != null && univValue.toUpperCase().indexOf(value) > -1) {
                        similarUnivs.add(univ);
                    }
                }
            }
        }
        Collections.sort(similarUnivs, new Comparator<UniversalLanguage>() {
            final Collator collator = Collator.getInstance();

            @Override
            public int compare(UniversalLanguage u1, UniversalLanguage u2) {
                if (u1 != null && u2 != null) {
                    return collator.compare(getValueByLang(u1, language), getValueByLang(u2, language));
                }
                return 0;
            }
        });

        return similarUnivs;
    }

    /**
     * Same filtering and ordering as getSimilarValues, but the value must equal the search value
     * ignoring case; businessModuleEntity.getId() is called for each non-null cached record, so
     * the module must be non-null unless the cache is empty.
     */
    public Collection<UniversalLanguage> getMatchingValues(String lang, String value, BusinessModuleEntity businessModuleEntity,
            UnivType univType) {
        final String language = getLang(lang);
        List<UniversalLanguage> matchingUnivs = Lists.newArrayList();
        if (value != null) {
            value = value.toUpperCase();
            for (Map.Entry<String, UniversalLanguage> univEntry : univCache.entrySet()) {
                UniversalLanguage univ = univEntry.getValue();
                if (univ != null && businessModuleEntity.getId().equals(getModuleId(univ))
                        && (univ.getType() == null || univType == univ.getType())) {
                    String univValue = getValueByLang(univ, language);
                    if (univValue != null && univValue.toUpperCase().equals(value)) {
                        matchingUnivs.add(univ);
                    }
                }
            }
        }
        Collections.sort(matchingUnivs, new Comparator<UniversalLanguage>() {
            final Collator collator = Collator.getInstance();

            @Override
            public int compare(UniversalLanguage u1, UniversalLanguage u2) {
                if (u1 != null && u2 != null) {
                    return collator.compare(getValueByLang(u1, language), getValueByLang(u2, language));
                }
                return 0;
            }
        });

        return matchingUnivs;
    }

    @Override
    public UniversalLanguage setValueByLang(UniversalLanguage univ, String lang, String value) {
        LanguagesUtil.setValueByLang(univ, value, lang);
        return univ;
    }

    @Override
    public String getValueByLang(UniversalLanguage univ, String lang) {
        return LanguagesUtil.getValueByLang(univ, lang);
    }

    /**
     * Collects the record's value in each configured language other than lang, in configuration
     * order; a language without a value contributes its null.
     */
    public Collection<String> getAllUnivValueWithoutCurrentLang(String lang, UniversalLanguage universalLanguage) {
        lang = getLang(lang);
        List<String> list = Lists.newLinkedList();
        for (UniversalLanguageProperties prop : univConfiguration.getLanguages()) {
            if (!prop.getLanguage().equals(lang)) {
                list.add(getValueByLang(universalLanguage, prop.getLanguage()));
            }
        }
        return list;
    }

    /**
     * Builds an unsaved record; the language is used as given, without normalization.
     */
    public UniversalLanguage universalLanguageItem(String currentLanguage, String newItemCaption) {
        return setValueByLang(new UniversalLanguage(), currentLanguage, newItemCaption);
    }

    @Override
    public UniversalLanguage getUniversalLanguageById(String id) {
        return findById(id);
    }

    @Override
    public List<UniversalLanguage> findAllUniv() {
        return findAll(UniversalLanguage.class);
    }

    public void setCacheManager(WebdpCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Reuses the id of a cached record whose value in the normalized language equals value and
     * whose module id equals moduleName; otherwise saves a new record whose module is looked up by
     * that name.
     */
    public String createUniv(String value, String moduleName, String language) {
        language = getLang(language);
        UniversalLanguage univ = findUnivByValueAndModuleName(value, language, moduleName);
        String id;
        if (univ != null) {
            id = univ.getId();
        } else {
            UniversalLanguage universalLanguage = universalLanguageItem(language, value);
            universalLanguage.setModule(moduleManager.getByName(moduleName));
            id = save(universalLanguage, null).getId();
        }
        return id;
    }

    /**
     * Only "hu" or "en" as currentLang triggers a search; exactly one exact match in the
     * descriptor's module, of type SHORT_DESCRIPTION or untyped, reuses its id, while zero or
     * several matches, or any other language, create a new record holding both values.
     */
    @Override
    public String createUniv(BusinessEntityDescriptor descriptor, String huUnivValue, String enUnivValue, String currentLang,
            MethodExecutionContext context) {
        String searchValue = null;
        if ("hu".equals(currentLang)) {
            searchValue = huUnivValue;
        } else if ("en".equals(currentLang)) {
            searchValue = enUnivValue;
        }

        String univId = null;
        if (searchValue != null) {
            Collection<UniversalLanguage> univs = getMatchingValues(currentLang, searchValue, descriptor.getBusinessModuleEntity(),
                    UnivType.SHORT_DESCRIPTION);
            if (univs.size() == 1) {
                univId = univs.toArray(new UniversalLanguage[1])[0].getId();
            }
        }
        if (univId != null) {
            return univId;
        } else {
            UniversalLanguage univ = new UniversalLanguage();
            // Ensure the initial state of the new univ
            univ.setState(DefaultStateMachine.Status.CREATED.name());
            univ.setHu(huUnivValue);
            univ.setEn(enUnivValue);
            univ.setModule(descriptor.getBusinessModuleEntity());
            univ = save(univ, context);
            return univ.getId();
        }
    }

    private UniversalLanguage findUnivByValueAndModuleName(String value, String language, String moduleName) {
        UniversalLanguage univ = null;
        // Stops at the first match, so when several records qualify the cache's key order decides
        // which id is reused.
        for (String univId : univCache.getKeys()) {
            UniversalLanguage candidate = univCache.get(univId);
            String candidateModuleName = candidate != null ? getModuleId(candidate) : null;
            if (candidate != null && StringUtils.isEqual(getValueByLang(candidate, language), value)
                    && StringUtils.isEqual(candidateModuleName, moduleName)) {
                univ = candidate;
                break;
            }
        }

        return univ;
    }

    /**
     * Reads the module's id through EntityModelUtils and casts it to String; the searches compare
     * records by this value.
     */
    private String getModuleId(UniversalLanguage universalLanguage) {
        return (String) EntityModelUtils.getIdFromEntity(universalLanguage.getModule());
    }
    
    /**
     * Registers the loader with the cache, then runs it once at once so the cache is filled when
     * this returns.
     */
    @Override
    public void loadCaches() {
        AbstractCacheLoader univCacheLoader = new AbstractCacheLoader() {

            @Override
            public void load() {
                List<UniversalLanguage> allUnivs = findAll(UniversalLanguage.class);
                // Guava's uniqueIndex throws on a duplicate or null id, which aborts the load
                // before the cache is touched.
                Map<String, UniversalLanguage> newValues = Maps.newHashMap(Maps.uniqueIndex(allUnivs,
                        new Function<UniversalLanguage, String>() {
                            @Override
                            public String apply(UniversalLanguage input) {
                                return input.getId();
                            }
                        }));
                // The new map is fully built before the cache is updated, so a failing query or
                // index leaves the old entries in place.
                univCache.putAll(newValues);
                // Iterates over a copy of the keys so removals don't change the collection being
                // walked; this drops records no longer in the store.
                for (String key : Lists.newArrayList(univCache.getKeys())) {
                    if (!newValues.containsKey(key)) {
                        univCache.remove(key);
                    }
                }
            }
        };
        univCache.setCacheLoader(univCacheLoader);
        univCacheLoader.load();
    }
}
