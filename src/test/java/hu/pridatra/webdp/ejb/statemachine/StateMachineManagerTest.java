/*
 * Tests running a user authorization entity's transitions through the state machine manager bean:
 * create and approve, a failing precondition, a decision node and an automatic transition.
 * storedStateMachine is the shared fixture. It makes the descriptor non-system, stores two rules
 * and a main machine extended from the entity's coded one, and returns the admin id. It is
 * synchronized and returns early when such a machine is already found, so tests here and in other
 * classes may call it in any order. run performs one transition as startTransition followed by
 * finishTransition and returns the finished instance.
 */
package hu.pridatra.webdp.ejb.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.authorization.UserAuthorizationEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.workflow.TaskPriority;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

public class StateMachineManagerTest {

    /**
     * The descriptor id every fixture, rule, configuration and transition context here uses; it is
     * public so other tests reach the same entity.
     */
    public static final String ENTITY = "wdp/UserAuthorizationEntity";

    /**
     * Stores, once per JVM, a main state machine for user authorization entities, whose descriptor it
     * makes non-system first (module wdp's entities are system ones, which keep their coded machine):
     * the coded one plus an "approve"
     * transition from CREATED to APPROVED guarded by the LOGICAL rule "approvalok" (value == 'ok'), and a
     * "reopen" transition back, which closes the human task "review" of state APPROVED, and "startflow", which
     * starts the external process "flowproc"; "route" leads to a decision node whose STATE_SELECTOR rule
     * "approvalroute" picks APPROVED for value 'ok', else CREATED; "toAuto" leads to state AUTO, left at once
     * by the auto transition "autoApprove" when "approvalok" holds. Its configurations take their transition's name, as the
     * state machine editor gives them.
     */
    public static synchronized Long storedStateMachine() throws Exception {
        // Starts the container, since this method may be the first container use of a test class.
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        BusinessEntityManagerRemote descriptors = WebdpContainer.remote("BusinessEntityManagerBean");
        // checked on every call: a refresh of module wdp from its CSV makes the entity a system one again
        if (Boolean.TRUE.equals(descriptors.getBusinessEntityById(ENTITY).getSystemEntity())) {
            // Clears the system flag directly with a JPQL update bound to ?1; the descriptor cache
            // would still hold the old flag without the reload on the next line.
            WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean")
                    .executeUpdate("update BusinessEntityDescriptor d set d.systemEntity = false where d.id = ?1", ENTITY);
            descriptors.loadCaches();
        }
        StateMachineEntityDataManagerRemote machines = WebdpContainer.remote("StateMachineEntityDataManagerBean");
        // Any stored machine found for the entity means the work was done earlier in this JVM, so
        // the rest is skipped.
        if (!machines.findStateMachineEntities(ENTITY, true).isEmpty()) {
            return adminId;
        }
        BusinessEntityDescriptor descriptor = descriptors.getBusinessEntityById(ENTITY);
        // The precondition rule is true only when the entity's value is 'ok'.
        saveRule(adminId, descriptor, "approvalok", RuleType.LOGICAL, "mainEntity.value == 'ok'");
        // The selector rule yields a state id, APPROVED for 'ok' and CREATED otherwise, for the
        // decision node below.
        saveRule(adminId, descriptor, "approvalroute", RuleType.STATE_SELECTOR, "mainEntity.value == 'ok' ? 'APPROVED' : 'CREATED'");

        // Each configuration saves the entity after its transition; only approve and autoApprove
        // also get the precondition.
        TransitionConfiguration approve = saving("approvalapprove");
        approve.setPreConditionId("approvalok");
        TransitionConfiguration autoApprove = saving("approvalautoApprove");
        autoApprove.setPreConditionId("approvalok");
        UserAuthorizationEntity prototype = new UserAuthorizationEntity();
        // The prototype is used only for its descriptor id and the builder of its coded machine,
        // which the added nodes and transitions extend.
        prototype.setBusinessEntityDescriptorId(ENTITY);
        HumanTask task = new HumanTask("review", "review", null, "APPROVED", Collections.singletonList("reopen"));
        task.setPriority(TaskPriority.LOW);
        // Each new state gets a position as a pair of decimals, 0.5 for APPROVED and 0.7 for AUTO;
        // the decision node takes the selector rule by name.
        StateMachineBuilder builder = prototype.getStateMachineBuilder()
                .addNode(StateMachineBuilder.StateMachineStateBuilder.state("APPROVED", "approval", new BigDecimal("0.5"), new BigDecimal("0.5"))
                        .withHumanTasks(Collections.singleton(task)))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("approve", "approval").from("CREATED").to("APPROVED").withConfiguration(approve))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("reopen", "approval").from("APPROVED").to("CREATED"))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("startflow", "flow").from("CREATED").to("CREATED").processToStart("flowproc"))
                .addNode(StateMachineBuilder.StateMachineStateBuilder.state("AUTO", "approval", new BigDecimal("0.7"), new BigDecimal("0.7")))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("toAuto", "approval").from("CREATED").to("AUTO")
                        .withConfiguration(saving("approvaltoAuto")))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.autoTransition("autoApprove", "approval").from("AUTO").to("APPROVED")
                        .withConfiguration(autoApprove))
                .addNode(StateMachineBuilder.StateMachineDecisionNodeBuilder.decisionNode("approvaldecide", "approval", "approvalroute"))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("route", "approval").from("CREATED").to("approvaldecide"))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("routeApproved", "approval").from("approvaldecide").to("APPROVED")
                        .withConfiguration(saving("approvalrouteApproved")))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("routeBack", "approval").from("approvaldecide").to("CREATED")
                        .withConfiguration(saving("approvalrouteBack")));
        StateMachineEntity machine = new StateMachineEntity();
        machine.setReferenceName("approval");
        machine.setDisplayNameUniv("approval");
        machine.setMain(true);
        machine.setBusinessEntityDescriptor(descriptor);
        StateMachine structure = builder.build();
        // Copies each transition's display name into its configuration's univ id; transitions
        // without a configuration, such as reopen and route, are skipped.
        for (StateMachineTransition transition : structure.getAllTransitions()) {
            if (transition.getConfiguration() != null) {
                transition.getConfiguration().setUnivId(transition.getNameUniv());
            }
        }
        machine.setStateMachineStructure(structure);
        TransitionExecutionContext create = new TransitionExecutionContext(adminId);
        create.setTransitionId("create");
        // The save runs under a "create" transition context, unlike the "modify" one of the entity
        // data manager test.
        machines.save(machine, new MethodExecutionContext(adminId, create));
        return adminId;
    }

    /**
     * Saves a runnable rule of the given type and content only when none with that name exists for
     * ENTITY, so repeated fixture runs do not duplicate it.
     */
    private static void saveRule(Long adminId, BusinessEntityDescriptor descriptor, String name, RuleType type, String content) throws Exception {
        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        if (rules.getRuleEntity(ENTITY, name) == null) {
            RuleEntity rule = new RuleEntity(name, name, null, content, descriptor);
            rule.setType(type);
            rule.setRunnable(true);
            rules.saveRule(rule, new MethodExecutionContext(adminId));
        }
    }

    /**
     * The id doubles as the configuration's name; the only post function is the entity's save
     * function.
     */
    private static TransitionConfiguration saving(String id) {
        TransitionConfiguration configuration = new TransitionConfiguration();
        configuration.setId(id);
        configuration.setBusinessEntityDescriptorId(ENTITY);
        configuration.getPostFunctions().add(DefaultStateMachine.getSaveFunction(UserAuthorizationEntity.class));
        return configuration;
    }

    /**
     * The context carries descriptor, entity and transition ids; a new entity has no id yet, so
     * null is passed rather than the string "null".
     */
    public static StateMachineTransitionInstance run(UserAuthorizationEntity entity, String transitionId, Long userId) throws Exception {
        StateMachineManagerRemote stateMachines = WebdpContainer.remote("StateMachineManagerBean");
        TransitionExecutionContext ctx = new TransitionExecutionContext(userId);
        ctx.setBusinessEntityDescriptorId(ENTITY);
        ctx.setEntityId(entity.getId() == null ? null : entity.getId().toString());
        ctx.setTransitionId(transitionId);
        // startTransition runs the preconditions and returns the instance; finishTransition
        // completes it and its instance is what tests inspect, including the transition actually
        // ended on.
        StateMachineTransitionInstance instance = stateMachines.startTransition(entity, null, transitionId, ctx, false);
        return stateMachines.finishTransition(instance, ctx);
    }

    @Test
    public void createAndApproveMoveTheEntityThroughItsStates() throws Exception {
        Long adminId = storedStateMachine();
        UserAuthorizationEntity entity = new UserAuthorizationEntity();
        entity.setBusinessEntityDescriptorId(ENTITY);
        entity.setValue("ok");

        // Running "create" on the unsaved entity stores it, so the returned entity has an id.
        entity = (UserAuthorizationEntity) run(entity, "create", adminId).getEntity();
        assertNotNull(entity.getId());
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        // Each check reloads the entity through the CRUD manager, so it reads the stored state
        // rather than the local object.
        assertEquals("CREATED", crud.find(UserAuthorizationEntity.class, entity.getId()).getState());

        // The value "ok" set before create makes the "approvalok" precondition hold, so approve
        // moves CREATED to APPROVED.
        run(crud.find(UserAuthorizationEntity.class, entity.getId()), "approve", adminId);
        assertEquals("APPROVED", crud.find(UserAuthorizationEntity.class, entity.getId()).getState());
    }

    @Test
    public void falsePreconditionStopsTheTransition() throws Exception {
        Long adminId = storedStateMachine();
        UserAuthorizationEntity entity = new UserAuthorizationEntity();
        // With value "no" the approve precondition is false; the entity is stored directly in
        // state CREATED, without running create.
        entity.setValue("no");
        entity.setState("CREATED");
        entity = WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(entity, new MethodExecutionContext(adminId));
        StateMachineManagerRemote stateMachines = WebdpContainer.remote("StateMachineManagerBean");

        // approve is reported disabled by its precondition, while "modify", which has none here,
        // stays enabled on the same entity.
        assertFalse(stateMachines.isTransitionEnabledOnEntity("approve", ENTITY, entity.getId(), null, new RuleFiringContextImpl(adminId)));
        assertTrue(stateMachines.isTransitionEnabledOnEntity("modify", ENTITY, entity.getId(), null, new RuleFiringContextImpl(adminId)));
        try {
            run(entity, "approve", adminId);
            fail("precondition false, yet the transition started");
        } catch (Exception expected) {
            // The failure is recognized only by "Precondition" appearing in the exception text;
            // the message shows that text when the check fails.
            assertTrue(String.valueOf(expected), String.valueOf(expected).contains("Precondition"));
        }
    }

    @Test
    public void decisionNodeRuleChoosesTheTargetState() throws Exception {
        Long adminId = storedStateMachine();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        UserAuthorizationEntity ok = new UserAuthorizationEntity();
        ok.setValue("ok");
        ok.setState("CREATED");
        ok = crud.save(ok, new MethodExecutionContext(adminId));
        UserAuthorizationEntity no = new UserAuthorizationEntity();
        no.setValue("no");
        no.setState("CREATED");
        no = crud.save(no, new MethodExecutionContext(adminId));

        // Route ends on the transition the decision node picked: for "ok" the finished instance is
        // "routeApproved" and the state is APPROVED.
        assertEquals("routeApproved", run(ok, "route", adminId).getTransitionId());
        assertEquals("APPROVED", crud.find(UserAuthorizationEntity.class, ok.getId()).getState());
        // For "no" the rule yields CREATED, so "routeBack" returns the entity to its start state.
        assertEquals("routeBack", run(no, "route", adminId).getTransitionId());
        assertEquals("CREATED", crud.find(UserAuthorizationEntity.class, no.getId()).getState());
    }

    @Test
    public void autoTransitionFollowsWhenItsPreconditionHolds() throws Exception {
        Long adminId = storedStateMachine();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        UserAuthorizationEntity ok = new UserAuthorizationEntity();
        ok.setValue("ok");
        ok.setState("CREATED");
        ok = crud.save(ok, new MethodExecutionContext(adminId));
        UserAuthorizationEntity no = new UserAuthorizationEntity();
        no.setValue("no");
        no.setState("CREATED");
        no = crud.save(no, new MethodExecutionContext(adminId));

        // For "ok" the precondition holds on entering AUTO, so the finished instance is the auto
        // transition and the state is APPROVED.
        assertEquals("autoApprove", run(ok, "toAuto", adminId).getTransitionId());
        assertEquals("APPROVED", crud.find(UserAuthorizationEntity.class, ok.getId()).getState());
        // For "no" no auto transition fires; the instance stays "toAuto" and the entity rests in
        // AUTO.
        assertEquals("toAuto", run(no, "toAuto", adminId).getTransitionId());
        assertEquals("AUTO", crud.find(UserAuthorizationEntity.class, no.getId()).getState());
    }
}
