package hu.pridatra.webdp.ejb.holiday;

import hu.pridatra.webdp.api.holiday.HolidayManager;
import hu.pridatra.webdp.api.holiday.HolidayManagerRemote;

import java.util.Calendar;
import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * The working-day calendar of the batch jobs and human task deadlines: Saturdays and Sundays are
 * the days off. The program keeps no list of public holidays, so there is nothing to cache.
 */
@Stateless
@Local(HolidayManager.class)
@Remote(HolidayManagerRemote.class)
public class HolidayManagerBean implements HolidayManager {

    /**
     * The first working day after the given day, e.g. Friday gives the next Monday. The time of
     * day is kept.
     */
    @Override
    public Date getNextWorkday(Date invDate) {
        Calendar day = Calendar.getInstance();
        day.setTime(invDate);
        do {
            day.add(Calendar.DATE, 1);
        } while (isHoliday(day.getTime()));
        return day.getTime();
    }

    @Override
    public Boolean isHoliday(Date value) {
        Calendar day = Calendar.getInstance();
        day.setTime(value);
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    @Override
    public void loadCaches() {
    }
}
