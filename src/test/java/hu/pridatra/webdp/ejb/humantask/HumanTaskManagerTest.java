/*
 * Tests the lifecycle of human tasks started on a saved UserAuthorizationEntity in state APPROVED,
 * with the admin as the acting user. A started task is CREATED, and assigning it makes the admin
 * its owner and lists it in the task list and the task viewer. FINISH moves it to DONE, and
 * CANCEL_CREATED moves an unassigned task to CANCELLED; both then appear in the closed task list.
 * A CREATED task owned by another user is left out of the admin's task viewer.
 */
package hu.pridatra.webdp.ejb.humantask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.humantask.HumanTaskManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.statemachine.StateMachineManagerTest;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.authorization.UserAuthorizationEntity;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.workflow.TaskPriority;

import java.util.List;

import org.junit.Test;

public class HumanTaskManagerTest {

    /**
     * Scans the list for a task with the given id. An empty list gives false, and because equals
     * is called on id, id must not be null.
     */
    private static boolean listed(List<HumanTaskInstance> tasks, Long id) {
        for (HumanTaskInstance task : tasks) {
            if (id.equals(task.getId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startedTaskIsAssignedListedAndClosedByFinish() throws Exception {
        // Prepares the stored state machine and returns the admin's id, which is used as acting
        // user, assignee and list owner.
        Long adminId = StateMachineManagerTest.storedStateMachine();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);
        UserAuthorizationEntity entity = new UserAuthorizationEntity();
        entity.setState("APPROVED");
        entity = WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(entity, ctx);
        HumanTask definition = new HumanTask("review", "review", null, "APPROVED", null);
        definition.setFinishableByCreator(true);
        definition.setPriority(TaskPriority.LOW);
        HumanTaskManagerRemote tasks = WebdpContainer.remote("HumanTaskManagerBean");

        // A newly started task is in state CREATED.
        HumanTaskInstance task = tasks.start(definition, entity, ctx);
        assertEquals("CREATED", task.getState());
        // Assigning to the admin's id makes the admin the owner, which the login name check
        // confirms.
        task = tasks.assign(task, adminId, ctx);
        assertEquals("admin", task.getOwner().getLoginName());
        assertTrue(listed(tasks.getHumanTasksForTaskList(adminId, "hu"), task.getId()));
        assertTrue(tasks.isHumanTaskInTaskList(task.getId(), adminId, "hu"));
        assertTrue(listed(tasks.getHumanTasksForTaskViewerComponent(adminId, "hu"), task.getId()));

        // The finish call needs a transition context carrying the transition id FINISH, wrapped
        // into the method context.
        TransitionExecutionContext finish = new TransitionExecutionContext(adminId);
        finish.setTransitionId("FINISH");
        task = tasks.finish(task, new MethodExecutionContext(adminId, finish));
        assertEquals("DONE", task.getState());
        // A finished task moves to the closed task list.
        assertTrue(listed(tasks.getHumanTasksForClosedTaskList(adminId, "hu"), task.getId()));
    }

    @Test
    public void unassignedTaskIsOfferedAgainAndCancelClosesIt() throws Exception {
        Long adminId = StateMachineManagerTest.storedStateMachine();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);
        UserAuthorizationEntity entity = new UserAuthorizationEntity();
        entity.setState("APPROVED");
        entity = WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(entity, ctx);
        HumanTask definition = new HumanTask("review", "review", null, "APPROVED", null);
        definition.setFinishableByCreator(true);
        definition.setPriority(TaskPriority.LOW);
        HumanTaskManagerRemote tasks = WebdpContainer.remote("HumanTaskManagerBean");
        // The task is started and assigned in one step, so that unassigning below has an owner to
        // remove.
        HumanTaskInstance task = tasks.assign(tasks.start(definition, entity, ctx), adminId, ctx);

        task = tasks.unassign(task, ctx);
        // After unassigning, the variant of the task list called with Boolean.FALSE lists the task
        // again.
        assertTrue(listed(tasks.getHumanTasksForTaskList(adminId, "hu", Boolean.FALSE), task.getId()));

        TransitionExecutionContext cancel = new TransitionExecutionContext(adminId);
        // A created task is cancelled through the CANCEL_CREATED transition id.
        cancel.setTransitionId("CANCEL_CREATED");
        task = tasks.cancel(task, new MethodExecutionContext(adminId, cancel));
        assertEquals("CANCELLED", task.getState());
        // A cancelled task leaves the open task list and appears in the closed one.
        assertFalse(listed(tasks.getHumanTasksForTaskList(adminId, "hu"), task.getId()));
        assertTrue(listed(tasks.getHumanTasksForClosedTaskList(adminId, "hu"), task.getId()));
    }

    @Test
    public void taskViewerLeavesOutACreatedTaskOwnedByAnotherUser() throws Exception {
        Long adminId = StateMachineManagerTest.storedStateMachine();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        UserAuthorizationEntity entity = new UserAuthorizationEntity();
        entity.setState("APPROVED");
        entity = crud.save(entity, ctx);
        HumanTask definition = new HumanTask("review", "review", null, "APPROVED", null);
        definition.setFinishableByCreator(true);
        definition.setPriority(TaskPriority.LOW);
        HumanTaskManagerRemote tasks = WebdpContainer.remote("HumanTaskManagerBean");
        HumanTaskInstance task = tasks.start(definition, entity, ctx);
        // The owner is replaced by a different user and saved through the CRUD manager without
        // assign, so the state stays CREATED.
        task.setOwner(TestUsers.create("review-other-owner", "Pw-12345", true));
        task = crud.save(task, ctx);
        assertEquals("CREATED", task.getState());

        // The admin's task viewer does not list a CREATED task owned by someone else.
        assertFalse(listed(tasks.getHumanTasksForTaskViewerComponent(adminId, "hu"), task.getId()));
    }
}
