/*
 * Static date helpers for rules, with a reference name kept in DATE_UTIL_REFERENCE_NAME. The class
 * inherits the static methods of Commons Lang DateUtils. It adds string parsing through
 * DateResolutionUtil and Joda-based differences in whole units between two dates, matching the
 * same helpers in RuleUtil.
 */
package hu.pridatra.webdp.api.rule.functions;

import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.model.annotation.Param;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class WdpDateUtil extends DateUtils {
	
	public static final String DATE_UTIL_REFERENCE_NAME = "wdpdate";

    public static Date toDate( @Param( "dateString" )
    String dateString ) {
        return DateResolutionUtil.toDate( dateString );
    }

    public static int yearsBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        // Joda truncates to whole years, so the result is negative when last is earlier, and it
        // treats a null date as the current time; the three methods below follow the same rules.
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Years.yearsBetween( d1, d2 ).getYears( );
    }

    public static int monthsBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Months.monthsBetween( d1, d2 ).getMonths( );
    }

    public static int daysBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Days.daysBetween( d1, d2 ).getDays( );
    }

    public static int weeksBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Weeks.weeksBetween( d1, d2 ).getWeeks( );
    }

}
