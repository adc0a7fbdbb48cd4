/*
 * Converts between String and Date using the DateResolution of a DateFieldDescriptor. Parsing a
 * String is delegated to DateResolutionUtil, and formatting a Date uses the resolution's date
 * format. With any other descriptor nothing is converted and null is returned.
 */
package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converter between String and Date.
 */
public class DateValueConverter extends AbstractValueConverter {

    @Override
    protected boolean isConvertable(Class<?> fromClass, Class<?> toClass) {
        return (String.class.isAssignableFrom(fromClass) && Date.class.isAssignableFrom(toClass)) ||
                (Date.class.isAssignableFrom(fromClass) && String.class.isAssignableFrom(toClass));
    }

    @Override
    protected Object doConversion(Object value, Class<?> fromClass, Class<?> toClass, ItemDescriptor itemDescriptor,
            WebdpConversionContext context) throws ValueConversionException {
        // The resolution is needed in both directions, so a null or non-date descriptor goes
        // straight to the null result.
        if (itemDescriptor instanceof DateFieldDescriptor) {
            DateResolution dateResolution = ((DateFieldDescriptor) itemDescriptor).getResolution();
            if (String.class.isAssignableFrom(fromClass) && Date.class.isAssignableFrom(toClass)) {              
                return DateResolutionUtil.toDate((String) value, dateResolution);
            } else if (Date.class.isAssignableFrom(fromClass) && String.class.isAssignableFrom(toClass)) {
                try {
                    // A new SimpleDateFormat is built on each call, so no formatter state is
                    // shared between calls.
                    return new SimpleDateFormat(dateResolution.getDateFormat()).format((Date) value);                
                } catch (Exception e) {
                    // If building or applying the resolution's own format throws, its default
                    // format is used instead; an exception from this fallback is not caught.
                    return new SimpleDateFormat(dateResolution.getDefaultDateFormat()).format((Date) value);
                }
            }
        }   
        return null;
    }
}
