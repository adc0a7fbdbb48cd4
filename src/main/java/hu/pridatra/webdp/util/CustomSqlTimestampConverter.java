package hu.pridatra.webdp.util;

import com.thoughtworks.xstream.converters.extended.SqlTimestampConverter;

import java.util.TimeZone;

/**
 * Writes and reads java.sql.Timestamp values in the default time zone, as CustomDateConverter
 * does for Date, instead of the UTC of XStream's own converter.
 */
public class CustomSqlTimestampConverter extends SqlTimestampConverter {

    public CustomSqlTimestampConverter() {
        super(TimeZone.getDefault());
    }
}
