/*
 * Converts enum constants and CodeElement values to String, String back to enums, and Integer and
 * BigDecimal to and from String. isConvertable lists the accepted pairs, and doConversion picks
 * its branch by testing the same classes again. No pair turns a String into a CodeElement.
 */
package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.math.BigDecimal;

/**
 * Value converter between CodeElement and String, Enum and String.
 */
public class CodeBaseValueConverter extends AbstractValueConverter {

    @Override
    protected boolean isConvertable(Class<?> fromClass, Class<?> toClass) {
        return (Enum.class.isAssignableFrom(fromClass) && String.class.equals(toClass)) ||
               (CodeElement.class.isAssignableFrom(fromClass) && String.class.equals(toClass)) ||
               (String.class.equals(fromClass) && Enum.class.isAssignableFrom(toClass)) ||
               (String.class.equals(fromClass) && Integer.class.equals(toClass)) ||
               (Integer.class.equals(fromClass) && String.class.equals(toClass)) ||
               (String.class.equals(fromClass) && BigDecimal.class.equals(toClass)) ||
               (BigDecimal.class.equals(fromClass) && String.class.equals(toClass));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected Object doConversion(Object value, Class<?> fromClass, Class<?> toClass, ItemDescriptor itemDescriptor,
        WebdpConversionContext context) {
        if (String.class.equals(toClass)) {
            // CodeElement is tested before Enum, so a value that is both yields its reference name
            // rather than its constant name.
            if (CodeElement.class.isAssignableFrom(fromClass)) {
                return ((CodeElement) value).getReferenceName();
            } else if (Enum.class.isAssignableFrom(fromClass)) {
                return ((Enum) value).name();
            } else if (Integer.class.isAssignableFrom(fromClass)) {
                return value.toString();
            } else if (BigDecimal.class.isAssignableFrom(fromClass)) {
                // toPlainString avoids exponent notation, e.g. a BigDecimal of 1E+3 becomes
                // "1000".
                return ((BigDecimal) value).toPlainString();
            }
        } else if (String.class.equals(fromClass)) { 
            if( Enum.class.isAssignableFrom(toClass)) {
                // Enum.valueOf needs the exact constant name; an unknown or differently cased name
                // raises IllegalArgumentException, which is not caught here.
                return Enum.valueOf((Class) toClass, (String) value);
            }  else if (Integer.class.isAssignableFrom(toClass)) {
                // Non-numeric text such as "12a" makes parseInt throw NumberFormatException; new
                // BigDecimal below behaves the same way.
                return Integer.parseInt((String) value);
            } else if (BigDecimal.class.isAssignableFrom(toClass)) {
                return new BigDecimal((String) value);
            }
        }
        
        // Reached only for a class pair that none of the branches above handles.
        return null;
    }
}
