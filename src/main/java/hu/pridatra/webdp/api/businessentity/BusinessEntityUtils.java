/*
 * Static helpers for working with business entities: cloning and property copying, reading and
 * writing dynamic or virtual field values, creating entities from descriptors, loading lazy
 * relations, linking both sides of a relation, and copying transient fields. Every copy or clone
 * call builds a new EntityCopy around the one shared BeanUtilsBean, and only the five-argument
 * overload also hands it the entity and field type managers. The Hibernate and id lookups pass
 * straight through to HibernateUtils and EntityModelUtils. setRelation relies on setRelationOwner,
 * which in turn uses isOwner to leave the inverse (mappedBy) side of a JPA relation untouched.
 */
package hu.pridatra.webdp.api.businessentity;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.HibernateUtils;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.AuditedEntityIntf;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.queryrow.BusinessEntityDataSourceUtil;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CommonCodebaseReflectionUtils;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.hibernate.proxy.HibernateProxy;

/**
 * A hibernate entitások kezelésére szolgáló utility osztály
 */
@SuppressWarnings("unchecked")
public final class BusinessEntityUtils {

    /**
     * Created once and shared by every EntityCopy made in this class, so all copies use the same
     * bean conversion setup.
     */
    private static final BeanUtilsBean beanUtilsBean = BeanUtils.createNewBeanUtilsBean();

    private BusinessEntityUtils() {
    }

    /**
     * Passes null ignoreProperties, so no property is excluded from the clone.
     */
    public static BusinessEntityHolder<?> cloneEntity(BusinessEntityHolder<?> entity) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        return cloneEntity(entity, null);
    }

    public static BusinessEntityHolder<?> cloneEntity(BusinessEntityHolder<?> entity, String[] ignoreProperties) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        // The clone comes back as a plain Object from cloneBean and is cast back to a holder.
        return (BusinessEntityHolder) new EntityCopy(beanUtilsBean).cloneBean(entity, ignoreProperties, false);
    }

    public static void copyEntityProperties(BusinessEntityHolder<?> dest, BusinessEntityHolder<?> orig) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        new EntityCopy(beanUtilsBean).copyProperties(dest, orig);
    }

    public static void copyEntityProperties(BusinessEntityHolder<?> dest, BusinessEntityHolder<?> orig, String[] ignoreProperties) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        new EntityCopy(beanUtilsBean).copyProperties(dest, orig, ignoreProperties);
    }

    /**
     * The only copy overload that gives EntityCopy the entity and field type managers; the other
     * overloads use the bean-only constructor.
     */
    public static void copyEntityProperties(BusinessEntityHolder<?> dest, BusinessEntityHolder<?> orig, String[] ignoreProperties, BusinessEntityManager businessEntityManager, FieldTypeProviderManager fieldTypeProviderManager) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        new EntityCopy(beanUtilsBean, businessEntityManager, fieldTypeProviderManager).copyProperties(dest, orig, ignoreProperties);
    }

    /**
     * Visszatér a dinmaikus elemek tárolásra szolgáló mapből a field név által meghatározott értékkel.
     *
     * @param holder    az entitás ami a dinamikus értékeket tárolja
     * @param fieldName a kért mező neve - ha nem az aktuális holderhez kérjük az értéket, hanem hivatkozott osztályéhoz, akkor a lánc további láncszemeit pont választja el
     * @param isVirtual logikai érték, ami meghatározza, hogy virtuális vagy nem virtuális értéket kérünk
     */
    public static Object getDynamicFieldValue(DynamicItemHolder<?> holder, String fieldName, boolean isVirtual) {
        Assert.notNull(holder, "holder must be not null!");
        Assert.notNull(fieldName, "fieldName must be not null!");

        DynamicItemHolder<?> dynamicItemHolder = holder;
        String dynamicFieldName = fieldName;

        // A dotted name is split at its last dot: for "customer.address.zip" the holder is
        // resolved through the path "customer.address" and the map key is "zip".
        if (fieldName.contains(".")) {
            int index = fieldName.lastIndexOf(".");
            String entityPropertyName = fieldName.substring(0, index);
            dynamicFieldName = fieldName.substring(index + 1);
            try {
                // A resolved object that is not a DynamicItemHolder fails the cast inside the try
                // and is rethrown as a BaseException, as is any lookup failure.
                dynamicItemHolder = (DynamicItemHolder) BeanUtils.getProperty(holder, entityPropertyName, true);

                // A null link anywhere in the path yields null rather than an error.
                if (dynamicItemHolder == null) {
                    return null;
                }
            } catch (Exception e) {
                throw new BaseException(e);
            }
        }
        Map<String, Object> fieldMap;
        if (isVirtual) {
            fieldMap = dynamicItemHolder.getVirtualFieldMap();
        } else {
            fieldMap = dynamicItemHolder.getDynamicFieldMap();
        }
        // A missing map and a missing key both give null, so callers cannot tell an unset map from
        // an unset field.
        return fieldMap == null ? null : fieldMap.get(dynamicFieldName);
    }

    /**
     * Beállítja a paraméterül kapott értéket a dinmaikus elemek tárolásra szolgáló map-ba a megadott mező néven.
     *
     * @param holder     az entitás ami a dinamikus értékeket tárolja
     * @param fieldName  a mező neve, amire az érték be lesz állítva
     * @param fieldValue a beállítandó érték
     * @param isVirtual  logikai érték, ami meghatározza, hogy virtuális vagy nem virtuális értéket állítunk be
     */
    public static void setDynamicFieldValue(DynamicItemHolder<?> holder, String fieldName, Object fieldValue, boolean isVirtual) {
        Assert.notNull(holder, "holder must be not null!");
        Assert.notNull(fieldName, "fieldName must be not null!");
        // Unlike the getter, no dotted path is resolved here: "a.b" is stored as a literal key on
        // this holder itself.
        Map<String, Object> fieldMap;

        if (isVirtual) {
            fieldMap = holder.getVirtualFieldMap();
            // The map is created on first write and attached to the holder, so later reads through
            // getDynamicFieldValue find the value.
            if (fieldMap == null) {
                fieldMap = new HashMap<String, Object>();
                holder.setVirtualFieldMap(fieldMap);
            }
        } else {
            fieldMap = holder.getDynamicFieldMap();
            if (fieldMap == null) {
                fieldMap = new HashMap<String, Object>();
                holder.setDynamicFieldMap(fieldMap);
            }
        }
        fieldMap.put(fieldName, fieldValue);
    }

    public static void setFieldValue(BusinessEntityHolder entity, BusinessEntityDescriptorItem item, Class fieldType, Object fieldValue) {
        // DYNAMIC items are stored in the holder's map under the reference name, using the item's
        // virtual flag; every other item goes through the setter with the given fieldType. A
        // DYNAMIC item on an entity that is not a DynamicItemHolder fails the cast.
        if (item.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC) {
            setDynamicFieldValue((DynamicItemHolder<?>) entity, item.getReferenceName(), fieldValue, item.getVirtual());
        } else {
            ReflectionUtils.invokeSetterByFieldName(item.getReferenceName(), entity, fieldType, fieldValue);
        }
    }

    public static <T> T getFieldValue(BusinessEntityHolder entity, String fieldName) {
        return (T) FilterUtil.getValue(entity, fieldName);
    }

    public static <T extends BusinessEntityHolder<?>> T instantiateEntity(BusinessEntityDescriptor entityDescriptor) {
        Assert.notNull(entityDescriptor, "entityDescriptor must be not null!");
        return (T) BeanUtils.instantiate(entityDescriptor.getJavaClass());
    }

    public static <T extends BusinessEntityHolder<?>> T createEntity(BusinessEntityDescriptor entityDescriptor, String creatorName) {
        T entity = instantiateEntity(entityDescriptor);

        // The descriptor id is written only when the entity class has a field for it.
        if (!BusinessEntityDataSourceUtil.dontHaveBusinessEntityDescrIdField(entity.getClass())) {
            entity.setBusinessEntityDescriptorId(entityDescriptor.getId());
        }
        // The creator is recorded only on audited entities and only for a non-empty name.
        if (entity instanceof AuditedEntityIntf && StringUtils.isNotEmpty(creatorName)) {
            ((AuditedEntityIntf) entity).setCreateUser(creatorName);
        }
        return entity;
    }

    public static boolean isLoaded(Object entity) {
        return HibernateUtils.isLoaded(entity);
    }

    public static boolean isLoaded(Object entity, String attributeName) {
        return HibernateUtils.isLoaded(entity, attributeName);
    }

    public static boolean isEnversCollectionProxyUninitialized(Object entity) {
        return HibernateUtils.isEnversCollectionProxyUninitialized(entity);
    }

    public static Object getImplementationFromHibernateProxy(HibernateProxy proxy) {
        return HibernateUtils.getImplementationFromHibernateProxy(proxy);
    }

    public static Object getIdFromHibernateProxy(HibernateProxy proxy) {
        return HibernateUtils.getIdFromHibernateProxy(proxy);
    }

    public static Class<?> getPersistentClassFromHibernateProxy(HibernateProxy proxy) {
        return HibernateUtils.getPersistentClassFromHibernateProxy(proxy);
    }

    /**
     * Visszatér az entitáshoz tartozó id-val
     */
    public static <T extends Serializable> T getIdFromEntity(Object entity) {
        return (T) EntityModelUtils.getIdFromEntity(entity);
    }

    public static Class<?> getClassFromEntity(Object entity) {
        return EntityModelUtils.getClassFromEntity(entity);
    }

    public static Object getEntityImplementation(Object entity) {
        return EntityModelUtils.getEntityImplementation(entity);
    }

    //A megadott kapcsolatok getterjeit végighívva betöltjük a kapcsolódó egyedeket
    //Hibernate proxy esetén a get method megvalósulása után átírjuk a value objektumot
    public static void callRelationGetterMethodsOfEntity(Object entity, Iterable<String> properties) {
        // Null entity or property list, and null entries in the list, are skipped silently.
        if (entity != null && properties != null) {
            for (String property : properties) {
                if (property != null) {
                    Object object = entity;
                    // Each dotted part is read from the object reached so far; for
                    // "order.customer" the getter of order is called on the entity, then the
                    // getter of customer on its result.
                    for (String propertyIdPart : Splitter.on(".").split(property)) {
                        // A part without a getter is skipped while the current object is kept, so
                        // the next part is looked up on the same object; once the value is null,
                        // every remaining part is skipped.
                        if (object == null || ReflectionUtils.getGetterMethod(object.getClass(), propertyIdPart) == null) {
                            continue;
                        }
                        Object original = object;
                        object = ReflectionUtils.invokeGetterByFieldName(propertyIdPart, object);
                        // An unwrapped proxy is written back into its parent through the setter,
                        // so the parent afterwards holds the real implementation instead of the
                        // proxy.
                        if (object instanceof HibernateProxy) {
                            object = getImplementationFromHibernateProxy((HibernateProxy) object);
                            ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(propertyIdPart, original, object.getClass(), object);
                        }
                    }
                    // The final value is touched, through getId or size, so a lazy entity or
                    // collection at the end of the path is loaded.
                    if (object instanceof AuditedEntity) {
                        ((AuditedEntity) object).getId();
                    } else if (object instanceof Collection) {
                        ((Collection) object).size();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the value was actually stored; an empty field name returns false
     * before the null checks on owner and valueClass.
     */
    public static boolean setRelationOwner(String ownerFieldName, Object owner, Class<?> valueClass, Object value) {
        if (StringUtils.isEmpty(ownerFieldName)) {
            return false;
        }
        Assert.notNull(owner);
        Assert.notNull(valueClass);
        try {
            Field field = ReflectionUtils.getField(owner.getClass(), ownerFieldName);
            boolean isOwner = isOwner(field);

            // A single-valued field whose type can hold valueClass is set directly through its
            // setter.
            if (isOwner && field.getType().isAssignableFrom(valueClass)) {
                ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(ownerFieldName, owner, valueClass, value);
                return true;
            } else if (isOwner && Collection.class.isAssignableFrom(field.getType())) {
                Collection collection = (Collection) ReflectionUtils.invokeGetterByFieldName(ownerFieldName, owner);
                if (collection != null) {
                    collection.add(value);
                    return true;
                } else if (List.class.isAssignableFrom(field.getType())) {
                    ReflectionUtils.invokeSetterByFieldName(ownerFieldName, owner, List.class, Lists.newArrayList(value));
                    return true;
                } else if (Set.class.isAssignableFrom(field.getType())) {
                    ReflectionUtils.invokeSetterByFieldName(ownerFieldName, owner, Set.class, Sets.newHashSet(value));
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * A field counts as the owning side unless a OneToOne, OneToMany or ManyToMany annotation on
     * it has a mappedBy value; fields with none of these annotations count as owners too.
     */
    private static boolean isOwner(Field field) {
        boolean isOwner = true;
        if (field.isAnnotationPresent(OneToOne.class)) {
            isOwner = StringUtils.isEmpty(field.getAnnotation(OneToOne.class).mappedBy());
        } else if (field.isAnnotationPresent(OneToMany.class)) {
            isOwner = StringUtils.isEmpty(field.getAnnotation(OneToMany.class).mappedBy());
        } else if (field.isAnnotationPresent(ManyToMany.class)) {
            isOwner = StringUtils.isEmpty(field.getAnnotation(ManyToMany.class).mappedBy());
        }
        return isOwner;
    }

    public static void setRelation(BusinessEntityHolder owner, BusinessEntityDescriptorItem relationItem, BusinessEntityHolder relation) {
        // Nothing happens unless both entities are present and the item describes a relation.
        if (owner != null && relation != null && relationItem.isRelation()) {
            setRelationOwner(relationItem.getReferenceName(), owner, relationItem.getBusinessEntityDescriptor().getJavaClass(), relation);
            // Assumes that a relation item always carries a RelationFieldDescriptor; the
            // back-reference is set on the related entity only when a target mappedBy name is
            // known.
            RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) relationItem.getDescriptor();
            if (relationFieldDescriptor.getTargetMappedBy() != null) {
                setRelationOwner(relationFieldDescriptor.getTargetMappedBy(), relation, relationItem.getBusinessEntityDescriptor().getJavaClass(), owner);
            }
        }
    }


    /*
     * A tranziens mezők értékét átmásolja a forrás entitásból a cél entitásba
     */
    public static <E extends Serializable> void copyTransientFields(final E sEntity, final E tEntity) {
        // The walk starts at the source's runtime class and climbs to Object, so transient fields
        // declared in superclasses are copied too.
        Class<?> cl = sEntity.getClass();
        while (!Object.class.equals(cl)) {
            final Field[] fields = ReflectionUtils.getDeclaredFields(cl);
            for (Field field : fields) {
                // A field qualifies through the JPA Transient annotation, the Java transient
                // modifier or NotEntityItem.
                if (field.isAnnotationPresent(Transient.class) || Modifier.isTransient(field.getModifiers()) || field.isAnnotationPresent(NotEntityItem.class)) {
                    try {
                        // Only a public get-prefixed getter is looked up, so fields exposed
                        // through an is-getter or with no getter fail here and are skipped.
                        Method getterMethod = sEntity.getClass().getMethod("get" + StringUtils.firstLetterUpper(field.getName()));
                        Object value = getterMethod.invoke(sEntity);
                        // The setter is looked up on the target using the field's declared type.
                        CommonCodebaseReflectionUtils.invokeSetterByFieldNameWithParentValueClass(field.getName(), tEntity, field.getType(), value);
                    } catch (Exception e) {
                        //the field may not have a getter or setter, it is skipped
                    }
                }
            }
            cl = cl.getSuperclass();
        }
    }

}
