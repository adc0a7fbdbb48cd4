/*
 * Exercises the generic CRUD bean through its remote interface: save, find and delete with audit
 * rows, batch saving across flush intervals, and search by a filter expression with ordering. Each
 * test initializes the container itself and builds its context from the admin user's id, so saved
 * rows carry "admin" as their user. Entity ids are built with System.nanoTime(), so counts and
 * queries only see rows made by the current test run.
 */
package hu.pridatra.webdp.ejb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Operator;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.filter.OrderBy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CrudManagerTest {

    @Test
    public void saveSetsIdAndUserAndDeleteLeavesAnAuditRow() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        // The context holds the admin id, which is why the create user read back below is "admin".
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);

        CommentEntity comment = new CommentEntity();
        comment.setEntityId("crud-" + System.nanoTime());
        comment.setComment("first");
        comment = crud.save(comment, ctx);

        assertNotNull(comment.getId());
        assertEquals("admin", comment.getCreateUser());
        CommentEntity stored = crud.find(CommentEntity.class, comment.getId());
        assertEquals("first", stored.getComment());

        crud.delete(stored, ctx);
        assertNull(crud.find(CommentEntity.class, comment.getId()));
        // Reads the audit table straight from SQL, ordered by revision, so the first row is the
        // insert and the second the delete.
        List<Object[]> revisions = crud.runSQLQuery("select REVTYPE, last_user from wdp_comment_AUD where id = ? order by REV", comment.getId());
        assertEquals(2, revisions.size());
        // In Hibernate Envers REVTYPE 2 marks a deletion, so the second audit row has to be the
        // delete.
        assertEquals(2, ((Number) revisions.get(1)[0]).intValue());
    }

    @Test
    public void saveBatchStoresEveryEntityAcrossFlushIntervals() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        String key = "crudbatch-" + System.nanoTime();
        List<CommentEntity> comments = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            CommentEntity comment = new CommentEntity();
            comment.setEntityId(key);
            comments.add(comment);
        }

        // A flush interval of two with five entities makes the batch cross several flush points
        // and end on a partial one, and the count below checks that none of the five is lost.
        System.setProperty("application_batchSave_flushInterval", "2");
        try {
            crud.saveBatch(comments, new MethodExecutionContext(adminId));
        } finally {
            // Cleared in finally so the small interval does not leak into other tests running in
            // the same JVM.
            System.clearProperty("application_batchSave_flushInterval");
        }

        assertEquals(5, crud.runJPQLQuery("select c from CommentEntity c where c.entityId = ?1", CommentEntity.class, key).size());
    }

    @Test
    public void findByExpressionFiltersAndOrders() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        MethodExecutionContext ctx = new MethodExecutionContext(WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId());
        String key = "crudexpr-" + System.nanoTime();
        // "b" is saved before "a", so a result starting with "a" can only come from the ordering,
        // not from insertion order.
        for (String text : new String[] {"b", "a"}) {
            CommentEntity comment = new CommentEntity();
            comment.setEntityId(key);
            comment.setComment(text);
            crud.save(comment, ctx);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);

        // Filters on entityId equal to the "key" parameter, bound through the params map, and
        // orders by comment; the null and false arguments leave the other options unused.
        List<CommentEntity> found = crud.findByExpression(CommentEntity.class,
                new OperationExpression(new FieldExpression("entityId"), new ParameterExpression("key"), Operator.EQUAL),
                null, params, null, Collections.singletonList(new OrderBy("comment")), null, false);

        assertEquals(2, found.size());
        assertEquals("a", found.get(0).getComment());
    }
}
