package hu.pridatra.webdp.ejb.businessentity;

import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Lob;

public class BusinessEntityBuilderUtil {

    private BusinessEntityBuilderUtil() {
    }
    
    /**
     * Set FieldType name for BusinessEntityDescriptorItem.
     * If the field has EntityFieldType annotation, the fieldType property of the annotation will be used.
     * If the type is String then StringField, if the class is BigDecimal, then NumberField and so on.
     */
    @SuppressWarnings({ "rawtypes" })
    static public String getFieldType(Field field) {
        String fieldType;
        Class fieldClass = field.getType();

        // The checks run in order and the first match wins, so the annotation overrides the
        // declared Java type.
        if (field.isAnnotationPresent(EntityFieldType.class)) {
            fieldType = field.getAnnotation(EntityFieldType.class).fieldType();
        } else if (String.class.isAssignableFrom(fieldClass)) {
            fieldType = FieldType.StringField.name();
        } else if (BigDecimal.class.equals(fieldClass)) {
            fieldType = FieldType.NumberField.name();
        } else if (Integer.class.equals(fieldClass)) {
            fieldType = FieldType.IntegerNumberField.name();
        } else if (Long.class.equals(fieldClass)) {
            // Long maps to IdentityField, not to a numeric field type.
            fieldType = FieldType.IdentityField.name();
        } else if (Boolean.class.equals(fieldClass) || boolean.class.equals(fieldClass)) {
            fieldType = FieldType.BooleanField.name();
        } else if (Date.class.equals(fieldClass)) {
            fieldType = FieldType.DateField.name();
        } else if (CodeBase.class.equals(fieldClass)) {
            fieldType = FieldType.CodeBaseField.name();
        } else {
            fieldType = FieldType.StringField.name();
        }

        return fieldType;
    }

    /**
     * Return the DB length value of the field. The length value depends partially on the Column and Lob
     * annotations of the field.
     */
    static public Integer getDbLengthValue(Field field) {
        try {
            Integer result;
            Column annotation = field.getAnnotation(Column.class);
            // Integer is always 10, whatever the Column annotation says; the branches run in order
            // and the first match wins.
            if (field.getType() == Integer.class) {
                result = 10;
            } else if (BigDecimal.class.isAssignableFrom(field.getType())) {
                // A precision of 0, the annotation default, counts as unset and gives 19.
                result = annotation != null && annotation.precision() > 0 ? annotation.precision() : 19;
            } else if (String.class.isAssignableFrom(field.getType()) && field.getAnnotation(Lob.class) != null) {
                // A Lob string is always 4000, and its Column length is ignored.
                result = 4000;
            } else {
                result = annotation != null && annotation.length() > 0 ? annotation.length() : 255;
            }
            return result;
        } catch (SecurityException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Return the DB scale value of the field. The scale value depends partially on the Column annotation
     * of the field.
     */
    static public Integer getDbScaleValue(Field field) {
        // A declared scale of 0 cannot be told apart from an absent one, so both give 2.
        Integer scale = 2;
        try {
            Column annotation = field.getAnnotation(Column.class);
            if (annotation != null && annotation.scale() > 0) {
                scale = annotation.scale();
            }

            return scale;
        } catch (SecurityException e) {
            throw new BaseException(e);
        }
    }
    
    /**
     * Return the field and the declaring class of the field
     */
    static public Pair<Field, Class<?>> getField(Class<?> businessEntityClass, String fieldName) {
        // This stays null when the class is null or the field is not found. The second element
        // comes from the Field itself.
        Pair<Field, Class<?>> fieldClassPair = null;

        if (businessEntityClass != null) {
            Field field = ReflectionUtils.getField(businessEntityClass, fieldName);
            if (field != null) {
                fieldClassPair = new Pair<Field, Class<?>>(field, field.getDeclaringClass());
            }
        }

        return fieldClassPair;
    }
}
