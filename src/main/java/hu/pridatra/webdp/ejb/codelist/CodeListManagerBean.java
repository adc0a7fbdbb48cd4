/*
 * Keeps code bases and their ordered code elements in a named cache keyed by code base id, in
 * front of JPA queries that read and write them. The cache holds two kinds of entries: code bases
 * loaded from the database, and in-memory code bases built from the registered field types and
 * from every enum class carrying CodeListBasedEnum. Reads go to the cache first and fall back to
 * refreshInCache, which reloads one code base by id and replaces its cache entry. Writes validate,
 * persist, renumber the sort orders of sibling elements and then refresh the affected entry.
 * loadCaches rebuilds the whole cache, relying on init having bound the cache and the enum class
 * list.
 */
package hu.pridatra.webdp.ejb.codelist;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.cache.WebdpModuleCacheInitializer;
import hu.pridatra.webdp.api.codelist.CodeBaseUtils;
import hu.pridatra.webdp.api.codelist.CodeElementOrderType;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.codelist.CodeListManagerRemote;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.ejb.codelist.exception.CodeBaseNotExistException;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseCodeSettable;
import hu.pridatra.webdp.model.common.HasSortOrder;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.common.Useable;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.ScannerUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless EJB offered through both a local and a remote view. Per-call data lives in the shared
 * cache or the static enum class list; the one exception is the refreshCodeBasesInCacheByModule
 * flag, which each bean instance keeps for itself.
 */
@Stateless
@Local(CodeListManager.class)
@Remote(CodeListManagerRemote.class)
public class CodeListManagerBean extends AbstractManager implements CodeListManager {

    private static final Logger LOG = LoggerFactory.getLogger(CodeListManager.class);

    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private UniversalLanguageManager univManager;

    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;

    /**
     * Name under which init fetches the code base cache from the cache manager.
     */
    public static final String NAME_CACHE_NAME = "CodeBase By Name";

    /**
     * Enum classes annotated with CodeListBasedEnum. The field is static, so the scan runs once
     * and its result is shared by every bean instance loaded by the same class loader.
     */
    private static List<Class<?>> enumBasedElements = null;

    /**
     * Code bases by id. getCodeBaseByCode looks module code bases up under "module/code" keys,
     * while the field-type and enum-based code bases sit under their bare id, so "AllFieldTypes"
     * is its own key.
     */
    private WebdpCache<String, CodeBase> codeBaseIdCache;

    /**
     * While true, the next findAllCodeBaseByBusinessModule call made with cache loaders disabled
     * reads the module's code bases from the database instead of the cache. It is set again
     * whenever the cache is found empty.
     */
    private boolean refreshCodeBasesInCacheByModule = true;

    @PostConstruct
    public void init() {
        if (enumBasedElements == null) {
            enumBasedElements = ScannerUtils.getClassesWithAnnotation(CodeListBasedEnum.class, this.getClass().getClassLoader());
        }

        codeBaseIdCache = cacheManager.getCache(NAME_CACHE_NAME);
    }

    /**
     * Builds the "AllFieldTypes" code base from the field type provider and one code base per
     * annotated enum, then writes them into the cache with putAll. Existing entries are not
     * cleared: one with the same id is overwritten and the rest stay. An enum whose code base id
     * repeats an earlier id, "AllFieldTypes" included, aborts the whole build with a BaseException
     * before anything is cached.
     */
    private void createEnumCodeBasesAndAddToCache() {
        List<CodeBase> newCodeBaseList = Lists.newArrayList();
        Set<String> enumCodeBaseIds = new HashSet<String>();

        //FieldTypes codebase
        CodeBase fieldTypeCodeBase = new CodeBase();
        fieldTypeCodeBase.setId("AllFieldTypes");
        fieldTypeCodeBase.setReferenceName(fieldTypeCodeBase.getId());
        fieldTypeCodeBase.setFieldType(CodeBase.CodeBaseFieldType.StringField);
        fieldTypeCodeBase.setDisplayNameUniv("wdp/AllFieldTypes");
        Set<CodeElement> codeElements = new HashSet<CodeElement>();
        // One element per registered field type. The type name is the element's reference name,
        // generateId derives the id from it, and the display text key and usability come from the
        // provider.
        for (String fieldType: fieldTypeProviderManager.getFieldTypes()) {
            CodeElement codeElement = new CodeElement();
            codeElement.setCodeBase(fieldTypeCodeBase);
            codeElement.setReferenceName(fieldType);
            codeElement.setId(codeElement.generateId());
            codeElement.setDisplayNameUniv(fieldTypeProviderManager.getUniversalLanguageId(fieldType));
            codeElement.setUsable(fieldTypeProviderManager.isUseable(fieldType));
            codeElements.add(codeElement);
        }
        fieldTypeCodeBase.setCodeElements(codeElements);
        enumCodeBaseIds.add(fieldTypeCodeBase.getId());
        newCodeBaseList.add(fieldTypeCodeBase);

        //Enum based codebases
        for (Class<?> clazz: enumBasedElements) {
            // Only classes that really carry the annotation become code bases. The reference name
            // equals the id, so lookups by code and by id agree.
            if (clazz.isAnnotationPresent(CodeListBasedEnum.class)) {
                String codeBaseId = BasicDescriptorItemUtil.getEnumCodeBaseId(clazz);
                if (enumCodeBaseIds.contains(codeBaseId)) {
                    throw new BaseException("Enum codebase id '" + codeBaseId + "' must be unique for enum class " + clazz.getName() + "!");
                }
                CodeBase codeBase = new CodeBase();
                codeBase.setId(codeBaseId);
                codeBase.setReferenceName(codeBase.getId());
                codeBase.setFieldType(CodeBase.CodeBaseFieldType.StringField); // TODO : Nem feltétlenül String
                codeBase.setDisplayNameUniv(clazz.getAnnotation(CodeListBasedEnum.class).univId());
                codeBase.setEnumClass(clazz);
                codeElements = new HashSet<CodeElement>();
                // Each enum constant becomes an element named after the constant, and the constant
                // itself is kept on the element. Optional interfaces on the enum supply the
                // display text key and the sort order.
                for (Enum<?> e: (Enum<?>[]) clazz.getEnumConstants()) {
                    CodeElement codeElement = new CodeElement();
                    codeElement.setCodeBase(codeBase);
                    codeElement.setReferenceName(e.name());
                    codeElement.setId(codeElement.generateId());
                    codeElement.setCustomEnum(e);
                    if (e instanceof UniversalLanguageHolder) {
                        codeElement.setDisplayNameUniv(((UniversalLanguageHolder) e).getUniversalLanguageId());
                    }
                    if (e instanceof HasSortOrder) {
                        codeElement.setSortOrder(((HasSortOrder) e).getSortOrder());
                    }
                    // A constant is usable unless its enum implements Useable and reports false,
                    // so a plain enum is wholly usable.
                    codeElement.setUsable(!(e instanceof Useable) || ((Useable)e).isUseable());
                    codeElements.add(codeElement);
                }
                codeBase.setCodeElements(codeElements);
                enumCodeBaseIds.add(codeBase.getId());
                newCodeBaseList.add(codeBase);
            }
        }
        // The ordered list comes from CodeElement's natural ordering, because the element set has
        // no order of its own. Readers such as findCodeElementsByCodeBase rely on this list.
        Map<String, CodeBase> newCodeBaseCache = Maps.newHashMap();
        for (CodeBase codeBase : newCodeBaseList) {
            ArrayList<CodeElement> orderedElements = new ArrayList<CodeElement>(codeBase.getCodeElements());
            Collections.sort(orderedElements);
            codeBase.setOrderedCodeElements(orderedElements);
            newCodeBaseCache.put(codeBase.getId(), codeBase);
        }
        codeBaseIdCache.putAll(newCodeBaseCache);
    }

    @Override
    public CodeBase saveCodeBase(CodeBase codeBase, MethodExecutionContext executionContext) {
        validate(codeBase);
        save(codeBase, executionContext);
        getCrudManager().getEntityManager().flush();
        refreshInCache(codeBase.getId(), null, false);
        return codeBase;
    }

    @Override
    public CodeElement saveCodeElement(CodeElement codeElement, MethodExecutionContext executionContext) {
        validate(codeElement);
        CodeElement oldElement = null;
        // The stored version is read through the cache only to learn the previous sort order. A
        // new element has no id, so it has no previous sort order.
        if (codeElement.getId() != null) {
            oldElement = getCodeElementById(codeElement.getId());
        }
        // Example with siblings numbered 0 to 4: the query yields 4, so a new element gets 5,
        // while an existing element that already had a sort order but was submitted without one
        // gets 4. In a code base with no numbered element the query yields null and the element
        // gets 0.
        if (codeElement.getSortOrder() == null) {
            /*
             * sortOrder értékének beállítása, ha nincs sortOrder beállítva
             * a megadott codeBaseban az aktuálisan legnagyobb sortOrder által meghatározott érték + 1
             *
             * Ha üres lista van, akkor 0 lesz a sortOrder
             */
            Integer max = runJPQLQueryWithSingleResult("select max(ce.sortOrder) from CodeElement ce where ce.codeBase = ?", codeElement.getCodeBase());
            if (max == null) {
                max = 0;
            } else if (oldElement == null || oldElement.getSortOrder() == null) {
                max++;
            }
            codeElement.setSortOrder(max);
        }
        Map<String, Object> queryParams = Maps.newHashMap();
        queryParams.put("codeBase", codeElement.getCodeBase());

        /*
         * Új entitás esetén minden rekord, aminek a sorOrderje >= az új sortOrder,
         * eggyel növelni kell a sortOrderjét.
         * Ez vonatkozik a jelenleginél nagyobb entityre is.
         *
         * Módosítás esetén: ha a sortOrder változatlan, akkor nem kell a sort orderekkel foglalkozni,
         *
         * Módosított codeelement és új sortOrder esetén:
         *  Azok a rekordok, aminek a sortOrderje az új sortOrder és a jelenlegi közé esik,
         *  a sortOrderjüket eggyel növelni, vagy csökkenteni kell.
         */
        boolean increment = true;
        // All renumbering queries share these parameters, and their rows are read with a batch
        // size of 1000.
        int batchSize = 1000;
        Iterable<CodeElement> codeElements = null;
        // Insert example: with siblings 0 to 4 and a new element at 2, the rows at 2, 3 and 4 move
        // to 3, 4 and 5, opening slot 2.
        if (oldElement == null) {
            queryParams.put("newSortOrder", codeElement.getSortOrder());
            codeElements = getCrudManager().runJPQLQueryWithBatch("select ce from CodeElement ce where ce.sortOrder >= :newSortOrder and ce.codeBase = :codeBase",CodeElement.class,queryParams, batchSize);;
        } else if (oldElement != null && !Objects.equals(oldElement.getSortOrder(), codeElement.getSortOrder())) {
            queryParams.put("oldSortOrder", oldElement.getSortOrder());
            queryParams.put("newSortOrder", codeElement.getSortOrder());

            // An element that previously had no sort order is handled like an insert at its new
            // position.
            if (codeElement.getSortOrder() != null && oldElement.getSortOrder() == null) {
                queryParams.remove("oldSortOrder");
                codeElements = getCrudManager().runJPQLQueryWithBatch("select ce from CodeElement ce where ce.sortOrder >= :newSortOrder and ce.codeBase = :codeBase", CodeElement.class, queryParams, batchSize);
            }
            else if (codeElement.getSortOrder() < oldElement.getSortOrder()) {
                 codeElements = getCrudManager().runJPQLQueryWithBatch("select ce from CodeElement ce where ce.sortOrder >= :newSortOrder and ce.sortOrder < :oldSortOrder and ce.codeBase = :codeBase",CodeElement.class,queryParams, batchSize);
            } else {
                codeElements = getCrudManager().runJPQLQueryWithBatch("select ce from CodeElement ce where ce.sortOrder > :oldSortOrder and ce.sortOrder <= :newSortOrder and ce.codeBase = :codeBase",CodeElement.class,queryParams, batchSize);
                increment = false;
            }
        }

        // When the sort order is unchanged, no query runs and codeElements stays null, so no
        // sibling is touched.
        if (codeElements != null) {
            int counter = 0;
            for (CodeElement element: codeElements) {
                // The element being saved is skipped if it falls in the range, and rows without a
                // sort order are left alone. After every 1000 shifted rows the persistence context
                // is flushed and cleared, so it never holds all of them at once.
                if (!element.getId().equals(codeElement.getId()) && element.getSortOrder() != null) {
                    element.setSortOrder(increment ? element.getSortOrder() + 1 : element.getSortOrder() - 1);
                    counter++;
                    save(element, executionContext);
                    if (counter % batchSize == 0) {
                        getCrudManager().getEntityManager().flush();
                        getCrudManager().getEntityManager().clear();
                    }
                }
            }
            // The shifted sort orders are written and the cached code base is reloaded before the
            // element itself is saved.
            if (counter > 0) {
                getCrudManager().getEntityManager().flush();
                getCrudManager().getEntityManager().clear();
                refreshInCache(codeElement.getCodeBase().getId(), null, false);
            }
        }

        // The instance returned by save is the one added to the cached code base's element set.
        codeElement = save(codeElement, executionContext);
        refreshInCache(codeElement.getCodeBase().getId(), codeElement, false);
        return codeElement;
    }

    @Override
    public List<CodeBase> findAllCodeBase() {
        List<CodeBase> allCodeBase = new ArrayList<CodeBase>();
        for (String key: codeBaseIdCache.getKeys()) {
            allCodeBase.add(codeBaseIdCache.get(key));
        }

        return allCodeBase;
    }

    @Override
    public Collection<CodeElement> findCodeElementsByCodeBase(String codeBaseId, boolean filterUsable, boolean filterOnlyActive, String currentCodeElementId) {
        CodeBase codeBaseFromCache = getCodeBaseById(codeBaseId);
        if (codeBaseFromCache != null) {
            List<CodeElement> allCodeElements = codeBaseFromCache.getOrderedCodeElements();

            List<CodeElement> filteredCodeElements = CodeBaseUtils.filterCodeElements(allCodeElements, filterUsable,
                    filterOnlyActive, currentCodeElementId);
            return filteredCodeElements;
        } else {
            return null;
        }

    }

    @Override
    public void deleteCodeElement(CodeElement codeElement, MethodExecutionContext executionContext) {
        CodeBase codeBaseFromCache = codeBaseIdCache.get(codeElement.getCodeBase().getId());
        delete(codeElement, executionContext);

        /*
         * Az elemek törlése után az azonos CodeBase-hez tartozó CodeElementek sortOrderét
         * ami a jelenlegihez képest nagyobb, eggyel csökkenteni kell
         */
        Map<String, Object> queryParams = Maps.newHashMap();
        // Example: deleting the element at 2 from siblings 0 to 4 turns 3 and 4 into 2 and 3.
        queryParams.put("codeBase", codeElement.getCodeBase());
        queryParams.put("sortOrder", codeElement.getSortOrder());
        int batchSize = 1000;
        Iterable<CodeElement> codeElements = getCrudManager().runJPQLQueryWithBatch("select ce from CodeElement ce where ce.sortOrder > :sortOrder and ce.codeBase = :codeBase",CodeElement.class,queryParams, batchSize);
        if (codeElements != null) {
            int counter = 0;
            // The shifted rows are changed in place without a save call; the flushes below write
            // them.
            for (CodeElement element: codeElements) {
                if (element.getSortOrder() != null) {
                    element.setSortOrder(element.getSortOrder() - 1);
                    counter++;
                    if (counter % batchSize == 0) {
                        getCrudManager().getEntityManager().flush();
                        getCrudManager().getEntityManager().clear();
                    }
                }
            }
            if (counter > 0) {
                getCrudManager().getEntityManager().flush();
                getCrudManager().getEntityManager().clear();
                refreshInCache(codeElement.getCodeBase().getId(), null, false);
            }
        }

        // Only a code base that was cached before the delete has the element taken out of its
        // cached set.
        if (codeBaseFromCache != null) {
            refreshInCache(codeBaseFromCache.getId(), codeElement, true);
        }
    }

    @Override
    public void deleteCodeBase(CodeBase codeBase, MethodExecutionContext executionContext) {
        if (codeBase == null) {
            return;
        }
        ValidationException validationException = new ValidationException();
        if (!findCodeElementsByCodeBase(codeBase.getId(), false, false, null).isEmpty()) {
            validationException.addValidationMessage(new ValidationMessage(null, "codeElements", "wdp/codeBaseCannotDelete"));
        }
        validationException.throwThis();
        codeBaseIdCache.remove(codeBase.getId());
        delete(codeBase, executionContext);
    }

    /**
     * The first two checks run only for new code bases, those with a null id. The id that
     * generateId would give must not exist yet, and the reference name must not equal the id of
     * any cached enum code base, since those ids are taken. Global code bases are checked on every
     * save: another global code base with the same reference name, found in the cache or the
     * database, is rejected, while finding this same code base passes.
     */
    private void validate(CodeBase codeBase) {
        if (codeBase.getId() == null) {
            List<CodeBase> foundCodeBaseItems = runJPQLQuery("select cb from CodeBase cb where cb.id = ?", CodeBase.class, codeBase.generateId());
            if (!foundCodeBaseItems.isEmpty()) {
                throw new ValidationException("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_codebase_already_exists");
            }

            for (Map.Entry<String, CodeBase> entry : codeBaseIdCache.entrySet()) {
                CodeBase cb = entry.getValue();
                if (cb.getEnumClass() != null && cb.getId() != null && cb.getId().equals(codeBase.getReferenceName())) {
                    throw new ValidationException("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_enum_codebase_already_exists");
                }
            }
        }

        if (codeBase.isGlobal()) {
            CodeBase globalCodeBase = findGlobalCodeBase(codeBase.getReferenceName());
            if (globalCodeBase != null && !com.google.common.base.Objects.equal(globalCodeBase, codeBase)) {
                throw new ValidationException("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_global_codebase_must_be_unique");
            }
        }
    }

    /**
     * A reference name is always required, and integer and number code bases also require the
     * matching value. For a new element, the id that generateId would produce must not already be
     * stored.
     */
    private void validate(CodeElement codeElement) {
        if (StringUtils.isEmpty(codeElement.getReferenceName())) {
            throw new ValidationException("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/obligatoryWithoutParams");
        }

        if (CodeBase.CodeBaseFieldType.IntegerNumberField.equals(codeElement.getCodeBase().getFieldType())) {
            if (codeElement.getIntegerValue() == null) {
                throw new ValidationException("integerValue", "wdp/CodeElement/integerValue", "wdp/obligatoryWithoutParams");
            }
        } else if (CodeBase.CodeBaseFieldType.NumberField.equals(codeElement.getCodeBase().getFieldType())) {
            if (codeElement.getNumberValue() == null) {
                throw new ValidationException("numberValue", "wdp/CodeElement/numberValue", "wdp/obligatoryWithoutParams");
            }
        }

        if (codeElement.getId() == null) {
            List<CodeElement> foundCodeElements = runJPQLQuery("select ce from CodeElement ce where ce.id = ?", CodeElement.class, codeElement.generateId());
            if (!foundCodeElements.isEmpty()) {
                throw new ValidationException("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_codeelement_already_exists");
            }
        }
    }

    @Override
    public CodeBase getCodeBaseByCode(String codeBaseCode, String moduleId) {
        if (codeBaseCode != null) {
            String id = codeBaseCode;
            if (moduleId != null) {
                id = moduleId + "/" + id;
            }

            CodeBase codeBaseByCodeAndModule = codeBaseIdCache.get(id);
            if (codeBaseByCodeAndModule != null) {
                return codeBaseByCodeAndModule;
            }

            // The reload throws CodeBaseNotExistException when neither the database nor the
            // enum-based code bases hold the key. The exception is swallowed so the global lookup
            // can still run.
            try {
                refreshInCache(id, null,false);
                codeBaseByCodeAndModule = codeBaseIdCache.get(id);
                if (codeBaseByCodeAndModule != null) {
                    return codeBaseByCodeAndModule;
                }
            } catch (CodeBaseNotExistException e) {
                // Nem lehet meglétét garantálni, globalis vagy modul function lehet, akkor keresés
            }

            // Ha modul specifikus nem talál, akkor keresi a globálist

            CodeBase globalCodeBase = findGlobalCodeBase(codeBaseCode);
            return globalCodeBase;
        }
        return null;
    }

    @Override
    public CodeBase getCodeBaseById(String codeBaseId) {
        if (codeBaseId != null) {
            CodeBase codeBase = codeBaseIdCache.get(codeBaseId);
            if (codeBase != null) {
                return codeBase;
            }

            try {
                return refreshInCache(codeBaseId, null, true);
            } catch (CodeBaseNotExistException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public CodeBase getCodeBaseByDescriptorItem(BusinessEntityDescriptorItem item) {
        if (item == null || !(item.getDescriptor() instanceof CodeBaseCodeSettable)) {
            return null;
        }

        CodeBaseCodeSettable codeBaseCodeSettable = (CodeBaseCodeSettable) item.getDescriptor();
        String codeBaseCode = codeBaseCodeSettable.getCodeBaseCode();
        if (codeBaseCode != null) {
            if ("AllFieldTypes".equals(codeBaseCode)) {
                return getCodeBaseById(codeBaseCode);
            } else if (codeBaseCodeSettable.isEnumBased()) {
                return getCodeBaseById(codeBaseCode);
            } else {
                CodeBase codeBase = getCodeBaseByCode(codeBaseCode, item.getBusinessEntityDescriptor().getBusinessModuleEntity().getId());
                return codeBase;
            }
        }
        return null;
    }

    @Override
    public CodeBase findGlobalCodeBase(String referenceName) {
        for (CodeBase cb : codeBaseIdCache.values()) {
            if (com.google.common.base.Objects.equal(referenceName, cb.getReferenceName()) && cb.isGlobal()) {
                return cb;
            }
        }

        // The elements are fetched with the code base so that putCodeBaseToCache can sort them.
        CodeBase globalCodeBase = runJPQLQueryWithSingleResult("select distinct cb from " + CodeBase.class.getSimpleName() + " cb" +
                " left join fetch cb.codeElements where cb.global = true and cb.referenceName = ?1", CodeBase.class, referenceName);
        if (globalCodeBase != null) {
            putCodeBaseToCache(globalCodeBase);
        }
        return globalCodeBase;
    }

    /**
     * Collects every cached code base with this reference name, whatever its module; the database
     * is not consulted.
     */
    private List<CodeBase> findCodeBasesByReferenceName(String codeBaseCode) {
        List<CodeBase> codeBases = Lists.newArrayList();
        for (CodeBase cb : codeBaseIdCache.values()) {
            if (com.google.common.base.Objects.equal(codeBaseCode, cb.getReferenceName())) {
                codeBases.add(cb);
            }
        }
        return codeBases;
    }

    @Override
    public CodeBase findCodeBaseById(String codeBaseId) {
        return find(CodeBase.class, codeBaseId);
    }

    @Override
    public CodeBase findCodeBaseByRefrenceName(String moduleId, String refrenceName) {
        return runJPQLQueryWithSingleResult("select distinct codeBase from CodeBase codeBase" +
                " left join fetch codeBase.codeElements ce" +
                " left join fetch ce.mappedCodeElements" +
                " left join fetch codeBase.mappedCodeBases mcb" +
                " left join fetch mcb.mappedCodeElements" +
                " where codeBase.module.id = ? and codeBase.referenceName = ?", CodeBase.class, moduleId, refrenceName);
    }

    @Override
    public CodeElement getCodeElementByCodeBaseCodeAndCodeElementCode(String codeBaseCode, String codeElementCode, String moduleId) {
        if (codeBaseCode != null && codeElementCode != null) {
            CodeBase codeBase = getCodeBaseByCode(codeBaseCode, moduleId);
            if (codeBase != null) {
                for (CodeElement ce : codeBase.getCodeElements()) {
                    if (codeElementCode.equals(ce.getReferenceName())) {
                        return ce;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public CodeElement getCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode) {
        if (codeBaseId != null && codeElementCode != null) {
        CodeBase codeBase = getCodeBaseById(codeBaseId);
            if (codeBase != null) {
                for (CodeElement ce : codeBase.getCodeElements()) {
                    if (codeElementCode.equals(ce.getReferenceName())) {
                        return ce;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the code base by code and module, then matches elements on their id instead of
     * their reference name.
     */
    public CodeElement getCodeElementByCodeBaseCodeAndCodeElementId(String codeBaseCode, String codeElementId, String moduleId) {
        if (codeBaseCode != null && codeElementId != null) {
            CodeBase codeBase = getCodeBaseByCode(codeBaseCode, moduleId);
            if (codeBase != null) {
                for (CodeElement ce : codeBase.getCodeElements()) {
                    if (codeElementId.equals(ce.getId())) {
                        return ce;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the code base by its exact id and matches elements on their id.
     */
    public CodeElement getCodeElementByCodeBaseIdAndCodeElementId(String codeBaseId, String codeElementId) {
        if (codeBaseId != null && codeElementId != null) {
            CodeBase codeBase = getCodeBaseById(codeBaseId);
            if (codeBase != null) {
                for (CodeElement ce : codeBase.getCodeElements()) {
                    if (codeElementId.equals(ce.getId())) {
                        return ce;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public CodeElement getCodeElementByCodeBaseIdAndIntegerValue(String codeBaseId, Integer integerValue) {
        if (codeBaseId != null && integerValue != null) {
            CodeBase codeBase = getCodeBaseById(codeBaseId);
            if (codeBase != null) {
                for (CodeElement ce : codeBase.getCodeElements()) {
                    if (integerValue.compareTo(ce.getIntegerValue()) == 0) {
                        return ce;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public CodeElement getCodeElementByCodeBaseIdAndNumberValue(String codeBaseId, BigDecimal numberValue) {
        if (codeBaseId != null && numberValue != null) {
            CodeBase codeBase = getCodeBaseById(codeBaseId);
            if (codeBase != null) {
                for (CodeElement ce : codeBase.getCodeElements()) {
                    if (numberValue.compareTo(ce.getNumberValue()) == 0) {
                        return ce;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public CodeElement findCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode) {
        return runJPQLQueryWithSingleResult("select codeElement " +
                "from CodeElement codeElement " +
                "inner join fetch codeElement.codeBase as codeBase " +
                "where codeElement.referenceName = ? and codeBase.id = ?",
                CodeElement.class, codeElementCode, codeBaseId);
    }

    @Override
    public CodeElement getCodeElementById(String codeElementId) {
        Assert.notNull(codeElementId, "CodeElementId must be not null");
        String[] parts = codeElementId.split("/");
        if (parts.length < 3) {
            return null;
        } else {
            return getCodeElementByCodeBaseCodeAndCodeElementCode(parts[1], parts[2], parts[0]);
        }
    }

    /**
     * Finds the element built for an enum constant. The enum's class gives the code base id the
     * same way createEnumCodeBasesAndAddToCache computes it, and the constant name is the
     * element's reference name.
     */
    public CodeElement getCodeElementByEnum(Enum<?> enumValue) {
        return getCodeElementByCodeBaseIdAndCodeElementCode(BasicDescriptorItemUtil.getEnumCodeBaseId(enumValue.getClass()), enumValue.name());
    }

    /**
     * Fills the ordered element list, then points every element at a copy made by
     * copyWithoutCodeElements. That way cached elements do not refer back to the full code base
     * and its element set, while the full code base is what goes into the cache under its id.
     */
    private void putCodeBaseToCache(CodeBase codeBase) {
        ArrayList<CodeElement> orderedElements = new ArrayList<CodeElement>(codeBase.getCodeElements());
        Collections.sort(orderedElements);
        codeBase.setOrderedCodeElements(orderedElements);
        CodeBase codeBaseWithoutElements = codeBase.copyWithoutCodeElements();
        for (CodeElement codeElement : codeBase.getCodeElements()) {
            codeElement.setCodeBase(codeBaseWithoutElements);
        }
        codeBaseIdCache.put(codeBase.getId(), codeBase);
    }

    @Override
    public CodeBase refreshInCache(String codeBaseId, CodeElement codeElement, boolean removeFromCache) {
        // The id is copied into a final local so that the anonymous predicate below can read it.
        final String copyOfCodeBaseId = codeBaseId;

        if (codeBaseIdCache.isEmpty()) {
            refreshCodeBasesInCacheByModule = true;
            createEnumCodeBasesAndAddToCache();
        }
        CodeBase codebase = runJPQLQueryWithSingleResult("select distinct codeBase from CodeBase codeBase" +
                " left join fetch codeBase.codeElements ce" +
                " left join fetch ce.mappedCodeElements" +
                " left join fetch codeBase.mappedCodeBases mcb" +
                " left join fetch mcb.mappedCodeElements" +
                " where codeBase.id = ?", CodeBase.class, codeBaseId);
        // When the database has no such id, the cached enum-based code bases are searched. A match
        // is returned as it is, with no element change applied and no re-caching.
        if (codebase == null) {
            Optional<CodeBase> first = FluentIterable.from(getEnumBasedCodeBases()).filter(new Predicate<CodeBase>() {
                @Override
                public boolean apply(CodeBase input) {
                    return input.getId().equals(copyOfCodeBaseId);
                }
            }).first();
            if (first.isPresent()) {
                return first.get();
            } else {
                throw new CodeBaseNotExistException(codeBaseId);
            }
        }

        // With removeFromCache set, the element is taken out of the loaded set. Otherwise a
        // missing set is created and a non-null element is added, which is how a freshly saved
        // element shows up in the cache.
        if (removeFromCache) {
            codebase.getCodeElements().remove(codeElement);
        } else {
            if (codebase.getCodeElements() == null) {
                codebase.setCodeElements(new HashSet<CodeElement>());
            }
            if (codeElement != null) {
                codebase.getCodeElements().add(codeElement);
            }
        }
        putCodeBaseToCache(codebase);
        return codebase;
    }

    @Override
    public List<Class<?>> getEnumBasedElements() {
        return enumBasedElements;
    }

    @Override
    public List<CodeBase> findAllCodeBaseByBusinessModule(BusinessModuleEntity businessModule, Set<CodeBase.CodeBaseFieldType> codeBaseTypes) {
        Assert.notNull(businessModule, "BusinessModuleEntity must be not null");
        List<CodeBase> allCodeBaseByModule = new ArrayList<CodeBase>();
        if (codeBaseIdCache.isEmpty()) {
            refreshCodeBasesInCacheByModule = true;
        }
        if (WebdpModuleCacheInitializer.DISABLE_CACHE_LOADERS && refreshCodeBasesInCacheByModule) {
            refreshCodeBasesInCacheByModule = false;
            // The flush mode is switched to COMMIT so that the query does not flush pending
            // changes in the persistence context. It is restored afterwards.
            FlushModeType flushMode = getEntityManager().getFlushMode();
            getEntityManager().setFlushMode(FlushModeType.COMMIT);

            StringBuilder jpql = new StringBuilder();
            jpql.append("select distinct codeBase from CodeBase codeBase" +
                    " left join fetch codeBase.codeElements ce" +
                    " left join fetch ce.mappedCodeElements" +
                    " left join fetch codeBase.mappedCodeBases mcb" +
                    " left join fetch mcb.mappedCodeElements" +
                    " where ");
            // With no type filter, the query takes the module's code bases or any global one. With
            // a filter, the type restriction applies only to the module's code bases, and global
            // code bases come back whatever their type.
            if (CollectionUtils.isEmpty(codeBaseTypes)) {
                jpql.append(" codeBase.module = ?1 or codeBase.global = true");
                allCodeBaseByModule = runJPQLQuery(jpql.toString(), CodeBase.class, businessModule);
            } else {
                jpql.append(" (codeBase.module = ?1 and codeBase.fieldType in ?2) or codeBase.global = true");
                allCodeBaseByModule = runJPQLQuery(jpql.toString(), CodeBase.class, businessModule, codeBaseTypes);
            }
            getEntityManager().setFlushMode(flushMode);
            for (CodeBase codeBase : allCodeBaseByModule) {
                putCodeBaseToCache(codeBase);
            }
        } else {
            // In the cache branch a null type set admits every type, and the type check applies to
            // global code bases as well.
            for (Map.Entry<String, CodeBase> entry : codeBaseIdCache.entrySet()) {
                CodeBase codeBase = entry.getValue();
                boolean hasCorrectType = (codeBaseTypes == null || codeBaseTypes.contains(codeBase.getFieldType()));
                if ((businessModule.equals(codeBase.getModule()) || codeBase.isGlobal()) && hasCorrectType) {
                    allCodeBaseByModule.add(codeBase);
                }
            }
        }

        return allCodeBaseByModule;
    }

    /**
     * Enum-based code bases are recognised by having an enum class. The field-type code base is
     * built without one and is therefore not included.
     */
    public List<CodeBase> getEnumBasedCodeBases() {
        List<CodeBase> result = new ArrayList<CodeBase>();
        for (Map.Entry<String, CodeBase> entry : codeBaseIdCache.entrySet()) {
            CodeBase codeBase = entry.getValue();
            if (codeBase.getEnumClass() != null) {
                result.add(codeBase);
            }
        }
        return result;
    }

    @Override
    public List<CodeBase> findAllPersistentCodeBaseByBusinessModule(BusinessModuleEntity businessModule) {
        Assert.notNull(businessModule, "BusinessModuleEntity must be not null");
        List<CodeBase> allCodeBaseByModule = runJPQLQuery("select distinct codeBase from CodeBase codeBase" +
                " left join fetch codeBase.codeElements ce" +
                " left join fetch ce.mappedCodeElements" +
                " left join fetch codeBase.mappedCodeBases mcb" +
                " left join fetch mcb.mappedCodeElements" +
                " where codeBase.module = ?1", CodeBase.class, businessModule);
        return allCodeBaseByModule;
    }

    /**
     * The field type is not consulted: the value's toString is returned, and null stays null.
     */
    public String convertCodeElementValueToString(Object codeElementValue, CodeBase.CodeBaseFieldType fieldType) {
        return codeElementValue == null ? null : codeElementValue.toString();
    }


    /**
     * Maps a Java field class to the code base types that can hold it. String and Integer must
     * match exactly, and BigDecimal or a subclass maps to NumberField. Any other class, such as
     * Long or int, yields an empty set.
     */
    public Set<CodeBase.CodeBaseFieldType> getCodeBaseFieldTypesForFieldClass(Class<?> fieldClass) {
        Assert.notNull(fieldClass, "fieldClass must be not null!");
        Set<CodeBase.CodeBaseFieldType> fieldTypes = new HashSet<CodeBase.CodeBaseFieldType>(1);
        if (String.class == fieldClass) {
            fieldTypes.add(CodeBase.CodeBaseFieldType.StringField);
        } else if (Integer.class == fieldClass) {
            fieldTypes.add(CodeBase.CodeBaseFieldType.IntegerNumberField);
        } else if (BigDecimal.class.isAssignableFrom(fieldClass)) {
            fieldTypes.add(CodeBase.CodeBaseFieldType.NumberField);
        }
        return fieldTypes;
    }

    /**
     * Renumbers every element of a code base from 1 upward in the requested order and refreshes
     * the cache entry. UNIV orders by the translated display text in the given language. Any other
     * order type sorts by the value column that fits the code base's field type.
     */
    public void reorderCodeElements(String codeBaseId, CodeElementOrderType orderType, boolean ascendingOrderDirection, String languageCode, MethodExecutionContext context) {
        Assert.hasText(codeBaseId, "codeBaseId is null or has zero length!");
        Assert.notNull(orderType, "orderType must be not null!");
        Assert.notNull(context, "context must be not null!");

        boolean orderByUniv = CodeElementOrderType.UNIV.equals(orderType);
        String languageColumn = null;
        if (orderByUniv) {
            Assert.hasText(languageCode, "languageCode is null or has zero length!");
            // The language code is mapped to its database column. An unknown language leaves the
            // column null, and the assertion below then fails.
            for (UniversalLanguageProperties univLangProperty : univManager.getLanguages()) {
                if (languageCode.equals(univLangProperty.getLanguage())) {
                    languageColumn = univLangProperty.getDbColumnName();
                    break;
                }
            }
            Assert.hasText(languageColumn, "languageColumn is null or has zero length!");
        }

        StringBuilder query = new StringBuilder();
        query.append("select ce from CodeElement ce");
        if (orderByUniv) {
            query.append(", UniversalLanguage univ");
        }
        query.append(" join ce.codeBase cb where cb.id = :idParam");

        // Elements are paired with their display text by id, so an element with no matching
        // UniversalLanguage row is not selected and keeps its old sort order.
        if (orderByUniv) {
            query.append(" and univ.id = ce.displayNameUniv");
        }
        query.append(" order by ");
        if (orderByUniv) {
            query.append("univ.").append(languageColumn);
        } else {
            // For value ordering the code base is read from the database. Integer and number code
            // bases sort by their value, and all others by reference name.
            CodeBase cb = findCodeBaseById(codeBaseId);
            if (cb == null) {
                throw new IllegalArgumentException("Cannot find code base '" + codeBaseId + "'!");
            }
            if (CodeBase.CodeBaseFieldType.IntegerNumberField.equals(cb.getFieldType())) {
                query.append("ce.integerValue");
            } else if (CodeBase.CodeBaseFieldType.NumberField.equals(cb.getFieldType())) {
                query.append("ce.numberValue");
            } else {
                query.append("ce.referenceName");
            }
        }

        query.append(ascendingOrderDirection ? " asc" : " desc");

        Map<String,Object> queryParameters = new HashMap<String,Object>(1);
        queryParameters.put("idParam", codeBaseId);

        int batchSize = 1000;
        Iterable<CodeElement> codeElements = getCrudManager().runJPQLQueryWithBatch(query.toString(), CodeElement.class, queryParameters, batchSize);
        int entityCounter = 0;
        // Example: reference names "b", "a" and "c" in ascending order become a=1, b=2 and c=3.
        // Each element is saved, and the persistence context is flushed and cleared every 1000
        // elements.
        for (CodeElement ce: codeElements) {
            entityCounter++;
            ce.setSortOrder(entityCounter);
            save(ce, context);
            if (entityCounter % batchSize == 0) {
                getCrudManager().getEntityManager().flush();
                getCrudManager().getEntityManager().clear();
            }
        }
        if (entityCounter > 0) {
            getCrudManager().getEntityManager().flush();
            getCrudManager().getEntityManager().clear();
        }

        refreshInCache(codeBaseId, null, false);
    }

    @Override
    public List<CodeElement> getFilteredCodeElements(String codeBaseId, final String currentCodeElementId, final String filterText, final Collection<Filter> filters, boolean filterUsable, boolean filterOnlyActive, final String lang, int startIndex, int count) {
        Collection<CodeElement> codeElementsByCodeBase = findCodeElementsByCodeBase(codeBaseId, filterUsable, filterOnlyActive, currentCodeElementId);

        FluentIterable<CodeElement> filteredCodeElements = getFilteredCodeElements(filterText, lang, codeElementsByCodeBase);

        if (CollectionUtils.isNotEmpty(filters)) {
            filteredCodeElements = filteredCodeElements.filter(new Predicate<CodeElement>() {
                @Override
                public boolean apply(CodeElement input) {
                    for (Filter filter : filters) {
                        if (!filter.passesFilter(input)) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
        // The FluentIterable chain is lazy, so the filters, translation lookups included, run only
        // while the list is being built on the last line.
        filteredCodeElements = filteredCodeElements.skip(startIndex);
        if (count != -1) {
            filteredCodeElements = filteredCodeElements.limit(count);
        }
        return Lists.newArrayList(filteredCodeElements);
    }

    /**
     * Same paging as the overload above, without the extra Filter collection.
     */
    public List<CodeElement> getFilteredCodeElements(String codeBaseId, final String currentCodeElementId, final String filterText, boolean filterUsable, boolean filterOnlyActive, final String lang, int startIndex, int count) {
        Collection<CodeElement> codeElementsByCodeBase = findCodeElementsByCodeBase(codeBaseId, filterUsable, filterOnlyActive, currentCodeElementId);

        FluentIterable<CodeElement> filteredCodeElements = getFilteredCodeElements(filterText, lang, codeElementsByCodeBase);

        filteredCodeElements = filteredCodeElements.skip(startIndex);
        if (count != -1) {
            filteredCodeElements = filteredCodeElements.limit(count);
        }
        return Lists.newArrayList(filteredCodeElements);
    }

    /**
     * Case-insensitive prefix match on the element's display text in lang: with filter "re", "Red"
     * passes and "Green" does not. An empty filter passes everything. Whenever a filter is given,
     * an element with no text in that language is dropped.
     */
    private FluentIterable<CodeElement> getFilteredCodeElements(final String filterText, final String lang, Collection<CodeElement> codeElementsByCodeBase) {
        return FluentIterable.from(codeElementsByCodeBase).filter(new Predicate<CodeElement>() {
                 @Override
                 public boolean apply(CodeElement codeElement) {
                     if (StringUtils.isEmpty(filterText)) {
                         return true;
                     }
                     String univValue = univManager.getValue(codeElement.getDisplayNameUniv(), lang);
                     if (StringUtils.isEmpty(univValue)) {
                         return false;
                     }
                     if (!univValue.toLowerCase().startsWith(filterText.toLowerCase())) {
                         return false;
                     }
                     return true;
                 }
             });
    }

    /**
     * Position of the element within the complete, unpaged filtered list for its code base, with
     * the element's own id passed as the current element id. Returns -1 when the element cannot be
     * resolved or is not in the list.
     */
    public int indexOfCodeElement(String codeElementId, String filterText, Collection<Filter> filters, boolean filterUsable, boolean filterOnlyActive, String lang) {
        Assert.notNull(codeElementId, "Code element must be not null");
        CodeElement codeElement = getCodeElementById(codeElementId);
        if (codeElementId == null || codeElement == null || codeElement.getCodeBase() == null) {
            return -1;
        } else {
            return getFilteredCodeElements(codeElement.getCodeBase().getId(), codeElement.getId(), filterText, filters, filterUsable, filterOnlyActive, lang, 0, -1).indexOf(codeElement);
        }
    }

    /**
     * Counts the filtered elements across all pages; a null code base id gives 0.
     */
    public int sizeOfFilteredCodeElements(String codeBaseId, String codeElementId, String filterText, boolean filterUsable, boolean filterOnlyActive, String lang) {
        if (codeBaseId == null) {
            return 0;
        } else {
            return getFilteredCodeElements(codeBaseId, codeElementId, filterText, filterUsable, filterOnlyActive, lang, 0, -1).size();
        }
    }

    /**
     * Same count, applying the extra Filter collection as well.
     */
    public int sizeOfFilteredCodeElements(String codeBaseId, String codeElementId, String filterText, Collection<Filter> filters, boolean filterUsable, boolean filterOnlyActive, String lang) {
        if (codeBaseId == null) {
            return 0;
        } else {
            return getFilteredCodeElements(codeBaseId, codeElementId, filterText, filters, filterUsable, filterOnlyActive, lang, 0, -1).size();
        }
    }

    /**
     * Union of the tag sets of the cached code bases that belong to the module. Code bases with no
     * module, no tags, or no cache entry add nothing.
     */
    public Set<String> findAllCodeBaseTag(String moduleId) {
        Assert.hasText(moduleId);
        Set<String> tags = Sets.newHashSet();

        for (CodeBase codeBase : codeBaseIdCache.values()) {
            if (codeBase.getModule() != null
                    && moduleId.equals(codeBase.getModule().getId())
                    && StringUtils.isNotEmpty(codeBase.getTags())) {
                tags.addAll(codeBase.getTagsSet());
            }
        }
        return tags;
    }

    /**
     * Resolves the code base through the cache or the database. An unknown id makes the not-null
     * assertion below fail.
     */
    public Set<String> findAllTagByCodeBaseId(String codeBaseId) {
        return findAllTagByCodeBase(getCodeBaseById(codeBaseId));
    }
    
    /**
     * Union of the tags of all elements of the code base; an element with an empty tag string
     * contributes nothing.
     */
    private Set<String> findAllTagByCodeBase(CodeBase codeBase) {
        Assert.notNull(codeBase, "codeBase cannot be null!");

        Set<CodeElement> codeElements = codeBase.getCodeElements();
        Set<String> tags = Sets.newHashSet();
        for (CodeElement element : codeElements) {
            if (StringUtils.isNotEmpty(element.getTags())) {
                tags.addAll(element.getTagsSet());
            }
        }
        return tags;
    }

    @Override
    public CodeElement getCodeElementByReferenceName(CodeBase codeBase, String codeElementReferenceName) {
        Assert.notNull(codeBase, "codeBase cannot be null!");
        Assert.notNull(codeElementReferenceName, "codeElementReferenceName cannot be null!");

        for (CodeElement codeElement : codeBase.getCodeElements()) {
            if (codeElement.getReferenceName().equals(codeElementReferenceName)) {
                return codeElement;
            }
        }
        return null;
    }

    @Override
    public void loadCaches() {
        AbstractCacheLoader codeBaseCacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                // Code bases and mapped code bases are read in two queries and matched up in
                // memory.
                List<CodeBase> codebases = runJPQLQuery("select distinct codeBase from CodeBase codeBase" +
                        " left join fetch codeBase.codeElements",
                        CodeBase.class);

                List<MappedCodeBase> mappedCodeBases = runJPQLQuery("select distinct mcb from MappedCodeBase mcb" +
                        " left join fetch mcb.mappedCodeElements mce" +
                        " join fetch mce.codeElement ce" +
                        " join fetch ce.codeBase", MappedCodeBase.class);

                List<CodeBase> newCodeBaseList = Lists.newArrayList(codebases);
                // Each code base and element is detached before its collections are replaced. The
                // in-memory assignments are therefore not tracked as changes to the stored
                // entities.
                for (CodeBase codebase : codebases) {
                    getEntityManager().detach(codebase);
                    Set<MappedCodeBase> mappedCodeBaseSet = filterMappedCodeBasesByCodeBase(mappedCodeBases, codebase);
                    for (CodeElement codeElement : codebase.getCodeElements()) {
                        getEntityManager().detach(codeElement);
                        codeElement.setMappedCodeElements(filterMappedCodeElementsByCodeElement(mappedCodeBaseSet, codeElement));
                    }
                    codebase.setMappedCodeBases(mappedCodeBaseSet);
                }
                Map<String, CodeBase> newCodeBaseCache = Maps.newHashMap();
                for (CodeBase codeBase : newCodeBaseList) {
                    ArrayList<CodeElement> orderedElements = new ArrayList<CodeElement>(codeBase.getCodeElements());
                    Collections.sort(orderedElements);
                    codeBase.setOrderedCodeElements(orderedElements);
                    newCodeBaseCache.put(codeBase.getId(), codeBase);
                }
                // Database code bases are put after the enum ones, so on an id clash the database
                // entry wins. Unlike in putCodeBaseToCache, elements here keep pointing at their
                // full code base.
                codeBaseIdCache.clear();
                createEnumCodeBasesAndAddToCache();
                codeBaseIdCache.putAll(newCodeBaseCache);
            }
        };
        codeBaseIdCache.setCacheLoader(codeBaseCacheLoader);
        codeBaseCacheLoader.load();
    }

    /**
     * Keeps the mapped code bases whose code base equals the given one, using the entity's equals
     * and tolerating nulls.
     */
    private Set<MappedCodeBase> filterMappedCodeBasesByCodeBase(List<MappedCodeBase> mappedCodeBaseList, CodeBase codeBase) {
        Set<MappedCodeBase> result = new HashSet<MappedCodeBase>();
        for (MappedCodeBase mappedCodeBase : mappedCodeBaseList) {
            if (com.google.common.base.Objects.equal(codeBase, mappedCodeBase.getCodeBase())) {
                result.add(mappedCodeBase);
            }
        }
        return result;
    }

    /**
     * Across the given mapped code bases, collects the mapped elements that point at this element.
     */
    private Set<MappedCodeElement> filterMappedCodeElementsByCodeElement(Set<MappedCodeBase> mappedCodeBases, CodeElement codeElement) {
        Set<MappedCodeElement> result = new HashSet<MappedCodeElement>();
        for (MappedCodeBase mappedCodeBase : mappedCodeBases) {
            for (MappedCodeElement mappedCodeElement : mappedCodeBase.getMappedCodeElements()) {
                if (com.google.common.base.Objects.equal(codeElement, mappedCodeElement.getCodeElement())) {
                    result.add(mappedCodeElement);
                }
            }
        }
        return result;
    }

    @Override
    public Iterable<Suggestion> suggest(SearchInfo info) {
        List<CodeBase> codeBaseCahce = Lists.newArrayList();
        List<CodeElement> codeElementCahce = Lists.newArrayList();
        for (CodeBase codeBase : codeBaseIdCache.values()) {
            if (!"AllFieldTypes".equals(codeBase.getId()) && !codeBase.isEnumBased()) {
                codeBaseCahce.add(codeBase);
                codeElementCahce.addAll(codeBase.getCodeElements());
            }
        }
        Iterable<Suggestion> codeBases = SearchUtils.convertBusinessEntitiesToSuggestions(codeBaseCahce, info);
        Iterable<Suggestion> codeElements = SearchUtils.convertBusinessEntitiesToSuggestions(codeElementCahce, info);

        return Iterables.concat(codeElements, codeBases);
    }

    /**
     * One past the highest stored sort order in the code base, or 1 when no element has a sort
     * order: a maximum of 7 gives 8.
     */
    public Integer getNextSortOrderByCodeBase(CodeBase codeBase) {
        Assert.notNull(codeBase, "CodeBase must not be null!");
        Integer maxSortOrder = runJPQLQueryWithSingleResult("select max(c.sortOrder) from CodeElement c where c.codeBase = ?", codeBase);
        return maxSortOrder != null ? maxSortOrder + 1 : 1;
    }
}
