/*
 * Computes the application's system date from one system property: either the current day or the
 * date stored in that property's value.
 */
package hu.pridatra.webdp.api.systemproperty;

import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.util.EJBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SysDateUtil {

    public static String SYSDATE_SYSPROP_ID = "wdp/sysdate/sysdate";

    /**
     * The property is looked up by its fixed id on each call. A true actual-date flag gives the
     * current day; a null or false flag falls back to the stored value.
     */
    public static Date getSysDate() {
        SystemPropertyManager spManager = (SystemPropertyManager) EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
        SystemPropertyEntity systemProperty = spManager.getSystemProperty(SYSDATE_SYSPROP_ID);
        if (Boolean.TRUE.equals(systemProperty.getActualDate())) {
            // Formatting with the DAY pattern and parsing back keeps only the fields that pattern
            // holds.
            String today = new SimpleDateFormat(DateResolution.DAY.getDateFormat()).format(new Date());
            return DateResolutionUtil.toDate(today);
        } else {
            return SystemPropertyManagerUtil.getSystemPropertyValueAsDate(systemProperty.getValue());
        }
    }

    public static boolean isSysDateSystemProperty(SystemPropertyEntity systemProperty) {
        return systemProperty != null && SYSDATE_SYSPROP_ID.equals(systemProperty.getId());
    }
}
