/*
 * Reads the auto-registration flag from the session factory properties, defaulting to true, and
 * keeps it in a static field that isAutoRegister reports. With the flag off, nothing is
 * registered; otherwise two duplication strategies are added to the listener registry before the
 * custom post-delete listener is appended.
 */
package hu.pridatra.webdp.ejb.audit;

import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.envers.boot.internal.EnversIntegrator;
import org.hibernate.envers.boot.internal.EnversService;
import org.hibernate.envers.event.spi.EnversListenerDuplicationStrategy;
import org.hibernate.envers.event.spi.EnversPostDeleteEventListenerImpl;
import org.hibernate.event.service.spi.DuplicationStrategy;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.CoreLogging;
import org.hibernate.internal.CoreMessageLogger;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Runs before the stock Envers integrator (its service file comes first on the class path) and
 * registers WebdpEnversPostDeleteEventListener, which then keeps Envers' own post-delete listener
 * out; the stock integrator adds the other audit listeners.
 */
public class WebdpEnversIntegrator extends EnversIntegrator {

	private static final CoreMessageLogger LOG = CoreLogging.messageLogger(WebdpEnversIntegrator.class);
	
	public static final String AUTO_REGISTER = "hibernate.listeners.envers.autoRegister";
	
	private static boolean autoRegister;
	
	 /**
     * {@inheritDoc}
     */
    @Override
    public void integrate(
            Metadata metadata,
            SessionFactoryImplementor sessionFactory,
            SessionFactoryServiceRegistry serviceRegistry) {
        // Static, so with several session factories it holds the value from the last integrate
        // call.
        autoRegister = ConfigurationHelper.getBoolean( AUTO_REGISTER, sessionFactory.getProperties(), true );
        if ( ! autoRegister ) {
            LOG.debug( "Skipping WebdpEnversIntegrator" );
            return;
        }

        final EventListenerRegistry listenerRegistry =  serviceRegistry.getService( EventListenerRegistry.class );
        // Envers' own strategy for repeated Envers listeners, added next to the custom one below.
        listenerRegistry.addDuplicationStrategy( EnversListenerDuplicationStrategy.INSTANCE );
        listenerRegistry.addDuplicationStrategy( new DuplicationStrategy() {
            // listener is the one being added and original one already registered; a match keeps
            // the registered custom listener and drops the incoming Envers one.
            public boolean areMatch(Object listener, Object original) {
                return listener instanceof EnversPostDeleteEventListenerImpl && original instanceof WebdpEnversPostDeleteEventListener;
            }
            public Action getAction() {
                return Action.KEEP_ORIGINAL;
            }
        } );
        listenerRegistry.appendListeners( EventType.POST_DELETE,
                new WebdpEnversPostDeleteEventListener( serviceRegistry.getService( EnversService.class ) ) );
    }

    /**
     * Is auto-registration of envers listeners desired?
     * 
     * @return whether envers listeners are auto-registered
     */
    public static boolean isAutoRegister() {
        return autoRegister;
    }	
	
}
