package hu.pridatra.webdp.api.auditlog;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.AuditLog;
import hu.pridatra.webdp.model.common.AuditLogEventType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.util.Pair;

/**
 * AuditLogManager API.
 */
public interface AuditLogManagerRemote {

	/**
	 * Saves audit log item.
	 */
	public AuditLog save(AuditLog auditLog, MethodExecutionContext context); 
	
	/**
	 * Logs a login event.
	 */
	public void logLoginEvent(BasicAuditLogParameters params);
	
	/**
	 * Logs a logout event.
	 */
	public void logLogoutEvent(BasicAuditLogParameters params);
	
	/**
	 * Logs a transition started event.
	 */
	public void logTransitionStartedEvent(EntityRelatedAuditLogParameters params);
	
	/**
	 * Logs a transition finished event.
	 */
	public void logTransitionFinishedEvent(EntityRelatedAuditLogParameters params, boolean success);
	
	/**
	 * Logs an entity viewed event.
	 */
	public void logEntityViewedEvent(EntityRelatedAuditLogParameters params, Long revisionNumber);
	
	/**
	 * Returns two audited entity revisions tied to the given audit log entry, paired so they can
	 * be compared.
	 */
	public <T extends AuditedEntity<?>> Pair<T, T> getHistoryRecordsToCompare(AuditLog auditLog);
	
	/**
	 * Builds an audit log entry from the parameters and event type, then saves it; success records
	 * the outcome.
	 */
	public void createAndSaveAuditLog(EntityRelatedAuditLogParameters params, AuditLogEventType eventType, boolean success);
}
