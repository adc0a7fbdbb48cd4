package hu.pridatra.webdp.ejb.audit;

import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.envers.boot.internal.EnversIntegrator;
import org.hibernate.envers.event.spi.EnversListenerDuplicationStrategy;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.internal.CoreLogging;
import org.hibernate.internal.CoreMessageLogger;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Unlike the stock Envers integrator, this only registers the listener duplication strategy and
 * adds no audit listeners itself.
 */
public class WebdpEnversIntegrator extends EnversIntegrator {

	private static final CoreMessageLogger LOG = CoreLogging.messageLogger(WebdpEnversIntegrator.class);
	
	public static final String AUTO_REGISTER = "hibernate.listeners.envers.autoRegister";
	
	/**
	 * Static, so it holds the value read by the last session factory integrated in this class
	 * loader.
	 */
	private static boolean autoRegister;
	
	 /**
     * {@inheritDoc}
     */
    @Override
    public void integrate(
            Metadata metadata,
            SessionFactoryImplementor sessionFactory,
            SessionFactoryServiceRegistry serviceRegistry) {
        // Defaults to true when the property is not set.
        autoRegister = ConfigurationHelper.getBoolean( AUTO_REGISTER, sessionFactory.getProperties(), true );
        if ( ! autoRegister ) {
            LOG.debug( "Skipping WebdpEnversIntegrator" );
            return;
        }

        final EventListenerRegistry listenerRegistry =  serviceRegistry.getService( EventListenerRegistry.class );
        // Registers Envers' duplication strategy, so the registry recognises listeners that
        // duplicate already-registered Envers listeners.
        listenerRegistry.addDuplicationStrategy( EnversListenerDuplicationStrategy.INSTANCE );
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
