/*
 * Tests paged metadata download through the mobile API: business entity descriptors, universal
 * language texts, custom menus and per-user menus. A call with (0, 0) is taken as the full list,
 * and a smaller page is compared against it. The custom menu test relies on MobileMenuPages, a
 * menu page method container on the test class path, to name the signed-in user's own page.
 */
package hu.pridatra.webdp.ejb.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.mobile.api.model.BusinessEntityDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.CustomMenuDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.UniversalLanguageDTO;

import org.junit.Before;
import org.junit.Test;

/** Metadata download, paged. */
public class MobileMetadataTest {

    private MobileApiManagerRemote mobile;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        mobile = WebdpContainer.remote("MobileApiManagerBean");
    }

    @Test
    public void descriptorsComePagedAndIncludeTheUserWithItsFields() throws Exception {
        PagedResultDTO<BusinessEntityDescriptorDTO> all = mobile.getBusinessEntityDescriptors(0, 0);
        // The user descriptor must be present and carry its field items.
        assertTrue(all.getResult().stream().anyMatch(d -> "wdp/User".equals(d.getId()) && !d.getItems().isEmpty()));

        // The first argument acts as an offset: (1, 2) gives elements 1 and 2 of the full list, so
        // its first entry equals the full list's entry at index 1.
        PagedResultDTO<BusinessEntityDescriptorDTO> page = mobile.getBusinessEntityDescriptors(1, 2);
        assertEquals(2, page.getResult().size());
        assertEquals(all.getResult().get(1).getId(), page.getResult().get(0).getId());
        // The total counts every descriptor, whatever page is asked for.
        assertEquals(all.getTotal(), page.getTotal());
    }

    @Test
    public void univsComeWithTheirTexts() throws Exception {
        UniversalLanguageManagerRemote univManager = WebdpContainer.remote("UniversalLanguageManagerBean");
        // createUniv returns the new id, which is then looked for among all univs together with
        // its English text.
        String id = univManager.createUniv("Hello mobile", "wdp", "en");
        PagedResultDTO<UniversalLanguageDTO> univs = mobile.getUnivs(0, 0);
        assertTrue(univs.getResult().stream().anyMatch(u -> id.equals(u.getId()) && "Hello mobile".equals(u.getEn())));
    }

    @Test
    public void customMenuOpensThePageItsMenuPageMethodNames() throws Exception {
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        Long adminId = users.findUserByLoginName("admin", false).getId();
        // MobileMenuPages on the class path names the page of the signed-in user
        CustomMenuDTO menu = mobile.getCustomMenu("wdp/User", "mobileownUser", "admin");
        assertEquals("wdp/User", menu.getBusinessEntityDescriptorId());
        // The menu points at the admin's own User entity, because the page method builds its path
        // from the signed-in user's id.
        assertEquals(adminId.toString(), menu.getBusinessEntityId());
    }

    @Test
    public void anUnknownUserHasNoMenus() throws Exception {
        // An unknown login gets null, not an empty list.
        assertNull(mobile.getMenus("nobody", 0, 10));
    }
}
