/*
 * Exercises the business module manager: saving a module, finding it by name, ordering it through
 * the application_modules system property, the per-user authorized list, and deletion. Each test
 * builds its module id from a fixed prefix plus System.nanoTime, so runs against the same database
 * do not collide.
 */
package hu.pridatra.webdp.ejb.businessmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;

import java.util.List;

import org.junit.Test;

public class BusinessModuleManagerTest {

    /**
     * Uses one value as both id and reference name, sets state CREATED and saves as the system
     * user. It returns whatever entity the manager hands back.
     */
    private BusinessModuleEntity saveModule(BusinessModuleManagerRemote modules, String id) {
        BusinessModuleEntity module = new BusinessModuleEntity();
        module.setId(id);
        module.setReferenceName(id);
        module.setDisplayNameUniv(id + "/module");
        module.setState(DefaultStateMachine.Status.CREATED.name());
        return modules.saveBusinessModule(module, new MethodExecutionContext(User.SYSTEM_USER));
    }

    @Test
    public void savedModulesAreFoundByNameInTheConfiguredOrder() throws Exception {
        WebdpContainer.initialized();
        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        String id = "jm" + System.nanoTime();
        saveModule(modules, id);

        assertEquals(id, modules.getByName(id).getId());
        // The property lists the new module first, then wdp, with a space after the comma. The
        // test expects the result in that order and containing only these two modules.
        System.setProperty("application_modules", id + ", wdp");
        try {
            List<BusinessModuleEntity> sorted = modules.getSortedBusinessModules();
            assertEquals(2, sorted.size());
            assertEquals(id, sorted.get(0).getId());
            assertEquals("wdp", sorted.get(1).getId());
            Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
            // Admin is expected to be authorized for both modules, so the authorized list equals
            // the full sorted list.
            assertEquals(sorted, modules.getAuthorizedSortedBusinessModules(adminId));
        } finally {
            // Clearing in finally keeps the custom ordering from leaking into other tests, even
            // when an assertion fails.
            System.clearProperty("application_modules");
        }
    }

    @Test
    public void aDeletedModuleIsGone() throws Exception {
        WebdpContainer.initialized();
        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        String id = "jd" + System.nanoTime();
        BusinessModuleEntity module = saveModule(modules, id);

        modules.deleteBusinessModule(module, new MethodExecutionContext(User.SYSTEM_USER));

        // After deletion, lookup by id is expected to return null rather than throw.
        assertNull(modules.getBusinessModuleById(id));
    }
}
