/*
 * Computes a date shifted by a number of days, either from the current time or from a date string
 * parsed with a pattern. The constructor splits the comma-separated parameters, records
 * "$systemproperty." placeholders and, when none are present, computes the date right away;
 * otherwise date stays null until resolveSystemPropertyParameters substitutes values and
 * recomputes. getReturnValue hands back that date.
 */
package hu.pridatra.webdp.api.authorization.filter.expression.function;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * addDay(&lt;date>, &lt;pattern>, &lt;day>)
 *  ahol &lt;day> lehet tetszőlegesen pozitív vagy negativ érték
 */


public class AddDayFunctionExpression extends FunctionExpression {

    public static final String FUNCTION_NAME = "addDay";

    /**
     * Null while any placeholder is unresolved; otherwise the shifted date.
     */
    private Date date;
    /**
     * Replaced only when three or more parameters are given; toString also formats the date with
     * it.
     */
    private String formatPattern = DEFAULT_DATE_FORMAT_PATTERN;
    private int addDay;


    public AddDayFunctionExpression(String functionParameters) {
        super(FUNCTION_NAME, functionParameters);
        initSystemPropertyParameters();
        initDate();
    }


    /**
     * Writes each value into every parameter position recorded for its key, so keys must be the
     * full placeholder text including the prefix. Strings go in as-is, Integers as decimal text
     * and Dates formatted; values of any other type are skipped, leaving that placeholder
     * unresolved and the date null. A null map changes nothing.
     */
    @Override
    public void resolveSystemPropertyParameters(Map<String, Object> systemPropertyValues) {
        if (systemPropertyValues == null) {
            return;
        }
        List<String> stringValueKeys = Lists.newArrayList();
        List<String> intValueKeys = Lists.newArrayList();
        List<String> dateValueKeys = Lists.newArrayList();

        for (String key : systemPropertyValues.keySet()) {
            if (systemPropertyValues.get(key) instanceof String) {
                stringValueKeys.add(key);
            } else if (systemPropertyValues.get(key) instanceof Integer) {
                intValueKeys.add(key);
            } else if (systemPropertyValues.get(key) instanceof Date) {
                dateValueKeys.add(key);
            }
        }

        // Strings are substituted before Dates, so a pattern supplied through a placeholder at
        // position 1 is already in place when a Date is formatted below.
        for (String key : stringValueKeys) {
            List<Integer> indices = getSystemPropertyParameters().get(key);
            if (CollectionUtils.isNotEmpty(indices)) {
                String value = (String) systemPropertyValues.get(key);
                for (Integer index : indices) {
                    getFunctionParameters()[index.intValue()] = value;
                }
            }
        }
        for (String key : intValueKeys) {
            List<Integer> indices = getSystemPropertyParameters().get(key);
            if (CollectionUtils.isNotEmpty(indices)) {
                Integer value = (Integer) systemPropertyValues.get(key);
                for (Integer index : indices) {
                    getFunctionParameters()[index.intValue()] = String.valueOf(value);
                }
            }
        }
        for (String key : dateValueKeys) {
            List<Integer> indices = getSystemPropertyParameters().get(key);
            if (CollectionUtils.isNotEmpty(indices)) {
                Date value = (Date) systemPropertyValues.get(key);
                for (Integer index : indices) {
                    // With three or more parameters position 1 is the pattern, matching how
                    // initDate parses position 0; with fewer the default is used, e.g. a Date for
                    // "$systemproperty.x, 3" is written with DEFAULT_DATE_FORMAT_PATTERN.
                    SimpleDateFormat format = new SimpleDateFormat(getFunctionParameters().length > 2 ?
                            getFunctionParameters()[1] :
                            DEFAULT_DATE_FORMAT_PATTERN);
                    getFunctionParameters()[index] = format.format(value);
                }
            }
        }

        // Rescans the substituted parameters, so only placeholders still unmatched stay recorded
        // and keep blocking initDate.
        initSystemPropertyParameters();
        initDate();
    }

    /**
     * Picks the form by parameter count: one gives the current time plus that many days; two give
     * date and days, parsed with the default pattern; three give date, pattern and days. Anything
     * after the third is ignored, and Calendar.add carries over month and year ends.
     */
    private void initDate() {
        if (!getSystemPropertyParameters().isEmpty()) {
            return;
        }
        // Parameters are null when the text has no non-blank entry, which makes this throw.
        if (getFunctionParameters() == null || getFunctionParameters().length < 1) {
            throw new BaseException();
        }
        GregorianCalendar calendar = new GregorianCalendar();

        // Example: "7" yields the current moment plus seven days, time of day kept.
        if (getFunctionParameters().length == 1) {
            addDay = Integer.parseInt(getFunctionParameters()[0]);
            calendar.add(Calendar.DAY_OF_YEAR, addDay);
            date = calendar.getTime();
            return;
        }

        String dateAsString = getFunctionParameters()[0];
        // a hibás napszám kivételt eredményez
        try {
            if (getFunctionParameters().length > 2) {
                formatPattern = getFunctionParameters()[1];
                addDay = Integer.parseInt(getFunctionParameters()[2]);
            } else {
                addDay = Integer.parseInt(getFunctionParameters()[1]);
            }
        } catch (NumberFormatException e) {
            throw new BaseException(e);
        }

        SimpleDateFormat format = new SimpleDateFormat(formatPattern);
        try {
            calendar.setTime(format.parse(dateAsString));
            calendar.add(Calendar.DAY_OF_YEAR, addDay);
            date = calendar.getTime();
        } catch (ParseException e) {
            throw new BaseException(e);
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
        return "addDay function return: " + (date != null ? format.format(date) : "null") + " (" + formatPattern + ", " + addDay + ")";
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AddDayFunctionExpression that = (AddDayFunctionExpression) o;
        return  addDay == that.addDay &&
                Objects.equal(date, that.date) &&
                Objects.equal(formatPattern, that.formatPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), date, formatPattern, addDay);
    }
}
