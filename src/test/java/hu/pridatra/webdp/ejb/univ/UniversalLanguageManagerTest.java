package hu.pridatra.webdp.ejb.univ;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;

import org.junit.Test;

public class UniversalLanguageManagerTest {

    @Test
    public void createdUnivIsReadBackByLanguageAndReused() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        String value = "Hello " + System.nanoTime();

        String id = univs.createUniv(value, "wdp", "en");

        assertEquals(value, univs.getValue(id, "en"));
        assertEquals(id, univs.createUniv(value, "wdp", "en"));
    }

    @Test
    public void formatsParametersAndMarksMissingUnivs() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        String id = univs.createUniv("%s items " + System.nanoTime(), "wdp", "en");

        assertEquals(true, univs.getValue(id, "en", "3").startsWith("3 items "));
        assertEquals("[univ-crm/none-en]", univs.getValue("crm/none", "en"));
        assertEquals("en", univs.getSystemDefaultLanguage());
    }
}
