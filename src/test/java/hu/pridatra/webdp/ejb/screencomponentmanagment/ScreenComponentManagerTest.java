/*
 * Saves, lists and deletes screen components of the CodeBase descriptor through the remote
 * manager, always as the system user. The tests check that a list component appears in the listing
 * until it is deleted, that only one summary component is allowed per descriptor, and that a
 * component's configurations need unique reference names and hold items that can be added and
 * removed. Each test deletes what it saved, in a finally block where a failure is possible, so the
 * fixed names can be reused on the next run.
 */
package hu.pridatra.webdp.ejb.screencomponentmanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManagerRemote;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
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
    /**
     * An instance field, so JUnit creates a new context for each test method.
     */
    private final MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("ScreenComponentManagerBean");
        descriptor = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CodeBase");
    }

    /**
     * Collects the reference names of all screen components listed for CodeBase, so a test can
     * check whether its component is present.
     */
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
        component.setReferenceName("screenlist");
        component.setDisplayNameUniv("wdp/screenlist");
        component.setBusinessEntityDescriptor(descriptor);
        ListComponentEntity saved = manager.saveScreenComponent(component, ctx);
        // The saved component must appear in the descriptor's listing, and it must disappear once
        // deleted.
        assertTrue(names().contains("screenlist"));

        manager.deleteScreenComponent(saved, ctx);
        assertFalse(names().contains("screenlist"));
    }

    /**
     * Builds an unsaved edit component on CodeBase, marked as the summary component, with display
     * name wdp/ plus the given name.
     */
    private EditComponentEntity summary(String name) {
        EditComponentEntity component = new EditComponentEntity();
        component.setReferenceName(name);
        component.setDisplayNameUniv("wdp/" + name);
        component.setBusinessEntityDescriptor(descriptor);
        component.setSummaryComponent(true);
        return component;
    }

    @Test
    public void anEntityHasOneSummaryComponent() {
        EditComponentEntity first = manager.saveScreenComponent(summary("screensummary1"), ctx);
        try {
            // After the first save, this component is the one returned as the descriptor's summary
            // component.
            assertEquals("screensummary1", manager.getSummaryComponentForBusinessEntity("wdp/CodeBase").getReferenceName());
            // A second summary component on the same descriptor must be rejected with
            // wdp/error_summary_component.
            manager.saveScreenComponent(summary("screensummary2"), ctx);
            fail();
        } catch (ValidationException e) {
            assertEquals("wdp/error_summary_component", e.getValidationMessages().get(0).getMessageUnivId());
        } finally {
            // Deleting the first summary component here frees the descriptor, so the test can run
            // again.
            manager.deleteScreenComponent(first, ctx);
        }
    }

    @Test
    public void editComponentKeepsItsConfigurationsWithUniqueNamesAndTheirItems() {
        EditComponentEntity component = summary("screenedit");
        // The helper's summary flag is cleared, so this component is not subject to the
        // one-summary rule and cannot clash with the test above.
        component.setSummaryComponent(false);
        EditComponentEntity saved = manager.saveScreenComponent(component, ctx);
        try {
            EditComponentConfigurationEntity configuration = manager.saveComponentConfiguration(configuration(saved), ctx);
            assertEquals("screenconf", manager.getEditComponentConfigurations(saved).get(0).getReferenceName());
            try {
                // configuration() always uses the reference name screenconf, so a second
                // configuration on the same component must be rejected with
                // wdp/referenceNameError.
                manager.saveComponentConfiguration(configuration(saved), ctx);
                fail();
            } catch (ValidationException e) {
                assertEquals("wdp/referenceNameError", e.getValidationMessages().get(0).getMessageUnivId());
            }

            EditComponentConfigurationItemEntity item = new EditComponentConfigurationItemEntity();
            item.setReferenceName("referenceName");
            item.setDisplayNameUniv("wdp/ModuleSpecificEntity/referenceName");
            item.setVisible(true);
            // The item is linked to the stored configuration, and items are listed later by that
            // configuration's id.
            item.setConfiguration(configuration);
            item = manager.saveEditComponentConfigurationItem(item, ctx);
            assertEquals("referenceName", manager.getEditComponentConfigurationItems(configuration.getId()).get(0).getReferenceName());
            manager.deleteEditComponentConfigurationItem(item, ctx);
            // After the delete, the configuration has no items left.
            assertTrue(manager.getEditComponentConfigurationItems(configuration.getId()).isEmpty());
        } finally {
            manager.deleteScreenComponent(saved, ctx);
        }
    }

    /**
     * Builds an unsaved configuration for the component. The reference name screenconf is fixed,
     * so two calls give duplicate names.
     */
    private static EditComponentConfigurationEntity configuration(EditComponentEntity component) {
        EditComponentConfigurationEntity configuration = new EditComponentConfigurationEntity();
        configuration.setReferenceName("screenconf");
        configuration.setDisplayNameUniv("wdp/screenconf");
        configuration.setComponent(component);
        return configuration;
    }
}
