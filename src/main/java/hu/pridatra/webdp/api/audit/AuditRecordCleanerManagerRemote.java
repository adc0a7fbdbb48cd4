package hu.pridatra.webdp.api.audit;

import java.util.List;

import javax.ejb.Local;

/**
 * EJB interface.
 * 
 * Manages audit record cleaning.
 * 
 * @see AuditRecordCleanerManager
 */
@Local
public interface AuditRecordCleanerManagerRemote {

	/**
	 * Deletes old audit records; the returned strings are produced by the implementation.
	 */
	public List<String> deleteOldAuditRecords();

}
