/*
 * Tests progress bars on wdp/IconEntity as the admin user. The helpers save a bar and its ordered
 * steps, and each step lists the entity state it covers as a quoted state id. The manager then
 * reports the step an entity is at, the states claimed by other steps of the bar, and the bars of
 * a descriptor. Deleting a bar also removes its steps. Saving a second step that lists a state
 * already used in the same bar fails validation.
 */
package hu.pridatra.webdp.ejb.progressbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.icon.IconManagerRemote;
import hu.pridatra.webdp.api.progressbar.ProgressBarManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressBarManagerTest {

    /**
     * Set once in setUp and shared by both tests. The context runs as the admin user.
     */
    private static ProgressBarManagerRemote manager;
    private static BusinessEntityDescriptor descriptor;
    private static MethodExecutionContext ctx;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("ProgressBarManagerBean");
        descriptor = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/IconEntity");
        ctx = new MethodExecutionContext(WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId());
    }

    /**
     * Saves at once and returns the stored bar, so callers get its id.
     */
    private static ProgressBarEntity bar(String name) {
        ProgressBarEntity bar = new ProgressBarEntity();
        bar.setReferenceName(name);
        bar.setDisplayNameUniv("wdp/" + name);
        bar.setBusinessEntityDescriptor(descriptor);
        return manager.saveProgressBar(bar, ctx);
    }

    /**
     * Saves a step of the given bar with its order and one state, and returns the stored step.
     */
    private static ProgressBarStepEntity step(ProgressBarEntity bar, String name, int order, String state) {
        ProgressBarStepEntity step = new ProgressBarStepEntity();
        step.setReferenceName(name);
        step.setDisplayNameUniv("wdp/" + name);
        step.setStepOrder(order);
        // The state id is wrapped in double quotes: state NEW becomes "wdp/IconEntityStates/NEW"
        // with the quote marks included.
        step.setEntityStates("\"wdp/IconEntityStates/" + state + "\"");
        step.setBusinessEntityDescriptor(descriptor);
        step.setProgressBar(bar);
        return manager.saveProgressBarStep(step, ctx);
    }

    @Test
    public void currentStepIsTheStepListingTheEntitysStateAndStepsGoWithTheBar() throws Exception {
        IconEntity icon = new IconEntity();
        icon.setIconKey("progress.png");
        icon.setIconBytes(new byte[] {1});
        icon.setState("CREATED");
        // The icon is stored in state CREATED, which is the state listed by the step with order 2.
        icon = WebdpContainer.<IconManagerRemote> remote("IconManagerBean").save(icon, ctx);

        ProgressBarEntity bar = bar("progressbar");
        step(bar, "progressnew", 1, "NEW");
        ProgressBarStepEntity created = step(bar, "progresscreated", 2, "CREATED");

        // The result is 1 while the CREATED step has step order 2, so the value reported is not
        // the step order itself.
        assertEquals(1, manager.getProgressBarInfo(bar.getId(), new BusinessEntityHolderReference<>("wdp/IconEntity", icon.getId())).getCurrentStep());
        // For the created step, the unavailable states are those claimed by the bar's other step,
        // which here is only NEW.
        assertEquals(Collections.singleton("wdp/IconEntityStates/NEW"), manager.getUnavailableStateIds(bar.getId(), created.getId()));
        // The bar must appear exactly once in the list for wdp/IconEntity.
        assertEquals(1, Collections.frequency(manager.getProgressBarsByDescriptorId("wdp/IconEntity", true), bar));

        manager.deleteProgressBar(bar, ctx);
        assertNull(manager.getProgressBarById(bar.getId()));
        // The bar's steps are gone as well, so looking them up by the bar id gives an empty list.
        assertTrue(manager.getProgressBarStepsByProgressBarId(bar.getId()).isEmpty());
    }

    @Test
    public void aStateBelongsToOneStepOfABar() {
        ProgressBarEntity bar = bar("progressbar2");
        step(bar, "progressfirst", 1, "NEW");
        try {
            // Listing NEW a second time in the same bar is rejected with the state-already-exists
            // message.
            step(bar, "progresssecond", 2, "NEW");
            fail();
        } catch (ValidationException e) {
            assertEquals("wdp/ProgressBarStep/stateAlreadyExistsValidationMessage", e.getValidationMessages().get(0).getMessageUnivId());
        }
    }
}
