/*
 * Tests the state machine entity data manager bean: structure validation, save, read-back and
 * delete, the single-main-machine rule per descriptor, copying a machine to another descriptor,
 * and naming states from a state code base. setUp starts the container and builds one admin
 * context whose transition is "modify". The helpers machine() and context() are public, so other
 * tests can build machines and reuse that context. Every machine from machine() has the nodes
 * INITIAL, OPEN and DONE and an automatic start transition. Each test that stores a machine
 * deletes it again, three of them in a finally block.
 */
package hu.pridatra.webdp.ejb.statemachine;

import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.InitialNodeBuilder.initialNode;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineStateBuilder.state;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.autoTransition;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.codelist.CodeListManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineInitialNode;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class StateMachineEntityDataManagerTest {

    /**
     * Shared by all tests and set once in setUp; the spreadsheet test also relies on this setUp
     * having run.
     */
    private static StateMachineEntityDataManagerRemote manager;
    private static MethodExecutionContext ctx;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("StateMachineEntityDataManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        TransitionExecutionContext transition = new TransitionExecutionContext(adminId);
        // Saves and deletes here run under the "modify" transition of the admin user.
        transition.setTransitionId("modify");
        ctx = new MethodExecutionContext(adminId, transition);
    }

    /** A machine INITIAL -> OPEN -> DONE whose transitions out of OPEN are given. */
    public static StateMachineEntity machine(String descriptorId, String name, StateMachineBuilder.StateMachineTransitionBuilder... fromOpen) throws Exception {
        // Places the initial node at the standard start position, adds the auto transition
        // "<name>Start" from INITIAL to OPEN, then appends the caller's transitions. With no
        // fromOpen arguments, as in the copy test, OPEN has no way out.
        StateMachineBuilder builder = new StateMachineBuilder()
                .withNodes(initialNode(StateMachineInitialNode.START_POS_X, StateMachineInitialNode.START_POS_Y),
                        state("OPEN", "wdp/machineopen"), state("DONE", "wdp/machinedone"))
                .withTransitions(autoTransition(name + "Start", "wdp/machinestart").from("INITIAL").to("OPEN"))
                .withTransitions(fromOpen);
        StateMachineEntity entity = new StateMachineEntity();
        entity.setReferenceName(name);
        entity.setDisplayNameUniv("wdp/" + name);
        entity.setMain(false);
        // The descriptor is fetched by id from the business entity manager, so an unknown id
        // leaves the machine without a descriptor.
        entity.setBusinessEntityDescriptor(WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById(descriptorId));
        entity.setStateMachineStructure(builder.build());
        return entity;
    }

    public static MethodExecutionContext context() {
        return ctx;
    }

    /**
     * Collects only the message ids of the exception's results into a set, so repeated messages
     * count once and order is lost.
     */
    private static Set<String> messages(ValidationException e) {
        Set<String> ids = new HashSet<>();
        for (ValidationResult r : e.getValidationResults()) {
            ids.add(r.getValidationMessageUnivId());
        }
        return ids;
    }

    @Test
    public void twoAutoTransitionsWithoutPreconditionAreReported() throws Exception {
        // Both automatic transitions leave OPEN with no precondition, the case the validator must
        // flag.
        StateMachineEntity entity = machine("wdp/Dashboard", "machineauto",
                autoTransition("machinea1", "wdp/machinea1").from("OPEN").to("DONE"),
                autoTransition("machinea2", "wdp/machinea2").from("OPEN").to("DONE"));

        assertTrue(messages(manager.validateStateMachine(entity, ctx)).contains("wdp/StateMachineMultipleAutoTransitionAtLeastOneWithoutPrecondition"));
    }

    @Test
    public void savedMachineIsReadBackByIdUntilDeleted() throws Exception {
        StateMachineEntity saved = manager.save(machine("wdp/Dashboard", "machinesaved",
                transition("machineclose", "wdp/machineclose").from("OPEN").to("DONE")), ctx);
        // The stored id is built as descriptor id, slash, reference name: "wdp/Dashboard" and
        // "machinesaved" give "wdp/Dashboard/machinesaved".
        assertEquals("wdp/Dashboard/machinesaved", saved.getId());
        assertTrue(saved.getRunnable());

        StateMachine structure = manager.getStateMachineById(saved.getId());
        // The structure read back by id still routes "machineclose" to DONE.
        assertEquals("DONE", structure.getTransition("machineclose").getFinalNode().getId());

        manager.delete(saved, ctx);
        // After delete the lookup by the same id returns null.
        assertNull(manager.findStateMachineEntity(saved.getId()));
    }

    @Test
    public void aSecondMainMachineOfAnEntityIsReported() throws Exception {
        StateMachineEntity main = machine("wdp/Dashboard", "machinemain", transition("machinem1", "wdp/machinem1").from("OPEN").to("DONE"));
        main.setMain(true);
        // The first main machine must be stored, not just built, for the second one's validation
        // to find it.
        main = manager.save(main, ctx);
        try {
            StateMachineEntity second = machine("wdp/Dashboard", "machinemain2", transition("machinem2", "wdp/machinem2").from("OPEN").to("DONE"));
            second.setMain(true);
            // Only validated, never saved, so nothing besides the first machine needs cleanup.
            assertTrue(messages(manager.validateStateMachine(second, ctx)).contains("wdp/StateMachineExistsForEntityDescriptor"));
        } finally {
            // Removes the stored main machine even when the assertion fails, so later runs do not
            // meet a leftover main machine.
            manager.delete(main, ctx);
        }
    }

    @Test
    public void copyToAnotherEntityRepointsTheSaveFunctions() throws Exception {
        StateMachineEntity source = manager.save(machine("wdp/Dashboard", "machinesource",
                transition("machinecopied", "wdp/machinecopied").from("OPEN").to("DONE")), ctx);
        try {
            // The target is built without transitions of its own; the copy takes them from
            // copyFrom.
            StateMachineEntity target = machine("wdp/DynamicEntityMapping", "machinecopy");
            target.setCopyFrom(manager.getStateMachineById(source.getId()));
            StateMachine copy = manager.copy(target, ctx).getStateMachineStructure();

            assertEquals("wdp/DynamicEntityMapping", copy.getBusinessEntityDescriptorId());
            // The copy's post function points at the save method of the new descriptor,
            // "wdp/DynamicEntityMapping/saveBusinessEntityMethod", rather than the source's.
            assertEquals("wdp/DynamicEntityMapping/saveBusinessEntityMethod",
                    copy.getTransition("machinecopied").getConfiguration().getPostFunctions().get(0).getReferenceId());
        } finally {
            manager.delete(source, ctx);
        }
    }

    @Test
    public void statesAreNamedFromTheEntitysStateCodeBase() throws Exception {
        // a system entity keeps its coded machine and gets no state code base: this one is made non-system
        StateMachineManagerTest.storedStateMachine();
        // The fixture above has already made this descriptor non-system, so saving a machine for
        // it gives it a state code base.
        String entity = StateMachineManagerTest.ENTITY;
        StateMachineEntity saved = manager.save(machine(entity, "machinenamed",
                transition("machinefinish", "wdp/machinefinish").from("OPEN").to("DONE")), ctx);
        StateEntityDataManagerRemote states = WebdpContainer.remote("StateEntityDataManagerBean");
        CodeListManagerRemote codeLists = WebdpContainer.remote("CodeListManagerBean");
        CodeBase stateCodeBase = states.getStateCodeBase(entity);
        // Adds a code element with code "OPEN" to that base; its display name should become the
        // name of state OPEN.
        CodeElement open = codeLists.saveCodeElement(new CodeElement("wdp/machineopenName", stateCodeBase, "OPEN"), ctx);
        try {
            // State ids join the entity id, "States/" and the code: "wdp/UserAuthorizationEntity"
            // gives "wdp/UserAuthorizationEntityStates/OPEN".
            assertEquals("wdp/machineopenName", states.getState(entity + "States/OPEN").getDisplayNameUniv());
            // Drops the cached structure so the next read rebuilds it and picks up the new state
            // name.
            manager.clearFromCache(saved.getId());
            assertEquals("wdp/machineopenName", manager.getStateMachineById(saved.getId()).getState("OPEN").getNameUniv());
        } finally {
            // Cleanup runs in finally so that a failed assertion leaves neither the code element
            // nor the machine behind.
            codeLists.deleteCodeElement(open, ctx);
            manager.delete(saved, ctx);
        }
    }
}
