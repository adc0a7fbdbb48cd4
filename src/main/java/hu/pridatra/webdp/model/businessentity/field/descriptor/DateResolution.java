/*
 * Lists date precisions from seconds up to years, each tied to a java.util.Calendar field, a
 * built-in date pattern and a universal language id. The pattern in use, getDateFormat, is read
 * once when the enum initialises, from the application property date_format_ followed by the
 * lower-case constant name, and falls back to the built-in pattern. fromCalendarField maps a
 * Calendar field constant back to its resolution.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import java.util.Calendar;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

/**
 * A rendszerben használható felbontásokat leíró enumeráció.<br />
 */
public enum DateResolution implements UniversalLanguageHolder
{
    SEC(Calendar.SECOND, "dd-MM-yyyy HH:mm:ss", "wdp/dateresolution_sec"),
    MIN(Calendar.MINUTE, "dd-MM-yyyy HH:mm", "wdp/dateresolution_min"),
    HOUR(Calendar.HOUR_OF_DAY, "dd-MM-yyyy HH", "wdp/dateresolution_hour"),
    DAY(Calendar.DATE, "dd-MM-yyyy", "wdp/dateresolution_day"),
    MONTH(Calendar.MONTH, "MM-yyyy", "wdp/dateresolution_month"),
    YEAR(Calendar.YEAR, "yyyy", "wdp/dateresolution_year");

    private final int    calendarField;
    private final String defaultDateFormat;
    private final String dateFormat;
    private final String universalLanguageId;

    DateResolution( int calendarField, String defaultDateFormat, String universalLanguageId )
    {
        this.calendarField = calendarField;
        this.defaultDateFormat = defaultDateFormat;
        this.universalLanguageId = universalLanguageId;

        // Example: for DAY the key is date_format_day, and a value of only spaces trims to empty
        // and is replaced by dd-MM-yyyy. Because this runs in the constructor, later property
        // changes never reach dateFormat.
        String dateFormat = ApplicationProperties.getProperty( "date_format_" + name().toLowerCase(), defaultDateFormat );
        dateFormat = dateFormat.trim();

        if ( dateFormat.length() == 0 )
        {
            dateFormat = defaultDateFormat;
        }

        this.dateFormat = dateFormat;
    }

    public int getCalendarField()
    {
        return calendarField;
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public String getDefaultDateFormat()
    {
        return defaultDateFormat;
    }

    @Override
    public String getUniversalLanguageId()
    {
        return universalLanguageId;
    }

    /**
     * Linear search that returns the first constant with that field. Calendar.DAY_OF_MONTH has the
     * same value as Calendar.DATE and so yields DAY, while an unlisted field such as
     * Calendar.WEEK_OF_YEAR ends in BaseException.
     */
    public static DateResolution fromCalendarField( int calendarField )
    {
        DateResolution dateResolution = null;
        for ( DateResolution dr : DateResolution.values() )
        {
            if ( dr.getCalendarField() == calendarField )
            {
                dateResolution = dr;
                break;
            }
        }

        if ( dateResolution == null )
        {
            throw new BaseException( "Invalid calendar field" );
        }

        return dateResolution;
    }
}
