/*
 * Keeps system properties (stored entities identified by business module reference name, section
 * and key) and answers every read from two caches. One cache is keyed by a composite
 * "@module@section@key" string and the other by entity id. Writes run validation first, then the
 * inherited save or delete, and then update both caches so they describe the same entities. The
 * caches are obtained in loadConfiguration but are filled only by loadCaches, which reloads every
 * entity from the database. Typed getters check the stored FieldType against the requested one
 * before converting the value string. suggest merges cached properties with application property
 * entities.
 */
package hu.pridatra.webdp.ejb.systemproperty;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.scanner.ApplicationPropertyCustomEntityScanner;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyException;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyValueConversionException;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * SystemPropertyService EJB implementation.
 */
@Stateless
@Local(SystemPropertyManager.class)
@Remote(SystemPropertyManagerRemote.class)
public class SystemPropertyManagerBean extends AbstractManager implements SystemPropertyManager {

	/**
	 * Injected container reference; loadConfiguration uses it to obtain both caches by name.
	 */
	@EJB
	private WebdpCacheManager cacheManager;
	
	@EJB
	private CodeListManager codeListManager;
	
	@EJB
	private FieldTypeProviderManager fieldTypeProviderManager; 
	
	/**
	 * The cache's name.
	 */
	public static final String NAME_CACHE_NAME_STRING = "SystemProperty By String";

	/**
	 * The cache's name.
	 */
	public static final String NAME_CACHE_NAME_ID = "SystemProperty By Id";
	
	/**
	 * The saved (in cache) system properties.
	 */
	private WebdpCache<String, SystemPropertyEntity> systemPropertyCacheString;

	/**
	 * The saved (in cache) system properties.
	 */
	private WebdpCache<String, SystemPropertyEntity> systemPropertyCacheId;

	/**
	 * Initialization method that runs after bean injections.
	 */
	@PostConstruct
	public void loadConfiguration() {		
		// The caches are obtained by name, so any bean instance that asks the manager for the same
		// names receives whatever the manager returns for them; filling them is left to
		// loadCaches.
		systemPropertyCacheString = cacheManager.getCache(NAME_CACHE_NAME_STRING);
		systemPropertyCacheId = cacheManager.getCache(NAME_CACHE_NAME_ID);
	}
	
	/**
	 * Adds the {@code systemProperty} parameter full qualified key to the 
	 * current system properties in the cache.
	 * 
	 * @param systemProperty the system property value to set into cache.
	 */
	void putIntoCache(SystemPropertyEntity systemProperty) {
		// Composite key from module reference name, section and property reference name, for
		// example module "core", section "mail", key "host" gives "@core@mail@host". The business
		// module must be set, otherwise getReferenceName is called on null.
		systemPropertyCacheString.put(createCacheKey(systemProperty.getBusinessModule().getReferenceName(), 
				systemProperty.getSection(), systemProperty.getReferenceName()), systemProperty);
		// The same entity is also stored under its id, so both caches point to one object per
		// property.
		systemPropertyCacheId.put(systemProperty.getId(), systemProperty);
	}

	/**
	 * Adds the {@code systemProperties} parameter full qualified keys 
	 * to the current system properties in the cache. 
	 * 
	 * @param systemProperties the system properties to set into cache.
	 */
	void putIntoCache(Iterable<SystemPropertyEntity> systemProperties) {
		// Both maps are built locally and then written with one putAll per cache. If two input
		// entities share a composite key, the later one wins in the string map while both stay in
		// the id map.
		Map<String, SystemPropertyEntity> _systemPropertyCacheString = Maps.newHashMap();
		Map<String, SystemPropertyEntity> _systemPropertyCacheId = Maps.newHashMap();
		for (SystemPropertyEntity systemProperty : systemProperties) {
			_systemPropertyCacheString.put(createCacheKey(systemProperty.getBusinessModule().getReferenceName(), 
					systemProperty.getSection(), systemProperty.getReferenceName()), systemProperty);
			_systemPropertyCacheId.put(systemProperty.getId(), systemProperty);
		}
		systemPropertyCacheString.putAll(_systemPropertyCacheString);
		systemPropertyCacheId.putAll(_systemPropertyCacheId);
	}
	
	/**
	 * Creates/generates business module reference name, section and key 
	 * to system property fully qualified key.
	 * 
	 * @param businessModuleReferenceName the business
	 * module reference name of the property value to get.
	 * @param section a section where you can find the requested property value.
	 * @param key the key of the property.
	 * @return the creates the fully qualified key from provided parameters
	 */
	private String createCacheKey(String businessModuleReferenceName,
			String section, String key) {
		// Plain string concatenation, so a null part becomes the text "null"; the private lookup
		// asserts that all three parts are non-null before calling this.
		return "@" + businessModuleReferenceName + "@" + section + "@" + key;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SystemPropertyEntity saveSystemProperty(SystemPropertyEntity systemProperty,
			MethodExecutionContext executionContext) {
		// Validation runs before persisting because it checks both the mandatory fields and
		// uniqueness of the composite key against the string cache.
		validateSystemProperty(systemProperty);
		systemProperty = this.save(systemProperty, executionContext);
		
		// The entity returned by save is cached rather than the argument, so the cache holds the
		// persisted instance with its id.
		this.putIntoCache(systemProperty);
		return systemProperty;
	}
	
	@Override
	public SystemPropertyEntity updateSystemProperty(SystemPropertyEntity systemProperty,
			MethodExecutionContext executionContext) {
		Assert.notNull(systemProperty, "Parameter systemProperty must be not null!");
		validateSystemProperty(systemProperty);

		// Newness is recorded before save, because save returns the persisted entity and the
		// decision must rest on the id as it was passed in.
		boolean newProperty = systemProperty.getId() == null;
		
		SystemPropertyEntity savedProperty = this.save(systemProperty, executionContext);
		
		if (!newProperty) {
			// The old string-cache entry is found by id with a linear scan, since section or key
			// may have changed and the new composite key would not locate the old entry. The loop
			// stops at the first match, which relies on one string-cache entry per id.
			for (Map.Entry<String, SystemPropertyEntity> entry : systemPropertyCacheString.entrySet()) {
				if (savedProperty.getId().equals(entry.getValue().getId())) {
					systemPropertyCacheString.remove(entry.getKey());
					break;
				}
			}
			// The old id entry is dropped here and re-added below with the saved instance.
			systemPropertyCacheId.remove(savedProperty.getId());
		}
		
		// The entity is re-added under the composite key built from the saved values, so a renamed
		// section or key moves to its new key.
		systemPropertyCacheString.put(createCacheKey(savedProperty.getBusinessModule().getReferenceName(), 
				savedProperty.getSection(), savedProperty.getReferenceName()), savedProperty);
		systemPropertyCacheId.put(savedProperty.getId(), savedProperty);
		
		return savedProperty;
	}

	@Override
	public void deleteSystemProperty(SystemPropertyEntity systemProperty, MethodExecutionContext executionContext) {

		// Cache entries are removed by id before the database delete; the property must already
		// have a non-null id, or getId().equals throws.
		for (Map.Entry<String, SystemPropertyEntity> entry : systemPropertyCacheString.entrySet()) {
			if (systemProperty.getId().equals(entry.getValue().getId())) {
				systemPropertyCacheString.remove(entry.getKey());
				break;
			}
		}
		systemPropertyCacheId.remove(systemProperty.getId());

		this.delete(systemProperty, executionContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPropertyValueAsString(String businessModuleName, String section, String key) 
			throws SystemPropertyException {
		// The type check in the private lookup rejects non-StringField properties; the raw stored
		// string is returned unconverted and may be null or empty.
		return getSystemProperty(FieldType.StringField, businessModuleName, section, key).getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CodeElement getPropertyValueAsCodeElement(String businessModuleName, String section, String key) 
			throws SystemPropertyException {
		// The CodeBaseField descriptor is read from the property's field-type XML and must name a
		// code base, otherwise the asserts fail.
		SystemPropertyEntity property = getSystemProperty(FieldType.CodeBaseField, businessModuleName, section, key);
		CodeBaseFieldDescriptor descriptor = (CodeBaseFieldDescriptor) 
				EntityUtils.fromXml(property.getFieldTypeXml());
		Assert.notNull(descriptor);
		Assert.notNull(descriptor.getCodeBaseCode());

		// An empty stored value means no code element, so null is returned without any lookup.
		if (StringUtils.isEmpty(property.getValue())) {
			return null;
		} else {
			// Enum-based code bases are looked up with a null module name; all others are scoped
			// to the requested business module.
			return codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
					descriptor.getCodeBaseCode(), property.getValue(),
					!descriptor.isEnumBased() ? businessModuleName : null);
		}  
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean getPropertyValueAsBoolean(String businessModuleName, 
			String section, String key) throws SystemPropertyException {
		SystemPropertyEntity systemProperty = getSystemProperty(FieldType.BooleanField, 
				businessModuleName, section, key);
		// Conversion of the string value is delegated to the shared util after the BooleanField
		// type check.
		return SystemPropertyManagerUtil.getSystemPropertyValueAsBoolean(systemProperty);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getPropertyValueAsInteger(String businessModuleName, 
			String section, String key) throws SystemPropertyException {
		SystemPropertyEntity systemProperty = getSystemProperty(FieldType.IntegerNumberField, 
				businessModuleName,	section, key);
		// Same pattern as the Boolean getter, after the IntegerNumberField type check.
		return SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemProperty);
	}

	/**
	 * Returns the date typed property value.
	 */
	public Date getPropertyValueAsDate(String businessModuleName, 
			String section, String key) throws SystemPropertyException {
		SystemPropertyEntity systemProperty = getSystemProperty(FieldType.DateField, 
				businessModuleName, section, key);
		// Same pattern after the DateField type check; this method carries no @Override.
		return SystemPropertyManagerUtil.getSystemPropertyValueAsDate(systemProperty);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValueByType(String businessModuleName, String section, String key, String language) {
		// Unlike the typed getters, a missing property yields null rather than an exception, and
		// no expected type is enforced.
		SystemPropertyEntity property = systemPropertyCacheString.get(createCacheKey(businessModuleName, 
				section, key));
		
		if (property != null) {
			// Date properties flagged with actualDate ignore the stored value and return today.
			// The current date is formatted with the DAY default format and parsed back, which
			// drops the time-of-day part.
			if (FieldType.DateField.equals(property.getType()) && 
					Boolean.TRUE.equals(property.getActualDate())) {
				String actualDate = new SimpleDateFormat(DateResolution.DAY.getDefaultDateFormat()).format(new Date());
				return DateResolutionUtil.toDate(actualDate, DateResolution.DAY);			
			}
			// A transient dynamic descriptor item is built whose default value is the stored
			// string. This lets the field type provider convert the value exactly as it would
			// convert a field default, using the property's field type, descriptor and business
			// module.
			BusinessEntityDescriptorItem dummyItem = new BusinessEntityDescriptorItem();
			dummyItem.setFieldType(property.getFieldType());
			dummyItem.setType(BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC);
			dummyItem.setDefaultValue(property.getValue());
			dummyItem.setDescriptor(property.getDescriptor());
			dummyItem.setBusinessEntityDescriptor(new BusinessEntityDescriptor());
			dummyItem.getBusinessEntityDescriptor().setBusinessModuleEntity(property.getBusinessModule());
			
			try {
				return fieldTypeProviderManager.getDefaultValue(dummyItem, new WebdpConversionContext(language));
			} catch (ValueConversionException e) {
				// Conversion failures are rethrown with the property's module, section and key so
				// callers can identify it.
				throw new SystemPropertyValueConversionException(
						property.getBusinessModule().getReferenceName(), property.getSection(), property.getReferenceName(), 
						"Cannot convert system property value from String!", e);
			}
		} 
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SystemPropertyEntity getSystemProperty(String businessModuleName, 
			String section, String key) {
		// Passing a null expected type skips the type check, so any property type is returned.
		return getSystemProperty(null, businessModuleName, section, key);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SystemPropertyEntity getSystemProperty(String systemPropertyId) throws SystemPropertyNotFoundException {
		// Lookup by id reads only the id cache and reports a miss as not found instead of
		// returning null.
		Assert.notNull(systemPropertyId, "ID must be not null!");
		SystemPropertyEntity prop = systemPropertyCacheId.get(systemPropertyId);
		if (prop == null) {
			throw new SystemPropertyNotFoundException(systemPropertyId);
		} else {
			return prop;
		}
	}

	/**
	 * Looks up the cached system property and checks its type when an expected type is given.
	 */
	private SystemPropertyEntity getSystemProperty(FieldType expectedType, String businessModuleName, 
			String section, String key) 
			throws SystemPropertyNotFoundException, SystemPropertyValueConversionException {
		// All three parts must be non-null, which keeps "null" text out of the composite key.
		Assert.notNull(businessModuleName, "Parameter businessModuleName must be not null!");
		Assert.notNull(section, "Parameter section must be not null!");
		Assert.notNull(key, "Parameter key must be not null!");
		
		SystemPropertyEntity prop = systemPropertyCacheString.get(createCacheKey( 
				businessModuleName, section, key));
		if (prop == null) {
			throw new SystemPropertyNotFoundException(businessModuleName, section, key);
		} else {
			if (expectedType != null) {
				// A mismatch is reported as a conversion error rather than not found, for example
				// calling getPropertyValueAsInteger on a StringField property.
				if (!expectedType.equals(prop.getType())){
					throw new SystemPropertyValueConversionException(businessModuleName, 
							section, key, "The expected type is incompatible with the property's own type!");
				}
				
			}
			return prop;
		}
	}

	public List<SystemPropertyEntity> getAllSystemProperty() {
		// A snapshot list built from the string cache's keys; the id cache is not consulted, so
		// entities absent from the string map are not listed.
		List<SystemPropertyEntity> allSystemProperty = new ArrayList<SystemPropertyEntity>();

		for (String key : systemPropertyCacheString.getKeys()) {
			allSystemProperty.add(systemPropertyCacheString.get(key));
		}

		return allSystemProperty;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SystemPropertyEntity> getAllSystemPropertyForBusinessModule(BusinessModuleEntity businessModule) {
		Assert.notNull(businessModule, "Parameter businessModule must be not null!");
		Assert.notNull(businessModule.getReferenceName(), "Parameter businessModule's reference name property must be not null!");
		List<SystemPropertyEntity> result = new ArrayList<SystemPropertyEntity>();
		// Filters the full snapshot by equal business module reference name; the properties are
		// not re-read from the database.
		for (SystemPropertyEntity prop : getAllSystemProperty()) {
			if (businessModule.getReferenceName().equals(prop.getBusinessModule().getReferenceName())) {
				result.add(prop);
			}
		}
		return result;
	}
	
	/**
	 * Validates the system property before save.
	 * @param entity the entity to save.
	 */
	private void validateSystemProperty(SystemPropertyEntity entity) {
		// Messages are collected into one exception and thrown in two phases, so the caller sees
		// every missing mandatory field at once.
		ValidationException validationException = new ValidationException();
		
		// Mandatory fields:		
		if (entity.getBusinessModule() == null) {
			validationException.addValidationMessage(
					"businessModule", "wdp/SystemPropertyEntity/businessModule", "wdp/obligatory", 
					new Object[] {"wdp/7900"});
		}
		
		if (StringUtils.isEmpty(entity.getReferenceName())) {
			validationException.addValidationMessage(
					"referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/obligatory", 
					new Object[] {"wdp/key"});
		}

		if (StringUtils.isEmpty(entity.getSection())) {
			validationException.addValidationMessage(
					"section", "wdp/SystemPropertyEntity/section", "wdp/obligatory", 
					new Object[] {"wdp/section"});
		}

		if (entity.getType() == null) {
			validationException.addValidationMessage(
					"type", "wdp/SystemPropertyEntity/type", "wdp/obligatory", 
					new Object[] {"wdp/type"});
		}
		
		// The first throw stops here when a mandatory field is missing. This guarantees that the
		// type switch below never sees a null type and that the key built later has a non-null
		// business module.
		validationException.throwThis();
		
		// Value conform with type:
		if (!StringUtils.isEmpty(entity.getValue())) {
			try {
				switch (entity.getType()) {
				case NumberField:
				case PercentageField:
					SystemPropertyManagerUtil.getSystemPropertyValueAsBigDecimal(entity);					
					break;
				case IntegerNumberField:
					SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(entity);					
					break;
				case DateField:
					SystemPropertyManagerUtil.getSystemPropertyValueAsDate(entity);					
					break;
				default:
					break;
				}
				
			} catch (SystemPropertyValueConversionException e) {
				validationException.addValidationMessage(
						"value", "wdp/SystemPropertyEntity/value", "wdp/wrongvalue", 
						new Object[] {"wdp/value"});				
			}
		}
		
		// Uniqueness check: another cached entity with the same composite key. A new entity has a
		// null id, so any existing match is reported as a duplicate.
		SystemPropertyEntity savedProp = systemPropertyCacheString.get(createCacheKey( 
				entity.getBusinessModule().getReferenceName(), entity.getSection(), entity.getReferenceName()));
		
		if (savedProp != null && !savedProp.getId().equals(entity.getId())) {
			validationException.addValidationMessage(
					"value", "wdp/SystemPropertyEntity/value", "wdp/existingvalue", new Object[] {});				
		}
		
		// Second throw covers a malformed value and a duplicate key; it does nothing if no message
		// was added.
		validationException.throwThis();
		
	}
	
	/**
	 * Convert boolean value to String.
	 * @param value boolean value to convert.
	 * @return converted String value.
	 */
	public String convertBooleanValueToString(Boolean value) {
		// Pure delegation to the shared util, exposed on the bean.
		return SystemPropertyManagerUtil.convertBooleanValueToString(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String convertDateValueToString(Date value, 
			DateResolution dateResolution) {
		// Pure delegation to the shared util with the given date resolution.
		return SystemPropertyManagerUtil.convertDateValueToString(value, dateResolution);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadCaches() {
		// The loader reads every SystemPropertyEntity and clears both caches before refilling them
		// in one batch, so entries deleted in the database disappear from the caches.
		AbstractCacheLoader systemPropertyCacheLoader = new AbstractCacheLoader() {
			@Override
			public void load() {
				List<SystemPropertyEntity> allSystemProperties = 
						SystemPropertyManagerBean.this.findAll(SystemPropertyEntity.class);
				SystemPropertyManagerBean.this.systemPropertyCacheString.clear();
				SystemPropertyManagerBean.this.systemPropertyCacheId.clear();
				SystemPropertyManagerBean.this.putIntoCache(allSystemProperties);
			}
		};
		
		// The loader is registered on the id cache only.
		systemPropertyCacheId.setCacheLoader(systemPropertyCacheLoader);
		
		// Runs immediately, so the caches are filled as soon as loadCaches returns.
		systemPropertyCacheLoader.load();
	}

   @Override
	   public Iterable<Suggestion> suggest(SearchInfo info) {
	   // Cached system properties are read from the id cache's values and converted with the same
	   // search info as the application property entities.
	   Iterable<Suggestion> systemProperties = SearchUtils.convertBusinessEntitiesToSuggestions(systemPropertyCacheId.values(), info); 
      Iterable<Suggestion> applicationProperties = SearchUtils.convertBusinessEntitiesToSuggestions(ApplicationPropertyCustomEntityScanner.getInstance().getApplicationPropertyEntities(), info);
      // Returns a concatenated view of both suggestion iterables, with system properties first.
      return Iterables.concat(systemProperties, applicationProperties);
	}
}
