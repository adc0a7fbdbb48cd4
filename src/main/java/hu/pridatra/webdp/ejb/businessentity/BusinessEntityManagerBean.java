package hu.pridatra.webdp.ejb.businessentity;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.AuthorizationUtil;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Operator;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessentity.Descriptors;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.ejb.audit.WebdpEnversIntegrator;
import hu.pridatra.webdp.ejb.configuration.BusinessModuleCsvExporter;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.fieldtypeprovider.basicprovider.BasicDescriptorItemUtil;
import hu.pridatra.webdp.model.AbstractHistory;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.EditComponentSettingsItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.AbstractNumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CoordinateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StringFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.SuggestionCapable;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.common.DynamicBaseEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.EditComponentSettings;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.queryrow.BusinessEntityDataSourceUtil;
import hu.pridatra.webdp.model.report.ReportIntf;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineCompositeState;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.CommonCodebaseReflectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import javax.persistence.Query;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.Session;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BusinessEntity related stateless session bean
 *
 */
@Stateless
@Local(BusinessEntityManager.class)
@Remote(BusinessEntityManagerRemote.class)
public class BusinessEntityManagerBean extends AbstractManager implements BusinessEntityManager {
	/**
	 * Stateless bean whose working data lives in four named caches from the cache manager. Any
	 * method that changes descriptors or items must reload the caches or remove the matching
	 * entries, because most reads go through them.
	 */
	private final static Logger logger = LoggerFactory.getLogger(BusinessEntityManagerBean.class);

	@EJB
	private MenuManager menuManager;

	@EJB
	private EntityFilterDataManager entityFilterDataManager;

	@EJB
	private WebdpCacheManager cacheManager;

	@EJB
	private CodeListManager codeListManager;

	@EJB
	private ScreenComponentManager screenComponentManager;

	@EJB
	private RuleExecutor ruleExecutor;

	@EJB
	private RuleDataManager ruleDataManager;

	@EJB
	private WebdpBusinessMethodManager webdpBusinessMethodManager;

	@EJB
	private BusinessModuleManager businessModuleManager;

	@EJB
	private UserAuthorizationDataManager userAuthorizationDataManager;

	@EJB
	private UserAuthorizationManager userAuthorizationManager;

	@EJB
	private UniversalLanguageManager universalLanguageManager;

	@EJB
	private StateMachineManager stateMachineManager;

	@EJB
	private StateEntityDataManager stateEntityDataManager;

	@EJB
	private StateMachineEntityDataManager stateMachineEntityDataManager;

	@EJB
	private PageTemplateDataManager pageTemplateDataManager;

	@EJB
	private FieldTypeProviderManager fieldTypeProviderManager;

	@EJB
	private BusinessEntityDataSourceManager businessEntityDataSourceManager;

	@EJB
	private EventEntityManager eventEntityManager;

	private WebdpCache<String, BusinessEntityDescriptor> businessEntityCacheById;
	
	private WebdpCache<String, Set<BusinessEntityDescriptorItem>> businessEntityItemCacheByBusinessEntityId;

	private WebdpCache<String, List<BusinessEntityDescriptorItem>> overridenAndDynamicItemsByBusinessEntityId;

	private WebdpCache<String, Set<Object>> suggestionCacheByEntityItemId;

	private BusinessEntityBuilder businessEntityBuilder;

	/**
	 * Initialize the caches
	 */
	@PostConstruct
	public void init() {
		// These names are the cache manager's lookup keys, so renaming one gives this bean a
		// different cache.
		this.businessEntityCacheById = this.cacheManager.getCache("Business Entity By Id");
		this.businessEntityItemCacheByBusinessEntityId = this.cacheManager.getCache("Business Entity item by entity id");
		this.overridenAndDynamicItemsByBusinessEntityId = this.cacheManager.getCache("Overriden and dynamic items by businessEntityId");
		this.suggestionCacheByEntityItemId = this.cacheManager.getCache("Suggestion cache by business entity item id");
	}

	/**
	 * Reloads all caches related to the business entity.
	 */
	private void reloadCaches() {
		// The suggestion cache is simply emptied. The loader registered by loadCaches refills the
		// descriptor cache, empties the item cache and rebuilds the overridden and dynamic item
		// map.
		this.suggestionCacheByEntityItemId.clear();
		this.businessEntityCacheById.getCacheLoader().load();
		logger.info("BusinessEntity and BusinessEntityItem caches reloaded");
	}

	/**
	 * Saving business entity. Also triggers:
	 * <ul>
	 * <li> building the default page
	 * <li> building the selector page
	 * </ul>
	 *
	 * @param businessEntityDescriptor the business entity to save
	 * @param executionContext         the execution context
	 * @return the newly created (and persisted) business entity
	 */
	@Override
	public BusinessEntityDescriptor save(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext executionContext) {
		// Only a new descriptor has its owner and parent swapped for the instances found by
		// generated id. This way the saved row refers to the persisted descriptors rather than to
		// the passed-in objects.
		if (businessEntityDescriptor.getId() == null) {
			if (businessEntityDescriptor.getOwner() != null) {
				businessEntityDescriptor.setOwner(find(BusinessEntityDescriptor.class,
						businessEntityDescriptor.getOwner().generateId()));
			}
			if (businessEntityDescriptor.getParent() != null) {
				businessEntityDescriptor.setParent(find(BusinessEntityDescriptor.class,
						businessEntityDescriptor.getParent().generateId()));
			}
		}

		BusinessEntityDescriptor savedEntity = super.save(businessEntityDescriptor, executionContext);
		BusinessEntityParameter businessEntityParameter = null;
		// An inherited, unchanged parameter makes saveBusinessEntityParameter return null.
		if (businessEntityDescriptor.getBusinessEntityParameter() != null) {
			businessEntityParameter = saveBusinessEntityParameter(savedEntity, businessEntityDescriptor.getBusinessEntityParameter(), executionContext);
		}

		// The parameter is set even when null, so the returned descriptor never carries a
		// parameter that was not saved for it.
		savedEntity.setBusinessEntityParameter(businessEntityParameter);

		// Caches are reloaded before the pages are requested, so the page template manager reads
		// the saved descriptor.
		this.reloadCaches();

		// The returned pages are not used. The calls are made so the default and selector pages
		// exist for the descriptor.
		this.pageTemplateDataManager.getDefaultPage(savedEntity.getId());
		this.pageTemplateDataManager.getSelectorPage(savedEntity.getId());

		return savedEntity;
	}

	/**
	 * Save all business entities and reload the caches.
	 *
	 * @param businessEntityDescriptors the business entities to save
	 * @param executionContext          the execution context
	 */
	public void saveBusinessEntities(Collection<BusinessEntityDescriptor> businessEntityDescriptors, MethodExecutionContext executionContext) {
		// The caches are reloaded once after the whole batch, not per descriptor.
		saveBatch(businessEntityDescriptors, executionContext);
		this.reloadCaches();
	}

	/**
	 * Generates the minimal possible value for a number fields
	 *
	 * @param abstractNumberFieldDescriptor the abstract number field descriptor
	 * @return the minimal possible value of a number types
	 */
	public BigDecimal generateMinValueForNumberItem(AbstractNumberFieldDescriptor<?> abstractNumberFieldDescriptor) {

		// Time fields have no numeric bound and yield null. Otherwise the bound has dbLength
		// nines, dbScale of them after the point: dbLength 5 and dbScale 2 give -999.99. Without
		// dbLength, 19 digits are used. A number field without dbScale uses 2 decimals, and every
		// other kind uses 0.
		if (abstractNumberFieldDescriptor instanceof TimeFieldDescriptor) {
			return null;
		} else {
			int dbLength = abstractNumberFieldDescriptor.getDbLength() != null ? abstractNumberFieldDescriptor.getDbLength() : 19;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < dbLength; i++) {
				buffer.append("9");
			}
			int dbScale = 0;
			if (abstractNumberFieldDescriptor instanceof NumberFieldDescriptor) {
				dbScale = ((NumberFieldDescriptor) abstractNumberFieldDescriptor).getDbScale() != null ? ((NumberFieldDescriptor) abstractNumberFieldDescriptor).getDbScale() : 2;
			} else if (abstractNumberFieldDescriptor instanceof IntegerFieldDescriptor) {
				dbScale = 0;
				// An integer column of exactly 10 digits, the precision of Integer.MIN_VALUE, is
				// bounded by the int range (-2147483648) instead of -9999999999.
				if (dbLength == BigDecimal.valueOf(Integer.MIN_VALUE).precision()) {
					return BigDecimal.valueOf(Integer.MIN_VALUE);
				}
			}
			return new BigDecimal(buffer.toString()).movePointLeft(dbScale).negate();
		}
	}

	/**
	 * Generates the maximal possible value for a number fields
	 *
	 * @param abstractNumberFieldDescriptor the abstract number field descriptor
	 * @return the maximal possible value of a number types
	 */
	public BigDecimal generateMaxValueForNumberItem(AbstractNumberFieldDescriptor<?> abstractNumberFieldDescriptor) {

		// Mirrors the minimum: dbLength 5 and dbScale 2 give 999.99, and a 10-digit integer column
		// gives Integer.MAX_VALUE, 2147483647. Time fields yield null.
		if (abstractNumberFieldDescriptor instanceof TimeFieldDescriptor) {
			return null;
		} else {
			int dbLength = abstractNumberFieldDescriptor.getDbLength() != null ? abstractNumberFieldDescriptor.getDbLength() : 19;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < dbLength; i++) {
				buffer.append("9");
			}
			int dbScale = 0;
			if (abstractNumberFieldDescriptor instanceof NumberFieldDescriptor) {
				dbScale = ((NumberFieldDescriptor) abstractNumberFieldDescriptor).getDbScale() != null ? ((NumberFieldDescriptor) abstractNumberFieldDescriptor).getDbScale() : 2;
			} else if (abstractNumberFieldDescriptor instanceof IntegerFieldDescriptor) {
				dbScale = 0;
				if (dbLength == BigDecimal.valueOf(Integer.MAX_VALUE).precision()) {
					return BigDecimal.valueOf(Integer.MAX_VALUE);
				}
			}
			return new BigDecimal(buffer.toString()).movePointLeft(dbScale);
		}
	}

	/**
	 * Generates a BusinessEntityDescriptor object containing all property information
	 * from the given Java Object class
	 *
	 * @param javaClass used to generate the business entity descriptor from
	 * @return the newly created business entity descriptor
	 */
	public BusinessEntityDescriptor buildDescriptorFromJavaClass(Class<?> javaClass) {
		return getBusinessEntityBuilder().build(javaClass);
	}

	/**
	 * Generates a list of BusinessEntityDescriptorItem objects containing all property information
	 * from the given Java Object class
	 *
	 * @param javaClass used to generate the business entity descriptor item from
	 * @return the newly created list of business entity descriptor item
	 */
	@Override
	public List<BusinessEntityDescriptorItem> buildDescriptorItemsFromJavaClass(Class<?> javaClass) {
		BusinessEntityDescriptor businessEntityDescriptor = buildDescriptorFromJavaClass(javaClass);
		// Items are looked up by the generated id of the descriptor just built, so build must run
		// first.
		return getBusinessEntityBuilder().getBusinessEntityItems(businessEntityDescriptor.generateId());
	}

	/**
	 * Saves a BusinessEntityDescriptorItem object.
	 *
	 * @param businessEntityDescriptorItem the instance to be saved
	 * @param executionContext             the execution context
	 * @return the saved BusinessEntityDescriptorItem instance
	 */
	@Override
	public BusinessEntityDescriptorItem saveBusinessEntityItem(BusinessEntityDescriptorItem businessEntityDescriptorItem, MethodExecutionContext executionContext) {
		// Every missing or invalid property is collected into one exception and thrown together at
		// throwThis, so the caller sees all messages at once.
		final ValidationException validationException = new ValidationException();
		if (StringUtils.isEmpty(businessEntityDescriptorItem.getReferenceName())) {
			validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/obligatoryWithoutParams");
		}
		if (businessEntityDescriptorItem.getDisplayNameUniv() == null) {
			validationException.addValidationMessage("displayNameUniv", "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/obligatoryWithoutParams");
		}
		if (businessEntityDescriptorItem.getType() == null) {
			validationException.addValidationMessage("type", "wdp/BusinessEntityDescriptorItem/type", "wdp/obligatoryWithoutParams");
		}
		if (businessEntityDescriptorItem.getFieldType() == null) {
			validationException.addValidationMessage("fieldType", "wdp/BusinessEntityDescriptorItem/fieldType", "wdp/obligatoryWithoutParams");
		}

		// A non-empty default value of a date field must parse with that field's date format.
		if(!this.isValidDateField(businessEntityDescriptorItem)) {
			validationException.addValidationMessage("defaultValue", "wdp/BusinessEntityDescriptorItem/defaultValue","wdp/obligatoryWithoutParams");
		}

		this.isValidNumberField(businessEntityDescriptorItem, validationException);
		if(!this.isValidStringFieldMaxLength(businessEntityDescriptorItem)){
			validationException.addValidationMessage("length","wdp/440", "wdp/invalidMaxLength", "wdp/1860" );
		}

		validationException.throwThis();

		businessEntityDescriptorItem.setDescriptor(businessEntityDescriptorItem.getDescriptor());
		// A new item takes its generated id before it is saved.
		if (businessEntityDescriptorItem.getId() == null) {
			businessEntityDescriptorItem.setId(businessEntityDescriptorItem.generateId());
		}

		BusinessEntityDescriptorItem result = getCrudManager().save(businessEntityDescriptorItem, executionContext, false, true);

		// Items are cached per descriptor, so any item change reloads all caches.
		reloadCaches();

		return result;
	}

	/**
	 * Deletes the given business entity together with its business entity items, dynamic entity mappings,
	 * entity type filters, event types, component configurations, StateMachines, page templates,
	 * menu items and rules, then erases the business entity from the caches
	 *
	 * @param businessEntityDescriptor the business entity to delete
	 * @param executionContext         the execution context
	 * @throws ValidationException when the business entity is still referenced within a report
	 */
	@Override
	public void deleteBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext executionContext) {
		// The report check runs before anything is deleted, so a descriptor still used by a report
		// is left untouched.
		if (CollectionUtils.isNotEmpty(this.findReportsByBusinessEntityDescriptor(businessEntityDescriptor))) {
			ValidationException validationException = new ValidationException();
			validationException.addValidationMessage(new ValidationMessage("wdp/BusinessEntityDeleteReportValidation"));
			validationException.throwThis();
		}
		
		// Everything keyed to the descriptor is removed first, and the descriptor itself last.
		deleteBusinessEntityItemsByDescriptor(businessEntityDescriptor, executionContext);
		deleteDynamicEntityMappingsByDescriptor(businessEntityDescriptor.getId(), executionContext);
		this.entityFilterDataManager.deleteEntityFiltersByDescriptorId(businessEntityDescriptor.getId(), executionContext);
		this.eventEntityManager.deleteEventDescriptorsByDescriptor(businessEntityDescriptor.getId(), executionContext);
		this.screenComponentManager.deleteComponentsByDescriptor(businessEntityDescriptor, executionContext);
		this.stateMachineManager.deleteStateMachinesByDescriptor(businessEntityDescriptor, executionContext);
		this.pageTemplateDataManager.deletePageEntitiesByDescriptor(businessEntityDescriptor, executionContext);
		this.menuManager.deleteMenuItemsByDescriptor(businessEntityDescriptor, executionContext);
		this.ruleDataManager.deleteRulesByDescriptor(businessEntityDescriptor, executionContext);
		// Cache entries are removed by hand; this path runs no full cache reload.
		this.businessEntityCacheById.remove(businessEntityDescriptor.getId());
		this.businessEntityItemCacheByBusinessEntityId.remove(businessEntityDescriptor.getId());
		this.overridenAndDynamicItemsByBusinessEntityId.remove(businessEntityDescriptor.getId());

		delete(businessEntityDescriptor, executionContext);
	}

	/**
	 * Deletes the given business entity item
	 *
	 * @param businessEntityDescriptorItem to be deleted
	 * @param executionContext             the execution context
	 */
	@Override
	public void deleteBusinessEntityItem(BusinessEntityDescriptorItem businessEntityDescriptorItem, MethodExecutionContext executionContext) {
		// The item is loaded again by id so the delete works on a managed instance.
		final BusinessEntityDescriptorItem item = find(BusinessEntityDescriptorItem.class, businessEntityDescriptorItem.getId());

		delete(item, executionContext);
		// Invalidate cache
		getCrudManager().getEntityManager().flush();
		// The flush above sends the delete to the database before the caches are dropped, so a
		// rebuild from queries no longer sees the item.
		businessEntityItemCacheByBusinessEntityId.remove(businessEntityDescriptorItem.getBusinessEntityDescriptor().getId());
		overridenAndDynamicItemsByBusinessEntityId.remove(businessEntityDescriptorItem.getBusinessEntityDescriptor().getId());

		// For each descendant, the same-named item is deleted only when it is stored for that
		// descendant itself, that is, it is overridden or dynamic. The lookup runs before the
		// descendant's cache entries are removed, so the next read rebuilds them without the item.
		for(BusinessEntityDescriptor childEntity : getAllChildBusinessEntityDescriptors(businessEntityDescriptorItem.getBusinessEntityDescriptor())) {
			BusinessEntityDescriptorItem childItem = getBusinessEntityItemEntity(childEntity.getId(), businessEntityDescriptorItem.getReferenceName());
			if (childItem != null && getOverriddenAndDynamicItemsByDescriptor(childEntity).contains(childItem)) {
				delete(childItem, executionContext);
			}
			businessEntityItemCacheByBusinessEntityId.remove(childEntity.getId());
			overridenAndDynamicItemsByBusinessEntityId.remove(childEntity.getId());
		}
	}

	/**
	 * Checks if the default value of the given item is a valid date (when the item is a date field).
	 *
	 * @param businessEntityDescriptorItem to be checked
	 * @return the boolean expression of the validity.
	 */
	private Boolean isValidDateField(BusinessEntityDescriptorItem businessEntityDescriptorItem){
		String defaultValue = businessEntityDescriptorItem.getDefaultValue();
		boolean isValid = true;
		if(StringUtils.isEmpty(defaultValue)) {
			return isValid;
		}

		// isAssignableFrom(Date.class) is true for Date itself and for its supertypes.
		Class type = fieldTypeProviderManager.getFieldJavaType(businessEntityDescriptorItem);
		if(type.isAssignableFrom(Date.class)){
			// Items of a Date Java type are assumed to carry a DateFieldDescriptor. A resolution
			// without a default format falls back to the SEC resolution's format.
			String dateFormat = ((DateFieldDescriptor) businessEntityDescriptorItem.getDescriptor()).getResolution().getDefaultDateFormat();
			if (dateFormat == null ){
				dateFormat = DateResolution.SEC.getDefaultDateFormat();
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			try{
				simpleDateFormat.parse(defaultValue);
			} catch (ParseException exception){
				isValid = Boolean.FALSE;
			}
		}
		return isValid;

	}

	/**
	 * Checks if the given number field item is valid and adds the problems to the ValidationException
	 *
	 * @param businessEntityDescriptorItem to be checked
	 */
	private void isValidNumberField(BusinessEntityDescriptorItem businessEntityDescriptorItem, ValidationException validationException) {			
		// Time fields are number descriptors but are left out of every number check.
		if (businessEntityDescriptorItem.getDescriptor() instanceof TimeFieldDescriptor){
  			return;
  		}

		if (businessEntityDescriptorItem != null && businessEntityDescriptorItem.getDescriptor() instanceof AbstractNumberFieldDescriptor) {
			AbstractNumberFieldDescriptor abstractNumberFieldDescr = (AbstractNumberFieldDescriptor) businessEntityDescriptorItem.getDescriptor();
			BigDecimal minValue;
			BigDecimal maxValue;

			// Integer bounds are widened to BigDecimal so both kinds go through the same
			// comparisons.
			if (abstractNumberFieldDescr instanceof NumberFieldDescriptor) {
				NumberFieldDescriptor numberFieldDescr = (NumberFieldDescriptor) abstractNumberFieldDescr;
				minValue = numberFieldDescr.getMinValue();
				maxValue = numberFieldDescr.getMaxValue();
			} else if (abstractNumberFieldDescr instanceof IntegerFieldDescriptor) {
				IntegerFieldDescriptor integerFieldDescr = (IntegerFieldDescriptor) abstractNumberFieldDescr;
				minValue = integerFieldDescr.getMinValue() != null ? BigDecimal.valueOf(integerFieldDescr.getMinValue()) : null;
				maxValue = integerFieldDescr.getMaxValue() != null ? BigDecimal.valueOf(integerFieldDescr.getMaxValue()) : null;
			} else {
				minValue = null;
				maxValue = null;
			}
			// Only static items must stay inside the range that generateMinValueForNumberItem and
			// generateMaxValueForNumberItem derive from the column length and scale. Example: with
			// dbLength 5 and dbScale 2, a minValue of -1000 is below -999.99 and is rejected.
			if(BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityDescriptorItem.getType())){
				if (minValue != null) {
					BigDecimal minDBValue = generateMinValueForNumberItem((AbstractNumberFieldDescriptor)businessEntityDescriptorItem.getDescriptor());
					if (minValue.compareTo(minDBValue) < 0 ) {
						// Each failed check adds one message and returns, so a call reports at
						// most one number problem.
						validationException.addValidationMessage("maxLength", "wdp/520", "wdp/invalidMaxLength", "wdp/1860");
						return;
					}
				}
				if(maxValue != null) {
					BigDecimal maxDBValue = generateMaxValueForNumberItem((AbstractNumberFieldDescriptor) businessEntityDescriptorItem.getDescriptor());
					if (maxValue.compareTo(maxDBValue) > 0){
						validationException.addValidationMessage("maxLength", "wdp/530", "wdp/invalidMaxLength", "wdp/1860");
						return;
					}
				}
			}

			// A minimum above the maximum is rejected for static and dynamic items alike.
			if (minValue != null && maxValue != null && minValue.compareTo(maxValue) > 0) {
				validationException.addValidationMessage("maxLength", "wdp/520", "wdp/invalidMaxLength", "wdp/1860");
				return;
			}

			if(abstractNumberFieldDescr instanceof NumberFieldDescriptor){
				NumberFieldDescriptor numberFieldDescr = (NumberFieldDescriptor) abstractNumberFieldDescr;

				if(BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityDescriptorItem.getType())) {
					// A static number item must declare dbScale before its display scale is
					// checked.
					if (numberFieldDescr.getDbScale() == null) {
						validationException.addValidationMessage(null, "wdp/dbPrecisionField", "wdp/obligatoryWithoutParams");
						return;
					}
				}

				// The display scale must be at least 0 and, when dbScale is known, at most
				// dbScale: dbScale 2 allows 0 to 2. For a static percentage field with dbScale 4,
				// the display scale may be at most 2.
				Integer scale = numberFieldDescr.getDisplayScale();
				if(scale != null) {
					boolean isValid = 0 <= scale;
					if (isValid && numberFieldDescr.getDbScale() != null) {

						// percentage field's display scale may be at most the db scale minus two
						if (numberFieldDescr instanceof PercentageFieldDescriptor
								&& BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityDescriptorItem.getType())
								&& scale > (numberFieldDescr.getDbScale() - 2)) {
							validationException.addValidationMessage("calculationPrecision", null, "wdp/invalidPercentageDisplayScale",
									numberFieldDescr.getDbScale(), numberFieldDescr.getDbScale() - 2);
							return;
						}

						isValid = scale <= numberFieldDescr.getDbScale();
					}
					if (!isValid) {
						validationException.addValidationMessage("calculationPrecision", null, "wdp/invalidDisplayScale", "wdp/1860");
						return;
					}
				}
			}
		}
	}

	/**
	 * It validates the length property of a string field, it must be positive and, for static fields,
	 * not greater than the length on the database
	 *
	 * @param businessEntityDescriptorItem the business entity to be validated
	 * @return boolean the result if the item is valid
	 */
	private Boolean isValidStringFieldMaxLength(BusinessEntityDescriptorItem businessEntityDescriptorItem){
		// A null length is valid. Otherwise the length must be positive, and for a static item
		// with a known dbLength also at most dbLength: dbLength 255 with length 300 fails. Dynamic
		// items ignore dbLength.
		boolean isValid = true;

		if(businessEntityDescriptorItem != null && businessEntityDescriptorItem.getDescriptor() instanceof StringFieldDescriptor){
			StringFieldDescriptor stringFieldDescriptor = (StringFieldDescriptor) businessEntityDescriptorItem.getDescriptor();

			Integer dbLength = stringFieldDescriptor.getDbLength();
			Integer length = stringFieldDescriptor.getLength();
			if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityDescriptorItem.getType())){
				if( dbLength!= null && length != null) {
					isValid = 0 < length && length <= dbLength;
				}
				else if(length != null){
					isValid = 0 < length;
				}
			}
			else if(length != null){
				isValid = 0 < length;
			}
		}
		return isValid;
	}

	/**
	 * Adds a new Business Entity
	 *
	 * @param businessEntityDescriptor to be added
	 * @param executionContext                     the execution context
	 * @return the saved BusinessEntity instance
	 */
	@Override
	public BusinessEntityDescriptor addNewBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext executionContext) {
		// The reference name is required and must be unique across all descriptors, since
		// hasBusinessEntityByKey does not filter by module.
		final ValidationException validationException = new ValidationException();


		if (StringUtils.isEmpty(businessEntityDescriptor.getReferenceName())) {
			validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/obligatory","wdp/596");
		}
		else if (!StringUtils.isEmpty(businessEntityDescriptor.getReferenceName())) {
			if(hasBusinessEntityByKey(businessEntityDescriptor.getReferenceName())) {
					validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_entitykey_already_exists");

			}
		}
		validationException.throwThis();

		// A parent is required. It is read from the database past the cache.
		BusinessEntityDescriptor parentBusinessEntityDescriptor = getBusinessEntityById(businessEntityDescriptor.getParent().getId(), false);

		businessEntityDescriptor.setParent(parentBusinessEntityDescriptor);

		// The parent's child collection is also updated in memory, so the loaded parent already
		// lists the new child.
		parentBusinessEntityDescriptor.getChildBusinessEntities().add(businessEntityDescriptor);

		// The new descriptor takes its module, type, Java type and dynamic field capability from
		// its parent, so both share one Java class.
		businessEntityDescriptor.setBusinessModuleEntity(parentBusinessEntityDescriptor.getBusinessModuleEntity());
		businessEntityDescriptor.setType(parentBusinessEntityDescriptor.getType());
		businessEntityDescriptor.setJavaType(parentBusinessEntityDescriptor.getJavaType());
		businessEntityDescriptor.setDynamicFieldCapable(parentBusinessEntityDescriptor.getDynamicFieldCapable());

		businessEntityDescriptor = super.save(businessEntityDescriptor, executionContext);

		// The flush comes before every cache of the cache manager is cleared, not just this
		// bean's, so later reloads see the new row.
		getCrudManager().getEntityManager().flush();
		cacheManager.clearAllCache();

		return businessEntityDescriptor;
	}



	/**
	 * Gets the business entities of the given module filtered by the given authorization
	 *
	 * @param moduleEntity        the module whose business entities shall be returned
	 * @param authorizationData   the authorization data
	 * @param filterParameters    Filter parameters
	 * @return all the business entities filtered by given authorization
	 */
	@Override
	public List<BusinessEntityDescriptor> getByBusinessModule(BusinessModuleEntity moduleEntity, AuthorizationData authorizationData, Map<String, Object> filterParameters) {
		// Authorization filtering happens inside the query, on descriptors of the given module.
		Expression filter = new OperationExpression(new FieldExpression("businessModuleEntity"), new ParameterExpression("module"), Operator.EQUAL);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("module", moduleEntity);


		List<BusinessEntityDescriptor> businessEntityDescriptors = getCrudManager().findByExpression(BusinessEntityDescriptor.class, filter, authorizationData, params,
				Lists.newArrayList(new Join("parent")), Lists.newArrayList(new OrderBy("referenceName")), null, false);

		// Query results are replaced by the cached instances, keeping the referenceName order, so
		// callers get the same objects as every other cache read.
		List<BusinessEntityDescriptor> ret = Lists.newArrayList();
		for (BusinessEntityDescriptor desc : businessEntityDescriptors) {
			ret.add(getBusinessEntityById(desc.getId()));
		}
		return ret;
	}

	/**
	 * Gets all the business entity ids filtered by the filter expression and filter parameters
	 *
	 * @param filter The filter expression
	 * @param params The filter parameters
	 * @return all the business entities filtered by given filter and filter param
	 */
	public List<String> getBusinessEntityDescriptorIds(Expression filter, Map<String, Object> params) {

		// No authorization data is passed, and results are ordered by creation time.
		List<BusinessEntityDescriptor> businessEntityDescriptors = getCrudManager().findByExpression(BusinessEntityDescriptor.class, filter, null, params, null, Lists.newArrayList(new OrderBy("createTime")), null, false);
		return Lists.newArrayList(Iterables.transform(businessEntityDescriptors, new Function<BusinessEntityDescriptor, String>() {
			@Override
			public String apply(BusinessEntityDescriptor input) {
				return input.getId();
			}
		}));
	}

	/**
	 * Gets all business entities of the given module from the cache
	 *
	 * @param businessModuleEntity business module id
	 * @return the business entities found
	 */
	@Override
	public List<BusinessEntityDescriptor> getByBusinessModule(String businessModuleEntity) {
		List<BusinessEntityDescriptor> businessEntityDescriptors = Lists.newArrayList();
		// Reads only the cache. Every cached descriptor must have a module, since its id is read
		// without a null check.
		for (Map.Entry<String, BusinessEntityDescriptor> businessEntityDescriptorEntry : businessEntityCacheById.entrySet()) {
			BusinessEntityDescriptor businessEntityDescriptor = businessEntityDescriptorEntry.getValue();

			if (Objects.equal(businessModuleEntity, businessEntityDescriptor.getBusinessModuleEntity().getId())) {
				businessEntityDescriptors.add(businessEntityDescriptor);
			}
		}
		return businessEntityDescriptors;
	}


	/**
	 * Get BusinessEntityDescriptor by descriptor id or java class
	 *
	 * @param businessEntityDescriptorId the id of the descriptor which shall be returned
	 * @param cls                        the class of business entity to get
	 * @return BusinessEntityDescriptor
	 */

	@Override
	public BusinessEntityDescriptor getBusinessEntityByIdOrClass(String businessEntityDescriptorId, Class cls) {
		// A non-null descriptor id wins over the class. The class is used only when the id is
		// null, and its result is fetched again by id.
		if (businessEntityDescriptorId != null) {
			return getBusinessEntityById(businessEntityDescriptorId);
		}

		logger.debug("Class: " + cls);

		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntity(cls);

		if (businessEntityDescriptor != null) {
			return getBusinessEntityById(businessEntityDescriptor.getId());
		}
		return null;
	}

	/**
	 * Get BusinessEntityDescriptor by entity
	 *
	 * @param entity of business entity to get
	 * @return BusinessEntityDescriptor
	 */
	@Override
	public BusinessEntityDescriptor getBusinessEntity(BusinessEntityHolder entity) {
		Assert.notNull(entity, "Entity must be not null");
		return getBusinessEntityByIdOrClass(entity.getBusinessEntityDescriptorId(), entity.getClass());
	}

	/**
	 * Gets the business entity descriptor of the entity with the given id from the cache if exists
	 * otherwise it loads it from database
	 *
	 * @param businessEntityDescriptorId the id of the descriptor which shall be returned
	 * @return the business entity with the specified id
	 */
	@Override
	public BusinessEntityDescriptor getBusinessEntityById(String businessEntityDescriptorId) {

		return getBusinessEntityById(businessEntityDescriptorId, true);
	}

	/**
	 * Gets the business entity descriptor of the entity with the given id, either from the cache (if exists), or from the database (and puts it in the cache)
	 *
	 * @param businessEntityDescriptorId             the id of the descriptor which shall be returned
	 * @param useCache                        true if we use the cache for get exists business entity from cache
	 *
	 * @return the business entity with the specified id
	 */
	@Override
	public BusinessEntityDescriptor getBusinessEntityById(String businessEntityDescriptorId, boolean useCache) {
		// A null id is rejected. With useCache false, the loaded descriptor is still written into
		// the cache. A missing descriptor is never cached, so each miss queries the database
		// again.
		Assert.notNull(businessEntityDescriptorId, "The businessEntityId must be not null");
		BusinessEntityDescriptor businessEntityDescriptor = useCache ? this.businessEntityCacheById.get(businessEntityDescriptorId) : null;
		if (businessEntityDescriptor == null) {
			businessEntityDescriptor = runJPQLQueryWithSingleResult(
					"select distinct businessEntity from BusinessEntityDescriptor businessEntity " +
							"where businessEntity.id = ?1 ",
					BusinessEntityDescriptor.class, businessEntityDescriptorId);

			if (businessEntityDescriptor != null) {
				this.businessEntityCacheById.put(businessEntityDescriptorId, businessEntityDescriptor);
			}
		}
		return businessEntityDescriptor;
	}

	
	public boolean hasBusinessEntityByKey(String businessEntityReferenceName) {

		// Reference names are checked across all modules.
		List<BusinessEntityDescriptor> entities = runJPQLQuery(
				"select distinct businessEntity from BusinessEntityDescriptor businessEntity  " +
				"where businessEntity.referenceName = ?1",
				BusinessEntityDescriptor.class, businessEntityReferenceName);

		if(entities.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	

	/**
	 * Gets the business entity descriptor of the entity with the given id from database with business module
	 *
	 * @param businessEntityDescriptorId the id of the descriptor which shall be returned
	 * @return the business entity with the specified id
	 */
	@Override
	public BusinessEntityDescriptor getBusinessEntityByIdWithBusinessModule(String businessEntityDescriptorId) {

		// Bypasses the cache and fetches the module in the same query. Anything other than exactly
		// one row yields null.
		List<BusinessEntityDescriptor> entities = runJPQLQuery(
				"select distinct businessEntity from BusinessEntityDescriptor businessEntity  " +
				"LEFT JOIN FETCH businessEntity.businessModuleEntity " +
				"where businessEntity.id = ?1",
				BusinessEntityDescriptor.class, businessEntityDescriptorId);

		if (entities.size() == 1) {
			return entities.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Synchronizes between the database and the entity classes
	 * @param businessModuleEntity the module to synchronize
	 * @param executionContext DB session data
	 */
	@Override
	public void synchronizeBusinessEntities(BusinessModuleEntity businessModuleEntity, MethodExecutionContext executionContext) {
		Collection<BusinessEntityDescriptor> businessEntityDescriptors = BusinessEntityHelper.getBusinessEntities(businessModuleEntity);
		synchronizeBusinessEntities(businessModuleEntity, executionContext, businessEntityDescriptors);
	}

	public void synchronizeBusinessEntities(BusinessModuleEntity businessModuleEntity, MethodExecutionContext executionContext, Collection<BusinessEntityDescriptor> businessEntityDescriptors) {
		// Locking on the descriptor class serializes synchronization runs only inside this class
		// loader. New descriptors are saved before parents are updated, because updateParents
		// resolves parents through the cache, which every save reloads.
		synchronized (BusinessEntityDescriptor.class) {
			Collection<BusinessEntityDescriptor> persistedBusinessEntities = runJPQLQuery(
					"SELECT businessEntity FROM BusinessEntityDescriptor businessEntity" +
							" WHERE businessEntity.businessModuleEntity = ?1"
					, BusinessEntityDescriptor.class, businessModuleEntity);

			saveNewBusinessEntities(persistedBusinessEntities, businessEntityDescriptors, executionContext);
			updateParents(persistedBusinessEntities, businessEntityDescriptors, executionContext);
			reloadCaches();
		}
	}


	/**
	 * The hierarchy of the items can change (e.g. after modifying a parent class with inherited fields)
	 *
	 * @param persistedBusinessEntities     the list of business entities stored in the database
	 * @param scannedDescriptors            the list of business entities defined just now
	 * @param executionContext              the execution context for the database
	 */
	private void updateParents(Collection<BusinessEntityDescriptor> persistedBusinessEntities, Collection<BusinessEntityDescriptor> scannedDescriptors, MethodExecutionContext executionContext) {

		// Scanned descriptors are keyed by generated id so they can be matched against persisted
		// ids.
		Map<String, BusinessEntityDescriptor> scannedDescriptorMap = Maps.newHashMap();

		for (BusinessEntityDescriptor scannedDescriptor : scannedDescriptors) {
			scannedDescriptorMap.put(scannedDescriptor.generateId(), scannedDescriptor);
		}

		for (BusinessEntityDescriptor persistedBusinessEntity : persistedBusinessEntities) {
			BusinessEntityDescriptor scannedDescriptor = scannedDescriptorMap.get(persistedBusinessEntity.getId());
			if (scannedDescriptor != null) {
				// The scanned parent is replaced by the cached descriptor of its Java class. If
				// none is found, the persisted descriptor loses its parent. Persisted descriptors
				// with no scanned counterpart keep their parent.
				BusinessEntityDescriptor parent = scannedDescriptor.getParent();
				if (parent != null) {
					parent = getBusinessEntity(parent.getJavaClass());
				}
				persistedBusinessEntity.setParent(parent);
			}

		}
		getCrudManager().save(persistedBusinessEntities, executionContext);
	}

	/**
	 * Saves the given hierarchical list of business entity descriptors into the database
	 *
	 * @param newBusinessEntities        the business entities to be persisted into the database
	 * @param processedDescriptors       the ids of the descriptors already processed during the recursion
	 * @param persistedBusinessEntityIds  the ids of the entities already persisted
	 * @param executionContext            context for the database
	 */
	private void saveNewBusinessEntitiesHierarchical(Iterable<BusinessEntityDescriptor> newBusinessEntities, Set<String> processedDescriptors, Collection<String> persistedBusinessEntityIds, MethodExecutionContext executionContext) {
		// Saves in passes. A descriptor whose parent is in the same module waits until that parent
		// is either already persisted or saved in an earlier pass. Parents in other modules are
		// assumed to be present already. The method recurses while a pass saves anything. Example:
		// nothing is persisted yet, and the scan order is C, B, A, where A is the parent of B and
		// B is the parent of C. Pass 1 saves A, pass 2 saves B, pass 3 saves C, and pass 4 saves
		// nothing and stops. A descriptor whose parent never gets saved is left unsaved without
		// any error.
		final int processedDescriptorsCnt = processedDescriptors.size();

		for (final BusinessEntityDescriptor businessEntityDescriptor : newBusinessEntities) {
			if (processedDescriptors.contains(businessEntityDescriptor.generateId())) {//  the entity is already processed
				continue;
			}
			BusinessEntityDescriptor parent = businessEntityDescriptor.getParent();

			if (AbstractHistory.class.isAssignableFrom(businessEntityDescriptor.getJavaClass())) {
				// history entities are set inactive and marked as system entities
				businessEntityDescriptor.setActive(Boolean.FALSE);
				businessEntityDescriptor.setSystemEntity(Boolean.TRUE);
			}
			if (parent != null && parent.getBusinessModuleEntity().getId().equals(businessEntityDescriptor.getBusinessModuleEntity().getId())) {
				if (!processedDescriptors.contains(parent.generateId()) && !persistedBusinessEntityIds.contains(parent.generateId())) {
					continue;
				}
				save(businessEntityDescriptor, executionContext);
				processedDescriptors.add(businessEntityDescriptor.generateId());}
			else
			{
				save(businessEntityDescriptor, executionContext);
				processedDescriptors.add(businessEntityDescriptor.generateId());
			}

		}

		if (processedDescriptorsCnt < processedDescriptors.size()) {
			saveNewBusinessEntitiesHierarchical(newBusinessEntities, processedDescriptors, persistedBusinessEntityIds, executionContext);
		}
	}

	/**
	 * Saves the new business entities into the database

	 * @param persistedBusinessEntities  the list of business entities stored in the database
	 * @param scannedBusinessEntities     the list of business entities defined just now
	 * @param executionContext           the execution context for the database
	 */
	private void saveNewBusinessEntities(Collection<BusinessEntityDescriptor> persistedBusinessEntities, Collection<BusinessEntityDescriptor> scannedBusinessEntities, MethodExecutionContext executionContext) {

		// A scanned descriptor counts as new when its Java type name is not among the persisted
		// ones. The persisted ids are used only to decide whether a parent already exists.
		final Collection<String> persistedBusinessEntityNames = FluentIterable.from(persistedBusinessEntities).transform(new Function<BusinessEntityDescriptor, String>() {
			@Override
			public String apply(BusinessEntityDescriptor businessEntityDescriptor) {
				return businessEntityDescriptor.getJavaType();
			}
		}).toList();
		final Collection<String> persistedBusinessEntityIds = FluentIterable.from(persistedBusinessEntities).transform(new Function<BusinessEntityDescriptor, String>() {
			@Override
			public String apply(BusinessEntityDescriptor businessEntityDescriptor) {
				return businessEntityDescriptor.getId();
			}
		}).toList();

		Predicate<BusinessEntityDescriptor> newBusinessEntityPredicate = new Predicate<BusinessEntityDescriptor>() {
			@Override
			public boolean apply(BusinessEntityDescriptor newBusinessEntity) {
				return !persistedBusinessEntityNames.contains(newBusinessEntity.getJavaType());
			}
		};

		// Iterables.filter returns a lazy view, so each recursive pass filters the scanned
		// descriptors again against the same fixed list of persisted Java type names.
		Iterable<BusinessEntityDescriptor> newBusinessEntities = Iterables.filter(scannedBusinessEntities, newBusinessEntityPredicate);

		saveNewBusinessEntitiesHierarchical(newBusinessEntities, new HashSet<String>(), persistedBusinessEntityIds, executionContext);
	}


	/**
	 * Gets items as the map
	 *
	 * @param items the items
	 * @return the map of business entity descriptor items.
	 */
	private ImmutableMap<String, BusinessEntityDescriptorItem> getBusinessEntityItemsMap(Collection<BusinessEntityDescriptorItem> items) {
		// uniqueIndex throws IllegalArgumentException on a duplicate reference name and
		// NullPointerException on a null one.
		return Maps.uniqueIndex(items, new Function<BusinessEntityDescriptorItem, String>() {
			@Override
			public String apply(BusinessEntityDescriptorItem item) {
				return item.getReferenceName();
			}
		});
	}

	/**
	 * Export all business entities from database to csv
	 *
	 * @param businessModuleEntity the module whose business entities shalln be exported
	 * @return the byte array of the csv file contents
	 */
	public byte[] exportBusinessEntities(BusinessModuleEntity businessModuleEntity) {
		BusinessModuleCsvExporter exporter = new BusinessModuleCsvExporter(businessModuleEntity, this.universalLanguageManager, this);
		// The parent is fetched in the same query. Rows come ordered by id before the dependency
		// sorter reorders them.
		List<BusinessEntityDescriptor> businessEntityDescriptors = runJPQLQuery(
				"SELECT distinct businessEntity FROM BusinessEntityDescriptor businessEntity " +
						"LEFT JOIN FETCH businessEntity.parent parent " +
						"WHERE businessEntity.businessModuleEntity = ?1 " +
						"ORDER BY businessEntity.id",
				BusinessEntityDescriptor.class, businessModuleEntity);

		return exporter.export(new BusinessEntityDependencySorter(businessEntityDescriptors).sort());
	}

	/**
	 * Builds the csv content from the business entities of the given module
	 *
	 * @param businessModuleEntity the current business module entity
	 * @return the byte array containing the csv file
	 */
	public byte[] syncBusinessEntitiesToCsv(BusinessModuleEntity businessModuleEntity) {
		BusinessModuleCsvExporter exporter = new BusinessModuleCsvExporter(businessModuleEntity, this.universalLanguageManager, this);
		// Exports the descriptors scanned from the module's classes, not the persisted ones.
		Collection<BusinessEntityDescriptor> businessEntityDescriptors = BusinessEntityHelper.getBusinessEntities(businessModuleEntity);
		return exporter.export(new BusinessEntityDependencySorter(businessEntityDescriptors).sort());
	}

	/**
	 * Gets the business entities with overridden and dynamic items by descriptor
	 *
	 * @param businessEntityDescriptor the business entity which shall be inspected
	 * @return the list of overridden and dynamic items of the given entity
	 */
	@Override
	public List<BusinessEntityDescriptorItem> getOverriddenAndDynamicItemsByDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {

		List<BusinessEntityDescriptorItem> items;
		// On a cache miss, only the items stored for this descriptor are loaded; inherited items
		// are not. Copies are returned, so callers never change the cached list.
		if ((items = (this.overridenAndDynamicItemsByBusinessEntityId.get(businessEntityDescriptor.getId()))) == null) {
			items = runJPQLQuery("select item from BusinessEntityDescriptorItem item where item.businessEntityDescriptor = ?1", BusinessEntityDescriptorItem.class, businessEntityDescriptor);			
			for (BusinessEntityDescriptorItem item : items) {
				// Coordinate items get their type filled in on the cached instance itself.
				if(item.getDescriptor() instanceof CoordinateFieldDescriptor) {
					((CoordinateFieldDescriptor)item.getDescriptor()).setType(getCoordinateFieldType(item));
				}
			}
			overridenAndDynamicItemsByBusinessEntityId.put(businessEntityDescriptor.getId(), items);
		}

		return copyDescriptorItems(items);
	}



	/**
	 * Lists all the business entities from the cache.
	 *
	 * @return the business entities
	 */
	@Override
	public List<BusinessEntityDescriptor> getAllBusinessEntity() {

		List<BusinessEntityDescriptor> descriptors = Lists.newArrayList();

		for (String id : this.businessEntityCacheById.getKeys()) {
			BusinessEntityDescriptor businessEntityDescriptor = businessEntityCacheById.get(id);
			descriptors.add(businessEntityDescriptor);
		}

		return descriptors;
	}

	/**
	 * Gets every entity of the given business descriptor
	 *
	 * @param businessEntityDescriptor the business entity descriptor
	 * @param entityType the type of the entities
	 * @param <BT> the Type parameter for the business entity type.
	 * @return the entity type list
	 */
	public <BT extends AuditedEntity> List<BT> getEntitiesByBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, Class<BT> entityType) {

		// The JPQL entity name is taken to be the simple class name, so the two must match.
		return runJPQLQuery("SELECT entity FROM " + entityType.getSimpleName() + " entity " +
				"WHERE entity.businessEntityDescriptorId = ?", entityType, businessEntityDescriptor.getId());
	}

	/**
	 * Attach new entity instance and invalidate entity relations
	 * <p/>
	 * <p>This can be useful if relations of the entity have been changed.</p>
	 *
	 * @param entity Entity instance
	 * @param <BT>   the Type parameter for the business entity type.
	 * @return entity instance
	 */
	@Override
	public <BT extends AuditedEntity> BT loadEntity(BT entity) {
		// The merged instance is returned, not the argument.
		BT e = this.merge(entity);
		e.getId();
		return e;

	}

	/**
	 * Get BusinessEntityDescriptor by interface or class
	 *
	 * @param entityType the class of entity to get
	 * @param <BT>       the Type parameter for the business entity type.
	 * @return BusinessEntityDescriptor
	 */
	@Override
	public <BT> BusinessEntityDescriptor getBusinessEntity(Class<BT> entityType) {

		return getBusinessEntity(entityType, true);
	}

	/**
	 * Get BusinessEntityDescriptor by interface or class
	 *
	 * @param entityType the class of entity to get
	 * @param <BT>       the Type parameter for the business entity type.
	 * @param useCache   the useCache boolean to avoid using the cache
	 * @return BusinessEntityDescriptor
	 */
	@Override
	public <BT> BusinessEntityDescriptor getBusinessEntity(Class<BT> entityType, boolean useCache) {

		// The cache lookup needs both the class name and a reference name equal to the simple
		// class name. Descriptors that share the Java type under another reference name, such as
		// those made by addNewBusinessEntity, are never returned here.
		BusinessEntityDescriptor businessEntityDescriptor = findByJavaType(EntityUtils.getModelImplementation(entityType));

		if (!useCache || businessEntityDescriptor == null) {

			// An interface annotated with WebdpModule is resolved through its module's
			// descriptors. The first descriptor whose class implements the interface and whose
			// reference name equals that class's simple name wins. A class that cannot be loaded
			// is skipped. With useCache true, this search runs only when the cache found nothing.
			if (entityType.isInterface() && entityType.isAnnotationPresent(WebdpModule.class)) {

				String moduleName = entityType.getAnnotation(WebdpModule.class).value();
				BusinessModuleEntity moduleEntity = businessModuleManager.getByName(moduleName);
				List<BusinessEntityDescriptor> entities = getByBusinessModule(moduleEntity.getId());
				for (BusinessEntityDescriptor descriptor : entities) {
					try {
						Class<?> searchedEntityClass = Class.forName(descriptor.getJavaType());
						if (entityType.isAssignableFrom(searchedEntityClass) && descriptor.getReferenceName().equals(searchedEntityClass.getSimpleName())) {
							businessEntityDescriptor = descriptor;
							break;
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}

				}
			}

		}

		return businessEntityDescriptor;
	}

	/**
	 * Finds the businessentitydescriptor from the cache by javatype
	 *
	 * @param cls                        the class to search for
	 * @return the businessentityDescriptor with the given java class
	 */

	private BusinessEntityDescriptor findByJavaType(Class cls) {
		for (Map.Entry<String, BusinessEntityDescriptor> businessEntityDescriptorEntry : businessEntityCacheById.entrySet()) {
			BusinessEntityDescriptor businessEntityDescriptor = businessEntityDescriptorEntry.getValue();

			// cls must be non-null. Both the class name and the simple name have to match.
			if (Objects.equal(businessEntityDescriptor.getJavaType(), cls.getName()) && Objects.equal(businessEntityDescriptor.getReferenceName(), cls.getSimpleName())) {
				return businessEntityDescriptor;
			}
		}
		return null;
	}

	/**
	 * Get all relation fields of business entity
	 *
	 * @param businessEntityDescriptorId Business entity id
	 * @return list of business entity relation fields (copy)
	 */
	@Override
	public List<BusinessEntityDescriptorItem> getRelationFields(String businessEntityDescriptorId) {
		List<BusinessEntityDescriptorItem> ret = Lists.newArrayList();
		for (BusinessEntityDescriptorItem item : getBusinessEntityItems(businessEntityDescriptorId)) {
			// Copies are returned, so changes never reach the cached items.
			if (FieldType.RelationField.name().equals(item.getFieldType())) {
				ret.add(copyDescriptorItem(item));
			}
		}
		return ret;
	}

	/**
	 * Get all related business entity of business entity (only on direct field level)
	 *
	 * @param sourceEntity the source entity whose related business entities shall be queried
	 * @return the list of business entities related to the source entity
	 */
	public List<BusinessEntityDescriptor> getRelatedBusinessEntity(BusinessEntityDescriptor sourceEntity) {
		List<BusinessEntityDescriptor> targetEntities = Lists.newArrayList();
		for (BusinessEntityDescriptorItem field : getRelationFields(sourceEntity.getId())) {
			RelationFieldDescriptor descriptor = (RelationFieldDescriptor) field.getDescriptor();
			// A target id that resolves to no descriptor adds null to the list.
			BusinessEntityDescriptor relatedEntityDescriptor = getBusinessEntityById(descriptor.getTargetBusinessEntityId());
			targetEntities.add(relatedEntityDescriptor);
		}
		return targetEntities;
	}

	/**
	 * Lists all the first level child business entities for a given parent element
	 *
	 * @param businessEntityDescriptorId the id of the business entity whose children shall be returned
	 * @return list of business entities
	 */
	public List<BusinessEntityDescriptor> getFirstLevelChildrenByBusinessEntity(String businessEntityDescriptorId) {

		List<BusinessEntityDescriptor> children = new ArrayList<BusinessEntityDescriptor>();

		for (BusinessEntityDescriptor entityDescriptor : businessEntityCacheById.values())

			if (entityDescriptor.getParent() != null && Objects.equal(businessEntityDescriptorId, entityDescriptor.getParent().getId()))

				children.add(entityDescriptor);

		return children;
	}

	/**
	 * Checks is history enabled.
	 *
	 * @return the boolean
	 */
	@Override
	public boolean isHistoryEnabled() {
		return WebdpEnversIntegrator.isAutoRegister();
	}

	/**
	 * Check if entity class is audited
	 *
	 * @param entityClass entity clazz
	 * @return true if entity class is audited
	 */
	@Override
	public boolean isEntityClassAudited(Class<?> entityClass) {
		Assert.notNull(entityClass, "entityClass must be not null!");
		return AuditReaderFactory.get(getEntityManager()).isEntityClassAudited(entityClass);
	}

	/**
	 * Validate fields
	 *
	 * @param baseBusinessEntity Business entity
	 * @param editComponentId    Edit component view or null when all fields must be validated
	 * @param fieldsToValidate   Names of fields to be validated (if null or empty, all fields are validated)
	 * @param context            Validation context
	 * @return list of validation results                             or an empty list if there are no validation errors
	 */
	@Override
	public List<ValidationResult> validateBaseBusinessEntityFields(BusinessEntityHolder baseBusinessEntity, String editComponentId, Collection<String> fieldsToValidate, WebdpValidationContext context) {
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntity(baseBusinessEntity);

		EditComponentConfigurationEntity configuration = editComponentId == null ? null : screenComponentManager.getEditComponentConfigurationWithItems(editComponentId);

		// A null or empty field list means every item is validated.
		boolean filterFields = fieldsToValidate != null && fieldsToValidate.isEmpty() == false;

		final List<ValidationResult> validationResults = new ArrayList<ValidationResult>();
		for (BusinessEntityDescriptorItem item : getBusinessEntityItems(businessEntityDescriptor.getId())) {
			if (filterFields && !fieldsToValidate.contains(item.getReferenceName())) {
				continue;
			}
			EditComponentConfigurationItemEntity configItem = null;
			EditComponentSettingsItem settingsItem = null;

			if (configuration != null) {
				// The first configuration item with the same reference name is used.
				for (EditComponentConfigurationItemEntity cItem : configuration.getConfigurationItems()) {
					if (item.getReferenceName().equals(cItem.getReferenceName())) {
						configItem = cItem;
						break;
					}
				}
				// The configured component is assumed to be an EditComponentEntity.
				EditComponentSettings componentSettings = ((EditComponentEntity) configuration.getComponent()).getComponentSettings();
				if (componentSettings != null) {
					settingsItem = componentSettings.getEditComponentSettingsItem(item.getReferenceName());
				}
			}

			VisualFieldConfiguration visualFieldConfiguration = new VisualFieldConfiguration(item, settingsItem, configItem);
			for (Validator validator : fieldTypeProviderManager.getValidators(visualFieldConfiguration)) {
				ValidationResult result = validator.validate(baseBusinessEntity, visualFieldConfiguration, context);
				// A null result means the validator found no problem.
				if (result != null) {
					validationResults.add(result);
				}
			}

		}

		return validationResults;
	}

	/**
	 * Get a BusinessEntityDescriptorItem copy
	 *
	 * @param businessEntityDescriptorId Business entity id
	 * @param name                       Item name
	 * @return BusinessEntityDescriptorItem copy or null if not found
	 */
	@Override
	public BusinessEntityDescriptorItem getBusinessEntityItemEntity(String businessEntityDescriptorId, String name) {
		// Returns a copy. Every item must have a non-null reference name.
		for (BusinessEntityDescriptorItem item : getBusinessEntityItems(businessEntityDescriptorId)) {
			if (item.getReferenceName().equals(name)) {
				return copyDescriptorItem(item);
			}
		}
		return null;
	}

	/**
	 * Get an entity by class and id
	 *
	 * @param entityType class of entity
	 * @param id         entity id
	 * @return found entity
	 */
	@Override
	public <BT extends AuditedEntity> BT getEntityByClassAndId(Class<BT> entityType, Object id) {
		return find(entityType, (Serializable) id);
	}

	/**
	 * Gets a related entity from the given main entity by association names separated by dots
	 *
	 * @param entityType    The type of the main entity
	 * @param id            The id of the main entity
	 * @param referenceName The path of the association starting from the main entity
	 * @return The entity at the end of the given association path
	 */
	@Override
	public AuditedEntity getRelatedEntityByClassAndId(Class entityType, Object id, String referenceName) {
		// An empty reference name is rejected and a null id returns null. A dotted path is walked
		// one association per query: "partner.customer" loads the partner, then that partner's
		// customer. A null at any hop ends with null.
		Assert.hasText(referenceName, "referenceName is null or has zero length!");
		if (id == null) {
			return null;
		}
		if (referenceName.contains(".")) {
			String firstAssociation = referenceName.substring(0, referenceName.indexOf("."));
			String remainingAssociationPath = referenceName.substring(referenceName.indexOf(".") + 1);
			AuditedEntity associated = getRelatedEntityByClassAndId(entityType, id, firstAssociation);
			if (associated == null) return null;
			return getRelatedEntityByClassAndId(associated.getClass(), associated.getId(), remainingAssociationPath);
		}
		// The JPQL entity name is taken to be the simple class name, and the association is
		// fetch-joined in the same query.
		AuditedEntity entity = runJPQLQueryWithSingleResult("SELECT entity FROM " + entityType.getSimpleName() + " entity left join fetch entity." + referenceName + " WHERE entity.id = ?", entityType, id);
		return (AuditedEntity) ReflectionUtils.invokeGetterByFieldName(referenceName, entity);
	}

	/**
	 * Get an entity by business entity descriptor and id
	 *
	 * @param descriptorId Descriptor id
	 * @param id           entity id
	 * @return found entity
	 */
	@Override
	public <BT extends AuditedEntity> BT getEntityByDescriptorAndId(String descriptorId, String id) {
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(descriptorId);
		return (BT) getEntityByClassAndId(businessEntityDescriptor.getJavaClass(), getCastedId(businessEntityDescriptor, id));
	}

	/**
	 * Get a BusinessEntityDescriptor list which have the BusinessEntityDescriptor as parent
	 *
	 * @param parent Parent business entity descriptor
	 * @return BusinessEntityDescriptor list
	 */
	@Override
	public List<BusinessEntityDescriptor> getByParent(BusinessEntityDescriptor parent) {
		List<BusinessEntityDescriptor> children = Lists.newArrayList();
		for (Map.Entry<String, BusinessEntityDescriptor> businessEntityDescriptorEntry : businessEntityCacheById.entrySet()) {
			BusinessEntityDescriptor businessEntityDescriptor = businessEntityDescriptorEntry.getValue();
			if (Objects.equal(parent, businessEntityDescriptor.getParent())) {
				children.add(businessEntityDescriptor);
			}
		}
		return children;
	}

	/**
	 * Get BusinessEntityDescriptorItem by BusinessEntityDescriptorItem id
	 *
	 * @param descriptorItemId the id of descriptor item of query
	 * @return the found BusinessEntityDescriptorItem
	 */
	@Override
	public BusinessEntityDescriptorItem getBusinessEntityDescriptorItemById(String descriptorItemId) {
		// A descriptor item id is "<descriptor id>/<reference name>", split at the last slash:
		// "a/b/name" gives descriptor "a/b" and item "name". An id without a slash makes substring
		// throw.
		int idx = descriptorItemId.lastIndexOf("/");
		String businessEntityDescriptorId = descriptorItemId.substring(0, idx);
		idx++;
		String itemRefName = descriptorItemId.substring(idx);
		return getBusinessEntityItemByPath(businessEntityDescriptorId, itemRefName);
	}

	/**
	 * Converts an id (represented by java String) to the target identity class
	 *
	 * @param businessEntityDescriptor Descriptor of target entity
	 * @param id                       Java String id
	 * @return Java id object based on the underlying identity field type
	 */
	@Override
	public Serializable getCastedId(BusinessEntityDescriptor businessEntityDescriptor, String id) {
		Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor must be not null");
		// The identity item must be named "id". For an IdentityField, "42" becomes Long 42 and a
		// non-numeric id throws NumberFormatException. A StringIdentityField returns the id
		// unchanged. Any other field type throws IllegalStateException.
		BusinessEntityDescriptorItem item = getBusinessEntityItemByPath(businessEntityDescriptor, "id");
		if (item == null) {
			throw new IllegalStateException("Couldn't find the Id field of entity " + businessEntityDescriptor.getId());
		}
		FieldType fieldType = FieldType.fromName(item.getFieldType());
		if (fieldType != null) {
			if (FieldType.IdentityField.equals(fieldType)) {
				return Long.valueOf(id);
			} else if (FieldType.StringIdentityField.equals(fieldType)) {
				return id;
			}
		}
		throw new IllegalStateException("The field " + item.getReferenceName() + " is not identity field");
	}

	/**
	 * Converts an id (represented by java String) to the target identity class
	 *
	 * @param businessEntityDescriptorId Descriptor Id of target entity
	 * @param id                         Java String id
	 * @return Java id object based on the underlying identity field type
	 */
	@Override
	public Serializable getCastedId(String businessEntityDescriptorId, String id) {
		Assert.notNull(businessEntityDescriptorId, "BusinessEntityDescriptorId must be not null");
		return getCastedId(getBusinessEntityById(businessEntityDescriptorId), id);
	}

	/**
	 * check if the given element or any of its elements (recursively) has any active children
	 *
	 * @param businessEntityDescriptorId the id of the business entity which shall be checked
	 * @return flag if active children are present under the business entity
	 */
	public boolean hasActiveChildren(String businessEntityDescriptorId) {

		// Returns true as soon as the descriptor itself is active, then searches descendants depth
		// first. The descriptor must exist.
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(businessEntityDescriptorId);
		if (businessEntityDescriptor.getActive()) {
			return true;
		}
		for (String childDescriptorId : getBusinessEntityChildIds(businessEntityDescriptorId)) {
			BusinessEntityDescriptor childDescriptor = this.getBusinessEntityById(childDescriptorId);
			if (childDescriptor != null) {
				boolean hasActiveChildren = hasActiveChildren(childDescriptor.getId());
				if (hasActiveChildren) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get a child ids of the given business entity (only first level)
	 *
	 * @param businessEntityId the id of the business entity whose children shall be listed
	 * @return list of business entity child ids
	 */
	private List<String> getBusinessEntityChildIds(String businessEntityId) {
		return getBusinessEntityChildIds(getBusinessEntityById(businessEntityId));
	}

	/**
	 * Get a child ids of the given business entity (only first level)
	 *
	 * @param bed object whose children shall be returned
	 * @return list of business entity child ids
	 */
	private List<String> getBusinessEntityChildIds(BusinessEntityDescriptor bed) {
		return Lists.newArrayList(Lists.transform(getByParent(bed), new Function<BusinessEntityDescriptor, String>() {
			@Override
			public String apply(BusinessEntityDescriptor businessEntityDescriptor) {
				return businessEntityDescriptor.getId();
			}
		}));
	}

	/**
	 * Get all child ids of the given business entity (all levels).
	 *
	 * @param businessEntityDescriptor the business entity whose children shall be returned
	 * @return list of all child business entity ids
	 */
	@Override
	public Set<String> getAllChildIds(BusinessEntityDescriptor businessEntityDescriptor) {
		return getAllChildIds(businessEntityDescriptor, Sets.<String>newHashSet());
	}

	/**
	 * Get a child ids of the given business entity (all levels)
	 *
	 * @param businessEntityDescriptor     the business entity whose children shall be returned
	 * @param visited list of visited entity ids
	 * @return list of all child business entity ids
	 */
	private Set<String> getAllChildIds(BusinessEntityDescriptor businessEntityDescriptor, Set<String> visited) {
		// The visited set keeps a descriptor from being expanded twice, even when it is reachable
		// along two paths. The starting descriptor is not part of the result.
		Set<String> result = new HashSet<String>();
		if (businessEntityDescriptor == null) {
			return result;
		}
		result.addAll(getBusinessEntityChildIds(businessEntityDescriptor));
		Set<String> newElements = new HashSet<String>();
		for (String childId : result) {
			if (!visited.contains(childId)) {
				BusinessEntityDescriptor childBED = getBusinessEntityById(childId);
				if (childBED != null) {
					visited.add(childId);
					newElements.addAll(getAllChildIds(childBED, visited));
				}
			}
		}
		result.addAll(newElements);
		return result;
	}

	/**
	 * Get all child descriptors of the given business entity
	 *
	 * @param businessEntityDescriptor the business entity whose children shall be returned
	 * @return list of all child business entity descriptors
	 */
	@Override
	public List<BusinessEntityDescriptor> getAllChildBusinessEntityDescriptors(BusinessEntityDescriptor businessEntityDescriptor) {
		Set<String> ids = getAllChildIds(businessEntityDescriptor);
		List<BusinessEntityDescriptor> result = Lists.newArrayList();
		for (String id : ids) {
			BusinessEntityDescriptor entityDescriptor = getBusinessEntityById(id);
			if (entityDescriptor != null) {
				result.add(entityDescriptor);
			}
		}
		return result;
	}

	/**
	 * Get the ordered list of all parent ids of the given business entity descriptor
	 *
	 * @param businessEntityDescriptor the child business entity
	 * @return The first element is the parent, the last element is the root. If the parent is null, the result is empty
	 */
	@Override
	public List<String> getAllParentIds(BusinessEntityDescriptor businessEntityDescriptor) {
		return Lists.newArrayList(Lists.transform(getAllParents(businessEntityDescriptor), new Function<BusinessEntityDescriptor, String>() {
			@Override
			public String apply(BusinessEntityDescriptor businessEntityDescriptor) {
				return businessEntityDescriptor.getId();
			}
		}));
	}

	/**
	 * Get all parents of the given business entity descriptor
	 *
	 * @param businessEntityDescriptor the child business entity currently inspected
	 * @return list of parent business entity descriptors. The first element is the parent, the last element is the root. If the parent is null, the result is empty
	 */
	@Override
	public List<BusinessEntityDescriptor> getAllParents(BusinessEntityDescriptor businessEntityDescriptor) {
		// Parents come nearest first and root last: C under B under A gives [B, A]. Each parent is
		// read through the cache by id.
		List<BusinessEntityDescriptor> result = new ArrayList<BusinessEntityDescriptor>();
		BusinessEntityDescriptor current = businessEntityDescriptor;
		while (current != null && current.getParent() != null) {
			BusinessEntityDescriptor parent = getBusinessEntityById(current.getParent().getId());
			if (parent != null) {
				result.add(parent);
			}
			current = parent;
		}
		return result;
	}

	/**
	 * Get the root element of the given business entity descriptor
	 *
	 * @param businessEntityDescriptor the business entity currently inspected
	 * @return the root element of the given business entity
	 */
	@Override
	public BusinessEntityDescriptor getRootParent(BusinessEntityDescriptor businessEntityDescriptor) {
		List<BusinessEntityDescriptor> parents = getAllParents(businessEntityDescriptor);
		// A descriptor without parents is its own root.
		return parents.isEmpty() ? businessEntityDescriptor : parents.get(parents.size() - 1);
	}

	/**
	 * Get the root element of the given business entity descriptor
	 *
	 * @param businessEntityDescriptorId the business entity id currently inspected
	 * @return the root element of the given business entity
	 */
	@Override
	public BusinessEntityDescriptor getRootParent(String businessEntityDescriptorId) {
		return getRootParent(getBusinessEntityById(businessEntityDescriptorId));
	}


	/**
	 * Get BusinessEntityDescriptorItem set from cache (not copy)
	 *
	 * @param businessEntityDescriptorId Business entity Id
	 * @return set of BusinessEntityDescriptorItem (included field inherited fields) or null
	 */
	@Override
	public Set<BusinessEntityDescriptorItem> getBusinessEntityItems(String businessEntityDescriptorId) {
		return getBusinessEntityItems(businessEntityDescriptorId, false);
	}

	/**
	 * Get BusinessEntityDescriptorItem set
	 *
	 * @param businessEntityDescriptorId Business entity id
	 * @param copyItems                  true if descriptor items shall be copied
	 * @return set of BusinessEntityDescriptorItem copies (included field inherited fields) or null
	 */
	@Override
	public Set<BusinessEntityDescriptorItem> getBusinessEntityItems(String businessEntityDescriptorId, boolean copyItems) {
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(businessEntityDescriptorId);

		Set<BusinessEntityDescriptorItem> items;
		// The set is built by walking the hierarchy, so it includes inherited items. With
		// copyItems false the cached set itself is returned, and callers must not change it. The
		// descriptor must exist.
		if ((items = this.businessEntityItemCacheByBusinessEntityId.get(businessEntityDescriptor.getId())) == null) {
			items = BusinessEntityHierarchyWalker.walk(businessEntityDescriptor, new BusinessEntityDescriptorItemProcessor(this));
			this.businessEntityItemCacheByBusinessEntityId.put(businessEntityDescriptor.getId(), items);
		}
		if (copyItems && items != null) {
			return new HashSet<BusinessEntityDescriptorItem>(copyDescriptorItems(items));
		}
		return items;
	}

	/**
	 * retrieves the business entity items which are visible/editable by the given users authority (including inherited fields)
	 *
	 * @param userId                     the id of the user to evaluate the rights for
	 * @param businessEntityDescriptorId the id of the business entity whose fields shall be returned
	 * @return the list of authorized business entity items for the given user
	 */
	public Set<BusinessEntityDescriptorItem> getAuthorizedBusinessEntityItems(final Long userId, final String businessEntityDescriptorId) {
		// Authorization runs over the cached items themselves, not copies.
		return (Set<BusinessEntityDescriptorItem>) Sets
				.newHashSet(
						AuthorizationUtil.authorizeEntities(userId,
								ModuleUtils.getModulAndEntityUrlForEntity(BusinessEntityDescriptorItem.class),
								new AuthorizationUtil.EntityProvider<BusinessEntityDescriptorItem>() {
									public Collection<BusinessEntityDescriptorItem> getEntities() {
										return getBusinessEntityItems(businessEntityDescriptorId);
									}
								}, this.userAuthorizationManager
						));
	}

	/**
	 * Gets the relationfields of a BusinessEntity also including inherited fields
	 *
	 * @param businessEntityDescriptorId the is of the business entity whose relations shall be returned
	 * @return set of BusinessEntityDescriptorItem (included field inherited fields)
	 */
	@Override
	public Set<BusinessEntityDescriptorItem> getRelationItems(String businessEntityDescriptorId) {
		Set<BusinessEntityDescriptorItem> relationItems = new HashSet<BusinessEntityDescriptorItem>();

		Collection<BusinessEntityDescriptorItem> businessEntityItems = getBusinessEntityItems(businessEntityDescriptorId);
		if (businessEntityItems != null) {
			for (BusinessEntityDescriptorItem item : businessEntityItems) {
				if (FieldType.RelationField.name().equals(item.getFieldType())) {
					relationItems.add(copyDescriptorItem(item));
				}
			}
		}
		return relationItems;
	}

	/**
	 * Deletes every item of the given descriptor
	 *
	 * @param businessEntityDescriptor the descriptor whose items shall be deleted
	 * @param executionContext the execution context
	 */
	public void deleteBusinessEntityItemsByDescriptor(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext executionContext) {
		// Only items stored for this descriptor are loaded. Each goes through
		// deleteBusinessEntityItem, so same-named items stored on descendants are removed too.
		List<BusinessEntityDescriptorItem> descriptorItems = runJPQLQuery("select item from BusinessEntityDescriptorItem item where item.businessEntityDescriptor = ?1", BusinessEntityDescriptorItem.class, businessEntityDescriptor);
		for (BusinessEntityDescriptorItem descriptorItem : descriptorItems) {
			deleteBusinessEntityItem(descriptorItem, executionContext);
		}
	}

	/**
	 * Saves the given business entity parameter into the database. A parameter inherited from another
	 * descriptor is saved as a clone only if it was modified.
	 *
	 * @param businessEntityDescriptor the descriptor owning the parameter
	 * @param businessEntityParameter the parameter to be saved
	 * @param executionContext the execution contexts
	 * @return the saved parameter or null if nothing was saved
	 */
	public BusinessEntityParameter saveBusinessEntityParameter(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityParameter businessEntityParameter, MethodExecutionContext executionContext) {
		Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor must be not null!");
		Assert.notNull(businessEntityParameter, "BusinessEntityParameter must be not null!");

		BusinessEntityParameter savedParameter = null;

		// A parameter owned by another descriptor, that is, an inherited one, is saved only if it
		// differs from what that owner resolves to, with parent fallback. Compared fields are the
		// dynamic items plus the static items named like a field declared on the parameter class.
		if (!businessEntityDescriptor.equals(businessEntityParameter.getBusinessEntityDescriptor())) {
			boolean isModified = false;
			Set<String> staticParameterFieldNames = new HashSet<String>();
			for (Field field : ReflectionUtils.getDeclaredFields(businessEntityParameter.getClass())) {
				staticParameterFieldNames.add(field.getName());
			}
			BusinessEntityParameter originalInstance = getBusinessEntityParameterWithParent(businessEntityParameter.getClass(), businessEntityParameter.getBusinessEntityDescriptor());
			for (BusinessEntityDescriptorItem item : getBusinessEntityItems(originalInstance.getBusinessEntityDescriptorId(), false)) {
				if (BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(item.getType()) || staticParameterFieldNames.contains(item.getReferenceName())) {
					Object originalValue = FilterUtil.getValue(originalInstance, item.getReferenceName());
					Object newValue = FilterUtil.getValue(businessEntityParameter, item.getReferenceName());
					if (!ObjectUtils.equals(originalValue, newValue)) {
						isModified = true;
						break;
					}
				}
			}
			// A differing parameter is saved as a clone owned by the given descriptor, with state
			// CREATED. An unchanged inherited parameter saves nothing and returns null.
			if (isModified) {
				BusinessEntityParameter cloneParameter = businessEntityParameter.clone();
				cloneParameter.setBusinessEntityDescriptorId(businessEntityParameter.getBusinessEntityDescriptorId());
				cloneParameter.setState(DefaultStateMachine.Status.CREATED.toString());
				cloneParameter.setBusinessEntityDescriptor(businessEntityDescriptor);
				cloneParameter.setDynamicFieldMap(businessEntityParameter.getDynamicFieldMap());
				savedParameter = super.save(cloneParameter, executionContext);
			}
		} else {
			// A parameter already owned by the given descriptor is saved as it is.
			savedParameter = super.save(businessEntityParameter, executionContext);
		}

		return savedParameter;
	}

	/**
	 * Gets the BusinessEntityParameter item of a BusinessEntity
	 *
	 * @param parameterClass the class of the parameter
	 * @param businessEntityDescriptor whose configuration shall be returned
	 * @return businessEntityParameter
	 */
	public BusinessEntityParameter getBusinessEntityParameter(Class<? extends BusinessEntityParameter> parameterClass, BusinessEntityDescriptor businessEntityDescriptor) {
		Assert.notNull(parameterClass, "ParameterClass must be not null!");
		Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor must be not null!");

		String jpql = "select bep from " + parameterClass.getSimpleName() + " bep left join fetch bep.businessEntityDescriptor where bep.businessEntityDescriptor = ?";
		return runJPQLQueryWithSingleResult(jpql, parameterClass, businessEntityDescriptor);
	}

	/**
	 * Get the BusinessEntityParameter item of a BusinessEntity with it's parent
	 *
	 * @param parameterClass the class of the parameter
	 * @param businessEntityDescriptor whose configuration shall be returned
	 * @return businessEntityParameter
	 */
	@Override
	public BusinessEntityParameter getBusinessEntityParameterWithParent(Class<? extends BusinessEntityParameter> parameterClass, BusinessEntityDescriptor businessEntityDescriptor) {
		Assert.notNull(parameterClass, "ParameterClass must be not null!");
		Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor must be not null!");

		// The descriptor's own parameter wins. Otherwise all parameters of the class are loaded
		// once and the parent chain is walked nearest first. Example: with C under B under A and a
		// parameter only on A, C gets A's parameter.
		BusinessEntityParameter result = getBusinessEntityParameter(parameterClass, businessEntityDescriptor);
		if (result == null) {
			String jpql = "select bep from " + parameterClass.getSimpleName() + " bep left join fetch bep.businessEntityDescriptor ";
			List<? extends BusinessEntityParameter> parameters = runJPQLQuery(jpql, parameterClass);
			for (BusinessEntityDescriptor parentDescriptor = businessEntityDescriptor.getParent(); result == null && parentDescriptor != null; parentDescriptor = parentDescriptor.getParent()) {
				for (BusinessEntityParameter parameter : parameters) {
					if (parentDescriptor.equals(parameter.getBusinessEntityDescriptor())) {
						result = parameter;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Sets the BusinessEntityParameter item of BusinessEntity
	 *
	 * @param parameterClass the class of the parameter
	 * @param businessEntityDescriptor the descriptor which contains the parameter
	 * @return businessEntityDescriptor
	 */
	public BusinessEntityDescriptor setBusinessEntityParameter(Class<? extends BusinessEntityParameter> parameterClass, BusinessEntityDescriptor businessEntityDescriptor) {
		Assert.notNull(parameterClass, "ParameterClass must be not null!");
		Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor must be not null!");

		businessEntityDescriptor.setBusinessEntityParameter(getBusinessEntityParameterWithParent(parameterClass, businessEntityDescriptor));

		return businessEntityDescriptor;
	}

	/**
	 * Sets the BusinessEntityParameter item of the given descriptor
	 *
	 * @param businessEntityDescriptor the descriptor which contains the parameter
	 * @return businessEntityDescriptor
	 */
	public BusinessEntityDescriptor setBusinessEntityParameter(BusinessEntityDescriptor businessEntityDescriptor) {
		Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor must be not null!");
		BusinessEntityDescriptor result = businessEntityDescriptor;

		String businessEntityType = businessEntityDescriptor.getJavaType();
		if (!StringUtils.isEmpty(businessEntityType)) {
			// The Java type is instantiated only to ask for its parameter class, so it must be an
			// instantiable BusinessEntityHolder. An empty Java type leaves the descriptor
			// unchanged.
			Class<? extends BusinessEntityParameter> parameterType = ((BusinessEntityHolder) BeanUtils.instantiate(businessEntityType)).getParameterClass();

			if (parameterType != null) {
				result = setBusinessEntityParameter(parameterType, businessEntityDescriptor);
			}
		}

		return result;
	}

	/**
	 * Checks if the given business entity types are in the same hierarchy (has a common parent)
	 *
	 * @param a the first business entity to compare
	 * @param b the second business entity to compare
	 * @return flag if the given entities have a common parent
	 */
	@Override
	public boolean hasCommonParent(BusinessEntityDescriptor a, BusinessEntityDescriptor b) {
		Assert.notNull(a, "BusinessEntityDescriptor must be notnull");
		Assert.notNull(b, "BusinessEntityDescriptor must be notnull");
		// True for the same id, for an ancestor relation either way, or for a shared ancestor. Two
		// descriptors under separate roots give false.
		if (a.getId().equals(b.getId())) {
			return true;
		}
		List<String> aParentIds = getAllParentIds(a);
		List<String> bParentIds = getAllParentIds(b);
		if (aParentIds.contains(b.getId()) || bParentIds.contains(a.getId())) {
			return true;
		}

		for (String aParentId : aParentIds) {
			for (String bParentId : bParentIds) {
				if (aParentId.equals(bParentId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects descriptors of the referred entities
	 *
	 * @param descriptor                to get descriptors from
	 * @param propertyIds               used to get fields by
	 * @param includeDescrItemsOfMainEntity Set this to true if the descriptor items should be included even if the referenced property id is only a field of the main entity. For example:
	 *                                  <ul>
	 *                                  <li>descriptor: Employee<li/>
	 *                                  <li>propertyIds: code, fullname, department.name<li/>
	 *                                  </ul>
	 *                                  In this case if the code and the fullname should be included <b>without</b> descriptor items, and only the name of the department
	 *                                  <b>with</b> descriptor item, then set this parameter to true.
	 * @return Result
	 */
	@Override
	public Descriptors collectDescriptors(BusinessEntityDescriptor descriptor, Collection<String> propertyIds, boolean includeDescrItemsOfMainEntity) {
		return BusinessEntityDescriptorItemCollector.collectDescriptors(descriptor, propertyIds, null, includeDescrItemsOfMainEntity, this);
	}

	/**
	 * Collects descriptors of the referred entities
	 *
	 * @param descriptorId descriptor id
	 * @param propertyIds  used to get fields by
	 * @return Result
	 */
	@Override
	public Descriptors collectDescriptors(String descriptorId, Collection<String> propertyIds) {
		return collectDescriptors(getBusinessEntityById(descriptorId), propertyIds, false);
	}

	/**
	 * Collects descriptors of the referred entities
	 *
	 * @param descriptorId                       to get descriptors from
	 * @param propertyIds                        used to get fields by
	 * @param nestedEntityDescriptorIds          Nested entity descriptor id map
	 * @return Result
	 */
	public Descriptors collectDescriptors(String descriptorId, Collection<String> propertyIds, Map<String, String> nestedEntityDescriptorIds) {
		return BusinessEntityDescriptorItemCollector.collectDescriptors(getBusinessEntityById(descriptorId), propertyIds, nestedEntityDescriptorIds, false, this);
	}

	/**
	 * Get a descriptor item by class by path (can be deep: 'customer.name' or 'partner.customer.name)
	 *
	 * @param descriptor to start property path from
	 * @param fieldPath   BusinessEntityDescriptorItem id (Path of item. May have multiple levels)
	 * @return Descriptor item or null when not found
	 */
	@Override
	public BusinessEntityDescriptorItem getBusinessEntityItemByPath(BusinessEntityDescriptor descriptor, String fieldPath) {
		Descriptors descriptors = collectDescriptors(descriptor, Collections.singleton(fieldPath), false);
		// The collected items are keyed by the full path string.
		return descriptors != null && descriptors.getItemDescriptors() != null ? descriptors.getItemDescriptors().get(fieldPath) : null;
	}

	/**
	 * Get a descriptor item by class by path (can be deep: 'customer.name' or 'partner.customer.name)
	 *
	 * @param descriptorId to start property path from
	 * @param fieldPath    BusinessEntityDescriptorItem id (Path of item. May have multiple levels)
	 * @return Descriptor item or null when not found
	 */
	@Override
	public BusinessEntityDescriptorItem getBusinessEntityItemByPath(String descriptorId, String fieldPath) {
		Assert.notNull(descriptorId, "descriptorId must be not null!");
		return getBusinessEntityItemByPath(getBusinessEntityById(descriptorId), fieldPath);
	}

	/**
	 * Load descriptors in a cache dependent manner
	 *
	 * @param descriptorIds the list of descriptor ids
	 * @return loaded descriptors
	 */
	public List<BusinessEntityDescriptor> loadBusinessEntityDescriptors(List<String> descriptorIds) {
		// Empty input returns null, not an empty list. Duplicate ids are dropped with first-seen
		// order kept, and an id without a descriptor adds null once.
		if (CollectionUtils.isEmpty(descriptorIds)) {
			return null;
		}
		final List<BusinessEntityDescriptor> descriptors = new ArrayList<BusinessEntityDescriptor>(descriptorIds.size());
		for (final String id : descriptorIds) {
			BusinessEntityDescriptor descriptor = getBusinessEntityById(id);
			if (!descriptors.contains(descriptor)) {
				descriptors.add(descriptor);
			}
		}
		return descriptors;
	}

	/**
	 * Copy an entity
	 *
	 * @param entity Business entity holder
	 * @param <T>    Business entity type
	 * @return Copied entity
	 */
	@Override
	public <T extends BusinessEntityHolder<?>> T copyEntity(T entity) {
		// A null entity gives null. Any clone failure is logged and rethrown as BaseException.
		if (entity == null) {
			return null;
		}

		try {
			final T clonedEntity = (T) BusinessEntityUtils.cloneEntity(entity, null);
			return clonedEntity;
		} catch (Exception e) {
			logger.error("Copy failure!", e);
			throw new BaseException("Copy failure!", e);
		}
	}

	/**
	 * Copy Entity properties
	 *
	 * @param destination Destination entity
	 * @param origin      Origin of source entity
	 * @return Copied entities
	 */
	public BusinessEntityHolder<?> copyPropertiesOfEntity(BusinessEntityHolder<?> destination, BusinessEntityHolder<?> origin) {
		return copyPropertiesOfEntity(destination, origin, null);
	}

	/**
	 * Copy Entity properties
	 *
	 * @param destination       Destination entity
	 * @param origin            Origin of source entity
	 * @param ignoredProperties Properties to be excluded
	 * @return Copied entities
	 */
	public BusinessEntityHolder<?> copyPropertiesOfEntity(BusinessEntityHolder<?> destination, BusinessEntityHolder<?> origin, String[] ignoredProperties) {

		if (destination == null) {
			throw new IllegalArgumentException("No destination bean specified");
		}

		if (origin == null) {
			throw new IllegalArgumentException("No origin bean specified");
		}

		try {
			BusinessEntityUtils.copyEntityProperties(destination, origin, ignoredProperties);
			return destination;
		} catch (Exception e) {
			logger.error("Copy failure!", e);
			throw new BaseException("Copy failure!", e);
		}

	}

	/**
	 * Load relations of Entity
	 *
	 * @param entity      Business Entity instance
	 * @param propertyIds Properties of relations to load
	 * @param eventId     Id of related event
	 * @return Loaded entity
	 */
	public BusinessEntityHolder<?> loadAssociations(BusinessEntityHolder<?> entity, Set<String> propertyIds, Long eventId) {

		// An empty property set returns the entity unchanged. Otherwise the entity must be
		// non-null.
		if (CollectionUtils.isNotEmpty(propertyIds)) {
			Assert.notNull(entity, "entity must be not null!");
			EventEntity eventEntity = eventId == null ? null : find(EventEntity.class, eventId);
			final boolean isClosedEvent = eventEntity == null ? false : EventEntityUtil.isClosedEvent(eventEntity);
			for (String propertyId : propertyIds) {
				// Each property id is a dotted path that is loaded hop by hop. After each hop, ent
				// moves on to the associated entity, so the next segment is resolved on that
				// entity.
				final String[] names = propertyId.split("\\.");
				BusinessEntityHolder<?> ent = entity;
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					Object res;
					BusinessEntityDescriptorItem item = null;
					BusinessEntityDescriptor entDescriptor = null;
					// Only relation fields are loaded for the last segment, and a plain field ends
					// the path. The last segment must resolve to a descriptor item.
					if (i == names.length - 1) {
						entDescriptor = getBusinessEntityById(ent.getBusinessEntityDescriptorId());
						item = getBusinessEntityItemByPath(entDescriptor, name);
						if (!FieldType.RelationField.name().equals(item.getFieldType())) {
							break;
						}
					}
					res = ReflectionUtils.invokeGetterByFieldName(name, ent);
					// A null value, or one that is not a business entity, ends this path.
					if (!(res instanceof BusinessEntityHolder)) {
						break;
					}
					if (entDescriptor == null) {
						entDescriptor = getBusinessEntityById(ent.getBusinessEntityDescriptorId());
						item = getBusinessEntityItemByPath(entDescriptor, name);
					}
					// For a closed event, a proxy is replaced by the record found through the data
					// source with the event id. Exactly one such record must exist, otherwise the
					// assertion fails.
					if (isClosedEvent) {
						if (res instanceof HibernateProxy) {
							DataSourceContext dsc = new DataSourceContext(User.SYSTEM_USER, "en");
							dsc.setEventId(eventId);
							List<BusinessEntityHolder<?>> f = businessEntityDataSourceManager.find(((RelationFieldDescriptor) item.getDescriptor()).getTargetBusinessEntityRootId(), Arrays.asList(new Compare.Equal("id", BusinessEntityUtils.getIdFromEntity(res))), null, null, null, dsc);
							Assert.isTrue(f != null && f.size() == 1, "AUD record not found for closed event!");
							res = f.get(0);
							CommonCodebaseReflectionUtils.invokeSetterByFieldName(name, ent, fieldTypeProviderManager.getFieldJavaType(item), res);
						}
					} else {
						// An entity without an id is not persisted, and its associations are left
						// as they are.
						final Object id = BusinessEntityUtils.getIdFromEntity(ent);
						if (id != null) {
							final boolean isNotLoaded = !BusinessEntityUtils.isLoaded(res);
							if (isNotLoaded || res instanceof HibernateProxy) {
								if (entDescriptor == null) {
									entDescriptor = getBusinessEntityById(ent.getBusinessEntityDescriptorId());
								}
								// An association that is not loaded is fetched again with a join
								// fetch on its owner by id. A proxy is replaced by its underlying
								// implementation.
								if (isNotLoaded) {
									final Object tmp = runJPQLQueryWithSingleResult("select e from " + entDescriptor.getJavaType() + " e join fetch e." + name + " as assoc where e.id = ?", id);
									res = tmp == null ? null : ReflectionUtils.invokeGetterByFieldName(name, tmp);
								} else {
									res = BusinessEntityUtils.getEntityImplementation(res);
								}
								// clear() empties the persistence context, which detaches every
								// entity loaded so far, before the loaded value is written back
								// through the setter.
								clear();
								CommonCodebaseReflectionUtils.invokeSetterByFieldName(name, ent, fieldTypeProviderManager.getFieldJavaType(item), res);
							}
						}
					}
					ent = (BusinessEntityHolder<?>) res;
				}
			}
		}

		return entity;
	}

	/**
	 * Get all relation properties of business entity
	 *
	 * @param businessEntityDescriptorId Business entity Id
	 * @return array of strings
	 */
	@Override
	public String[] getRelationItemPropertiesOf(String businessEntityDescriptorId) {
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(businessEntityDescriptorId);
		final Set<BusinessEntityDescriptorItem> relationItems = getRelationItems(businessEntityDescriptor.getId());
		List<String> relationItemProperties = Lists.newArrayList();
		for (BusinessEntityDescriptorItem item : relationItems) {
			relationItemProperties.add(item.getReferenceName());
		}
		return (String[]) relationItemProperties.toArray(new String[relationItems.size()]);
	}

	public BusinessEntityBuilder getBusinessEntityBuilder() {
		// Built lazily, once per bean instance.
		if (businessEntityBuilder == null) {
			businessEntityBuilder = new BusinessEntityBuilder();
		}
		return businessEntityBuilder;
	}

	private BusinessEntityDescriptorItem copyDescriptorItem(BusinessEntityDescriptorItem item) {
		if (item == null) {
			return null;
		}
		// Cached items are handed out only as copies made with the copy constructor, so callers
		// cannot change the cache.
		BusinessEntityDescriptorItem copiedItem = new BusinessEntityDescriptorItem(item);
		return copiedItem;
	}

	private List<BusinessEntityDescriptorItem> copyDescriptorItems(Collection<BusinessEntityDescriptorItem> items) {
		if (items == null) {
			return null;
		}

		List<BusinessEntityDescriptorItem> copiedItems = new ArrayList<BusinessEntityDescriptorItem>(items.size());
		for (BusinessEntityDescriptorItem item : items) {
			BusinessEntityDescriptorItem copiedItem = copyDescriptorItem(item);
			if (copiedItem != null) {
				copiedItems.add(copiedItem);
			}
		}
		return copiedItems;
	}

	/**
	 * Creates a static codebase from the concrete states of the entity.
	 *
	 * @param businessEntityDescriptor the business entity descriptor
	 * @param currentLang              the current language
	 */
	@Override
	public void createCodeBaseFromStates(final BusinessEntityDescriptor businessEntityDescriptor, String currentLang) {
		// A descriptor with a coded state machine gets no state codebase.
		if (this.stateMachineManager.useCodedStateMachine(businessEntityDescriptor.getId())) {
			return;
		}

		final MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);

		// The codebase reference name is the descriptor's reference name plus "States": "Employee"
		// gives "EmployeeStates". A codebase is created only when none exists in the module; an
		// existing one is never updated with new states.
		final String codeBaseReferenceName = businessEntityDescriptor.getReferenceName() + "States";
		CodeBase stateCodeBase = codeListManager.getCodeBaseByCode(codeBaseReferenceName, businessEntityDescriptor.getBusinessModuleEntity().getId());
		if (stateCodeBase == null) {
			// Display names are built in Hungarian and English from the descriptor's name in each
			// language, or from its reference name when the language is unavailable.
			String valueHU = this.getDescriptorName(businessEntityDescriptor, "hu") + " \u00e1llapotok";
			String valueEN = this.getDescriptorName(businessEntityDescriptor, "en") + " states";
			stateCodeBase = new CodeBase();
			stateCodeBase.setReferenceName(codeBaseReferenceName);
			stateCodeBase.setDisplayNameUniv(universalLanguageManager.createUniv(businessEntityDescriptor, valueHU, valueEN, currentLang, context));

			stateCodeBase.setModule(businessEntityDescriptor.getBusinessModuleEntity());
			stateCodeBase.setFieldType(CodeBase.CodeBaseFieldType.StateField);
			stateCodeBase.setState(DefaultStateMachine.Status.CREATED.name());

			Set<CodeElement> codeElements = Sets.newHashSet();
			// The codebase is saved before its elements, since each element refers to it.
			stateCodeBase = this.codeListManager.saveCodeBase(stateCodeBase, context);
			final Set<StateEntity> stateEntities = stateEntityDataManager.getLegacyStateEntities(businessEntityDescriptor);
			for (final StateEntity state : stateEntities) {
				CodeElement element = new CodeElement(state.getDisplayNameUniv(), stateCodeBase, state.getReferenceName());
				element.setState(DefaultStateMachine.Status.CREATED.name());
				// Elements for composite states are saved inactive.
				element.setActive(!isCompositeState(state, businessEntityDescriptor));
				codeElements.add(element);

				codeListManager.saveCodeElement(element, context);
			}
			stateCodeBase.setCodeElements(codeElements);
		}
	}

	private boolean isCompositeState(final StateEntity state, final BusinessEntityDescriptor businessEntityDescriptor) {
		return stateMachineManager.getStateMachine(businessEntityDescriptor.getId(), null).getElement(state.getReferenceName(), true, null) instanceof StateMachineCompositeState;
	}

	/**
	 * Get Root Business Entity Descriptors
	 *
	 * @return the root business entities.
	 */
	@Override
	public Set<BusinessEntityDescriptor> getRootBusinessEntityDescriptors() {

		Set<BusinessEntityDescriptor> rootBusinessEntityDescripors = Sets.newHashSet();

		// The set keeps each root once, even when many descriptors share it.
		for (BusinessEntityDescriptor descriptor : getAllBusinessEntity()) {

			rootBusinessEntityDescripors.add(getRootParent(descriptor));

		}

		return rootBusinessEntityDescripors;
	}

	/**
	 * Gets the name of the given businessentitydescriptor
	 *
	 * @param businessEntityDescriptor the descriptor to search the name
	 * @param language                 the id of language to use for descriptor name
	 * @return the descriptor name
	 */

	private String getDescriptorName(BusinessEntityDescriptor businessEntityDescriptor, String language) {
		// Falls back to the reference name when the language is not available.
		if (EJBHelper.getInstance().getEjb(UniversalLanguageManager.class).isAvailableLanguage(language)) {
			return universalLanguageManager.getValue(businessEntityDescriptor.getDisplayNameUniv(), language);
		} else {
			return businessEntityDescriptor.getReferenceName();
		}
	}

	/**
	 * Loads the business entities into the cache
	 */
	@Override
	public void loadCaches() {

		AbstractCacheLoader cacheLoader = new AbstractCacheLoader() {
			@Override
			public void load() {

				// Both queries run before any cache is cleared, so the caches are empty only while
				// being refilled.
				List<BusinessEntityDescriptor> allBusinessEntity = runJPQLQuery(
						"select distinct e from BusinessEntityDescriptor e",
						BusinessEntityDescriptor.class);

				List<BusinessEntityDescriptorItem> overriddenItems = runJPQLQuery(
						"select item from BusinessEntityDescriptorItem item",
						BusinessEntityDescriptorItem.class);

				businessEntityCacheById.clear();
				// The item cache is not refilled here. getBusinessEntityItems rebuilds it lazily
				// for each descriptor.
				businessEntityItemCacheByBusinessEntityId.clear();

				Map<String, List<BusinessEntityDescriptorItem>> newOverridenAndDynamicItemsByBusinessEntityId = Maps.newHashMap();

				for (BusinessEntityDescriptor entityDescriptor : allBusinessEntity) {
					businessEntityCacheById.put(entityDescriptor.getId(), entityDescriptor);
					// Every descriptor gets an entry, even an empty list, so
					// getOverriddenAndDynamicItemsByDescriptor finds a cached value for all of
					// them until an entry is removed.
					newOverridenAndDynamicItemsByBusinessEntityId.put(entityDescriptor.getId(), Lists.<BusinessEntityDescriptorItem>newArrayList());
				}

				for (BusinessEntityDescriptorItem businessEntityDescriptorItem : overriddenItems) {
					List<BusinessEntityDescriptorItem> items = newOverridenAndDynamicItemsByBusinessEntityId.get(businessEntityDescriptorItem.getBusinessEntityDescriptor().getId());
					// Items whose descriptor was not in the first query still get their own list.
					if (items == null) {
						items = Lists.newArrayList();
						newOverridenAndDynamicItemsByBusinessEntityId.put(businessEntityDescriptorItem.getBusinessEntityDescriptor().getId(), items);
					}

					if (businessEntityDescriptorItem.getDescriptor() instanceof CoordinateFieldDescriptor) {
						((CoordinateFieldDescriptor) businessEntityDescriptorItem.getDescriptor()).setType(getCoordinateFieldType(businessEntityDescriptorItem));
					}
					items.add(businessEntityDescriptorItem);
				}

				// The new map is built separately and then swapped in, so the old entries stay
				// readable until the refill.
				overridenAndDynamicItemsByBusinessEntityId.clear();
				overridenAndDynamicItemsByBusinessEntityId.putAll(newOverridenAndDynamicItemsByBusinessEntityId);
			}
		};

		// Registering the loader on the entity cache lets reloadCaches run this same refill later.
		businessEntityCacheById.setCacheLoader(cacheLoader);
		cacheLoader.load();

		// preload the state machines of all business entities
		getAllBusinessEntity().forEach((descriptor -> {
			stateMachineManager.getStateMachine(descriptor, null);
		}));

		// Clearing the entity manager detaches everything loaded above, including the descriptors
		// now held in the caches.
		getCrudManager().getEntityManager().clear();
	}

	/**
	 * @param businessEntityDescriptorId the container entity descriptor id
	 * @return the page identifier rule name of the business entity descriptor
	 */
	@Override
	public String getPageIdentifierRuleName(String businessEntityDescriptorId) {
		// The nearest descriptor with a non-null rule name wins, starting with the descriptor
		// itself. The walk follows the getParent objects directly.
		for (BusinessEntityDescriptor tmp = getBusinessEntityById(businessEntityDescriptorId); tmp != null; tmp = tmp.getParent()) {
			if (tmp.getPageIdentifierRuleName() != null) {
				return tmp.getPageIdentifierRuleName();
			}
		}
		return null;
	}

	/**
	 * @param businessEntityDescriptorId the container entity descriptor id
	 * @return the task identifier rule name of the business entity descriptor
	 */
	@Override
	public String getTaskIdentifierRuleName(String businessEntityDescriptorId) {
		// Same nearest-first walk as for the page identifier rule name.
		for (BusinessEntityDescriptor tmp = getBusinessEntityById(businessEntityDescriptorId); tmp != null; tmp = tmp.getParent()) {
			if (tmp.getTaskIdentifierRuleName() != null) {
				return tmp.getTaskIdentifierRuleName();
			}
		}
		return null;
	}


	public String getDefaultSchemaName() {

		// Depends on Hibernate's session factory implementation to read the configured default
		// schema.
		SessionFactoryImpl sessionFactory = (SessionFactoryImpl) getEntityManager().unwrap(Session.class).getSessionFactory();
		return sessionFactory.getSettings().getDefaultSchemaName();
	}

	/**
	 * Set default values on the given business entity
	 *
	 * @param businessEntity the entity which shall get default values
	 * @param conversionContext Webdp conversion context
	 * @return businessEntity
	 */
	public BusinessEntityHolder<?> setDefaultValues(BusinessEntityHolder<?> businessEntity, WebdpConversionContext conversionContext) {
		return setDefaultValues(businessEntity, false, conversionContext);
	}

	/**
	 * Set default values on the given business entity
	 *
	 * @param businessEntity the entity which shall get default values
	 * @param propertyIndependent true if the default values shall be set regardless of the default_value_handling property
	 * @param conversionContext Webdp conversion context
	 * @return businessEntity
	 */
	public BusinessEntityHolder<?> setDefaultValues(BusinessEntityHolder<?> businessEntity, boolean propertyIndependent, WebdpConversionContext conversionContext) {
		Assert.notNull(businessEntity);
		Assert.notNull(businessEntity.getBusinessEntityDescriptorId());

		// Does nothing unless the default_value_handling property is "true" (case-insensitive) or
		// propertyIndependent is set.
		boolean defaultValueHandling = Boolean.valueOf(ApplicationProperties.getProperty("default_value_handling", "false"));
		if(!defaultValueHandling && !propertyIndependent){
			return businessEntity;
		}

		Set<BusinessEntityDescriptorItem> businessEntityItems = getBusinessEntityItems(businessEntity.getBusinessEntityDescriptorId());

		for (BusinessEntityDescriptorItem businessEntityItem : businessEntityItems) {
			Object defaultValue = null;
			try {
				// A conversion failure aborts the call as BaseException. A value that cannot be
				// set is skipped instead.
				defaultValue = this.fieldTypeProviderManager.getDefaultValue(businessEntityItem, conversionContext);
			} catch (ValueConversionException e) {
				throw new BaseException(e);
			}
			if (defaultValue == null) {
				//empty nothing to do
			} else {
				try {
					final String referenceName = businessEntityItem.getReferenceName();
					// Static items are set through their setter, using the default value's runtime
					// class. Dynamic items go into the dynamic field map, and only on a
					// DynamicBaseEntity.
					if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC == businessEntityItem.getType()) {
						ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(referenceName, businessEntity, defaultValue.getClass(), defaultValue);
					} else {
						if(businessEntity instanceof DynamicBaseEntity) {
							((DynamicBaseEntity) businessEntity).getDynamicFieldMap().put(referenceName, defaultValue);
						}
					}
				} catch (Exception e) {
					// a default value that cannot be set is skipped
				}
			}
		}
		return businessEntity;
	}

	/**
	 * Creates a new instance of the given businessEntityDescriptor's java type and sets the correct
	 * BusinessEntityId field if available
	 *
	 * @param businessEntityDescriptor the entity descriptor
	 * @return new instance of businessentity
	 */
	@Override
	public <T extends BusinessEntityHolder> T createNewEntity(BusinessEntityDescriptor businessEntityDescriptor, WebdpConversionContext conversionContext) {
		// Default values are applied only when the default_value_handling property allows it.
		return createNewEntity(businessEntityDescriptor, conversionContext, false);
	}

	/**
	 * Creates a new instance of the given businessEntityDescriptor's java type, sets the correct
	 * BusinessEntityId field if available, sets the default values on all fields
	 *
	 * @param businessEntityDescriptor the entity descriptor
	 * @return new instance of businessentity
	 */
	public <T extends BusinessEntityHolder> T createNewEntityWithDefaultValues(BusinessEntityDescriptor businessEntityDescriptor, WebdpConversionContext conversionContext) {
		// Default values are applied regardless of the property.
		return createNewEntity(businessEntityDescriptor, conversionContext, true);
	}

	private <T extends BusinessEntityHolder> T createNewEntity(BusinessEntityDescriptor businessEntityDescriptor, WebdpConversionContext conversionContext, boolean propertyIndependent) {
		T newInstance = null;
		try {
			// The Java class needs an accessible no-argument constructor. The descriptor id is set
			// only when the class has that field, and before default values are applied.
			newInstance = (T) businessEntityDescriptor.getJavaClass().newInstance();
			if (!BusinessEntityDataSourceUtil.dontHaveBusinessEntityDescrIdField(newInstance.getClass())) {
				newInstance.setBusinessEntityDescriptorId(businessEntityDescriptor.getId());
			}
			setDefaultValues(newInstance, propertyIndependent, conversionContext);

			return newInstance;
		} catch (InstantiationException e) {
			throw new BaseException(e);
		} catch (IllegalAccessException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Sets the owner fileds of the related entity
	 *
	 * @param fieldName          the name of the field (inverse) in the object, which also shall be references to the related object
	 * @param instance           the owner entity
	 * @param valueClass         the class of the relation object
	 * @param value              the relation object
	 * @return Assigned object instance
	 */
	public <T> T setRelationOwner(String fieldName, T instance, Class<?> valueClass, Object value) {
		BusinessEntityUtils.setRelationOwner(fieldName, instance, valueClass, value);
		return instance;
	}

	/**
	 * Search for the given search pattern in the cached business entities and their items
	 *
	 * @param info the search information
	 * @return List of found entities
	 */
	@Override
	public Iterable<Suggestion> suggest(SearchInfo info) {
		// Only cached data is searched. The item cache holds sets just for descriptors whose items
		// were read since the last reload, and an item may appear both there and in the overridden
		// and dynamic map.
		List<BusinessEntityDescriptorItem> fields = Lists.newArrayList();
		for (String cacheKey : businessEntityItemCacheByBusinessEntityId.getKeys()) {
			fields.addAll(this.businessEntityItemCacheByBusinessEntityId.get(cacheKey));
		}

		for (String cacheKey : overridenAndDynamicItemsByBusinessEntityId.getKeys()) {
			fields.addAll(this.overridenAndDynamicItemsByBusinessEntityId.get(cacheKey));
		}
		Iterable<Suggestion> entities = SearchUtils.convertBusinessEntitiesToSuggestions(this.businessEntityCacheById.values(), info);
		Iterable<Suggestion> entityItems = SearchUtils.convertBusinessEntitiesToSuggestions(fields, info);

		return Iterables.concat(entities, entityItems);
	}

	/**
	 * Gets the default document descriptor for the given entity
	 * BusinessEntityDescriptor -> DocumentBusinessEntityDescriptorId -> BusinessEntityDescriptor (DocumentEntity)
	 *
	 * @param descriptorId the business entity descriptor id
	 * @return the document business entity descriptor
	 */

	public BusinessEntityDescriptor getDocumentDescriptorByEntity(String descriptorId) {
		Assert.hasText(descriptorId);
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(descriptorId);
		Assert.notNull(businessEntityDescriptor, "Not found business entity descriptor: " + descriptorId);
		// Falls back to the DocumentEntity descriptor when no document descriptor is set or found.
		BusinessEntityDescriptor documentDescriptor = (businessEntityDescriptor.getDocumentBusinessEntityDescriptorId() != null) ? getBusinessEntityById(businessEntityDescriptor.getDocumentBusinessEntityDescriptorId()) : null;
		if (documentDescriptor == null) {
			documentDescriptor = getBusinessEntity(DocumentEntity.class);
		}
		return documentDescriptor;
	}

	/**
	 * Gets the report document descriptor for the given entity, falling back to the default document descriptor
	 *
	 * @param descriptorId the business entity descriptor id
	 * @return the report document business entity descriptor
	 */
	public BusinessEntityDescriptor getReportDocumentDescriptorByEntity(String descriptorId) {
		Assert.hasText(descriptorId);
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(descriptorId);
		Assert.notNull(businessEntityDescriptor, "Not found business entity descriptor: " + descriptorId);
		BusinessEntityDescriptor documentDescriptor = null;
		// Lookup order: the own report document descriptor, then the document descriptor (which
		// has its own fallback), then the DocumentEntity descriptor.
		if (businessEntityDescriptor.getReportDocumentBusinessEntityDescriptorId() != null) {
			documentDescriptor = getBusinessEntityById(businessEntityDescriptor.getReportDocumentBusinessEntityDescriptorId());
		}
		if (documentDescriptor == null) {
			documentDescriptor = getDocumentDescriptorByEntity(descriptorId);
			if (documentDescriptor == null) {
				documentDescriptor = getBusinessEntity(DocumentEntity.class);
			}
		}
		return documentDescriptor;
	}

	/**
	 * Get the ID of the entity by the valued of a field and update the business entity descriptor id of the detail view
	 *
	 * @param businessEntityDescriptorId the id of the business entity descriptor
	 * @param fieldName the name of the field
	 * @param fieldValue the value of the field
	 * @return Pair (id of the entity, id of the businessEntityDescriptor)
	 */
	public Pair<Object, String> getEntityIdAndDescriptorIdByField(String businessEntityDescriptorId, String fieldName, Object fieldValue) {
		BusinessEntityDescriptor entityDescriptor = getBusinessEntityById(businessEntityDescriptorId);
		BusinessEntityDescriptorItem businessEntityDescriptorItem = getBusinessEntityItemByPath(entityDescriptor, fieldName);
		// Returns null when the field path resolves to no item.
		if (entityDescriptor != null && businessEntityDescriptorItem != null) {
			// The value is converted with ConvertUtils to the item's Java type before the query,
			// which expects at most one matching row.
			Object convertedValue = ConvertUtils.convert(fieldValue, fieldTypeProviderManager.getFieldJavaType(businessEntityDescriptorItem));
			Object entityId = getCrudManager().runJPQLQueryWithSingleResult(String.format("select id from %s where %s = ?", entityDescriptor.getJavaClass().getSimpleName(), fieldName), convertedValue);
			// The found entity may belong to an inherited descriptor, so its own descriptor id is returned
			String actualEntityDescriptorId = businessEntityDescriptorId;
			// When no entity matches, the requested descriptor id is returned with a null id.
			if (entityId != null) {
				AuditedEntity<?> entity = getEntityByDescriptorAndId(businessEntityDescriptorId, entityId.toString());
				actualEntityDescriptorId = entity.getBusinessEntityDescriptorId();
			}
			Pair<Object, String> result = new Pair<Object, String>(entityId, actualEntityDescriptorId);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Gets the proper entity by the given value of a field
	 *
	 * @param businessEntityDescriptorId the id of the business entity descriptor
	 * @param fieldName the name of the field
	 * @param fieldValue the value of the field
	 * @return the entity or null if not exists
	 */
	@Override
	public Object getEntityByDescriptorAndField(String businessEntityDescriptorId, String fieldName, Object fieldValue) {
		BusinessEntityDescriptor entityDescriptor = getBusinessEntityById(businessEntityDescriptorId);
		BusinessEntityDescriptorItem businessEntityDescriptorItem = getBusinessEntityItemByPath(entityDescriptor, fieldName);
		if (entityDescriptor != null && businessEntityDescriptorItem != null) {
			// Same conversion as above, and the query expects at most one matching entity.
			Object convertedValue = ConvertUtils.convert(fieldValue, fieldTypeProviderManager.getFieldJavaType(businessEntityDescriptorItem));
			Object entity = getCrudManager().runJPQLQueryWithSingleResult(String.format("select e from %s e where e.%s = ?", entityDescriptor.getJavaClass().getSimpleName(), fieldName), convertedValue);
			return entity;
		} else {
			return null;
		}
	}

	/**
	 * Gets the value of the field by the given path
	 *
	 * @param businessEnttiyDescriptorId the id of the busienss entity descriptor
	 * @param id the id of the entity
	 * @param path the field path in the entity
	 * @return the value of the field in the given e by the path
	 */
	public Object getEntityFieldValueByPath(String businessEnttiyDescriptorId, String id, String path) {
		return getEntityFieldValueByPath(getEntityByDescriptorAndId(businessEnttiyDescriptorId, id), path);
	}

	/**
	 * Gets the value of the field by the given path from the given entity
	 *
	 * @param entity the entity which shall be inspected
	 * @param path the path of the field
	 * @return the value of the field at the given path
	 */
	@Override
	public Object getEntityFieldValueByPath(AuditedEntity<?> entity, String path) {
		Assert.notNull(entity);
		Assert.notNull(path);
		// A path segment that is not a field of the current value, a null, or an empty collection
		// all make the result null.
		String[] pathElements = path.split("\\.");
		Object currentValue = entity;

		for (int i = 0; i < pathElements.length; i++) {
			if (!ReflectionUtils.containsField(currentValue.getClass(), pathElements[i]))
				return null;

			if (currentValue instanceof Collection) {
				Set<Object> values = Sets.newHashSet();
				for (Object value : (Collection<?>) currentValue) {
					Object temp = ReflectionUtils.invokeGetterByFieldName(pathElements[i], value);
					if (temp != null) {
						values.add(temp);
					}
				}
				currentValue = values;
			} else {
				currentValue = ReflectionUtils.invokeGetterByFieldName(pathElements[i], currentValue);
			}
			if (currentValue == null
					|| (currentValue != null && currentValue instanceof Collection && ((Collection) currentValue).isEmpty()))
				return null;
		}

		return currentValue;
	}

	/**
	 * Updates the entity value cache by the item descriptor id
	 * The value cache stores the not null, distinct values of the given entity item.
	 *
	 * @param entity the entity whose items shall be inspected
	 */
	@Override
	public void updateEntityItemSuggestionCache(BusinessEntityHolder<?> entity) {
		for (BusinessEntityDescriptorItem item : getSuggesterItemDescriptorIds(entity.getBusinessEntityDescriptorId())) {
			String itemId = item.getId();
			// The first call for an item loads all of its distinct values. Later calls add only
			// this entity's value. The set is replaced by a new copy rather than changed in place,
			// so code holding the old set sees no change. Values are never removed here;
			// reloadCaches empties the cache.
			if (!this.suggestionCacheByEntityItemId.getKeys().contains(itemId)) {
				List<?> currentValues = getDistinctNotNullItemValues(item);
				this.suggestionCacheByEntityItemId.put(itemId, Sets.newHashSet(currentValues));
			} else {
				Object value = ReflectionUtils.invokeGetterByFieldName(item.getReferenceName(), entity);
				if (value != null) {
					Set<Object> allValues = this.suggestionCacheByEntityItemId.get(itemId);
					if (!allValues.contains(value)) {
						allValues = Sets.newHashSet(allValues);
						allValues.add(value);
						this.suggestionCacheByEntityItemId.put(itemId, allValues);
					}
				}
			}
		}
	}

	/**
	 * returns all fields of the given entity which shall have suggester functionality
	 *
	 * @param businessEntityDescriptorId the id of the business entity whose items shall be checked
	 * @return the entity items which will have autocompletion
	 */
	private List<BusinessEntityDescriptorItem> getSuggesterItemDescriptorIds(String businessEntityDescriptorId) {
		List<BusinessEntityDescriptorItem> result = Lists.newArrayList();
		Set<BusinessEntityDescriptorItem> businessEntityItems = getBusinessEntityItems(businessEntityDescriptorId);
		for (BusinessEntityDescriptorItem item : businessEntityItems) {
			boolean suggestionEnabled = false;
			// Only SuggestionCapable items with showSuggestions enabled take part.
			if (item.getDescriptor() instanceof SuggestionCapable) {
				suggestionEnabled = ((SuggestionCapable) item.getDescriptor()).getShowSuggestions();
			}
			if (suggestionEnabled) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Returns all entity item current values
	 *
	 * @param itemId the id of the business entity item
	 * @return the set of the entity items
	 */
	public Set<Object> getEntityItemSuggestions(String itemId) {
		BusinessEntityDescriptorItem item = getBusinessEntityDescriptorItemById(itemId);
		// Loads the values lazily on first request for the item id.
		if (!this.suggestionCacheByEntityItemId.getKeys().contains(item.getId())) {
			List<?> currentValues = getDistinctNotNullItemValues(item);
			this.suggestionCacheByEntityItemId.put(item.getId(), Sets.newHashSet(currentValues));
		}
		return this.suggestionCacheByEntityItemId.get(item.getId());
	}

	/**
	 * Returns all the distinct values of the given business entity item
	 *
	 * @param item the business entity descriptor item
	 * @return the list of values
	 */
	private List<?> getDistinctNotNullItemValues(BusinessEntityDescriptorItem item) {
		String fieldName = item.getReferenceName();
		String entityName = item.getBusinessEntityDescriptor().getJavaClass().getSimpleName();
		// group by yields one row per distinct non-null value. The entity name is taken to be the
		// simple class name.
		return runJPQLQuery("select " + fieldName + " from " + entityName + " where " + fieldName + " is not null " + "group by " + fieldName);
	}

	/**
	 * Collects the related dynamic entity mappings of the given business entity descriptor and its parents (dynamic entity mappings defined for subtypes are NOT collected)
	 *
	 * @param businessEntityDescriptorId the business entity descriptor whose related mappings shall be collected
	 * @return the dynamic entity mappings
	 */
	@Override
	public List<DynamicEntityMapping> getDynamicEntityMappings(String businessEntityDescriptorId) {
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(businessEntityDescriptorId);
		// Covers the descriptor and its ancestors but no descendants. getAllParentIds returns a
		// fresh list, so adding to it is harmless.
		List<String> parentIds = getAllParentIds(businessEntityDescriptor);
		parentIds.add(businessEntityDescriptorId);
		Query query = getEntityManager().createQuery("select dem from DynamicEntityMapping dem where dem.businessEntityDescriptor.id in :parentIds", DynamicEntityMapping.class);
		query.setParameter("parentIds", parentIds);
		return query.getResultList();
	}

	/**
	 * Gets the iconKey from the hierarchy tree by the given descriptor id
	 * @param businessEntityDescriptorId the id of the entity descritor (leaf)
	 * @return the icon key of the tree node
	 */
	public String getEntityDescriptorIconKey(String businessEntityDescriptorId) {
		String iconKey = null;
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityById(businessEntityDescriptorId);
		if (businessEntityDescriptor != null) {
			iconKey = businessEntityDescriptor.getCustomIconKey();
			// The nearest non-empty icon key up the chain wins, or null when none has one.
			if (StringUtils.isEmpty(iconKey) && businessEntityDescriptor.getParent() != null) {
				iconKey = getEntityDescriptorIconKey(businessEntityDescriptor.getParent().getId());
			}
		}
		return iconKey;
	}

	/**
	 * Lists all existing reports related to a business entity descriptor
	 *
	 * @param descriptor the business entity descriptor
	 * @return the list of existing reports
	 */

	private List<ReportIntf> findReportsByBusinessEntityDescriptor(BusinessEntityDescriptor descriptor) {
		return (List<ReportIntf>) runJPQLQuery("select r from Report r where r.businessEntityDescriptor = ?", descriptor);
	}

	/**
	 * Deletes every dynamic entity mapping of the given business entity descriptor
	 *
	 * @param descriptorId the id of the parent business entity of the mapping which shall be deleted
	 * @param executionContext the execution context
	 */
	private void deleteDynamicEntityMappingsByDescriptor(String descriptorId, MethodExecutionContext executionContext) {
		// Both the id and the context are required.
		Assert.hasText(descriptorId, "descriptorId is null or has zero length!");
		Assert.notNull(executionContext, "executionContext must be not null!");
		List<DynamicEntityMapping> dynamicEntityMappings = runJPQLQuery("select dem from " + DynamicEntityMapping.class.getSimpleName() + " dem where dem.businessEntityDescriptor.id = ?1", DynamicEntityMapping.class, descriptorId);
		if (CollectionUtils.isNotEmpty(dynamicEntityMappings)) {
			for (DynamicEntityMapping mapping : dynamicEntityMappings) {
				delete(mapping, executionContext);
			}
		}
	}

	@Override
	public BusinessEntityHolder processWizardEntityInfo(BusinessEntityHolder mainEntity, List<WizardEntityInfo> entityInfo, Long userId) {

		// All saves in this method run under the given user id.
		final MethodExecutionContext mec = new MethodExecutionContext(userId);

		for (final WizardEntityInfo info : entityInfo) {

			// Entries that are not AuditedEntity are skipped. The others start with state CREATED
			// and last transition "create".
			if (info.getEntity() instanceof AuditedEntity) {
				final AuditedEntity beforeSave = (AuditedEntity) info.getEntity();
				beforeSave.setState("CREATED");
				beforeSave.setLastTransition("create");

				// Composite entries are attached unsaved. Others are saved first, and the saved
				// instance is attached. The main entity is not saved here.
				if (Boolean.TRUE.equals(info.isComposite())) {
					ReflectionUtils.invokeSetterByFieldName(info.getRelationFieldName(), mainEntity, beforeSave.getClass(), beforeSave);
				} else {
					final AuditedEntity savedEntity = save(beforeSave, mec);
					ReflectionUtils.invokeSetterByFieldName(info.getRelationFieldName(), mainEntity, savedEntity.getClass(), savedEntity);

				}
			}
		}
		return mainEntity;
	}

	/**
	 * Get every active child business entity (in first,second ... - last level) of the given business entity
	 * descriptor
	 *
	 * @see hu.pridatra.webdp.api.businessentity.BusinessEntityManager#getAllChildIds(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor)
	 */
	public List<BusinessEntityDescriptor> getActiveChildBusinessEntityDescriptors(BusinessEntityDescriptor businessEntityDescriptor) {
		return Lists.newArrayList(Iterables.filter(getAllChildBusinessEntityDescriptors(businessEntityDescriptor), new Predicate<BusinessEntityDescriptor>() {
			@Override
			public boolean apply(BusinessEntityDescriptor desc) {
				return desc.getActive();
			}
		}));
	}

	private CoordinateFieldDescriptor.Type getCoordinateFieldType(BusinessEntityDescriptorItem item) {
		if(item != null && item.getDescriptor() instanceof CoordinateFieldDescriptor) {
			CoordinateFieldDescriptor.Type type = ((CoordinateFieldDescriptor)item.getDescriptor()).getType();
			// An explicit coordinate type is kept. Otherwise it is derived from the item's Java
			// field type.
			return type != null ? type : CoordinateFieldDescriptor.Type.getType(BasicDescriptorItemUtil.getFieldJavaType(item));
		}
		return null;
	}
}
