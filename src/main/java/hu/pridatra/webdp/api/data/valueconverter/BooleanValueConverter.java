/*
 * Converts Boolean to String and String to Boolean. AbstractValueConverter.convert calls
 * doConversion only for a non-null value whose class pair passes isConvertable, so the casts below
 * match the value's class.
 */
package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

/**
 * Converter to convert between Boolean and String.
 */
public class BooleanValueConverter extends AbstractValueConverter {

    @Override
    protected boolean isConvertable(Class<?> fromClass, Class<?> toClass) {
        return (String.class.equals(fromClass) && Boolean.class.equals(toClass)) ||
               (Boolean.class.equals(fromClass) && String.class.equals(toClass));
    }

    @Override
    protected Object doConversion(Object value, Class<?> fromClass, Class<?> toClass, ItemDescriptor itemDescriptor,
        WebdpConversionContext context) throws ValueConversionException {
        if (String.class.equals(toClass)) {
            return ((Boolean) value).toString();
        } else if (Boolean.class.equals(toClass)) {
            // Boolean.valueOf yields true only for "true" in any letter case, and gives false for
            // any other text, such as "yes" or "1", instead of failing.
            return Boolean.valueOf((String) value);
        }
        
        return null;
    }

}
