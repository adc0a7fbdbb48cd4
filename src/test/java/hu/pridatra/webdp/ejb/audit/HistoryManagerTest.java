/*
 * Tests entity history read through HistoryManagerBean. It saves and deletes a CommentEntity
 * through the CRUD bean, then reads back revision numbers, neighbouring revisions, past states,
 * availability and the revision in force at a date. Each remote save or delete is its own
 * transaction, so each one adds its own revision.
 */
package hu.pridatra.webdp.ejb.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.audit.HistoryManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;

import java.util.Arrays;
import java.util.Date;

import org.hibernate.envers.RevisionType;
import org.junit.Test;

/**
 * Entity history through Envers: each saving transaction of an @Audited entity is a revision.
 */
public class HistoryManagerTest {

    @Test
    public void everySaveIsARevisionThatCanBeReadBack() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        HistoryManagerRemote history = WebdpContainer.remote("HistoryManagerBean");
        CommentEntity comment = new CommentEntity();
        comment.setComment("first");
        comment.setState(DefaultStateMachine.Status.CREATED.name());
        comment = crud.save(comment, new MethodExecutionContext(User.SYSTEM_USER));
        // The revision of the first save is the starting point for the navigation checks below.
        Long first = history.getMostRecentRevisionForEntity(comment);
        // Taken after the first save and before the second, so the revision in force at this
        // moment is the first one.
        Date afterFirst = new Date();

        comment.setComment("second");
        comment = crud.save(comment, new MethodExecutionContext(User.SYSTEM_USER));
        Long second = history.getMostRecentRevisionForEntity(comment);

        // Two separate saves must produce distinct revision numbers.
        assertFalse(first.equals(second));
        // The revision after the first one is the second; the second has no successor, so the
        // lookup returns null.
        assertEquals(second, history.getNextRevisionForEntity(CommentEntity.class, comment.getId(), first));
        assertNull(history.getNextRevisionForEntity(CommentEntity.class, comment.getId(), second));
        // Reading each revision back yields the comment as it was at that save.
        assertEquals("first", ((CommentEntity) history.getEntityByRevisionNumber(CommentEntity.class, comment.getId(), first)).getComment());
        assertEquals("second", ((CommentEntity) history.getEntityByRevisionNumber(CommentEntity.class, comment.getId(), second)).getComment());
        // afterFirst lies between the two saves, so the date lookup resolves to the first
        // revision.
        assertEquals(first, history.getRevisionNumberByDate(afterFirst));
    }

    @Test
    public void aDeletedEntityIsNotAvailableAtItsDeletionRevisionWhichKeepsItsLastValues() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        HistoryManagerRemote history = WebdpContainer.remote("HistoryManagerBean");
        CommentEntity comment = new CommentEntity();
        comment.setComment("to delete");
        comment.setState(DefaultStateMachine.Status.CREATED.name());
        comment = crud.save(comment, new MethodExecutionContext(User.SYSTEM_USER));
        Long saved = history.getMostRecentRevisionForEntity(comment);

        crud.delete(comment, new MethodExecutionContext(User.SYSTEM_USER));
        // The delete adds one more revision, found here as the successor of the save revision.
        Long deleted = history.getNextRevisionForEntity(CommentEntity.class, comment.getId(), saved);

        // Availability is asked by descriptor id rather than by class; the entity exists at the
        // save revision and is absent at its deletion revision.
        assertTrue(history.isEntityAvailable("wdp/CommentEntity", comment.getId(), saved));
        assertFalse(history.isEntityAvailable("wdp/CommentEntity", comment.getId(), deleted));
        // the delete revision stores the values as the delete left them, the deleted flag included
        Object[] last = crud.runJPQLQueryWithSingleResult("select e.comment, e.deleted from " + CommentEntity.class.getName()
                + "_AUD e where e.id.id = ?1 and e.REVTYPE = ?2", comment.getId(), RevisionType.DEL);
        // Arrays.asList makes the compared values lists, so assertEquals checks them element by
        // element. The query reaches the audit entity as the class name plus _AUD and the entity
        // id through the composite key e.id.id.
        assertEquals(Arrays.asList("to delete", true), Arrays.asList(last));
    }
}
