/*
 * Keeps static, process-wide lookup tables of business methods, built by scanning classes
 * annotated with BusinessMethodContainer for each business entity, and answers queries from them.
 * loadCaches fills three fresh maps through scanMethods and then swaps them into the volatile
 * static fields. getBusinessMethodByFullUrl takes a full URL from the URL map, instantiates the
 * declaring container class and invokes the factory method reflectively.
 * getFunctionsByByBusinessEntityDescriptor merges the cached operation functions with calculation
 * and validation rules from RuleDataManager. init must run before loadCaches because the loader is
 * registered on dummyCache, and every lookup returns null or nothing until a load has completed.
 */
package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManagerRemote;
import hu.pridatra.webdp.ejb.businessmethod.BaseBusinessMethods;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.ScannerUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(WebdpBusinessMethodManager.class)
@Remote(WebdpBusinessMethodManagerRemote.class)
public class WebdpBusinessMethodManagerBean extends AbstractManager implements WebdpBusinessMethodManager {

    private static final String BASE_PACKAGE = "hu.pridatra";
	
	/**
	 * Logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(WebdpBusinessMethodManagerBean.class);

	@EJB
    private BusinessEntityManager businessEntityManager;
	
    @EJB
    private WebdpCacheManager cacheManager;
	
	
	/**
	 * Lookup map for webdp business methods.<br>
	 * Keys: full urls of the webdp business methods, built from the module and entity url of the business entity
	 * and the method key. Values are methods to give back the actual webdp business method.<br>
	 */
	private static volatile Map<String, Method> webdpBusinessMethodFactoryMethodCacheByUrl = Maps.newHashMap();

	/**
	 * Keys are upper-cased availableModulMethod values and values are full method URLs in scan
	 * order; a URL can be listed under a key more than once if several containers declare it. Like
	 * the other static maps, it is shared by all bean instances and is fully built before being
	 * assigned.
	 */
	private static volatile Map<String, List<String>> modulMethodUrlCache = Maps.newHashMap();

	/**
	 * Business method descriptors by {@link BusinessEntityDescriptor}.
	 */
	private static volatile Map<BusinessEntityDescriptor, List<Function>> functionsByEntityDescriptor = Maps.newHashMap();

	/**
	 * Set in init; loadCaches only uses it to register the scanning loader through setCacheLoader.
	 */
	private WebdpCache<String, String> dummyCache;

	@EJB
	private RuleDataManager ruleDataManager;

    @PostConstruct
    public void init() {
        // Runs after injection, so cacheManager is available; loadCaches would throw a
        // NullPointerException if this had not run first.
        dummyCache = cacheManager.getCache("Business methods dummy cache");
    }

	@SuppressWarnings("unchecked")
	@Override
	public <F extends Serializable, T extends Serializable> WebdpBusinessMethod<F, T> getBusinessMethodByFullUrl(
			String fullUrl) {
		Assert.hasText(fullUrl, "fullUrl is null or has zero length!");

		WebdpBusinessMethod<F, T> retMethod = null;
		// Reads whichever map was last published by loadCaches; an unknown URL or a map that has
		// not been loaded yet gives null, and the method then returns null without instantiating
		// anything.
		Method method = webdpBusinessMethodFactoryMethodCacheByUrl.get(fullUrl);

		if (method != null) {
			// A new container instance is created on each call, and the factory method is invoked
			// on it with no arguments, so callers get whatever object the factory builds each
			// time.
			Object methodContainer = BeanUtils.instantiate(method.getDeclaringClass());
			// Lets non-public factory methods be invoked.
			method.setAccessible(true);
			try {
				retMethod = (WebdpBusinessMethod<F, T>) method.invoke(methodContainer);
			} catch (Exception e) {
				// Any reflective failure, including an exception thrown inside the factory method,
				// is rethrown as BaseException naming the container class and the method.
				throw new BaseException("Invoking Method '" + method.getDeclaringClass().getSimpleName() + "." + method.getName() + "' failed!", e);
			}
		}

		return retMethod;
	}

	public void reloadAllDynamicCaches() {
		throw new UnsupportedOperationException();
	}

	public void reloadDynamicCaches(BusinessEntityDescriptor businessEntityToRefresh) {
		throw new UnsupportedOperationException();
	}

	public void reloadAllCaches() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Scans the business method containers for every business entity and fills the given maps.
	 *
	 * @param newWebdpBusinessMethodFactoryMethodCacheByUrl Map to fill with the factory methods by full url
	 * @param newModuleMethodUrlCache Map to fill with the module/method URLs
	 * @param newFunctionsByEntityDescriptor Map to fill with the functions related to business entity descriptors
	 */
	private void scanMethods(Map<String, Method> newWebdpBusinessMethodFactoryMethodCacheByUrl,
                               Map<String, List<String>> newModuleMethodUrlCache,
                               Map<BusinessEntityDescriptor, List<Function>> newFunctionsByEntityDescriptor) {
        // Locks on the class object, so scans started from different bean instances run one at a
        // time even though each writes into its own maps.
        synchronized (WebdpBusinessMethodManagerBean.class) {
			// The classpath is scanned once per load, and the result is shared across the loop
			// over all entities.
			final Iterable<Class<?>> allBusinessMethodContainerClasses = ScannerUtils.getClassesWithAnnotation(BusinessMethodContainer.class, getClass().getClassLoader());

			final List<BusinessEntityDescriptor> allBusinessEntities = businessEntityManager.getAllBusinessEntity();

			for (BusinessEntityDescriptor businessEntityDescriptor : allBusinessEntities) {

				logger.debug("BusinessEntity descriptor: " + businessEntityDescriptor.getId());

				try {
					// Called only to check that the entity's Java class resolves; when it throws,
					// the entity is skipped, gets no entry in the functions map, and later lists
					// only rule functions.
					businessEntityDescriptor.getJavaClass();
				} catch (BaseException exception) {
					logger.error("Cannot find class of " + businessEntityDescriptor.getJavaType(), exception);
					continue;
				}

				// The generic-to-specific URL mapping returned here is not used by this caller.
				scanStaticBusinessMethodsForBusinessEntity(businessEntityDescriptor, allBusinessMethodContainerClasses,
						newWebdpBusinessMethodFactoryMethodCacheByUrl, newModuleMethodUrlCache, newFunctionsByEntityDescriptor);

			}
		}
	}

	/**
	 * Returns a map which contains the generic (model API one) url as key and the corresponding specific url as value.
	 * @param businessEntityDescriptor The BusinessEntityDescriptor to which the methods belongs.
	 * @return The mapping.
	 */
	private Map<String, String> scanStaticBusinessMethodsForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor,
			Iterable<Class<?>> allBusinessMethodContainerClasses,
			Map<String, Method> newWebdpBusinessMethodFactoryMethodCacheByUrl,
			Map<String, List<String>> newModuleMethodUrlCache,
			Map<BusinessEntityDescriptor, List<Function>> newFunctionsByEntityDescriptor) {

		final Class<?> businessEntityJavaClass = businessEntityDescriptor.getJavaClass();

		// Keeps the containers whose annotated businessEntityClass is the entity's class or one of
		// its supertypes or interfaces, so a container declared for an interface applies to every
		// entity that implements it.
		List<Class<?>> businessMethodContainerClasses = Lists.newArrayList(Iterables.filter(allBusinessMethodContainerClasses, new Predicate<Class<?>>() {
					@Override
					public boolean apply(Class<?> containerClass) {
						return containerClass.getAnnotation(BusinessMethodContainer.class).businessEntityClass().isAssignableFrom(businessEntityJavaClass);
					}
				}));


		// modell interface - specific id
		final Class modelInterface = EntityUtils.getModelInterface(businessEntityJavaClass);

			/* Tricks:
			 * only this approach
			 * x subtypes
			 * specific: modell interface
			 * x general: superclasses
			 */

		Collections.sort(businessMethodContainerClasses, new Comparator<Class<?>>() {
			@Override
			public int compare(Class<?> o1, Class<?> o2) {
				Class<?> businessEntityClass1 = o1.getAnnotation(BusinessMethodContainer.class).businessEntityClass();
				Class<?> businessEntityClass2 = o2.getAnnotation(BusinessMethodContainer.class).businessEntityClass();

				// BaseBusinessMethods always comes first, so the methods of the other containers, added later,
				// override the contents of the BaseBusinessMethods if needed
				if (o1.equals(BaseBusinessMethods.class)) {
					return -1;
				}
				if (o2.equals(BaseBusinessMethods.class)) {
					return 1;
				}

				if (businessEntityClass1.equals(businessEntityClass2)) {
					// Priority 1st: If both containerClass has the same businessEntityClass, the sub class has priority
					if (o1.isAssignableFrom(o2)) {
						return -1;
					} else if (o2.isAssignableFrom(o1)) {
						return 1;
					} else { // shouldn't happen -- 2 siblings with same businessEntityClass
						return 0;
					}

				} else { // businessEntityClass1 != businessEntityClass2
					// Only reached when the two containers target different classes; a container
					// for the model interface sorts before any other.
					if (modelInterface != null) {
						// Priority 2nd: modelInterface
						if (Objects.equal(modelInterface, businessEntityClass1)) {
							return -1;
						} else if (Objects.equal(modelInterface, businessEntityClass2)) {
							return 1;
						}
					}

					// Priority 3rd: If (at least) one of both containerClass has a businessEntityClass that extends the
					// other one, just set the more 'common' as first one.
					if (businessEntityClass1.isAssignableFrom(businessEntityClass2)) {
						return -1;
					} else if (businessEntityClass2.isAssignableFrom(businessEntityClass1)) {
						return 1;
					}
					// Priority 4th don't care if two siblings at e.g. model interface level
				}

				// Unrelated targets compare equal; Collections.sort is stable, so such containers
				// keep the order the scanner returned them in.
				return 0;
			}
		});

		return getBusinessMethodEntitiesFromBusinessMethodDescriptors(businessEntityDescriptor, businessMethodContainerClasses,
				newWebdpBusinessMethodFactoryMethodCacheByUrl, newModuleMethodUrlCache, newFunctionsByEntityDescriptor);
	}

	
	private Map<String, String> getBusinessMethodEntitiesFromBusinessMethodDescriptors(BusinessEntityDescriptor businessEntityDescriptor, Iterable<Class<?>> businessMethodContainerClasses, Map<String, Method> newWebdpBusinessMethodFactoryMethodCacheByUrl,
			Map<String, List<String>> newModuleMethodUrlCache, Map<BusinessEntityDescriptor, List<Function>> newFunctionsByEntityDescriptor) {

		final Map<String, String> urls = Maps.newHashMap();
		List<Function> functions = Lists.newArrayList();

        // The prefix comes from the scanned entity itself, so a method inherited from a supertype
        // container is stored under this entity's URL.
        String actualFullUrlPrefix = ModuleUtils.getModulAndEntityUrlForBusinessEntity(businessEntityDescriptor) + "/";

		for (Class<?> businessMethodContainerClass : businessMethodContainerClasses) {

			final Class<?> businessEntityClass = EntityUtils.getModelImplementation(businessMethodContainerClass.getAnnotation(BusinessMethodContainer.class).businessEntityClass());
            // The prefix from the container's own target class, mapped to its model
            // implementation, forms the generic URL used as the key in the returned mapping.
            String originalFullUrlPrefix = ModuleUtils.getModulAndEntityUrlForEntity(businessEntityClass) + "/";

			for (Method method : ScannerUtils.findMethods(businessMethodContainerClass, BusinessMethodDescriptor.class)) {
				final BusinessMethodDescriptor businessMethodDescriptorAnnotation = method.getAnnotation(BusinessMethodDescriptor.class);

				// Example: module-and-entity URL "sales/order" with methodKey "save" gives
				// "sales/order/save".
				final String fullUrl = actualFullUrlPrefix + businessMethodDescriptorAnnotation.methodKey();

				if( StringUtils.isNotEmpty( businessMethodDescriptorAnnotation.availableModulMethod() ) )
				{
					// Keys are upper-cased, so values that differ only in letter case share one
					// list.
					final String modulKey = businessMethodDescriptorAnnotation.availableModulMethod().toUpperCase();

					if( newModuleMethodUrlCache.get( modulKey ) == null )
					{
						newModuleMethodUrlCache.put( modulKey, new ArrayList<String>() );
					}

					newModuleMethodUrlCache.get( modulKey ).add( fullUrl );
				}

				// put replaces any method stored earlier under the same URL, whereas the functions
				// list below gains one entry per annotated method.
				newWebdpBusinessMethodFactoryMethodCacheByUrl.put(fullUrl, method);
				functions.add(
					new Function(fullUrl, FunctionType.OPERATION, businessMethodDescriptorAnnotation.nameUniv())
				);
				// Maps the generic URL to the entity-specific one, e.g. "base/entity/save" to
				// "sales/order/save".
				urls.put(originalFullUrlPrefix + businessMethodDescriptorAnnotation.methodKey(), fullUrl);
			}
		}

		// Replaces the list of any equal descriptor scanned earlier in the same load.
		newFunctionsByEntityDescriptor.put(businessEntityDescriptor, functions);

		return urls;
	}


	public void clearCache() {
		throw new UnsupportedOperationException();
	}

	public List<String> getModulMethodForAdministration(String modulKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Function> getFunctionsByByBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
		// Null when the entity was not scanned or no load has run; only the rule functions are
		// returned in that case.
		List<Function> functions = functionsByEntityDescriptor.get(businessEntityDescriptor);
		List<Function> ret = Lists.newArrayList();

		if (functions != null) {
			for (Function func : functions) {
				// Functions whose reference id ends with "deleteBusinessEntityMethod" are left out
				// of the result.
				if (!func.getReferenceId().endsWith("deleteBusinessEntityMethod")) {
					ret.add(businessEntityManager.copyEntity(func));
				}
			}
		}

		// Only calculation and validation rules are requested, and they are appended after the
		// operation functions.
		List<RuleEntity> rules = ruleDataManager.getRulesForBusinessEntityWithType(businessEntityDescriptor.getId(),
				EnumSet.of(RuleType.CALCULATION, RuleType.VALIDATION));
		// Lists.transform returns a lazy view; addAll below walks it once, building each Function
		// at that point.
		List<Function> ruleFunctions = Lists.transform(rules, new com.google.common.base.Function<RuleEntity, Function>() {
			@Override
			public Function apply(RuleEntity ruleEntity) {
				// Any type other than CALCULATION becomes VALIDATION_RULE, which covers the only
				// other type requested above.
				FunctionType functionType = ruleEntity.getType() == RuleType.CALCULATION ? FunctionType.CALCULATION_RULE
						: FunctionType.VALIDATION_RULE;
				return new Function(ruleEntity.getReferenceName(), functionType, ruleEntity.getDisplayNameUniv());
			}
		});
		ret.addAll(ruleFunctions);
		return ret;
	}

	public String getFunctionParameterProviderClassName(Function function) {
		Assert.notNull(function, "function must be not null!");
		// Only operation functions qualify, because their reference id is the full URL under which
		// the scan stored the method.
		Assert.isTrue(FunctionType.OPERATION.equals(function.getType()), FunctionType.OPERATION.name() + " function was expected!");

		if (StringUtils.isNotEmpty(function.getReferenceId())) {
			// An unknown URL gives null and the method returns null.
			Method method = webdpBusinessMethodFactoryMethodCacheByUrl.get(function.getReferenceId());

			if (method != null && method.isAnnotationPresent(BusinessMethodDescriptor.class)) {
				return method.getAnnotation(BusinessMethodDescriptor.class).functionParameterProviderClassName();
			}
		}

		return null;
	}


	@Override
	public void loadCaches() {
		// The loader builds new maps, then assigns the three static fields one after another;
		// readers keep the old maps until each assignment, so for a moment they can see a new URL
		// map alongside the old functions map.
		WebdpCacheLoader cacheLoader = new AbstractCacheLoader() {
			@Override
			public void load() {
				logger.info("BusinessMethod scan start");
				// Temp variables
				Map<String, Method> newWebdpBusinessMethodFactoryMethodCacheByUrl = Maps.newHashMap();
				Map<String, List<String>> newModuleMethodUrlCache = Maps.newHashMap();
				Map<BusinessEntityDescriptor, List<Function>> newFunctionsByEntityDescriptor = Maps.newHashMap();

				scanMethods(newWebdpBusinessMethodFactoryMethodCacheByUrl, newModuleMethodUrlCache, newFunctionsByEntityDescriptor);

				// Replace caches
				webdpBusinessMethodFactoryMethodCacheByUrl = newWebdpBusinessMethodFactoryMethodCacheByUrl;

				modulMethodUrlCache = newModuleMethodUrlCache;

				functionsByEntityDescriptor = newFunctionsByEntityDescriptor;

				logger.info("BusinessMethod scan end");
			}
		};
		// The loader is registered with the cache and also run right away, so the maps are filled
		// before loadCaches returns.
		dummyCache.setCacheLoader(cacheLoader);
		cacheLoader.load();
	}
}
