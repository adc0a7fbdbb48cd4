/*
 * Tests the remote mobile API bean for reading chosen fields of an entity, finishing a create
 * transition from a plain field map, and validating fields. setUp looks up a fresh bean reference
 * before each test. Reads go against the admin user, and the created role is checked through the
 * authorization data manager.
 */
package hu.pridatra.webdp.ejb.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManagerRemote;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.mobile.api.model.TransitionResultDTO;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.user.User;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Entity data and field validation for the mobile client. */
public class MobileDataTest {

    private MobileApiManagerRemote mobile;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        mobile = WebdpContainer.remote("MobileApiManagerBean");
    }

    @Test
    public void entityDataHoldsTheAskedFields() throws Exception {
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        String adminId = users.findUserByLoginName("admin", false).getId().toString();
        // Fields are asked for as one comma-separated string; the returned map is keyed by those
        // field names.
        Map<String, Object> data = mobile.getEntityData("wdp/User", adminId, "name,loginName", "admin");
        assertEquals("Admin User", data.get("name"));
        assertEquals("admin", data.get("loginName"));
        // An id with no matching entity gives null rather than an exception.
        assertNull(mobile.getEntityData("wdp/User", "-999", "name", "admin"));
    }


    @Test
    public void createTransitionSavesTheEntityFromTheFieldMap() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("businessEntityDescriptorId", "wdp/UserRole");
        data.put("referenceName", "mobile-role");
        data.put("displayNameUniv", "wdp/mobileRole");
        // The descriptor id travels inside the data map; an empty validation list means the create
        // went through, which the role lookup below confirms.
        TransitionResultDTO result = mobile.finishTransition("create", data, false, null, null, "admin", DeviceType.MOBILE, null, null);
        assertTrue(result.getValidationResults().isEmpty());

        UserAuthorizationDataManagerRemote roles = WebdpContainer.remote("UserAuthorizationDataManagerBean");
        assertEquals("wdp/mobileRole", roles.findUserRole("mobile-role").getDisplayNameUniv());
    }

    @Test
    public void missingMandatoryFieldIsReported() throws Exception {
        Map<String, Object> data = new HashMap<>();
        // An empty referenceName counts as missing, so validation returns at least one result.
        data.put("referenceName", "");
        data.put("description", "no reference name");
        assertFalse(mobile.validateFields("wdp/UserRole", data).isEmpty());
    }
}
