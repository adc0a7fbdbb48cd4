package hu.pridatra.webdp.ejb.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManagerRemote;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManagerRemote;
import hu.pridatra.webdp.mobile.api.model.TransitionResultDTO;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.user.User;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** J76: entity data and field validation for the mobile client. */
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
        Map<String, Object> data = mobile.getEntityData("wdp/User", adminId, "name,loginName", "admin");
        assertEquals("Admin User", data.get("name"));
        assertEquals("admin", data.get("loginName"));
        assertNull(mobile.getEntityData("wdp/User", "-999", "name", "admin"));
    }

    /**
     * The wdp descriptors built from the entity classes are not marked as system entities (the flag
     * comes from a descriptor csv the tree lacks), so they get no coded state machine; marked here
     * for the test only.
     */
    private static void setSystemEntity(String descriptorId, boolean system) throws Exception {
        BusinessEntityManagerRemote descriptors = WebdpContainer.remote("BusinessEntityManagerBean");
        BusinessEntityDescriptor descriptor = descriptors.getBusinessEntityById(descriptorId);
        descriptor.setSystemEntity(system);
        descriptors.save(descriptor, new MethodExecutionContext(User.SYSTEM_USER));
    }

    @Test
    public void createTransitionSavesTheEntityFromTheFieldMap() throws Exception {
        setSystemEntity("wdp/UserRole", true);
        // The business methods were scanned at start, before the wdp descriptors existed.
        WebdpContainer.<WebdpBusinessMethodManagerRemote> remote("WebdpBusinessMethodManagerBean").loadCaches();
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("businessEntityDescriptorId", "wdp/UserRole");
            data.put("referenceName", "mobile-role");
            data.put("displayNameUniv", "wdp/mobileRole");
            TransitionResultDTO result = mobile.finishTransition("create", data, false, null, null, "admin", DeviceType.MOBILE, null, null);
            assertTrue(result.getValidationResults().isEmpty());

            UserAuthorizationDataManagerRemote roles = WebdpContainer.remote("UserAuthorizationDataManagerBean");
            assertEquals("wdp/mobileRole", roles.findUserRole("mobile-role").getDisplayNameUniv());
        } finally {
            setSystemEntity("wdp/UserRole", false);
        }
    }

    @Test
    public void missingMandatoryFieldIsReported() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("referenceName", "");
        data.put("description", "no reference name");
        assertFalse(mobile.validateFields("wdp/UserRole", data).isEmpty());
    }
}
