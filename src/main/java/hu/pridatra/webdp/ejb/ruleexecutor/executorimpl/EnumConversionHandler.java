package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.util.Assert;

import org.mvel2.ConversionException;
import org.mvel2.ConversionHandler;

/**
 * Defines a custom type coercion logic for enumerations used in code rules.
 */
public class EnumConversionHandler implements ConversionHandler {

    /**
     * The enumeration class type which is handled ( converted from String ) by this class.
     */
    private final Class<? extends Enum> enumClass;

    /**
     * Constructs a new EnumConversionHandler object.
     * @param enumClass The given enumeration class type which should be handled by this class.
     */
    public EnumConversionHandler(Class<? extends Enum> enumClass) {
        Assert.notNull(enumClass, "enumClass must be not null!");

        this.enumClass = enumClass;
    }

    /**
     * Returns true if the current handler class can handle the given input type.
     * @param cls The given class to check.
     * @return Returns true if the given class can be coerced ( converted ) into Enum constant or else false.
     */
    @Override
    public boolean canConvertFrom(Class cls) {
       // Only String inputs are declared convertible. Numbers, other enums and any other type are
       // not handled by this handler.
       return String.class.equals(cls);
    }

    /**
     * The method that accepts an object for conversion, and returns a converted object of the requested Enumeration type. Or a ConversionException will be
     * thrown if the method could not convert the source object (class or value is incompatible)
     * @param in Object to convert.
     * @return The matching enum constant, or null if the input is null.
     */
    @Override
    public Object convertFrom(Object in) {
        if (in == null) {
            return null;
        } else if (in instanceof String) {
          //Don't match for case!
          String value = ((String)in).toLowerCase();

          // Matching ignores case by lower-casing both sides, so "active", "ACTIVE" and "Active"
          // all match a constant named ACTIVE. The first match in declaration order wins when
          // constants differ only by case.
          for (Enum enumConstant :this.enumClass.getEnumConstants()) {
             if (value.equals(enumConstant.name().toLowerCase())) {
                 return enumConstant;
             }
          }

          // The message shows the lower-cased input, not the original text.
          throw new ConversionException("Cannot convert String value to Enum constant: cannot find enum constant '"
                                        + value + "' in Enum " + this.enumClass.getName());
        } else {
           throw new ConversionException("Cannot convert type: " + in.getClass().getName() + " to: " + this.enumClass.getName());
        }
    }
}
