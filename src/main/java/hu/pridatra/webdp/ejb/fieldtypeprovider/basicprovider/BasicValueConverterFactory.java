package hu.pridatra.webdp.ejb.fieldtypeprovider.basicprovider;

import hu.pridatra.webdp.api.data.valueconverter.BooleanValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.CodeBaseValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.DateValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.MultiselectCodeBaseConverter;
import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.ValueConverter;
import hu.pridatra.webdp.model.businessentity.field.FieldType;

/**
 * Basic value converter factory
 */
public class BasicValueConverterFactory {

    /**
     * Constructor
     */
    private BasicValueConverterFactory() {
        // Do nothing
    }

    /**
     * Returns an instance of a value converter based on the field type.
     * <p>
     * If there is no value converter for the given type then null will be returned
     *
     * @param fieldType fieldType
     * @return an instance of a value converter based on the field type
     */
    static ValueConverter getValueConverter(FieldType fieldType) {
        // A null type is checked first because switching on null would throw NullPointerException.
        if (fieldType == null) {
            return null;
        }

        ValueConverter converter = null;

        switch (fieldType) {
            // All numeric-like types, including time, share the number converter; each call
            // returns a new instance.
            case NumberField:
            case PercentageField:
            case IntegerNumberField:
            case TimeField:
                converter = new NumberValueConverter();
                break;
            case CodeBaseField:
                converter = new CodeBaseValueConverter();
                break;
            case MultiselectCodeBaseField:
                converter = new MultiselectCodeBaseConverter();
                break;
            case DateField:
                converter = new DateValueConverter();
                break;
            case BooleanField:
                converter = new BooleanValueConverter();
                break;
            // String-like, relation, state and other unlisted types get no converter, so callers
            // must treat null as no conversion.
            default:
                break;
        }

        return converter;
    }

}
