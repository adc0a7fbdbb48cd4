/*
 * Mutable holder for the user, network-address and entity, transition and state-machine
 * identifiers passed to AuditLogManager logging calls. It implements
 * EntityRelatedAuditLogParameters, and so also BasicAuditLogParameters, so one instance can serve
 * both login/logout calls and entity-related calls. It can be filled field by field, copied from
 * another holder, or seeded with only a user id. No getter validates or defaults anything, so
 * unset fields stay null.
 */
package hu.pridatra.webdp.api.auditlog;

import hu.pridatra.webdp.util.Assert;

/**
 * AuditLogParameters implementation.
 */
public class AuditLogParametersImpl implements EntityRelatedAuditLogParameters {
	
	private Long userId;
	private String workstationIpAddress;
	private String serverIpAddress;
	private String systemId;
	private String entityId;
	private String businessEntityDescriptorId;
	private String transitionId;
	private String stateMachineId;
	
	/** Default constructor. */
	public AuditLogParametersImpl() {
		
	}
	
	/** 
	 * Copy constructor. 
	 */
	public AuditLogParametersImpl(EntityRelatedAuditLogParameters params) {
		// Rejects a null source before any field is read; every field is an immutable Long or
		// String, so the copy shares no mutable state with the source.
		Assert.notNull(params, "params must be not null!");
		
		this.userId = params.getUserId();
		this.workstationIpAddress = params.getWorkstationIpAddress();
		this.serverIpAddress = params.getServerIpAddress();
		this.systemId = params.getSystemId();
		this.entityId = params.getEntityId();
		this.businessEntityDescriptorId = params.getBusinessEntityDescriptorId();
		this.transitionId = params.getTransitionId();
		this.stateMachineId = params.getStateMachineId();
	}
	
	/**
	 * Constructor.
	 */
	public AuditLogParametersImpl(Long userId) {
		// Only the user id is set here; every other field stays null until its setter is called.
		setUserId(userId);
	}
	
	@Override
	public String getWorkstationIpAddress() {
		return workstationIpAddress;
	}

	public void setWorkstationIpAddress(String workstationIpAddress) {
		this.workstationIpAddress = workstationIpAddress;
	}

	@Override
	public String getServerIpAddress() {
		return serverIpAddress;
	}

	public void setServerIpAddress(String serverIpAddress) {
		this.serverIpAddress = serverIpAddress;
	}

	@Override
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}
	
	/**
	 * This is the only setter the interface declares, so callers that hold just the interface type
	 * can still change the entity id.
	 */
	@Override
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	@Override
	public String getBusinessEntityDescriptorId() {
		return businessEntityDescriptorId;
	}

	public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
		this.businessEntityDescriptorId = businessEntityDescriptorId;
	}

	@Override
	public String getTransitionId() {
		return transitionId;
	}
	
	public void setTransitionId(String transitionId) {
		this.transitionId = transitionId;
	}
	
	@Override
	public String getSystemId() {
		return systemId;
	}
	
	@Override
	public String getStateMachineId() {
		return stateMachineId;
	}

	public void setStateMachineId(String stateMachineId) {
		this.stateMachineId = stateMachineId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

}
