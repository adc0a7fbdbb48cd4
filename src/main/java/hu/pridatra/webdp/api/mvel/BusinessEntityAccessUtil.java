package hu.pridatra.webdp.api.mvel;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.NumberUtils;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public class BusinessEntityAccessUtil {
    /**
     * Keyed by runtime class and never evicted. Every distinct bean class stays cached for the
     * JVM's lifetime.
     */
    private static final Map<Class<?>, MethodAccess> mathodAccesCache = Maps.newConcurrentMap();

    private BusinessEntityAccessUtil() {
        // no-op
    }

    /**
     * Returns value for a business entity item depending on the item type
     * Static: invokes the baseBusinessEntity's getter method by the 'referenceName'
     * Dynamic: reads the dynamic field value of the baseBusinessEntity.
     */
    public static Object getValueForBusinessEntityItem(final BusinessEntityHolder<?> baseBusinessEntity, final BusinessEntityDescriptorItem item) {
        Object fieldValue = null;
        if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(item.getType())) {
            fieldValue = invokeGetterMethodOfBean(item.getReferenceName(), baseBusinessEntity);
        } else if (BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(item.getType())) {
            // Dynamic items are stored on the holder itself, so the entity must implement
            // DynamicItemHolder. Otherwise this throws.
            if (!(baseBusinessEntity instanceof DynamicItemHolder)) {
                throw new BaseException("BaseBusinessEntity " + baseBusinessEntity.getClass() + " doesn't implement " + DynamicItemHolder.class.getSimpleName());
            }

            fieldValue = BusinessEntityUtils.getDynamicFieldValue((DynamicItemHolder) baseBusinessEntity, item.getReferenceName(), Boolean.TRUE.equals(item.getVirtual()));
        } else {
            // Any other type, including a null type, fails here because equals on the constants is
            // false for null.
            throw new BaseException("Unimplemented behavior for business entity item type " + item.getType());
        }
        return fieldValue;
    }

    /**
     * Invokes the method for getting the value of a property.
     * ReflectAsm is used for performance reasons
     * @param fieldName The name of the property. First letter should be lower case
     * @param bean bean to use
     * @return the return value of the getter
     */
    public static Object invokeGetterMethodOfBean(String fieldName, final Object bean) {
        MethodAccess methodAccess = getMethodAccess(bean.getClass());
        // The getter is tried first, then the boolean-style getter. For "active": "getActive",
        // then "isActive". The error message shows the upper-cased name.
        fieldName = StringUtils.firstLetterUpper(fieldName);
        int index;
        try {
            index = methodAccess.getIndex("get" + fieldName);
        } catch (IllegalArgumentException e) {
            try {
                index = methodAccess.getIndex("is" + fieldName);
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException("Unable to find getter method for the field '" + fieldName + "' on the class " + bean.getClass());
            }
        }
        return methodAccess.invoke(bean, index);
    }

    /**
     * Uses reflect asm to access given class methods. Method access objects are cached for optimal use.
     * WARNING: class wont be removed from cache, memory leaks can occur if a huge amount of different vm managed types
     * are run through this cache.
     */
    private static MethodAccess getMethodAccess(Class<?> type){
        // Concurrent first calls for one class may each build a MethodAccess; the later put
        // replaces the earlier entry.
        MethodAccess ma = mathodAccesCache.get(type);
        if (ma == null){
            ma = MethodAccess.get(type);
            mathodAccesCache.put(type, ma);
        }
        return ma;
    }

    /**
     * Sets value for a business entity item depending on the item type
     * Static: invokes the target class's setter method by the 'referenceName'
     * Dynamic: sets the dynamic field value of the baseBusinessEntity
     */
    public static void setValueForBusinessEntityItem(final BusinessEntityHolder<?> baseBusinessEntity, final BusinessEntityDescriptorItem item, Object fieldValue) {
        final String fieldName = item.getReferenceName();

        // Only Number and Percentage fields holding a BigDecimal are rounded. They are cut to the
        // descriptor's DB scale, so with scale 2 the value keeps two decimals. All other values
        // are set unchanged.
        if(FieldType.NumberField.name().equals(item.getFieldType()) || FieldType.PercentageField.name().equals(item.getFieldType())) {
            if(fieldValue instanceof BigDecimal && item != null) {
                BigDecimal bigDecimalValue = (BigDecimal) fieldValue;
                Object itemDesc = item.getDescriptor();

                // Rounding needs the DB scale; without a NumberFieldDescriptor the BigDecimal
                // passes through as is.
                if(itemDesc instanceof NumberFieldDescriptor) {
                    NumberFieldDescriptor numberFieldDescriptor = (NumberFieldDescriptor) itemDesc;
                    fieldValue = NumberUtils.round(bigDecimalValue, numberFieldDescriptor.getDbScale());
                }
            }
        }

        if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(item.getType())) {
            invokeSetterMethodOfBean(fieldName, fieldValue, baseBusinessEntity);
        } else if (BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(item.getType())) {
            // Same rule as reading: dynamic values can only be written to a DynamicItemHolder.
            if (!(baseBusinessEntity instanceof DynamicItemHolder)) {
                throw new BaseException("BaseBusinessEntity " + baseBusinessEntity.getClass() + " is not " + DynamicItemHolder.class.getSimpleName());
            }

            BusinessEntityUtils.setDynamicFieldValue((DynamicItemHolder)baseBusinessEntity, fieldName, fieldValue, Boolean.TRUE.equals(item.getVirtual()));
        } else {
            // A null or unknown item type is rejected rather than silently ignored.
            throw new BaseException("Invalid item type: (" + item.getId() + "," + item.getType() + ")");
        }
    }

    /**
     * Sets the field of a bean
     * ReflectAsm is used for performance reasons
     * @param fieldName The name of the field
     * @param value The value to set
     * @param bean The bean to use
     */
    public static void invokeSetterMethodOfBean(String fieldName, final Object value, final Object bean) {
        MethodAccess methodAccess = getMethodAccess(bean.getClass());
        // There is no "is" fallback here. A missing setter lets getIndex's exception propagate.
        int index = methodAccess.getIndex("set" + StringUtils.firstLetterUpper(fieldName));
        methodAccess.invoke(bean, index, value);
    }

    public static void handlePropertyIdsToFetch(final WebdpRule.RuleFiringContext firingContext, final BusinessEntityHolder<?> entity) {
        // A null context, property list or entity makes this a no-op.
        if(firingContext != null && firingContext.getPropertyIdsToFetch() != null && entity != null) {
            for(final String propertyId : firingContext.getPropertyIdsToFetch()) {
                Object value = FilterUtil.getValue(entity, propertyId);
                // Null values are skipped. So are values whose class already equals the class
                // getClassFromEntity derives from them.
                if(value == null || value.getClass().equals(EntityModelUtils.getClassFromEntity(value))) {
                    // Don't process this property, because if the referred entity value is null, we neither make it null nor modify the other fields in it
                } else {
                    // A property id is a dotted path. For "a.b.c" the loop calls the getters for
                    // "a" and then "b", and "c" is set on the entity reached that way.
                    String[] props = propertyId.split("\\.");
                    String lastProperty = props[props.length - 1];
                    Object lastEntity = entity;
                    for(int i=0; i+1 < props.length; i++) {
                        lastEntity = ReflectionUtils.invokeGetterByFieldName(props[i], lastEntity);
                    }
                    // The value is replaced by its entity implementation before setting. Its
                    // runtime class, not the declared type, is then passed along as the parent
                    // value class.
                    value = EntityModelUtils.getEntityImplementation(value);
                    ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(lastProperty, lastEntity, value.getClass(), value);
                }
            }
        }
    }
}
