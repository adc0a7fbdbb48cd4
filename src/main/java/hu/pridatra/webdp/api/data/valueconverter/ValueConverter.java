package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;

/**
 * Value converter interface.
 *
 */
public interface ValueConverter extends Serializable {
    
    /**
     * Check that the value can be converted from fromClass to toClass
     * @param fromClass Convert from
     * @param toClass Convert to
     * @return True if the conversion will succeed else false
     */
    boolean canConvert(Class<?> fromClass, Class<?> toClass);
    
    /**
     * Convert value from fromClass to toClass
     * @param value The value to convert
     * @param fromClass Class of the value
     * @param toClass Class where to convert the value
     * @param itemDescriptor type of the data
     * @param context context of the conversion (for example language)
     * @return Result object
     * @throws ValueConversionException If the conversion fails
     */
    Object convert(Object value, 
                   Class<?> fromClass, 
                   Class<?> toClass, 
                   ItemDescriptor itemDescriptor,
                   WebdpConversionContext context)
        throws ValueConversionException;
}
