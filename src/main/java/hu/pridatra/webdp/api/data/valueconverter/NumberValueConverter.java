/*
 * Converts between String and BigDecimal, Long, Integer or Double, from any of these to
 * BigDecimal, and from Double to the others. doConversion picks one of four helpers by the class
 * pair. Parsing and formatting both use createDecimalFormatter: the context's language code sets
 * its separators, and the item descriptor sets grouping, fraction digits and integer-only parsing.
 * getScale limits the fraction digits of parsed BigDecimals. For number field descriptors,
 * getPattern and buildPattern give the pattern text the formatter applies, and
 * getNumberValuePrecision counts digits on its own.
 */
package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.api.time.TimePrecisionUtil;
import hu.pridatra.webdp.model.businessentity.field.descriptor.AbstractNumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.util.NumberUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * Converter between String and Java number classes (BigDecimal, Double, Integer, Long).
 */
public class NumberValueConverter extends AbstractValueConverter {

    /**
     * Numbers convert among themselves only into BigDecimal or out of Double, so e.g. Integer to
     * Long and Integer to Double both return false.
     */
    @Override
    public boolean isConvertable(Class<?> fromClass, Class<?> toClass) {
        return (isSupportedNumber(fromClass) && String.class.equals(toClass)) ||
               (String.class.equals(fromClass) && isSupportedNumber(toClass)) ||
               (isSupportedNumber(fromClass) && BigDecimal.class.equals(toClass)) ||
               (Double.class.equals(fromClass) && isSupportedNumber(toClass));
    }
    
    /**
     * Uses exact class equality, so primitives such as int.class and subclasses of BigDecimal are
     * not supported.
     */
    protected boolean isSupportedNumber(Class<?> clazz) {
        return BigDecimal.class.equals(clazz) || 
               Long.class.equals(clazz) ||
               Integer.class.equals(clazz) ||
               Double.class.equals(clazz);
    }

    /**
     * Branch order matters: Double to BigDecimal meets the BigDecimal test first and goes through
     * convertToBigDecimal, not convertFromDouble.
     */
    @Override
    public Object doConversion(Object value, Class<?> fromClass, Class<?> toClass, ItemDescriptor itemDescriptor, WebdpConversionContext context)
        throws ValueConversionException {
        
        if (String.class.equals(fromClass)) {
            return parseString((String) value, 
                               toClass, 
                               itemDescriptor,
                               context);
        } else if(String.class.equals(toClass)) {
            return convertToString((Number) value,
                                   fromClass,
                                   itemDescriptor,
                                   context);
        } else if (BigDecimal.class.equals(toClass)) {
            return convertToBigDecimal((Number) value, 
                                       fromClass);
        } else if (Double.class.equals(fromClass)) {
            return convertFromDouble((Double) value, 
                                     toClass);
        }
        
        return null;
    }

    /**
     * Parse a number from String and format it to the return class.
     * @param stringValue String to convert
     * @param toClass Convert to
     * @param itemDescriptor Type of the data
     * @param context Contains the locale
     * @return The parsed number, or null for an empty string
     */
    protected Number parseString(String stringValue, 
                                 Class<?> toClass, 
                                 ItemDescriptor itemDescriptor,
                                 WebdpConversionContext context) 
        throws ValueConversionException {
        
        // Whitespace-only text also trims to empty, so it yields null as well.
        Number targetValue = null;
        
        // Time fields are handed to TimePrecisionUtil untrimmed, whatever toClass is requested.
        if (itemDescriptor instanceof TimeFieldDescriptor) {
            return TimePrecisionUtil.getDayNumber(stringValue);
        } else {
            stringValue = stringValue.trim();
            if(stringValue.length() > 0) {

                // With a ParsePosition, parse stops instead of throwing; its index and error index
                // are checked after conversion to reject unparsable or trailing text.
                ParsePosition pos = new ParsePosition(0);
                // parse returns a BigDecimal when toClass is BigDecimal, because the formatter
                // then parses to BigDecimal; otherwise it returns a Long when the value fits a
                // long, and a Double for fractions or larger values.
                Number parsedValue = createDecimalFormatter(toClass, itemDescriptor, context)
                        .parse(stringValue, pos);
                // A null result means nothing could be parsed at the start, e.g. "abc"; the
                // error-index check below then throws.
                if(parsedValue != null) {
                    BigDecimal referenceBigDecimal;
                    try {
                        // Going through toString gives an exact decimal for the range checks; a
                        // non-finite Double such as infinity has no BigDecimal form and ends as
                        // ValueConversionException.
                        referenceBigDecimal = new BigDecimal(parsedValue.toString());
                    } catch (NumberFormatException e) {
                        throw new ValueConversionException("Cannot parse '" + stringValue + "' to number!", e);
                    }
                    if(BigDecimal.class.equals(toClass)) {
                        targetValue = parsedValue;
                        // getScale falls back to 2, so a scale always applies here. For example,
                        // with scale 2, "1.234" has scale 3 and raises
                        // ScaleConversionException(2), while "1.2" becomes 1.20.
                        Integer scale = getScale(itemDescriptor);
                        if (scale != null) {
                            if(referenceBigDecimal.scale() > scale) {
                                throw new ScaleConversionException(scale);
                            }
                            targetValue = ((BigDecimal) targetValue).setScale(scale, RoundingMode.HALF_UP);
                        }
                    } else if(Long.class.equals(toClass)) {
                        // Values beyond a long arrive as Double: "9223372036854775808" parses to
                        // about 9.223372036854776E18, which exceeds Long.MAX_VALUE and is
                        // rejected. An in-range fraction passes, and longValue drops it toward
                        // zero, so "1.5" gives 1 unless integer-only parsing rejects it.
                        if(referenceBigDecimal
                                .compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0 ||
                           referenceBigDecimal
                                .compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                            throw new ValueConversionException("Cannot convert String to class " + toClass.getName());
                        }
                        targetValue = new Long(parsedValue.longValue());
                    } else if(Integer.class.equals(toClass)) {
                        // Same check against int bounds: "2147483648" parses to a Long just above
                        // Integer.MAX_VALUE and is rejected.
                        if(referenceBigDecimal
                                .compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0 ||
                           referenceBigDecimal.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
                            throw new ValueConversionException("Cannot convert String to class " + toClass.getName());
                        }
                        targetValue = new Integer(parsedValue.intValue());
                    } else if(Double.class.equals(toClass)) {
                        if(referenceBigDecimal
                                .compareTo(BigDecimal.valueOf(-Double.MAX_VALUE)) < 0 ||
                           referenceBigDecimal
                                .compareTo(BigDecimal.valueOf(Double.MAX_VALUE)) > 0) {
                            throw new ValueConversionException("Cannot convert String to class " + toClass.getName());
                        }
                        targetValue = new Double(parsedValue.doubleValue());
                    } else {
                        throw new ValueConversionException("Cannot convert String to class " + toClass.getName());
                    }
                }

                // This check runs after the conversion, so range and scale errors come first. With
                // scale 2, "1.234x" raises ScaleConversionException; "12abc" to Integer parses 12,
                // stops at index 2 and is rejected here.
                if(pos.getErrorIndex() != -1 || pos.getIndex() < stringValue.length()) {
                    throw new ValueConversionException("Cannot parse '" + stringValue + "' to number!");
                }
            }
        }
        return targetValue;
    }
    
    /**
     * Convert a number instance to BigDecimal.
     * Returns null if value is null.
     * @param numberValue Value to convert
     * @param fromClass Class of the value
     * @return Number as BigDecimal instance
     */
    protected BigDecimal convertToBigDecimal(Number numberValue, Class<?> fromClass) {
        // A null input gives null, and a BigDecimal input is returned as the same instance.
        BigDecimal number = null;
        if (numberValue != null) {
            if(BigDecimal.class.equals(fromClass)) {
                number = (BigDecimal) numberValue;
            } else if(Long.class.equals(fromClass)) { 
                number = BigDecimal.valueOf(((Long) numberValue).longValue());
            } else if(Integer.class.equals(fromClass)) {
                number = BigDecimal.valueOf(((Integer) numberValue).intValue());
            } else if(Double.class.equals(fromClass)) { 
                // BigDecimal.valueOf(double) uses the double's shortest decimal string, so 0.1
                // becomes 0.1 rather than its long binary expansion.
                number = BigDecimal.valueOf(((Double) numberValue).doubleValue());
            } else {
                throw new IllegalStateException("Cannot format instance of class " + fromClass.getClass() + " to BigDecimal!");
            }
        }
        return number;
    }
    
    /**
     * Convert to Double instance to other number representation.
     * @param numberValue Value to convert
     * @param toClass The requested return class
     * @return Number instance
     * @throws ValueConversionException
     */
    protected Number convertFromDouble(Double numberValue, Class<?> toClass) 
        throws ValueConversionException {
        
        Number number;
        // Null passes through for every target class, and a Double target returns the same object.
        if (numberValue == null || Double.class.equals(toClass)) {
            number = numberValue;
        } else if (BigDecimal.class.equals(toClass)) {
            number = BigDecimal.valueOf(numberValue.doubleValue());
        } else if (Long.class.equals(toClass)) {
            try {
                // longValueExact rejects any fractional part or out-of-range value: 3.0 gives 3,
                // while 2.5 throws and is rewrapped as ValueConversionException.
                number = BigDecimal.valueOf(numberValue.doubleValue()).longValueExact();
            } catch (ArithmeticException e) {
                throw new ValueConversionException(
                    "Cannot convert the Double value " + numberValue + " to a Long value!", e);
            }
        } else if (Integer.class.equals(toClass)) {
            try {
                // Same rule for int, e.g. 3.0E10 is outside the int range and is rejected.
                number = BigDecimal.valueOf(numberValue.doubleValue()).intValueExact();
            } catch (ArithmeticException e) {
                throw new ValueConversionException(
                    "Cannot convert the Double value " + numberValue + " to an Integer value!", e);
            }
        } else {
            throw new IllegalStateException("Cannot format a Double instance to " 
                            + toClass.getClass().getSimpleName() + "!");
        }
        return number;
    } 

    protected String convertToString(Number numberValue, 
                                     Class<?> fromClass, 
                                     ItemDescriptor itemDescriptor, 
                                     WebdpConversionContext context) {
        // Null formats as an empty string rather than null, the counterpart of parseString turning
        // blank text into null.
        String stringValue = "";

        if (numberValue != null) {
            // With a grouped NumberFieldDescriptor of display scale 2, 1234.5 formats as 1,234.50
            // when the locale's symbols are a comma and a point.
            stringValue = createDecimalFormatter(fromClass, itemDescriptor, context)
                    .format(numberValue);
        }
        return stringValue;
    }
    
    /**
     * Create DecimalFormatter instance. 
     * 
     * In case of {@link BigDecimal} class parsing to BigDecimal is turned on.
     * 
     * @param clazz The class of data type 
     * @param itemDescriptor Type of the data, determines grouping and scale
     * @param context Contains the language code of the user session
     * 
     * @return DecimalFormat instance
     */
    public static DecimalFormat createDecimalFormatter(Class<?> clazz,
            ItemDescriptor itemDescriptor, 
            WebdpConversionContext context) {
        // A new DecimalFormat is built on each call, so each caller gets its own instance.
        DecimalFormat nf = new DecimalFormat();
        nf.setDecimalFormatSymbols(NumberUtils.getDecimalFormatSymbols(context.getLanguageCode()));
        // Without this, parse returns Long or Double, and parseString's cast to BigDecimal after
        // the scale check would fail.
        if (BigDecimal.class.equals(clazz)) {
            nf.setParseBigDecimal(true);
        }
        // These are the settings for descriptors that are not number fields: no grouping, no
        // minimum fraction digits, and a plain hyphen as negative prefix.
        nf.setGroupingSize(3);
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(0);
        nf.setNegativePrefix("-");
        
        if (itemDescriptor instanceof AbstractNumberFieldDescriptor) {
            // Must run before the pattern is built, since buildPattern below reads isGroupingUsed
            // to choose between grouping size 3 and none.
            nf.setGroupingUsed(((AbstractNumberFieldDescriptor) itemDescriptor).isGroupingEnabled());
            if (itemDescriptor instanceof NumberFieldDescriptor) {
                NumberFieldDescriptor numberFieldDescriptor = ((NumberFieldDescriptor) itemDescriptor);
                nf.setMaximumFractionDigits(getScale(numberFieldDescriptor));
                // Formatting rounds HALF_UP, e.g. BigDecimal 1.005 with scale 2 shows as 1.01.
                nf.setRoundingMode(RoundingMode.HALF_UP);
                // applyPattern sets grouping and fraction digits from the built pattern. A null
                // display scale gives no fraction digits, e.g. "###,##0" with grouping on, even
                // though getScale would fall back to the database scale.
                nf.applyPattern(buildPattern(nf.isGroupingUsed() ? nf.getGroupingSize() : 0,
                                             numberFieldDescriptor.getDisplayScale() != null ?
                                             numberFieldDescriptor.getDisplayScale().intValue() : 0));                
            } else if (itemDescriptor instanceof IntegerFieldDescriptor) {
                // Parsing stops at the decimal separator, so "1.5" leaves text unread and
                // parseString rejects it.
                nf.setParseIntegerOnly(true);
            }   
        }  
        return nf;
    }
    
    /**
     * Returns java DecimalFormat string
     */
    public static String getPattern(ItemDescriptor itemDescriptor) {
        if (itemDescriptor instanceof AbstractNumberFieldDescriptor) {
            int groupingSize = ((AbstractNumberFieldDescriptor) itemDescriptor).isGroupingEnabled() ? 3 : 0;
            int scaleSize = 0;
            if (itemDescriptor instanceof NumberFieldDescriptor) {
                NumberFieldDescriptor numberFieldDescriptor = ((NumberFieldDescriptor) itemDescriptor);
                scaleSize = numberFieldDescriptor.getDisplayScale() == null ? 0 : numberFieldDescriptor.getDisplayScale().intValue();
            }     
            return buildPattern(groupingSize, scaleSize);
        }   
        return null;
    }
    
    /**
     * Builds a DecimalFormat pattern with the given grouping size and number of fraction digits.
     */
    public static String buildPattern(int groupingSize, int scaleSize) {
        // After the comma come groupingSize-1 hashes and a 0, exactly groupingSize digit places,
        // which DecimalFormat takes as the grouping interval. For example, (3, 2) gives
        // "###,##0.00" and (0, 0) gives "0".
        StringBuilder pattern = new StringBuilder();

        for(int i = 0; i < groupingSize; i++) {
            pattern.append("#");
        }

        if(groupingSize > 0) {
            pattern.append(",");
        }

        for(int i = 0; i < groupingSize - 1; i++) {
            pattern.append("#");
        }

        pattern.append("0");

        if(scaleSize > 0) {
            pattern.append(".");
        }

        for(int i = 0; i < scaleSize; i++) {
            pattern.append("0");
        }
        
        return pattern.toString();
    }
    
    /**
     * Display scale wins over database scale, and 2 is used when both are null or the descriptor
     * is not a NumberFieldDescriptor. The result is therefore never null, so a BigDecimal parsed
     * without a number descriptor allows at most two fraction digits.
     */
    private static Integer getScale(ItemDescriptor itemDescriptor) {
        Integer scale = null;
        if (itemDescriptor instanceof NumberFieldDescriptor) {
                NumberFieldDescriptor descriptor = (NumberFieldDescriptor) itemDescriptor;
                scale = descriptor.getDisplayScale() != null ? descriptor.getDisplayScale() : descriptor.getDbScale();
        }
        return scale != null ? scale.intValue() : 2;
    }

    /**
     * Gives back the parameter passed as Number's precision. For BigDecimal this is
     * {@link BigDecimal#precision()}. Integer and Long values of positive values have the same precision
     * as their string length, so negative values must have their string length minus 1.
     * 
     * @param num the number whose precision is required
     * @return precision
     */
    public static int getNumberValuePrecision(Number num){
        
        // BigDecimal precision counts the digits of the unscaled value, so 123.45 gives 5 and 0.01
        // gives 1.
        int precision = 0;
        
        // if the parameter is null or it is BigDecimal returns with the right value.
        if(num ==null){
            return precision;
            
        } else if(num instanceof BigDecimal){
            precision = ((BigDecimal)num).precision();
            return precision;
        } else if (num instanceof Integer || num instanceof Long){
            // For example, -123 has string length 4 and precision 3.
            precision =String.valueOf(num).length();
            
            boolean isNegative = num instanceof Integer ? 
                                ((Integer)num).intValue() < 0 :
                                ((Long)num).longValue() < 0L;
                                
            if (isNegative) {
                precision--;
            }
            return precision;
        } else {
            // In the other cases exception is thrown
            throw new IllegalArgumentException("Unsupported Number type!");
        }
    }
}
