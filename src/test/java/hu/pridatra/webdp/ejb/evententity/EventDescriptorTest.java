package hu.pridatra.webdp.ejb.evententity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.evententity.EventEntityManagerRemote;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.user.User;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventDescriptorTest {

    private static EventEntityManagerRemote events;
    private static BusinessEntityManagerRemote entities;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        events = WebdpContainer.remote("EventEntityManagerBean");
        entities = WebdpContainer.remote("BusinessEntityManagerBean");
    }

    @Test
    public void savedDescriptorMarksItsEntityAsHavingEvents() throws Exception {
        String owner = "wdp/SpreadsheetTemplate";
        assertFalse(events.hasEventDescriptor(owner));

        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setReferenceName("ev" + System.nanoTime());
        descriptor.setDisplayNameUniv("ev");
        descriptor.setBusinessEntityDescriptor(entities.getBusinessEntityById(owner));
        descriptor.setType(EventDescriptor.EventType.DIRECT);
        EventDescriptor saved = events.saveEventDescriptor(descriptor, new MethodExecutionContext(User.SYSTEM_USER));

        assertEquals(owner + "/event/" + descriptor.getReferenceName(), saved.getId());
        assertTrue(events.hasEventDescriptor(owner));
        assertEquals(saved.getId(), events.findEventDescriptor(saved.getId()).getId());

        events.deleteEventDescriptorsByDescriptor(owner, new MethodExecutionContext(User.SYSTEM_USER));
        assertFalse(events.hasEventDescriptor(owner));
    }

    @Test
    public void eventEntityIsTheRootEventDescriptor() throws Exception {
        assertEquals("wdp/EventEntity", events.getRootEventEntityDescriptor().getId());
        assertTrue(events.isEventEntityDescriptor("wdp/EventEntity"));
        assertFalse(events.isEventEntityDescriptor("wdp/CodeBase"));
    }
}
