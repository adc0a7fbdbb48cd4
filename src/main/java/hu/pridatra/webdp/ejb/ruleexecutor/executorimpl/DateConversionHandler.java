/*
 * Converts values to java.util.Date for MVEL. Null stays null, a Date is returned unchanged, a
 * String is parsed by RuleUtil.toDate, and an Integer or Long, boxed or primitive, is read as a
 * year.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.rule.functions.RuleUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mvel2.ConversionException;
import org.mvel2.ConversionHandler;
import org.mvel2.conversion.Converter;

/**
 * A converter class which can convert a given object into
 * {@link Date} object.
 */
public class DateConversionHandler implements ConversionHandler {

    /**
     * A map of converters which knows how to convert objects to {@link Date}
     * object. The keys of the Map are the classes of the objects which can be converted.
     */
    private static final Map<Class<?>, Converter> converters = new HashMap<Class<?>, Converter>();

    static {
        converters.put(String.class, new Converter() {
            @Override
            public Date convert(Object o) {
                try {
                    // Any failure from RuleUtil.toDate is rethrown as a ConversionException that
                    // quotes the offending text.
                    return RuleUtil.toDate((String) o);
                } catch (Exception e) {
                    throw new ConversionException("Cannot parse string '" + o + "' to " + Date.class.getName() + ". Probably bad date format!", e);
                }
            }
        });
        Converter yearConverter = new Converter() {
            @Override
            public Date convert(Object o) {
                // The number's decimal text is parsed as a year, giving the first moment of that
                // year in the default time zone.
                return convertYearToDate(o.toString());
            }
        };
        converters.put(Integer.class, yearConverter);
        converters.put(int.class, yearConverter);
        converters.put(Long.class, yearConverter);
        converters.put(long.class, yearConverter);
    }

    @Override
    public Date convertFrom(Object in) {
        if (in == null) {
            return null;
        }

        // Exact class comparison: a Date subclass is not returned here and, having no entry in the
        // map, fails below.
        if (in.getClass() == Date.class) {
            return (Date) in;
        }

        // Lookup is by exact runtime class, so numeric types other than Integer and Long, such as
        // Short, are rejected.
        if (!converters.containsKey(in.getClass())) {
            throw new ConversionException("Cannot convert type: " + in.getClass().getName() + " to: " + Date.class.getName());
        }

        return (Date) converters.get(in.getClass()).convert(in);
    }

    @Override
    public boolean canConvertFrom(Class cls) {
        // Agrees with convertFrom for every non-null input.
        return cls == Date.class || converters.containsKey(cls);
    }

    private static Date convertYearToDate(String yearAsString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        sdf.setLenient(false);
        try {
            return sdf.parse(yearAsString);
        } catch (ParseException e) {
            throw new ConversionException("Cannot parse '" + yearAsString + "' to "
                    + Date.class.getName() + ". Probably bad date format!");
        }
    }
}
