/*
 * Tests the generic data source beans against comments and code bases. It covers paged and ordered
 * find, count, count over a to-many join, sum, max and min aggregates, and the history data source
 * reading an entity as of a revision. Comments are saved as the admin user under a unique entityId
 * key, so the filters match only the rows the current test created. The history test reads
 * revision numbers straight from the audit table and passes them to the history bean.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManagerRemote;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.datasource.HistoryBusinessEntityDataSourceManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.codelist.CodeListManagerTest;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BusinessEntityDataSourceTest {

    private static final String COMMENT = "wdp/CommentEntity";

    /**
     * Saves through the CRUD bean in the context of the given user id. It returns the saved
     * entity, whose id the tests use afterwards.
     */
    private static CommentEntity saveComment(CrudManagerRemote crud, Long userId, String key, String text) {
        CommentEntity comment = new CommentEntity();
        comment.setEntityId(key);
        comment.setComment(text);
        return crud.save(comment, new MethodExecutionContext(userId));
    }

    @Test
    public void findPagesAndCountsTheFilteredRows() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        String key = "source-" + System.nanoTime();
        saveComment(crud, adminId, key, "a");
        saveComment(crud, adminId, key, "b");
        saveComment(crud, adminId, key, "c");

        BusinessEntityDataSourceManagerRemote dataSource = WebdpContainer.remote("BusinessEntityDataSourceManagerBean");
        List<Filter> filters = Collections.<Filter> singletonList(new Compare.Equal("entityId", key));
        DataSourceContext ctx = new DataSourceContext(adminId, "hu");
        // Ordering by comment gives a, b, c. Skipping one row and taking two yields b and c, so
        // the first element is "b".
        List<CommentEntity> page = dataSource.find(COMMENT, filters, null, Collections.singletonList(new OrderBy("comment")), null, ctx, 1, 2);

        assertEquals(2, page.size());
        assertEquals("b", page.get(0).getComment());
        // Count ignores paging, so it reports all three filtered rows.
        assertEquals(3, dataSource.count("id", COMMENT, filters, null, null, ctx));
    }

    @Test
    public void countWithAToManyJoinCountsEachEntityOnce() throws Exception {
        // A code base with three elements comes from the helper of CodeListManagerTest.
        CodeBase codeBase = CodeListManagerTest.codeBase("sourcejoin" + System.nanoTime(), "A", "B", "C");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();

        BusinessEntityDataSourceManagerRemote dataSource = WebdpContainer.remote("BusinessEntityDataSourceManagerBean");
        List<Filter> filters = Collections.<Filter> singletonList(new Compare.Equal("id", codeBase.getId()));
        // A left join over codeElements produces three joined rows for the one code base, one per
        // element.
        List<Join> joins = Collections.singletonList(new Join("codeElements", Join.JoinType.LEFT, false));

        // The count must still be 1, so each code base is counted once and not once per joined
        // element.
        assertEquals(1, dataSource.count(null, "wdp/CodeBase", filters, null, joins, new DataSourceContext(adminId, "hu")));
    }

    @Test
    public void historyFindByIdGivesTheEntityAsOfARevision() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        CommentEntity comment = saveComment(crud, adminId, "source-" + System.nanoTime(), "old");
        comment.setComment("new");
        crud.save(comment, new MethodExecutionContext(adminId));
        // Reads the audit rows of the comment by SQL in revision order. The first row is the
        // insert with "old" and the second is the update to "new".
        List<Object[]> revisions = crud.runSQLQuery("select REV, comment_text from wdp_comment_AUD where id = ? order by REV", comment.getId());

        HistoryBusinessEntityDataSourceManagerRemote history = WebdpContainer.remote("HistoryBusinessEntityDataSourceManagerBean");
        DataSourceContext ctx = new DataSourceContext(adminId, "hu");
        Map<String, Object> params = new HashMap<>();
        // The primary filter carries the entity id as the "_entity_id" parameter, with null as the
        // first element of the pair.
        params.put("_entity_id", comment.getId());
        ctx.setPrimaryFilter(new Pair<>(null, params));
        // Passing the first revision number returns the entity as it stood then, with the comment
        // "old".
        CommentEntity first = history.findById(COMMENT, null, ctx, ((Number) revisions.get(0)[0]).longValue(), null);

        assertEquals("old", first.getComment());
        // Both revisions of the entity are counted and found.
        assertEquals(2, history.count(null, COMMENT, null, null, null, ctx));
        assertEquals(2, history.find(COMMENT, null, null, null, null, ctx).size());
    }

    @Test
    public void aggregatesRunOverTheFilteredRows() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        String key = "sourcesum-" + System.nanoTime();
        long first = saveComment(crud, adminId, key, "a").getId();
        long second = saveComment(crud, adminId, key, "b").getId();

        BusinessEntityDataSourceManagerRemote dataSource = WebdpContainer.remote("BusinessEntityDataSourceManagerBean");
        List<Filter> filters = Collections.<Filter> singletonList(new Compare.Equal("entityId", key));
        DataSourceContext ctx = new DataSourceContext(adminId, "hu");

        // For ids first and second, the sum equals first + second. Max must return the later-saved
        // id and min the earlier one.
        assertEquals(first + second, dataSource.sum("id", COMMENT, filters, null, null, ctx).longValue());
        assertEquals(second, ((Number) dataSource.max("id", COMMENT, filters, null, null, ctx)).longValue());
        assertEquals(first, ((Number) dataSource.min("id", COMMENT, filters, null, null, ctx)).longValue());
    }
}
