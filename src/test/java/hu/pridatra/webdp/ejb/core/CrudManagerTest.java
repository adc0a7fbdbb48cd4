package hu.pridatra.webdp.ejb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CrudManagerTest {

    @Test
    public void saveSetsIdAndUserAndDeleteLeavesAnAuditRow() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);

        CommentEntity comment = new CommentEntity();
        comment.setEntityId("j34-" + System.nanoTime());
        comment.setComment("first");
        comment = crud.save(comment, ctx);

        assertNotNull(comment.getId());
        assertEquals("admin", comment.getCreateUser());
        CommentEntity stored = crud.find(CommentEntity.class, comment.getId());
        assertEquals("first", stored.getComment());

        crud.delete(stored, ctx);
        assertNull(crud.find(CommentEntity.class, comment.getId()));
        List<Object[]> revisions = crud.runSQLQuery("select REVTYPE, last_user from wdp_comment_AUD where id = ? order by REV", comment.getId());
        assertEquals(2, revisions.size());
        assertEquals(2, ((Number) revisions.get(1)[0]).intValue());
    }

    @Test
    public void saveBatchStoresEveryEntityAcrossFlushIntervals() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        String key = "j34batch-" + System.nanoTime();
        List<CommentEntity> comments = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            CommentEntity comment = new CommentEntity();
            comment.setEntityId(key);
            comments.add(comment);
        }

        System.setProperty("application_batchSave_flushInterval", "2");
        try {
            crud.saveBatch(comments, new MethodExecutionContext(adminId));
        } finally {
            System.clearProperty("application_batchSave_flushInterval");
        }

        assertEquals(5, crud.runJPQLQuery("select c from CommentEntity c where c.entityId = ?1", CommentEntity.class, key).size());
    }
}
