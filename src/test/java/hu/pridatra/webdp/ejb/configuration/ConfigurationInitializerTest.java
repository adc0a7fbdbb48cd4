/*
 * Loads whole modules from classpath CSV and icon files with
 * ConfigurationInitializerBean.refreshModuleFromCsv, then checks the stored results through other
 * manager beans. The module jobscsv is expected to provide its module row, an English univ text, a
 * system property, a code element with an integer value and an icon. A second refresh of jobscsv
 * must keep a row that was edited in between. The module jobsbad, with a row of unknown field
 * type, must fail and leave no module row behind, showing that the load is rolled back as a whole.
 */
package hu.pridatra.webdp.ejb.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeListManagerRemote;
import hu.pridatra.webdp.api.configuration.ConfigurationInitializerRemote;
import hu.pridatra.webdp.api.icon.IconManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerRemote;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.user.User;

import org.junit.Test;

/**
 * Module bootstrap from the classpath files csv/&lt;module&gt;-*.csv and icon/&lt;module&gt;/ (test
 * modules under src/test/resources).
 */
public class ConfigurationInitializerTest {

    @Test
    public void refreshModuleFromCsvLoadsTheModuleFiles() throws Exception {
        WebdpContainer.initialized();
        WebdpContainer.<ConfigurationInitializerRemote> remote("ConfigurationInitializerBean").refreshModuleFromCsv("jobscsv");

        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        // The module's display univ "jobscsv/module" is expected to resolve to the English text
        // "Test module".
        assertEquals("jobscsv/module", modules.getByName("jobscsv").getDisplayNameUniv());
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        assertEquals("Test module", univs.getUniversalLanguageById("jobscsv/module").getEn());
        SystemPropertyManagerRemote properties = WebdpContainer.remote("SystemPropertyManagerBean");
        // The property is addressed by module, group and key, here jobscsv, texts and greeting.
        assertEquals("hello", properties.getSystemProperty("jobscsv", "texts", "greeting").getValue());
        CodeListManagerRemote codeLists = WebdpContainer.remote("CodeListManagerBean");
        // The code base id is the module plus the code, "jobscsv/COLOR", and its element RED
        // carries the integer 1.
        assertEquals(Integer.valueOf(1), codeLists.getCodeElementByCodeBaseIdAndCodeElementCode("jobscsv/COLOR", "RED").getIntegerValue());
        IconManagerRemote icons = WebdpContainer.remote("IconManagerBean");
        // Icon names carry the module name as a prefix, as in jobscsv_dot.png.
        assertTrue(icons.checkExists("jobscsv_dot.png"));
    }

    @Test
    public void aSecondRefreshOfAStoredModuleKeepsTheStoredRows() throws Exception {
        WebdpContainer.initialized();
        ConfigurationInitializerRemote initializer = WebdpContainer.remote("ConfigurationInitializerBean");
        // The first refresh makes sure the property row exists before it is edited, whichever test
        // ran before.
        initializer.refreshModuleFromCsv("jobscsv");
        SystemPropertyManagerRemote properties = WebdpContainer.remote("SystemPropertyManagerBean");
        // Here the property is looked up by a single id instead of by module, group and key.
        SystemPropertyEntity kept = properties.getSystemProperty("jobscsv/kept");
        kept.setValue("changed");
        properties.saveSystemProperty(kept, new MethodExecutionContext(User.SYSTEM_USER));

        // This second refresh must not overwrite the stored row with the CSV value, so the edited
        // value stays.
        initializer.refreshModuleFromCsv("jobscsv");

        assertEquals("changed", properties.getSystemProperty("jobscsv/kept").getValue());
    }

    @Test
    public void aRowWithAnUnknownFieldTypeStopsTheModuleLoad() throws Exception {
        WebdpContainer.initialized();
        try {
            WebdpContainer.<ConfigurationInitializerRemote> remote("ConfigurationInitializerBean").refreshModuleFromCsv("jobsbad");
            fail("IllegalArgumentException expected");
        } catch (RuntimeException e) {
            // rolled back with the module row
        }
        // After the failed load no module row remains, so the module insert was rolled back
        // together with the rest of the load.
        assertNull(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getBusinessModuleById("jobsbad"));
    }
}
