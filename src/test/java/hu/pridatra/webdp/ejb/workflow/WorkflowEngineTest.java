/*
 * Checks that a state-machine transition on a workflow-enabled entity starts a process on the
 * external workflow engine, and that a logical rule can then ask whether that process runs for an
 * entity. The entity's descriptor is marked as a workflow entity, and the engine type is set to
 * EXTERNAL, only around the transition. The finally block resets both, so later tests see the
 * usual setup even if the transition throws. Afterwards the process variables are read back, and
 * the rule is fired for the started entity and for a fresh one.
 */
package hu.pridatra.webdp.ejb.workflow;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutorRemote;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManagerRemote;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.statemachine.StateMachineManagerTest;
import hu.pridatra.webdp.model.authorization.UserAuthorizationEntity;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.workflow.WorkflowType;

import java.util.Map;

import org.junit.Test;

public class WorkflowEngineTest {

    /**
     * Writes the workflowEntity flag of the StateMachineManagerTest entity's descriptor straight
     * to the database. It then reloads the business-entity caches, so that beans reading cached
     * descriptors see the change.
     */
    private static void workflowEntity(CrudManagerRemote crud, boolean on) throws Exception {
        crud.executeUpdate("update BusinessEntityDescriptor d set d.workflowEntity = ?1 where d.id = ?2", on, StateMachineManagerTest.ENTITY);
        WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").loadCaches();
    }

    @Test
    public void transitionStartsItsProcessOnTheExternalEngineAndRulesSeeIt() throws Exception {
        Long adminId = StateMachineManagerTest.storedStateMachine();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        UserAuthorizationEntity entity = new UserAuthorizationEntity();
        entity.setState("CREATED");
        entity = crud.save(entity, ctx);

        String processInstanceId;
        // WorkflowUtils reads the workflow type once, when the class is first used
        WorkflowType workflowType = WorkflowUtils.workflowType;
        try {
            workflowEntity(crud, true);
            System.setProperty("application_workflow_type", "EXTERNAL");
            WorkflowUtils.workflowType = WorkflowType.EXTERNAL;
            // The "startflow" transition starts the process; its instance id is kept for the
            // variable checks and is read before the settings are reset.
            processInstanceId = StateMachineManagerTest.run(entity, "startflow", adminId).getProcessInstanceId();
        } finally {
            System.clearProperty("application_workflow_type");
            WorkflowUtils.workflowType = workflowType;
            workflowEntity(crud, false);
        }

        Map<String, Object> variables = WebdpContainer.<WorkflowEngineManagerRemote> remote("WorkflowEngineManagerBean")
                .getAllVariablesByProcessInstance(processInstanceId, null);
        assertEquals(StateMachineManagerTest.ENTITY, variables.get("entityType"));
        assertEquals(entity.getId().toString(), variables.get("entityId"));
        assertEquals("admin", variables.get("processStarterUser"));

        // nanoTime makes the rule name differ on each run, so saveRule does not meet a rule of the
        // same name left by an earlier run.
        String name = "flowrunning" + System.nanoTime();
        RuleEntity rule = new RuleEntity(name, name, null, "workflow.isProcessRunning('flowproc', mainEntity)",
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById(StateMachineManagerTest.ENTITY));
        rule.setType(RuleType.LOGICAL);
        rule.setRunnable(true);
        WebdpContainer.<RuleDataManagerRemote> remote("RuleDataManagerBean").saveRule(rule, ctx);
        RuleExecutorRemote rules = WebdpContainer.remote("RuleExecutorBean");
        // The expression asks whether a 'flowproc' process runs for mainEntity. It must be true
        // for the entity whose transition started one, and false for a newly saved entity that has
        // none.
        assertEquals(Boolean.TRUE, rules.fireRule(name, crud.find(UserAuthorizationEntity.class, entity.getId()), new RuleFiringContextImpl(adminId)));
        assertEquals(Boolean.FALSE, rules.fireRule(name, crud.save(new UserAuthorizationEntity(), ctx), new RuleFiringContextImpl(adminId)));
    }
}
