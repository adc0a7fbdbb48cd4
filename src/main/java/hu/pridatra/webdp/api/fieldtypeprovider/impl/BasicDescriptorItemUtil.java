/*
 * Static helpers that resolve reflected type information for static descriptor items and turn code
 * list values into code elements and display text. The two type methods find the entity class
 * field named by the item's reference name. One boxes primitive types through a fixed map; the
 * other picks a Date subtype from the JPA Temporal annotation. getCodeElement chooses a
 * CodeListManager lookup by the value's runtime type, convertCodeElementToString renders an
 * element for a display mode, and getEnumCodeBaseId derives a code base id for an enum class.
 */
package hu.pridatra.webdp.api.fieldtypeprovider.impl;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BasicDescriptorItemUtil {

    private static final Logger logger = LoggerFactory.getLogger(BasicDescriptorItemUtil.class);

    /**
     * Maps each of the nine primitive classes, void included, to its wrapper class. It is wrapped
     * as unmodifiable so it cannot be altered after static initialization.
     */
    private static final Map<Class, Class> primitveClassMappings;

    static {
        Map<Class, Class> mappings = new HashMap<Class, Class>();

        mappings.put(int.class, Integer.class);
        mappings.put(long.class, Long.class);
        mappings.put(double.class, Double.class);
        mappings.put(float.class, Float.class);
        mappings.put(boolean.class, Boolean.class);
        mappings.put(char.class, Character.class);
        mappings.put(byte.class, Byte.class);
        mappings.put(void.class, Void.class);
        mappings.put(short.class, Short.class);

        primitveClassMappings = Collections.unmodifiableMap(mappings);
    }

    /**
     * The private constructor prevents instantiation; all members are static.
     */
    private BasicDescriptorItemUtil() {
    }

    /**
     * Calculates the java type of the specified static business entity field.
     *
     * Requires a not null item!
     *
     * @return the target entity class for to-one relations, otherwise the (boxed) field type, or null if not found
     */
    public static Class<?> getStaticFieldJavaType(BusinessEntityDescriptorItem item, BusinessEntityManager businessEntityManager) {
        Assert.notNull(item, "item must be not null!");

        Class<?> fieldType = null;

        // Non-static items skip the lookup entirely and get null.
        if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(item.getType())) {
            try {
                // A to-one relation returns the target entity's class instead of the field's
                // declared type. Other relation types fall through to reflection, so their
                // declared field type, such as a collection type, is returned.
                if (item.getDescriptor() instanceof RelationFieldDescriptor) {
                    RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();

                    if (RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(relationFieldDescriptor.getRelationType())) {
                        BusinessEntityDescriptor targetBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityId());

                        return targetBusinessEntityDescriptor.getJavaClass();
                    }
                }

                Class<?> javaClass = item.getBusinessEntityDescriptor().getJavaClass();

                Field field = ReflectionUtils.getField(javaClass, item.getReferenceName());
                if (field != null) {
                    fieldType = field.getType();

                    // Primitives are boxed, so an int field yields Integer.class, which keeps the
                    // result usable where an object type is needed.
                    if (fieldType.isPrimitive()) {
                        fieldType = primitveClassMappings.get(fieldType);
                        Assert.notNull(fieldType, "Cannot find non-primitive class for " + field.getType());
                    }
                }
                else {
                    // When no field is found, this logs and returns null.
                    logger.error("Error getStaticFieldJavaType {} in class {}", item.getReferenceName(), javaClass.getName());
                }
            }
            catch (SecurityException e) {
                // A SecurityException raised during reflection is logged, and null is returned.
                logger.error("Error getStaticFieldJavaType {} in class {}", item.getReferenceName(), item.getBusinessEntityDescriptor().getJavaClass());
            }
        }
        return fieldType;
    }

    /**
     * Calculates the java.util.Date subtype of the specified static business entity field.
     *
     * Requires a not null item!
     *
     * @return the date class derived from the field's Temporal annotation or type, or null if not determinable
     */
    public static Class<? extends Date> getStaticDateJavaType(BusinessEntityDescriptorItem item) {
        Assert.notNull(item, "item must be not null!");

        Class<? extends Date> dateType = null;

        if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(item.getType())) {
            try {
                Class<?> javaClass = item.getBusinessEntityDescriptor().getJavaClass();
                Field field = ReflectionUtils.getField(javaClass, item.getReferenceName());

                if (field != null) {
                    Class<?> fieldType = field.getType();

                    // A field whose type is not a java.util.Date or a subclass is logged, and the
                    // result stays null.
                    if (!Date.class.isAssignableFrom(fieldType)) {
                        logger.error("java.util.Date class expected as field type for field {} in class {}", item.getReferenceName(),
                                javaClass.getName());
                    }
                    else {
                        // The Temporal annotation takes precedence over the declared type. For
                        // example, a java.util.Date field annotated @Temporal(TemporalType.DATE)
                        // yields java.sql.Date.class.
                        if (field.isAnnotationPresent(Temporal.class)) {

                            Temporal temporal = field.getAnnotation(Temporal.class);
                            if (TemporalType.TIMESTAMP.equals(temporal.value())) {
                                dateType = Timestamp.class;
                            }
                            else if (TemporalType.DATE.equals(temporal.value())) {
                                dateType = java.sql.Date.class;
                            }
                            else if (TemporalType.TIME.equals(temporal.value())) {
                                dateType = Time.class;
                            }
                        }
                        else {
                            // Without Temporal, the declared type itself is returned, for example
                            // Timestamp.class for a Timestamp field. The unchecked cast holds
                            // because the assignability check above passed.
                            dateType = (Class<? extends Date>) fieldType;
                        }
                    }
                }
                else {
                    // When no field with the reference name exists, this logs and returns null.
                    logger.error("Error getStaticDateJavaType {} in class {}", item.getReferenceName(), javaClass.getName());
                }

            }
            catch (SecurityException e) {
                logger.error("Error getStaticDateJavaType {} in class {}", item.getReferenceName(), item.getBusinessEntityDescriptor().getJavaClass());
            }
        }

        return dateType;
    }


    public static CodeElement getCodeElement(CodeBase codeBase, Object fieldValue, CodeListManager codeListManager) {
        // A null code base, a null value, or a value of any other type returns null. Strings are
        // looked up as codes and enums by constant name, so a constant ACTIVE looks up code
        // "ACTIVE". Integer and BigDecimal values are looked up by numeric value.
        if (codeBase != null) {
            if (fieldValue instanceof String) {
                return codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), (String) fieldValue);
            }
            else if (fieldValue instanceof Enum) {
                return codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), ((Enum<?>) fieldValue).name());
            }
            else if (fieldValue instanceof Integer) {
                return codeListManager.getCodeElementByCodeBaseIdAndIntegerValue(codeBase.getId(), (Integer) fieldValue);
            }
            else if (fieldValue instanceof BigDecimal) {
                return codeListManager.getCodeElementByCodeBaseIdAndNumberValue(codeBase.getId(), (BigDecimal) fieldValue);
            }
        }

        return null;
    }

    public static String convertCodeElementToString(CodeElement codeElement, CodeBaseFieldDescriptor.CodeElementDisplayMode codeElementDisplayMode, WebdpConversionContext context,
                                                    UniversalLanguageManager univManager) {

        String stringValue = null;

        // A null element or a null display mode yields null.
        if (codeElement != null && codeElementDisplayMode != null) {

            switch (codeElementDisplayMode) {
                // The icon mode shows the same plain reference name as REFERENCE_NAME.
                case ICON_REFERENCE_NAME:
                case REFERENCE_NAME:
                    stringValue = codeElement.getReferenceName();
                    break;

                case DISPLAY_AND_REFERENCE_NAME:

                    // The display name is resolved in the conversion context's language. For
                    // display name "Active" and reference name "ACT", the result is "Active
                    // (ACT)".
                    String displayName = univManager.getValue(codeElement.getDisplayNameUniv(), context.getLanguageCode());

                    stringValue = displayName + " (" + codeElement.getReferenceName() + ")";
                    break;

                default:
                    // Every other display mode shows only the localized display name.
                    stringValue = univManager.getValue(codeElement.getDisplayNameUniv(), context.getLanguageCode());
                    break;
            }
        }

        return stringValue;
    }

    public static String getEnumCodeBaseId(Class<?> enumClass) {
        Assert.notNull(enumClass, "enumClass must be not null!");

        // The id defaults to the simple class name, for example "Status" for an enum named Status.
        // A non-empty id on CodeListBasedEnum overrides it, and an empty id keeps the simple name.
        String enumCodeBaseId = enumClass.getSimpleName();

        if (enumClass.isAnnotationPresent(CodeListBasedEnum.class)) {
            CodeListBasedEnum codeListBasedEnum = enumClass.getAnnotation(CodeListBasedEnum.class);

            if (StringUtils.isNotEmpty(codeListBasedEnum.id())) {
                enumCodeBaseId = codeListBasedEnum.id();
            }
        }

        return enumCodeBaseId;
    }
}
