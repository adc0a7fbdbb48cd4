package hu.pridatra.webdp.ejb.batch;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.batch.BatchManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerRemote;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.user.User;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class BatchManagerTest {

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** The system date property of module wdp, as its system property CSV brings it. */
    @BeforeClass
    public static void systemDateProperty() throws Exception {
        WebdpContainer.initialized();
        SystemPropertyManagerRemote properties = WebdpContainer.remote("SystemPropertyManagerBean");
        try {
            properties.getSystemProperty("wdp/sysdate/sysdate");
        } catch (Exception notFound) {
            SystemPropertyEntity sysdate = new SystemPropertyEntity(
                    WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getBusinessModuleById("wdp"),
                    "wdp/sysdate", "sysdate", null, FieldType.DateField, "sysdate", null);
            DateFieldDescriptor descriptor = new DateFieldDescriptor();
            descriptor.setResolution(DateResolution.DAY);
            sysdate.setDescriptor(descriptor);
            sysdate.setActualDate(true);
            properties.saveSystemProperty(sysdate, new MethodExecutionContext(User.SYSTEM_USER));
        }
    }

    @Test
    public void theSystemDateIsStoredAndReadBack() throws Exception {
        BatchManagerRemote batch = WebdpContainer.remote("BatchManagerBean");
        batch.setSystemDate(day("2024-01-31"));
        try {
            assertEquals(day("2024-01-31"), batch.getSystemDate());
        } finally {
            batch.setSystemDate(null);
        }
    }

    @Test
    public void aWeekendDayMovesToTheNextMonday() throws Exception {
        BatchManagerRemote batch = WebdpContainer.remote("BatchManagerBean");
        assertEquals(day("2024-02-05"), batch.getNextWorkingDayIfHoliday(day("2024-02-03"), day("2024-02-01")));
        assertEquals(day("2024-02-02"), batch.getPreviousWorkingDayIfHoliday(day("2024-02-04"), day("2024-02-01")));
    }
}
