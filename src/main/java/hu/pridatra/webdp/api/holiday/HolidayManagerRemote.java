/*
 * Declares a next-workday lookup and a holiday check by date, on top of CachingManager.
 */
package hu.pridatra.webdp.api.holiday;

import hu.pridatra.webdp.cache.CachingManager;

import java.util.Date;

public interface HolidayManagerRemote extends CachingManager {

	Date getNextWorkday(Date invDate);

	Boolean isHoliday(Date value);
}
