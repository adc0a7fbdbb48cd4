package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.mvel.BusinessEntityAccessUtil;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;

/**
 * Utility methods for MVEL rule implementations.
 * @Deprecated Use the method in BusinessEntityAccessUtil, which can used by the JavaBeanFactories needed by both MVEL and JS expressions.
 */
@Deprecated
public class MVELRuleUtil
{
    /**
     * Private constructor to avoid instantiation if this static "helper" class.
     **/
    private MVELRuleUtil()
    {

    }

    /**
     * Fetches the value for the given {@link BusinessEntityDescriptorItem} from the baseBusinessEntity.
     *
     * @param baseBusinessEntity business entity with the field value
     * @param item the item
     * @return the field value
     */
    public static Object getValueForBusinessEntityItem(BusinessEntityHolder<?> baseBusinessEntity, BusinessEntityDescriptorItem item)
    {
        // Every method in this class only delegates to BusinessEntityAccessUtil with its arguments
        // unchanged, so the behaviour is defined there.
        return BusinessEntityAccessUtil.getValueForBusinessEntityItem(baseBusinessEntity, item);
    }

    /**
     * Invokes the getter method for the named parameter of the referenceName on the baseBusinessEntity.
     *
     * @param fieldName    the name of the property
     * @param baseBusinessEntity   the business entity that holds the property
     * @return the value of the property
     * @throws hu.pridatra.webdp.util.BaseException if the property doesn't exists or cannot be read
     */
    public static Object invokeGetterMethodOfBaseBusinessEntity(final String fieldName, final BusinessEntityHolder<?> baseBusinessEntity)
    {
        return BusinessEntityAccessUtil.invokeGetterMethodOfBean(fieldName, baseBusinessEntity);
    }


    /**
     * Sets a given value to a field of business entity item.
     *
     * @param baseBusinessEntity the business entity which holds the field where the value must be set.
     * @param item               the descriptor item of a business entity
     * @param fieldValue         the value to set
     */
    public static void setValueForBusinessEntityItem(final BusinessEntityHolder<?> baseBusinessEntity, final BusinessEntityDescriptorItem item, final Object fieldValue)
    {
       // EntityDescriptorItemValueResolver.setValueForEntity calls this after coercion and any
       // fetching.
       BusinessEntityAccessUtil.setValueForBusinessEntityItem(baseBusinessEntity, item, fieldValue);
    }

    /**
     * Invokes the setter method for the property of the fieldName on the baseBusinessEntity.
     *
     * @param fieldName    the name of the property
     * @param value        the new value of the property
     * @param baseBusinessEntity   the business entity that holds the property
     * @throws hu.pridatra.webdp.util.BaseException if the property doesn't exists or cannot be read
     */
    public static void invokeSetterMethodOfBaseBusinessEntity(final String fieldName, final Object value, final BusinessEntityHolder<?> baseBusinessEntity) {
        // EntityDescriptorItemValueResolver.getValue calls this to write an unwrapped or reloaded
        // proxy back into its entity.
        BusinessEntityAccessUtil.invokeSetterMethodOfBean(fieldName, value, baseBusinessEntity);
    }

    /**
     * Handles fetching properties property.
     * @param firingContext The context containing the property is to fetch.
     * @param entity The original entity.
     */
    public static void handlePropertyIdsToFetch(WebdpRule.RuleFiringContext firingContext, BusinessEntityHolder<?> entity)
    {
       BusinessEntityAccessUtil.handlePropertyIdsToFetch(firingContext, entity);
    }
}
