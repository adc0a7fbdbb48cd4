/*
 * Resolves and assigns properties on the main entity of a BusinessEntityWrapper when an MVEL
 * expression reads or writes them. A name is first matched against the descriptor items of the
 * wrapper's business entity, found through BusinessEntityManager. Matched items go through the
 * factory's variable of the same name when the main entity is in the rule, and through a fresh
 * AuditedEntityPropertyHandler otherwise. Other names fall back to the main entity's getter or
 * setter and finally to the entity info's custom parameters. The manager is looked up once and
 * then cached.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.rule.BusinessEntityWrapper;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Set;

import org.mvel2.DataConversion;
import org.mvel2.integration.PropertyHandler;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;

/**
 * Property handler that handles properties of {@link BusinessEntityWrapper}'s
 * main entity ({@link BusinessEntityWrapper#getMainEntity()}).
 */
public class MainEntityPropertyHandler
implements PropertyHandler 
{

	/**
	 * Cached by lookupBusinessEntityManager on first use and null until then.
	 */
	private BusinessEntityManager businessEntityManager;


	public Object getProperty(String name, Object contextObj, VariableResolverFactory variableFactory) 
	{
		Assert.isTrue(contextObj instanceof BusinessEntityWrapper, "BusinessEntityWrapper instance expected as context object!");

		BusinessEntityWrapper<?> businessEntityWrapper = (BusinessEntityWrapper<?>) contextObj;
		BusinessEntityHolder<?> mainEntity = businessEntityWrapper.getMainEntity();

		// this and entityInfo are answered before any manager lookup, so they take precedence even
		// if a descriptor item carries the same reference name.
		if ("this".equals(name))
		{
			return mainEntity;
		}
		else if ("entityInfo".equals(name))
		{
			return businessEntityWrapper.getEntityInfo();
		}

		BusinessEntityManager businessEntityManager = lookupBusinessEntityManager();
		// The descriptor is looked up from the wrapper itself, by its descriptor id or class, not
		// from its main entity.
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityDescriptor(businessEntityManager, businessEntityWrapper);
		BusinessEntityDescriptorItem businessEntityItem = getBusinessEntityItem(businessEntityManager, businessEntityDescriptor, name);

		// Item names are read from the rule's variable when the main entity participates in the
		// rule; the assertion fails if the factory has no variable of that name.
		if (businessEntityItem != null)
		{
			if (businessEntityWrapper.isMainEntityInRule())
			{
				VariableResolver resolver = variableFactory.getVariableResolver(name);
				Assert.notNull(resolver, "Cannot find field variable '" + name + "'!");

				return resolver.getValue();
			}
			else
			{
				return getAuditedEntityPropertyHandler().getProperty(name, mainEntity, variableFactory);
			}
		}

		// Non-item names try a getter first; an IllegalArgumentException from that attempt falls
		// back to the entity info's custom parameters, or to a BaseException when there is no
		// entity info.
		try
		{
			return MVELRuleUtil.invokeGetterMethodOfBaseBusinessEntity(name, mainEntity);
		}
		catch (IllegalArgumentException e)
		{
			if (businessEntityWrapper.getEntityInfo() != null)
			{
				return businessEntityWrapper.getEntityInfo().getCustomParameters().get(name);
			}
			else
			{
				throw new BaseException("Cannot get the property " + name + " from the main entity!");
			}
		}
	}


	public Object setProperty(String name, Object contextObj, VariableResolverFactory variableFactory, Object value)
	{
		Assert.isTrue(contextObj instanceof BusinessEntityWrapper, "BusinessEntityWrapper instance expected as context object!");

		BusinessEntityWrapper<?> businessEntityWrapper = (BusinessEntityWrapper<?>) contextObj;
		BusinessEntityManager businessEntityManager = lookupBusinessEntityManager();
		BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityDescriptor(businessEntityManager, businessEntityWrapper);
		BusinessEntityDescriptorItem businessEntityItem = getBusinessEntityItem(businessEntityManager, businessEntityDescriptor, name);

		if (businessEntityItem != null)
		{
			if (businessEntityWrapper.isMainEntityInRule())
			{
				VariableResolver resolver = variableFactory.getVariableResolver(name);
				Assert.notNull(resolver, "Cannot find field variable '" + name + "'!");
				// The value is read back through the resolver, so the caller gets what the
				// resolver holds after the assignment.
				resolver.setValue(value);

				return resolver.getValue();
			}
			else
			{
				return getAuditedEntityPropertyHandler().setProperty(name, businessEntityWrapper.getMainEntity(), variableFactory, value);
			}
		}

		// A null value has no class, so any one-parameter setter with the matching name is
		// accepted.
		Method setterMethod = findSetterMethodToNonBusinessEntityItemField(businessEntityWrapper.getMainEntity(), name, (value == null) ? null : value.getClass());
		if (setterMethod != null)
		{
			return setValueToNonBusinessEntityItemField(businessEntityWrapper.getMainEntity(), value, setterMethod);
		}
		else
		{
			if (businessEntityWrapper.getEntityInfo() != null)
			{
				// The value is stored under the property name; the cast requires it to be
				// Serializable, otherwise a ClassCastException is thrown.
				businessEntityWrapper.getEntityInfo().getCustomParameters().put(name, (Serializable) value);

				return value;
			}
			else
			{
				throw new BaseException("Cannot set the property " + name + " to the main entity!");
			}
		}
	}


	private Method findSetterMethodToNonBusinessEntityItemField(BusinessEntityHolder<?> entityHolder, String name, Class<?> valueClass)
	{
		// Example: name status gives setStatus. getMethods has no guaranteed order, so among
		// several overloads the first convertible one found wins.
		String methodName = "set" + StringUtils.firstLetterUpper(name);
		Method setterMethod = null;

		for (Method m : entityHolder.getClass().getMethods())
		{
			if (m.getName().equals(methodName) && (m.getParameterTypes().length == 1))
			{
				if ((valueClass == null) || DataConversion.canConvert(m.getParameterTypes()[0], valueClass))
				{
					setterMethod = m;

					break;
				}
			}
		}

		return setterMethod;
	}


	private Object setValueToNonBusinessEntityItemField(BusinessEntityHolder<?> entityHolder, Object value, Method setterMethod)
	{
		if (value != null)
		{
			// The value is converted to the setter's parameter type, and that converted value is
			// what gets returned; null is passed through unconverted.
			value = DataConversion.convert(value, setterMethod.getParameterTypes()[0]);
		}

		try
		{
			setterMethod.invoke(entityHolder, value);

			return value;
		}
		catch (Exception e)
		{
			// Failures of the reflective call are wrapped in BaseException naming the setter, its
			// parameter type and the entity class.
			throw new BaseException("Cannot invoke setter method " + setterMethod.getName() + " (input parameter type = " + setterMethod.getParameterTypes()[0].getName() + ") of class " + entityHolder.getClass().getName(), e);	
		}
	}


	private BusinessEntityDescriptor getBusinessEntityDescriptor(BusinessEntityManager businessEntityManager, BusinessEntityHolder<?> businessEntity)
	{
		BusinessEntityDescriptor businessEntityDescriptor;

		businessEntityDescriptor = businessEntityManager.getBusinessEntityByIdOrClass(businessEntity.getBusinessEntityDescriptorId(),
		                                                                              businessEntity.getClass()
		                                                                              );
		// A missing descriptor is an assertion failure rather than a null result.
		Assert.notNull(businessEntityDescriptor, "Cannot find business entity " + businessEntity);

		return businessEntityDescriptor;
	}


	private BusinessEntityDescriptorItem getBusinessEntityItem(BusinessEntityManager businessEntityManager, BusinessEntityDescriptor businessEntityDescriptor, String name)
	{
		Set<BusinessEntityDescriptorItem> items = businessEntityManager.getBusinessEntityItems(businessEntityDescriptor.getId());

		// Returns null when the manager reports no items or no item's reference name equals name;
		// the callers then treat name as an ordinary field.
		if (items != null)
		{
			for (BusinessEntityDescriptorItem businessEntityItem : items)
			{
				if (name.equals(businessEntityItem.getReferenceName()))
				{
					return businessEntityItem;
				}
			}
		}

		return null;
	}


	public BusinessEntityManager lookupBusinessEntityManager()
	{
		if (businessEntityManager == null)
		{
			// Lazy EJB lookup; later calls reuse the cached instance.
			businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
		}

		return businessEntityManager;
	}


	public AuditedEntityPropertyHandler getAuditedEntityPropertyHandler()
	{
		AuditedEntityPropertyHandler handler;

		// A new handler is created on every call with property setting enabled, so no handler
		// state carries over between accesses.
		handler = new AuditedEntityPropertyHandler();

		handler.setEnabledSetProperty(true);

		return handler;
	}
	
}
