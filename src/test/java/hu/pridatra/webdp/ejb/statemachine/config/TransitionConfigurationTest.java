/*
 * Tests the transition configuration data manager bean and the page choice of the configuration
 * execution manager bean. Each test saves its own state machine for the CodeBase descriptor, with
 * a reference name made unique by System.nanoTime, so names such as "approve" can repeat across
 * tests without clashing. The public helpers build that machine from CodeBase's coded structure or
 * a given one, plus an unsaved configuration tied to it. Tests then save, rename, delete and query
 * configurations, and check that a PAGE_SELECTOR rule on a configuration or on a state decides the
 * chosen page.
 */
package hu.pridatra.webdp.ejb.statemachine.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManagerRemote;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineEditorUtil;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.user.User;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransitionConfigurationTest {

    /**
     * Set once in setUp and shared by all tests.
     */
    private static TransitionConfigurationDataManagerRemote configs;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        configs = WebdpContainer.remote("TransitionConfigurationDataManagerBean");
    }

    /** A non-main state machine of the descriptor, saved as a plain entity, for configurations to hang on. */
    public static StateMachineEntity newStateMachine() throws Exception {
        // Uses the coded machine of a new CodeBase, whose delete transition the tests below attach
        // configurations to by name.
        return newStateMachine("wdp/CodeBase", new CodeBase().getStateMachine());
    }

    public static StateMachineEntity newStateMachine(String descriptorId, StateMachine structure) throws Exception {
        BusinessEntityManagerRemote entities = WebdpContainer.remote("BusinessEntityManagerBean");
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        StateMachineEntity sm = new StateMachineEntity();
        // The nanoTime suffix gives each call a distinct reference name and so a distinct machine
        // id.
        sm.setReferenceName("sm" + System.nanoTime());
        sm.setDisplayNameUniv("sm");
        sm.setBusinessEntityDescriptor(entities.getBusinessEntityById(descriptorId));
        sm.setMain(false);
        // The structure is stored as XML on the entity and saved through the CRUD manager as the
        // system user, not through the state machine manager.
        sm.setStateMachineXML(StateMachineEditorUtil.toStateMachineXml(structure));
        return crud.save(sm, new MethodExecutionContext(User.SYSTEM_USER));
    }

    /**
     * Returns an unsaved configuration that takes its descriptor from the machine, so the machine
     * must already have one.
     */
    public static TransitionConfigurationEntity newConfiguration(StateMachineEntity sm, String name) {
        TransitionConfigurationEntity tc = new TransitionConfigurationEntity();
        tc.setReferenceName(name);
        tc.setDisplayNameUniv(name);
        tc.setStateMachineEntity(sm);
        tc.setBusinessEntityDescriptor(sm.getBusinessEntityDescriptor());
        return tc;
    }

    @Test
    public void savedConfigurationIsFoundByStateMachineAndName() throws Exception {
        StateMachineEntity sm = newStateMachine();
        TransitionConfigurationEntity tc = newConfiguration(sm, "approve");
        tc.setPageId("approvePage");
        TransitionConfigurationEntity saved = configs.saveTransitionConfiguration(tc, new MethodExecutionContext(User.SYSTEM_USER));

        // A configuration's id joins the machine id and the configuration name: machine id plus
        // "/approve".
        assertEquals(sm.getId() + "/approve", saved.getId());
        assertEquals("approvePage", configs.getTransitionConfiguration(sm.getId(), "approve").getPageId());
        // The saved configuration is also listed among those of the whole CodeBase descriptor, not
        // only its machine's.
        assertTrue(configs.getTransitionConfigurationsForBusinessEntity("wdp/CodeBase").stream().anyMatch(c -> saved.getId().equals(c.getId())));

        configs.deleteTransitionConfiguration(saved, new MethodExecutionContext(User.SYSTEM_USER));
        assertNull(configs.getTransitionConfiguration(sm.getId(), "approve"));
        // After delete, neither the lookup by name nor the machine's list still yields "approve".
        assertFalse(configs.getTransitionConfigurations(sm.getId()).stream().anyMatch(c -> "approve".equals(c.getReferenceName())));
    }

    @Test
    public void renamedConfigurationIsNoLongerFoundByItsOldName() throws Exception {
        StateMachineEntity sm = newStateMachine();
        TransitionConfigurationEntity saved = configs.saveTransitionConfiguration(newConfiguration(sm, "approve"), new MethodExecutionContext(User.SYSTEM_USER));
        saved.setReferenceName("accept");
        // The second save reuses the stored entity under the new name "accept".
        configs.saveTransitionConfiguration(saved, new MethodExecutionContext(User.SYSTEM_USER));

        assertNull(configs.getTransitionConfiguration(sm.getId(), "approve"));
        // The rename replaces the entry rather than adding one, so the machine still has exactly
        // one configuration.
        assertEquals(1, configs.getTransitionConfigurations(sm.getId()).size());
    }

    @Test
    public void deletedConfigurationIsDroppedFromItsStateMachine() throws Exception {
        StateMachineEntityDataManagerRemote machines = WebdpContainer.remote("StateMachineEntityDataManagerBean");
        StateMachineEntity sm = newStateMachine();
        // the delete transition of the CodeBase state machine names this configuration
        TransitionConfigurationEntity saved = configs.saveTransitionConfiguration(newConfiguration(sm, "codeBaseDeleteTransitionConfiguration"),
                new MethodExecutionContext(User.SYSTEM_USER));
        // Saving the configuration attaches it to the matching transition of the machine structure
        // read by id.
        assertNotNull(machines.getStateMachineById(sm.getId()).getTransition("delete").getConfiguration());

        configs.deleteTransitionConfiguration(saved, new MethodExecutionContext(User.SYSTEM_USER));

        // Deleting the configuration detaches it from the transition again.
        assertNull(machines.getStateMachineById(sm.getId()).getTransition("delete").getConfiguration());
    }

    @Test
    public void secondConfigurationWithTheSameNameIsRejected() throws Exception {
        StateMachineEntity sm = newStateMachine();
        configs.saveTransitionConfiguration(newConfiguration(sm, "approve"), new MethodExecutionContext(User.SYSTEM_USER));
        try {
            // Same machine and same name as the first save, so a ValidationException is expected.
            configs.saveTransitionConfiguration(newConfiguration(sm, "approve"), new MethodExecutionContext(User.SYSTEM_USER));
            fail("a second configuration named approve was saved on one state machine");
        } catch (ValidationException expected) {
            // The rejected save left no second row behind.
            assertEquals(1, configs.getTransitionConfigurations(sm.getId()).size());
        }
    }

    @Test
    public void pageRuleOfATransitionConfigurationChoosesThePage() throws Exception {
        // The rule always returns the page name "approvePage".
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.PAGE_SELECTOR, "return \"approvePage\";"));
        StateMachineEntity sm = newStateMachine();
        // the delete transition of the CodeBase state machine names this configuration
        TransitionConfigurationEntity tc = newConfiguration(sm, "codeBaseDeleteTransitionConfiguration");
        tc.setPageChooseRule(rule);
        configs.saveTransitionConfiguration(tc, new MethodExecutionContext(User.SYSTEM_USER));
        ConfigurationExecutionManagerRemote execution = WebdpContainer.remote("ConfigurationExecutionManagerBean");

        // Chooses the page for the delete transition on a new CodeBase, which goes through the
        // configuration's page rule.
        WebdpPageId page = execution.choosePage("delete", new CodeBase(), sm.getId(), new RuleFiringContextImpl(User.SYSTEM_USER), false);

        assertEquals("approvePage", page.getPageEntityName());
        // A page named by the rule is expected to be static.
        assertTrue(page.isStatic());
    }

    @Test
    public void pageRuleOfAStateChoosesThePage() throws Exception {
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.PAGE_SELECTOR, "return \"statePage\";"));
        StateMachine structure = new CodeBase().getStateMachine();
        // Takes whichever state iteration yields first; any state works, since the rule is set on
        // the one chosen.
        String stateId = structure.getStates().iterator().next().getId();
        // The state refers to the rule by reference name, and the structure is stored with that
        // reference.
        structure.getState(stateId).setPageRuleId(rule.getReferenceName());
        StateMachineEntity sm = newStateMachine("wdp/CodeBase", structure);
        ConfigurationExecutionManagerRemote execution = WebdpContainer.remote("ConfigurationExecutionManagerBean");

        // This overload chooses by state id, machine id and descriptor, so the state's rule gives
        // "statePage".
        WebdpPageId page = execution.choosePage(stateId, sm.getId(), "wdp/CodeBase", new CodeBase(), new RuleFiringContextImpl(User.SYSTEM_USER), false);

        assertEquals("statePage", page.getPageEntityName());
    }

    @Test
    public void configurationsSavedTogetherAreDeletedWithTheirStateMachine() throws Exception {
        StateMachineEntity sm = newStateMachine();
        // Saves both configurations in one call.
        configs.saveTransitionConfigurations(Arrays.asList(newConfiguration(sm, "approve"), newConfiguration(sm, "reject")),
                new MethodExecutionContext(User.SYSTEM_USER));
        assertEquals(2, configs.getTransitionConfigurations(sm.getId()).size());
        // A lookup by name gives the same machine-id-plus-name id as a single save.
        assertEquals(sm.getId() + "/reject", configs.getTransitionConfigurationByName(sm.getId(), "reject").getId());

        // Deleting by machine id removes all its configurations, so both the list and the lookup
        // by id come back empty.
        configs.deleteTransitionConfigurationsByStateMachineEntity(sm.getId(), new MethodExecutionContext(User.SYSTEM_USER));
        assertTrue(configs.getTransitionConfigurations(sm.getId()).isEmpty());
        assertNull(configs.getTransitionConfigurationById(sm.getId() + "/reject"));
    }
}
