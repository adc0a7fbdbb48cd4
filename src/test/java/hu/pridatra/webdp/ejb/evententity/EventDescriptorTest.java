/*
 * Tests an event entity manager running in the test container, using remotes that setUp looks up
 * once and every test then shares. Saving an event descriptor for an entity descriptor gives it an
 * id built from the owner's id, and the owner then reports that it has event descriptors. Deleting
 * by owner removes those descriptors, but it is refused with a ValidationException while an event
 * still references one of them. wdp/EventEntity is checked as the root event descriptor.
 */
package hu.pridatra.webdp.ejb.evententity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.evententity.EventEntityManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.api.exception.ValidationException;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventDescriptorTest {

    /**
     * Set once in setUp and shared by all tests in the class.
     */
    private static EventEntityManagerRemote events;
    private static BusinessEntityManagerRemote entities;

    @BeforeClass
    public static void setUp() throws Exception {
        // The container is brought up before any remote lookup, because the lookups below depend
        // on it.
        WebdpContainer.initialized();
        events = WebdpContainer.remote("EventEntityManagerBean");
        entities = WebdpContainer.remote("BusinessEntityManagerBean");
    }

    @Test
    public void savedDescriptorMarksItsEntityAsHavingEvents() throws Exception {
        // The owner must start with no event descriptors, so the later true result can only come
        // from the save below.
        String owner = "wdp/SpreadsheetTemplate";
        assertFalse(events.hasEventDescriptor(owner));

        EventDescriptor descriptor = new EventDescriptor();
        // The nanoTime suffix makes the reference name unique on each run.
        descriptor.setReferenceName("ev" + System.nanoTime());
        descriptor.setDisplayNameUniv("ev");
        descriptor.setBusinessEntityDescriptor(entities.getBusinessEntityById(owner));
        descriptor.setType(EventDescriptor.EventType.DIRECT);
        EventDescriptor saved = events.saveEventDescriptor(descriptor, new MethodExecutionContext(User.SYSTEM_USER));

        // The saved id is the owner id, then "/event/", then the reference name, for example
        // "wdp/SpreadsheetTemplate/event/ev123".
        assertEquals(owner + "/event/" + descriptor.getReferenceName(), saved.getId());
        assertTrue(events.hasEventDescriptor(owner));
        assertEquals(saved.getId(), events.findEventDescriptor(saved.getId()).getId());

        // Deleting by owner id also cleans up, and the false check that follows shows that no
        // descriptor of the owner is left.
        events.deleteEventDescriptorsByDescriptor(owner, new MethodExecutionContext(User.SYSTEM_USER));
        assertFalse(events.hasEventDescriptor(owner));
    }

    @Test
    public void eventEntityIsTheRootEventDescriptor() throws Exception {
        assertEquals("wdp/EventEntity", events.getRootEventEntityDescriptor().getId());
        assertTrue(events.isEventEntityDescriptor("wdp/EventEntity"));
        // wdp/CodeBase is an ordinary descriptor, which gives the false case next to the root.
        assertFalse(events.isEventEntityDescriptor("wdp/CodeBase"));
    }

    @Test
    public void descriptorWithEventsIsNotDeleted() throws Exception {
        String owner = "wdp/SpreadsheetContent";
        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setReferenceName("ev" + System.nanoTime());
        descriptor.setDisplayNameUniv("ev");
        descriptor.setBusinessEntityDescriptor(entities.getBusinessEntityById(owner));
        descriptor.setType(EventDescriptor.EventType.DIRECT);
        descriptor = events.saveEventDescriptor(descriptor, new MethodExecutionContext(User.SYSTEM_USER));
        EventEntity event = new EventEntity();
        event.setBusinessEntityDescriptorId("wdp/EventEntity");
        event.setEventDescriptor(descriptor);
        event.setMainEntityDescrId(owner);
        event.setMainEntityId("1");
        // Once this event is stored, the descriptor has an event that references it, and that is
        // what the deletion below must refuse.
        event = events.saveEventEntity(event, new MethodExecutionContext(User.SYSTEM_USER));

        try {
            events.deleteEventDescriptorsByDescriptor(owner, new MethodExecutionContext(User.SYSTEM_USER));
            fail("an event descriptor with events was deleted");
        } catch (ValidationException expected) {
            // After the refused deletion the descriptor can still be found under its id.
            assertEquals(descriptor.getId(), events.findEventDescriptor(descriptor.getId()).getId());
        } finally {
            // The event is deleted before the descriptors so that the final deletion by owner no
            // longer meets a referencing event.
            CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
            crud.delete(event, new MethodExecutionContext(User.SYSTEM_USER));
            events.deleteEventDescriptorsByDescriptor(owner, new MethodExecutionContext(User.SYSTEM_USER));
        }
    }
}
