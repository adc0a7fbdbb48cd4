/*
 * Checks what the page info and edit page managers return for wdp/CommentEntity to the admin user.
 * For a comment saved in state CREATED, the page info holds the entity and the transitions enabled
 * from that state. Asking without an entity offers only the initial create transition. The last
 * test saves a comment with its descriptor, loads it for editing with that relation named, and
 * reads the relation from the result.
 */
package hu.pridatra.webdp.ejb.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.pagecomponent.EditPageComponentManagerRemote;
import hu.pridatra.webdp.model.page.PageInfo;
import hu.pridatra.webdp.api.page.PageInfoManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;

import java.util.Collections;

import org.junit.Test;

public class PageInfoManagerTest {

    @Test
    public void pageInfoOfAStoredEntityOffersTheTransitionsOfItsState() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        CommentEntity comment = new CommentEntity();
        comment.setComment("pageinfo");
        // CREATED is the state whose outgoing transitions the test expects: modify and delete, but
        // not create.
        comment.setState("CREATED");
        comment = WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(comment, new MethodExecutionContext(adminId));

        // The entity id is passed as a string, and the two extra arguments are left null.
        PageInfo info = WebdpContainer.<PageInfoManagerRemote> remote("PageInfoManagerBean")
                .getPageInfo("wdp/CommentEntity", comment.getId().toString(), null, null, new RuleFiringContextImpl(adminId));

        assertEquals("pageinfo", ((CommentEntity) info.getEntity()).getComment());
        assertTrue(info.getEnabledTransitionIds().contains("modify"));
        assertTrue(info.getEnabledTransitionIds().contains("delete"));
        // Create is not offered once the entity exists in a state.
        assertFalse(info.getEnabledTransitionIds().contains("create"));
    }

    @Test
    public void pageInfoWithoutAnEntityOffersTheInitialTransition() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();

        PageInfo info = WebdpContainer.<PageInfoManagerRemote> remote("PageInfoManagerBean").getPageInfo("wdp/CommentEntity", new RuleFiringContextImpl(adminId));

        // The whole list must be exactly ["create"], with no other transition.
        assertEquals(Collections.singletonList("create"), info.getEnabledTransitionIds());
    }

    @Test
    public void editedEntityIsLoadedWithTheRelationsAsked() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        CommentEntity comment = new CommentEntity();
        comment.setComment("pageinfoedit");
        comment.setBusinessEntityDescriptor(WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CommentEntity"));
        comment = WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(comment, new MethodExecutionContext(adminId));

        // The singleton set names businessEntityDescriptor as the relation to load with the
        // entity. The context is the admin user with language code hu.
        CommentEntity edited = (CommentEntity) WebdpContainer.<EditPageComponentManagerRemote> remote("EditPageComponentManagerBean")
                .getEditedEntity(comment.getId(), "wdp/CommentEntity", new DataSourceContext(adminId, "hu"), Collections.singleton("businessEntityDescriptor"), null);

        assertEquals("pageinfoedit", edited.getComment());
        // Reading the descriptor id from the returned entity confirms that the relation came back
        // loaded.
        assertEquals("wdp/CommentEntity", edited.getBusinessEntityDescriptor().getId());
    }
}
