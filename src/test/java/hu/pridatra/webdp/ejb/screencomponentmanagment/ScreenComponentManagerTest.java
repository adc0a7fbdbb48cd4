package hu.pridatra.webdp.ejb.screencomponentmanagment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManagerRemote;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.user.User;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenComponentManagerTest {

    private static ScreenComponentManagerRemote manager;
    private static BusinessEntityDescriptor descriptor;
    private final MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("ScreenComponentManagerBean");
        descriptor = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CodeBase");
    }

    private static Set<String> names() {
        Set<String> names = new HashSet<>();
        for (ScreenComponentEntity<?> c : manager.getScreenComponentsForBusinessEntity(descriptor, true)) {
            names.add(c.getReferenceName());
        }
        return names;
    }

    @Test
    public void savedListComponentIsListedForItsEntityUntilDeleted() {
        ListComponentEntity component = new ListComponentEntity();
        component.setReferenceName("j17list");
        component.setDisplayNameUniv("wdp/j17list");
        component.setBusinessEntityDescriptor(descriptor);
        ListComponentEntity saved = manager.saveScreenComponent(component, ctx);
        assertTrue(names().contains("j17list"));

        manager.deleteScreenComponent(saved, ctx);
        assertFalse(names().contains("j17list"));
    }
}
