/*
 * Tests how events on comment entities behave through the event entity manager, with the admin
 * user as the acting user. An event in STATE_CREATED counts as in progress for its main entity,
 * and saving it as STATE_APPROVED closes it and records a closing revision number. An open event
 * holds modified data as XML, so the changed comment can be read beside the stored one, which
 * stays unchanged. Queries run with an event id in the data source context see entities as they
 * were when the event closed. Each test saves a descriptor through commentEventDescriptor and, in
 * finally, deletes its event before deleting the descriptors.
 */
package hu.pridatra.webdp.ejb.evententity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManagerRemote;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.api.evententity.EventEntityManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.event.EventEntityConstants;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EventEntityManagerTest {

    /**
     * The comment descriptor id serves both as the owner of each event descriptor and as the main
     * entity descriptor of each event.
     */
    private static final String COMMENT = "wdp/CommentEntity";

    /** A direct event descriptor of comments, saved. */
    private static EventDescriptor commentEventDescriptor(String name, MethodExecutionContext ctx) throws Exception {
        BusinessEntityManagerRemote descriptors = WebdpContainer.remote("BusinessEntityManagerBean");
        EventDescriptor eventDescriptor = new EventDescriptor();
        eventDescriptor.setReferenceName(name);
        eventDescriptor.setDisplayNameUniv(name);
        eventDescriptor.setBusinessEntityDescriptor(descriptors.getBusinessEntityById(COMMENT));
        // The events themselves are stored under the wdp/EventEntity descriptor.
        eventDescriptor.setEventBusinessEntityDescriptor(descriptors.getBusinessEntityById("wdp/EventEntity"));
        eventDescriptor.setType(EventDescriptor.EventType.DIRECT);
        // The saved descriptor is returned, and each test attaches its events to that descriptor.
        return WebdpContainer.<EventEntityManagerRemote> remote("EventEntityManagerBean").saveEventDescriptor(eventDescriptor, ctx);
    }

    @Test
    public void eventIsInProgressUntilItIsClosed() throws Exception {
        WebdpContainer.initialized();
        // The admin's id is used as the acting user in every context of the test.
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        EventEntityManagerRemote events = WebdpContainer.remote("EventEntityManagerBean");
        // The comment is saved with no content; only its generated id is needed for the reference.
        CommentEntity comment = crud.save(new CommentEntity(), ctx);
        // The reference pairs the comment descriptor id with the comment's id, and the in-progress
        // checks are made through it.
        BusinessEntityHolderReference<Long> ref = new BusinessEntityHolderReference<>(COMMENT, comment.getId());
        assertFalse(events.hasInProgressEvent(ref));
        EventDescriptor eventDescriptor = commentEventDescriptor("event", ctx);
        EventEntity event = new EventEntity();
        try {
            event.setMainEntityDescrId(COMMENT);
            // The main entity id is stored as a string, so the Long id is converted here.
            event.setMainEntityId(comment.getId().toString());
            event.setEventDescriptor(eventDescriptor);
            event.setState(EventEntityConstants.STATE_CREATED);
            event = events.saveEventEntity(event, ctx);

            assertTrue(events.hasInProgressEvent(ref));
            assertFalse(events.isClosedEvent(event.getId()));

            // Saving the same event again in STATE_APPROVED closes it, and after that it no longer
            // counts as in progress.
            event.setState(EventEntityConstants.STATE_APPROVED);
            event = events.saveEventEntity(event, ctx);

            assertTrue(events.isClosedEvent(event.getId()));
            assertNotNull(events.getClosedEventRevisionNumber(event.getId()));
            assertFalse(events.hasInProgressEvent(ref));
        } finally {
            // The id stays null if the save failed, and then there is no event to delete.
            if (event.getId() != null) {
                crud.delete(event, ctx);
            }
            // This runs after the event is gone, because deleting a descriptor that still has
            // events is refused.
            events.deleteEventDescriptorsByDescriptor(COMMENT, ctx);
        }
    }

    @Test
    public void openEventShowsItsChangesBesideTheUnchangedOriginal() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        EventEntityManagerRemote events = WebdpContainer.remote("EventEntityManagerBean");
        CommentEntity comment = new CommentEntity();
        comment.setComment("old");
        comment = crud.save(comment, ctx);
        // A separately loaded copy is changed, so the saved comment object keeps "old" for the
        // modified data below.
        CommentEntity changed = crud.find(CommentEntity.class, comment.getId());
        changed.setComment("new");
        EventDescriptor eventDescriptor = commentEventDescriptor("eventb", ctx);
        EventEntity event = new EventEntity();
        try {
            event.setMainEntityDescrId(COMMENT);
            event.setMainEntityId(comment.getId().toString());
            event.setEventDescriptor(eventDescriptor);
            event.setState(EventEntityConstants.STATE_CREATED);
            // The event is marked as started by the "modify" transition.
            event.setEventStarterTransition("modify");
            // The difference between the original and the changed comment is stored on the event
            // as XML, and the comment itself is not saved.
            event.setModifiedDataXml(EntityUtils.toXml(events.createModifiedData(comment, changed, new EntityInfo(), null)));
            event = events.saveEventEntity(event, ctx);

            // In the pair, the first element is the stored entity and the second is that entity
            // with the event's changes applied. The null arguments leave the optional lookups
            // unset.
            Pair<BusinessEntityHolder<?>, EventBasedEntityWithInfo<?>> entities = events.findOriginalAndEventBasedEntity(
                    new DataSourceContext(adminId, "hu"), COMMENT, comment.getId(), event.getId(), null, null, null, null, null, null, false);

            assertEquals("old", ((CommentEntity) entities.getFirst()).getComment());
            assertEquals("new", ((CommentEntity) entities.getSecond().getEntity()).getComment());
            // Reading the comment straight from storage still gives "old", because the change
            // exists only inside the event.
            assertEquals("old", crud.find(CommentEntity.class, comment.getId()).getComment());
            // looked up without an entity id: the event's main entity, with its changes
            assertEquals("new", ((CommentEntity) events.findAssociatedEntity(event.getId(), null, null, null).getEntity()).getComment());
        } finally {
            if (event.getId() != null) {
                crud.delete(event, ctx);
            }
            events.deleteEventDescriptorsByDescriptor(COMMENT, ctx);
        }
    }

    @Test
    public void queriesInAClosedEventSeeTheEntitiesAsTheyWereAtClosing() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        MethodExecutionContext ctx = new MethodExecutionContext(adminId);
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        EventEntityManagerRemote events = WebdpContainer.remote("EventEntityManagerBean");
        // The unique key lets the filter below match only this comment.
        String key = "eventclosed-" + System.nanoTime();
        CommentEntity comment = new CommentEntity();
        comment.setEntityId(key);
        comment.setComment("at closing");
        // The descriptor is set so that the reference-name projection below has a value to return.
        comment.setBusinessEntityDescriptor(WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById(COMMENT));
        comment = crud.save(comment, ctx);
        EventDescriptor eventDescriptor = commentEventDescriptor("eventc", ctx);
        EventEntity event = new EventEntity();
        try {
            event.setMainEntityDescrId(COMMENT);
            event.setMainEntityId(comment.getId().toString());
            event.setEventDescriptor(eventDescriptor);
            // The event is saved directly as approved, so it is closed from the start.
            event.setState(EventEntityConstants.STATE_APPROVED);
            event = events.saveEventEntity(event, ctx);
            // This change is saved after the event closed, so the in-event query must not see it.
            comment.setComment("later");
            crud.save(comment, ctx);

            BusinessEntityDataSourceManagerRemote dataSource = WebdpContainer.remote("BusinessEntityDataSourceManagerBean");
            List<Filter> filters = Collections.<Filter> singletonList(new Compare.Equal("entityId", key));
            DataSourceContext inEvent = new DataSourceContext(adminId, "hu");
            // With the event id set on the context, the find, the count and the projection below
            // all read the state at closing.
            inEvent.setEventId(event.getId());
            List<CommentEntity> found = dataSource.find(COMMENT, filters, null, null, null, inEvent);

            assertEquals(1, found.size());
            assertEquals("at closing", found.get(0).getComment());
            // The count uses the same filters and context, so it must agree with the single row
            // found.
            assertEquals(1, dataSource.count("id", COMMENT, filters, null, null, inEvent));
            // The projection by the path businessEntityDescriptor.referenceName returns plain
            // values, asked here for rows 0 to 10.
            assertEquals(Collections.singletonList("CommentEntity"), dataSource.find(Collections.singletonList("businessEntityDescriptor.referenceName"),
                    COMMENT, filters, null, null, null, inEvent, 0, 10));
        } finally {
            if (event.getId() != null) {
                crud.delete(event, ctx);
            }
            events.deleteEventDescriptorsByDescriptor(COMMENT, ctx);
        }
    }
}
