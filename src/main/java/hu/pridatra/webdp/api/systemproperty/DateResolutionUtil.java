/*
 * Parses date strings against the patterns of DateResolution values and builds sample input text.
 * Parsing uses Joda-Time with the default time zone. The lenient overloads try default formats
 * first, then getDateFormat patterns, then a raw millisecond number, and signal failure with
 * BaseException. getSampleDateInput formats a fixed moment with a resolution's getDateFormat
 * pattern.
 */
package hu.pridatra.webdp.api.systemproperty;

import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;

public final class DateResolutionUtil {

    private DateResolutionUtil() { }

    /**
     * Tries every resolution's default format in enum order, then every getDateFormat pattern, and
     * returns the first parse that succeeds. When a string fits several patterns, the earliest one
     * in that order decides. A null string gives null.
     */
    public static Date toDate(String dateString) {
        if (dateString == null) {
            return null;
        }

        for (DateResolution dateResolution : DateResolution.values()) {
            try {
                return toDate(dateString, dateResolution.getDefaultDateFormat());
            } catch (Exception ex) {
                continue;
            }
        }

        for (DateResolution dateResolution : DateResolution.values()) {
            try {
                return toDate(dateString, dateResolution.getDateFormat());
            } catch (Exception ex) {
                continue;
            }
        }

        // Last resort: a plain number that no pattern accepted is read as milliseconds since the
        // epoch.
        try {
            return new Date(Long.parseLong(dateString));
        } catch (NumberFormatException ex) {
            throw new BaseException("Cannot parse string '" + dateString + "' to " +  Date.class.getName() + ". Probably bad date format!");
        }
    }

    /**
     * Limited to one resolution: its default format, then its getDateFormat pattern, then a
     * millisecond number that survives a round trip through the default format. The resolution is
     * checked for null only after the null-string shortcut.
     */
    public static Date toDate(String dateString, DateResolution dateResolution) {
        if (dateString == null) {
            return null;
        }
        Assert.notNull(dateResolution, "dateResolution must be not null!");
        try {
            return toDate(dateString, dateResolution.getDefaultDateFormat());
        } catch (Exception ex) {
            try {
                return toDate(dateString, dateResolution.getDateFormat());
            } catch (Exception e) {
                try {
                    // accept a millisecond timestamp only if it fits the resolution exactly
                    Date date = new Date(Long.parseLong(dateString));
                    // Formatting and parsing back drops whatever the pattern cannot hold, so the
                    // times are equal only when the number carries no finer detail. For example, a
                    // value with nonzero milliseconds fails against a pattern without a
                    // millisecond field.
                    String formattedDateString = new SimpleDateFormat(dateResolution.getDefaultDateFormat()).format(date);
                    if (date.getTime() == toDate(formattedDateString,dateResolution.getDefaultDateFormat()).getTime()) {
                        return date;
                    }
                } catch (NumberFormatException numberFormatException) {
                }
                // Reached both when the string is not numeric and when the round trip changed the
                // value.
                throw new BaseException("Cannot parse string '" + dateString + "' to " +  Date.class.getName() + ". Probably bad date format!");
            }
        }

    }

    /**
     * Descriptors other than DateFieldDescriptor fall back to SEC. Calendar months are zero-based,
     * so 4 means the fifth month. set leaves the milliseconds at the current time's value.
     */
    public static String getSampleDateInput(ItemDescriptor itemDescriptor) {
        DateResolution dateResolution = DateResolution.SEC;
        if (itemDescriptor instanceof DateFieldDescriptor) {
            dateResolution = ((DateFieldDescriptor) itemDescriptor).getResolution();
        }
        Calendar actual = Calendar.getInstance();
        actual.set(1998, 4, 26, 13, 44, 15);
        SimpleDateFormat df = new SimpleDateFormat(dateResolution.getDateFormat());
        return df.format(actual.getTime());
    }

    /**
     * Strict single-pattern parse. Joda throws IllegalArgumentException when the text does not
     * fit, and the lenient callers above catch that as a generic Exception.
     */
    public static Date toDate(String dateString, String dateFormat) {
        return DateTimeFormat.forPattern(dateFormat).parseDateTime(dateString).toDate();
    }
}
