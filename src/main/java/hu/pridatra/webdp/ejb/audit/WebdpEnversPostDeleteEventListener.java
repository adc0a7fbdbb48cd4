/*
 * Overwrites the event's deleted-state array with the entity's current property values, then lets
 * the Envers listener record the deletion from that array.
 */
package hu.pridatra.webdp.ejb.audit;

import org.hibernate.envers.boot.internal.EnversService;
import org.hibernate.envers.event.spi.EnversPostDeleteEventListenerImpl;
import org.hibernate.event.spi.PostDeleteEvent;

@SuppressWarnings("rawtypes")	
public class WebdpEnversPostDeleteEventListener extends EnversPostDeleteEventListenerImpl {

	private static final long serialVersionUID = 1L;

	public WebdpEnversPostDeleteEventListener(EnversService enversService) {
		super(enversService);
	}

	@Override
	public void onPostDelete(PostDeleteEvent event) {
        // Copied in place, so Envers reads the values held by the entity object at delete time.
        Object[] currentState = event.getPersister().getPropertyValues( event.getEntity() );
        Object[] deletedState = event.getDeletedState();
        for ( int i = 0; i < currentState.length; i++ ) {
            deletedState[i] = currentState[i];
        }
		super.onPostDelete(event);
	}
	
}
