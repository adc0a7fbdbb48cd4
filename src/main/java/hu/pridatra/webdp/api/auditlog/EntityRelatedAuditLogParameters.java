package hu.pridatra.webdp.api.auditlog;

/**
 * Parameter holder for AuditLogManager. A BasicAuditLogParameters with some additional id's.
 */
public interface EntityRelatedAuditLogParameters extends BasicAuditLogParameters{
	
	/**
	 * The only setter here; the other ids are read-only through this interface.
	 */
	public void setEntityId(String entityId);

	public String getEntityId();
	
	public String getBusinessEntityDescriptorId();

	public String getTransitionId();
	
	public String getSystemId();
	
	public String getStateMachineId();
	
}
