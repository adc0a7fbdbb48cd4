package hu.pridatra.webdp.api.audit;

import javax.ejb.Local;

/**
 * EJB interface.
 * <p/>
 * Manages audit record cleaning.
 * 
 * @see AuditRecordCleanerManagerRemote
 */
@Local
public interface AuditRecordCleanerManager extends AuditRecordCleanerManagerRemote {

}
