/*
 * Tests univ texts through the remote manager. createUniv stores a text for a module and language
 * and returns its id, and getValue reads it per language, filling "%s" from extra arguments. An id
 * with no stored text yields the marker "[univ-<id>-<language>]". Each value carries
 * System.nanoTime(), so every run creates texts of its own.
 */
package hu.pridatra.webdp.ejb.univ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.model.user.User;

import org.junit.Test;

public class UniversalLanguageManagerTest {

    @Test
    public void createdUnivIsReadBackByLanguageAndReused() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        String value = "Hello " + System.nanoTime();

        String id = univs.createUniv(value, "wdp", "en");

        assertEquals(value, univs.getValue(id, "en"));
        // Creating the same value for the same module and language again returns the existing id
        // instead of a new one.
        assertEquals(id, univs.createUniv(value, "wdp", "en"));
    }

    @Test
    public void formatsParametersAndMarksMissingUnivs() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        String id = univs.createUniv("%s items " + System.nanoTime(), "wdp", "en");

        // The parameter "3" replaces "%s", so the text reads "3 items " followed by the timestamp.
        assertEquals(true, univs.getValue(id, "en", "3").startsWith("3 items "));
        // "crm/none" has no text, so getValue returns the marker built from the id and language,
        // "[univ-crm/none-en]".
        assertEquals("[univ-crm/none-en]", univs.getValue("crm/none", "en"));
    }

    @Test
    public void platformTextFallsBackToEnglishAndIsGoneAfterDelete() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        String id = univs.createUniv("Only English " + System.nanoTime(), "wdp", "en");
        assertTrue(id, id.startsWith("wdp/"));

        // A text stored only in English is returned unchanged when "hu" is requested.
        assertEquals(univs.getValue(id, "en"), univs.getValue(id, "hu"));

        univs.delete(univs.findById(id), new MethodExecutionContext(User.SYSTEM_USER));
        // After the delete, the id reads as missing, with the same marker form as an id that never
        // existed.
        assertEquals("[univ-" + id + "-en]", univs.getValue(id, "en"));
    }
}
