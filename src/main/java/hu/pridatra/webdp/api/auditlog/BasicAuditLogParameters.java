package hu.pridatra.webdp.api.auditlog;

import java.io.Serializable;

/**
 * Basic parameter holder for AuditLogManager. Use the ideal subtype, depending on the event type.
 */
public interface BasicAuditLogParameters extends Serializable {
	
	/**
	 * Implementations are Serializable, so any fields they add must stay serializable.
	 */
	public String getWorkstationIpAddress();
	
	public String getServerIpAddress();
	
	public Long getUserId();
	
}
