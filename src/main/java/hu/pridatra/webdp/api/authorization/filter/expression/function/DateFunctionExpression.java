/*
 * Turns its parameters into a Date: the current time when none are given, otherwise the first
 * parameter parsed with the pattern from the second or the default one. Like
 * AddDayFunctionExpression, it records "$systemproperty." placeholders at construction and leaves
 * date null until resolveSystemPropertyParameters fills them in and reparses. getReturnValue
 * returns that date.
 */
package hu.pridatra.webdp.api.authorization.filter.expression.function;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DateFunctionExpression extends FunctionExpression {

    public static final String FUNCTION_NAME = "date";

    private Date date;
    /**
     * Set to the second parameter only after a successful parse, so it reflects the pattern the
     * date was read with.
     */
    private String formatPattern = DEFAULT_DATE_FORMAT_PATTERN;


    public DateFunctionExpression(String functionParameters) {
        super(FUNCTION_NAME, functionParameters);
        initSystemPropertyParameters();
        initDate();
    }


    /**
     * Keys must equal the full placeholder text. String values are written as-is and Date values
     * formatted; any other type, numbers included, is ignored and leaves its placeholder
     * unresolved.
     */
    @Override
    public void resolveSystemPropertyParameters(Map<String, Object> systemPropertyValues) {
        if (systemPropertyValues == null) {
            return;
        }
        List<String> stringValueKeys = Lists.newArrayList();
        List<String> dateValueKeys = Lists.newArrayList();

        for (String key : systemPropertyValues.keySet()) {
            if (systemPropertyValues.get(key) instanceof String) {
                stringValueKeys.add(key);
            } else if (systemPropertyValues.get(key) instanceof Date) {
                dateValueKeys.add(key);
            }
        }

        // Strings go first, so a pattern placeholder at position 1 is substituted before any Date
        // is formatted with it.
        for (String key : stringValueKeys) {
            List<Integer> indices = getSystemPropertyParameters().get(key);
            if (CollectionUtils.isNotEmpty(indices)) {
                String value = (String) systemPropertyValues.get(key);
                for (Integer index : indices) {
                    getFunctionParameters()[index.intValue()] = value;
                }
            }
        }

        for (String key : dateValueKeys) {
            List<Integer> indices = getSystemPropertyParameters().get(key);
            if (CollectionUtils.isNotEmpty(indices)) {
                Date value = (Date) systemPropertyValues.get(key);
                for (Integer index : indices) {
                    // Uses the same pattern choice as initDate, so the formatted text parses back;
                    // e.g. a Date for "$systemproperty.x" alone is written and read with
                    // DEFAULT_DATE_FORMAT_PATTERN.
                    SimpleDateFormat format = new SimpleDateFormat(getFunctionParameters().length > 1 ?
                            getFunctionParameters()[1] :
                            DEFAULT_DATE_FORMAT_PATTERN);
                    getFunctionParameters()[index] = format.format(value);
                }
            }
        }

        initSystemPropertyParameters();
        initDate();
    }

    /**
     * Skipped while placeholders remain; a parse failure is wrapped in BaseException and leaves
     * date and formatPattern unchanged.
     */
    private void initDate() {
        if (!getSystemPropertyParameters().isEmpty()) {
            return;
        }
        if (getFunctionParameters() == null || getFunctionParameters().length == 0) {
            // Each call takes a fresh timestamp, so two such instances made at different moments
            // compare unequal.
            date = new Date();
        }
        else {
            String dateAsString = getFunctionParameters()[0];
            String dateFormatPattern = formatPattern;
            if (getFunctionParameters().length > 1) {
                dateFormatPattern = getFunctionParameters()[1];
            }
            SimpleDateFormat format = new SimpleDateFormat(dateFormatPattern);
            try {
                date = format.parse(dateAsString);
                formatPattern = dateFormatPattern;
            }
            catch (ParseException e) {
                throw new BaseException(e);
            }
        }
    }


    @Override
    public Date getReturnValue() {
        return getDate();
    }


    public Date getDate() {
        return date;
    }

    public String getFormatPattern() {
        return formatPattern;
    }


    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat(formatPattern);
        return "date function return: " + (date != null ? format.format(date) : "null") + " (" + formatPattern + ")";
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DateFunctionExpression that = (DateFunctionExpression) o;
        return Objects.equal(date, that.date) &&
                Objects.equal(formatPattern, that.formatPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), date, formatPattern);
    }
}
