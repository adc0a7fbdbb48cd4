package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

/**
 * Abstract implementation of {@link ValueConverter}.
 *
 */
public abstract class AbstractValueConverter implements ValueConverter {

    @Override
    public boolean canConvert(Class<?> fromClass, Class<?> toClass) {
        Assert.notNull(fromClass, "fromClass must be not null!");
        Assert.notNull(toClass, "toClass must be not null!");
        
        // Assignable pairs need no conversion, so every converter accepts them, whatever its
        // isConvertable supports.
        if (toClass.isAssignableFrom(fromClass)) {
            return true;
        }
        
        return isConvertable(fromClass, toClass);
    }
    
    /**
     * Check that the value can be converted from fromClass to toClass
     * @param fromClass Convert from
     * @param toClass Convert to
     * @return True if the conversion will succeed else false
     */
    protected abstract boolean isConvertable(Class<?> fromClass, Class<?> toClass);

    @Override
    public Object convert(Object value, Class<?> fromClass, Class<?> toClass, 
            ItemDescriptor itemDescriptor, WebdpConversionContext context) throws ValueConversionException {
        Assert.notNull(fromClass, "fromClass must be not null!");
        Assert.notNull(toClass, "toClass must be not null!");
        Object retval = value;
        // Null values and values already assignable to toClass are returned unchanged, so
        // doConversion only ever sees a non-null value that needs real conversion.
        if (value != null && !toClass.isAssignableFrom(fromClass)) {
            if (!canConvert(fromClass, toClass)) {
                throw new ValueConversionException("Cannot convert from " + 
                    fromClass + " to " + toClass);
            }
            
            // A subclass may still return null for a pair it accepts but its doConversion does not
            // handle.
            retval = doConversion(value, fromClass, toClass, itemDescriptor, context);
        }
        return retval;
    }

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
    protected abstract Object doConversion(Object value, Class<?> fromClass, Class<?> toClass, 
            ItemDescriptor itemDescriptor, WebdpConversionContext context) throws ValueConversionException;
}
