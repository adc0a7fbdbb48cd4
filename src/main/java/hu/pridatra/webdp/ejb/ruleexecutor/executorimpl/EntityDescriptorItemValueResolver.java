package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import org.hibernate.LazyInitializationException;
import org.hibernate.proxy.HibernateProxy;

/**
 * VariableResolver implementation for resolving getter from MVEL expression to {@link BusinessEntityDescriptorItem}.
 */
public class EntityDescriptorItemValueResolver extends AbstractWebdpVariableResolver
{
    /**
     * For serialization.
     */
    private static final long serialVersionUID = -2727251845465397826L;

    /**
     * The business entity access for lazy loading.
     */
    private final BusinessEntityManager businessEntityManager;

    /**
     * The field type provider manager used by this instance.
     */
    private final FieldTypeProviderManager fieldTypeProviderManager;

    /**
     * A flag indicating, if the entity must be loaded from DB, before some kind of processing it ( e.g. before calling setter on it).
     */
    private boolean mustFetchNewEntity = false;

    /**
     * The variable type.
     */
    private Class<?> type;

    /**
     * The holder of the business entity which's item is accessible by this resolver.
     */
    private final BusinessEntityHolder<?> entity;

    /**
     * The business entity descriptor item which is resolved by this resolver.
     */
    private final BusinessEntityDescriptorItem item;

    /**
     * The constructor for resolving variable from a {@link BusinessEntityDescriptorItem}.
     * @param entity The entity on which's item this variable is resolved.
     * @param item The descriptor item that is resolved by this instance.
     * @param businessEntityManager The business entity access.
     * @param fieldTypeProviderManager The field type provider manager used by this instance.
     */
    public EntityDescriptorItemValueResolver(BusinessEntityHolder<?> entity, BusinessEntityDescriptorItem item, BusinessEntityManager businessEntityManager,
                                             FieldTypeProviderManager fieldTypeProviderManager)
    {
        this(entity, item, businessEntityManager, fieldTypeProviderManager, false);
    }

    /**
     * The constructor for resolving variable from a {@link BusinessEntityDescriptorItem}.
     * @param entity The entity on which's item this variable is resolved.
     * @param item The descriptor item that is resolved by this instance.
     * @param businessEntityManager The business entity access.
     * @param fieldTypeProviderManager The field type provider manager used by this instance.
     * @param isReadOnly A flag indicating, if this variable is assignable from MVEL expression.
     */
    public EntityDescriptorItemValueResolver(BusinessEntityHolder<?> entity, BusinessEntityDescriptorItem item, BusinessEntityManager businessEntityManager,
                                             FieldTypeProviderManager fieldTypeProviderManager, boolean isReadOnly)
    {
        super(isReadOnly);

        Assert.notNull(entity, "entity must be not null!");
        Assert.notNull(item, "item must be not null!");
        Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");
        Assert.notNull(fieldTypeProviderManager, "fieldTypeProviderManager must be not null!");

        this.entity = entity;
        this.item = item;
        this.businessEntityManager = businessEntityManager;
        this.fieldTypeProviderManager = fieldTypeProviderManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType()
    {
        // The type is looked up once and cached; later calls reuse it even if the descriptor item
        // changes. setType can pre-seed it so the provider is never asked.
        if (this.type == null)
        {
            setType(getTypeFromEntityItem());
        }

        return this.type;
    }

    /**
     * Sets the type of the value.
     * @param type The type to set.
     */
    protected void setType(Class<?> type)
    {
        this.type = type;
    }

    /**
     * Gets type from the entity item.
     * @return The found type.
     */
    protected Class<?> getTypeFromEntityItem()
    {
        // This type is also the coercion target used in setValueToVariable.
        return this.fieldTypeProviderManager.getFieldJavaType(getItem());
    }

    /**
     * A MVEL expression calls this method when it wants to access the value of a member variable.
     * @return The value of member variable.
     */
    @Override
    public Object getValue()
    {
        // Keep the raw field value so the identity check below can tell whether load replaced it.
        Object originalValue = getValueFromEntity();
        Object value = load(originalValue);

        // Reference comparison: load returns the same instance unless it unwrapped or reloaded a
        // proxy. Only then is the value written back, so plain reads never invoke the setter.
        if (originalValue != value)
        {
            // We have a new instance if original entity for the field, so we must change the local instance refrenced by the current entity.
            MVELRuleUtil.invokeSetterMethodOfBaseBusinessEntity(getItem().getReferenceName(), value, getEntity());
        }

        return value;
    }

    /**
     * Gets the value of the entity item managed by this resolver.
     * @return The value of the entity item.
     */
    protected Object getValueFromEntity()
    {
        return BusinessEntityUtils.getFieldValue(getEntity(), getItem().getReferenceName());
    }

    /**
     * A MVEL expression which change the value of a variable uses this method for saving the value in the variable implementation.
     * Than propagate this value to the JPA entity.
     * @param value The value to set.
     */
    @Override
    protected void setValueToVariable(Object value)
    {
        // Relation items are checked before coercion. Compositions and to-many relations cannot be
        // assigned from an expression and raise BaseException. Other to-one relations and all
        // non-relation fields pass through.
        if (item.getDescriptor() instanceof RelationFieldDescriptor)
        {
            RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor)item.getDescriptor();

            if (relationFieldDescriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION)
            {
                throw new BaseException("Cannot set value to composite relation '" + item.getReferenceName() + "'!");
            }

            if (RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(relationFieldDescriptor.getRelationType()))
            {
                throw new BaseException("Cannot set value to " + relationFieldDescriptor.getRelationType() + " relation '" + item.getReferenceName() + " ' !");
            }
        }

        // getType() may trigger the lazy type lookup here. The value is coerced to that type
        // before it reaches the entity; getName() is the item's reference name.
        setValueForEntity(handleTypeCoercion(getType(), value, getName()));
    }

    /**
     * Sets the value for the entity item managed by this resolver.
     * @param value The value to set.
     */
    protected void setValueForEntity(Object value)
    {
        // Only when flagged is the assigned value unwrapped or reloaded before storing. The flag
        // is set for to-one relations whose path is listed for fetching. Unflagged resolvers store
        // the value exactly as given.
        if (isMustFetchNewEntity())
        {
            value = load(value);
        }

        MVELRuleUtil.setValueForBusinessEntityItem(getEntity(), getItem(), value);
    }

    /**
     * If the {@code value} is a Hibernate proxy, it is loaded by calling Hibernate Session load if the proxy is not initialized and the session is opened.
     * @param value The value which is load if need.
     * @return The loaded value or the original value if it is not a proxy, or it can not be loaded ( proxy is not initialized and Hibernate Session is closed or
     * proxied object is BusinessEntity and it was not fetched in the original entity ).
     */
    protected Object load(Object value)
    {
        // Non-proxy values, including null, are returned unchanged.
        if (value instanceof HibernateProxy)
        {
            try
            {
                // First attempt: unwrap a proxy that is already initialized, without going to the
                // entity manager.
                value = BusinessEntityUtils.getImplementationFromHibernateProxy((HibernateProxy)value);
            }
            catch (LazyInitializationException e)
            {
                // We cannot get the implementing object from proxy, if proxy was not initialized, now.
                // Consequently, we have to call BusinessEntityManager#loadEntity method to get the initialized entity.
                if (value instanceof AuditedEntity)
                {
                    AuditedEntity<?> relatedEntity = (AuditedEntity)value;

                    // Only audited entities that are not yet loaded are reloaded through the
                    // manager. Any other uninitialized proxy is returned as the proxy itself.
                    if (!BusinessEntityUtils.isLoaded(relatedEntity))
                    {
                        // Assign the loaded entity to the new value.
                        value = getBusinessEntityManager().loadEntity(relatedEntity);

                        // loadEntity can hand back a proxy as well, so it is unwrapped once more
                        // and callers get the implementation.
                        if (value instanceof HibernateProxy)
                        {
                            value = BusinessEntityUtils.getImplementationFromHibernateProxy((HibernateProxy)value);
                        }
                    }
                }
            }
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return getItem().getReferenceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStaticType(Class type)
    {

    }

    /**
     * Gets the holder of the business entity which's item is accessible by this resolver.
     * @return The business entity.
     */
    protected BusinessEntityHolder<?> getEntity()
    {
        return this.entity;
    }

    /**
     * Gets the business entity descriptor item DPO that is resolved by this resolver.
     * @return The business entity descriptor item.
     */
    protected BusinessEntityDescriptorItem getItem()
    {
        return this.item;
    }

    /**
     * Gets the business entity access.
     * @return The business entity access.
     */
    protected BusinessEntityManager getBusinessEntityManager()
    {
        return this.businessEntityManager;
    }

    /**
     * Gets the field type provider manager used by this instance.
     * @return The field type provider manager used by this instance.
     */
    protected FieldTypeProviderManager getFieldTypeProviderManager()
    {
        return this.fieldTypeProviderManager;
    }

    /**
     * Gets the flag indicating, if the entity must be loaded from DB, before some kind of processing it ( e.g. before calling setter on it).
     * @return A flag indicating, if the entity must be loaded from DB, before some kind of processing it ( e.g. before calling setter on it).
     */
    protected boolean isMustFetchNewEntity()
    {
        return this.mustFetchNewEntity;
    }

    /**
     * Sets the flag indicating, if the entity must be loaded from DB, before some kind of processing it ( e.g. before calling setter on it).
     * @param mustFetchNewEntity The flag to set.
     */
    public void setMustFetchNewEntity(boolean mustFetchNewEntity)
    {
        // FieldVariableResolverFactory sets this for to-one relations whose reference name, or a
        // path below it, is in the context's propertyIdsToFetch.
        this.mustFetchNewEntity = mustFetchNewEntity;
    }
}
