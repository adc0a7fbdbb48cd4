/*
 * Extends CodeBaseValueConverter with one more pair: a List is joined into a String of quoted
 * CodeElement reference names separated by commas. Every other pair goes to the superclass for
 * both the check and the conversion. No conversion turns such a String back into a List.
 */
package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.util.List;

/**
 * Converter between List and String. String is in the following form: 
 * "AA","BB","CC",...
 * If the input is not type of {@link List}, then it tries the behavior of
 * {@link CodeBaseValueConverter}.
 * 
 */
public class MultiselectCodeBaseConverter extends CodeBaseValueConverter {

    @Override
    protected boolean isConvertable(Class<?> fromClass, Class<?> toClass) {
        return List.class.isAssignableFrom(fromClass) && String.class.isAssignableFrom(toClass) ||
            super.isConvertable(fromClass, toClass);
    }

    /**
     * @see CodeBaseValueConverter#doConversion(Object, Class, Class, ItemDescriptor, WebdpConversionContext)
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Object doConversion(Object value, Class<?> fromClass, Class<?> toClass, ItemDescriptor itemDescriptor,
            WebdpConversionContext context) {
        if (List.class.isAssignableFrom(fromClass) && String.class.isAssignableFrom(toClass)) {
            List fromValues = (List) value;
            int elementCount = fromValues.size();
            StringBuilder builder = new StringBuilder();
            int i = 0;
            for (Object element:fromValues) {
                if (element instanceof CodeElement) {
                    builder.append("\"")
                           .append(((CodeElement) element).getReferenceName())
                           .append("\"");
                    // The comma test uses the position in the whole list, and i counts skipped
                    // elements too. So a list ending in a non-CodeElement leaves a trailing comma:
                    // [A, B, 7] gives "A","B", at this point.
                    if (i < elementCount - 1) {
                        builder.append(",");
                    }
                }
                i++;
            }
            // Trims that one trailing comma. An empty list, or one with no CodeElement, gives an
            // empty string.
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
                builder.setLength(builder.length() - 1);
            }
            
            return builder.toString();
            
        }
        
        return super.doConversion(value, fromClass, toClass, itemDescriptor, context);
        
    }
}
