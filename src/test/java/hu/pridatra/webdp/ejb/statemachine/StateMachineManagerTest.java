package hu.pridatra.webdp.ejb.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;

import org.junit.Test;

public class StateMachineManagerTest {

    private static final String COMMENT = "wdp/CommentEntity";

    @Test
    public void createTransitionSavesTheEntityInItsTargetState() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        StateMachineManagerRemote stateMachines = WebdpContainer.remote("StateMachineManagerBean");
        CommentEntity comment = new CommentEntity();
        comment.setBusinessEntityDescriptorId(COMMENT);
        comment.setComment("j39");
        TransitionExecutionContext ctx = new TransitionExecutionContext(adminId);
        ctx.setBusinessEntityDescriptorId(COMMENT);
        ctx.setTransitionId("create");

        StateMachineTransitionInstance instance = stateMachines.startTransition(comment, null, "create", ctx, false);
        instance = stateMachines.finishTransition(instance, ctx);

        CommentEntity saved = (CommentEntity) instance.getEntity();
        assertNotNull(saved.getId());
        CommentEntity stored = WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").find(CommentEntity.class, saved.getId());
        assertEquals("CREATED", stored.getState());
    }
}
