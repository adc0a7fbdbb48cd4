package hu.pridatra.webdp.api.evententity;

/**
 * The EventEntityManager EJB3 interface.
 */
public interface EventEntityManager extends EventEntityManagerRemote {

}
