package hu.pridatra.webdp.api.audit;

import hu.pridatra.webdp.model.AbstractHistory;
import hu.pridatra.webdp.model.CommonHistoryIntf;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.Remote;

/**
 * Provides methods for the history mechanism. 
 */
@Remote
public interface HistoryManagerRemote {
	
	/** 
	* Retrieves an entity revision by revision number.
	* 
	* @param entityClass the class of the entity to be retrieved.
	* @param entityId the entity ID to be retrieved.
	* @param revisionNumber the revision number of the entity revision to be retrieved.
	* @return the requested entity revision. 
	*/
	public AuditedEntity getEntityByRevisionNumber(Class<? extends BaseEntity> entityClass, Long entityId, Long revisionNumber);

	/** 
	 * Retrieves a revision number for the given date.
	 *  
	 * @param date the date for which the revision number to be retrieved.
	 * @return the requested revision number.
	 */
	public Long getRevisionNumberByDate(Date date);
	
	/** 
	 * Retrieves the date of the current revision.
	 *  
	 * @return the date of the current revision.
	 */
	public Date getCurrentRevisionDate();
	
	/** 
	 * Loads the audited entity related to a history entity.
	 *  
	 * @param historyEntity the history entity.
	 *   
	 * @return the audited entity along with base entity descriptor. 
	 */
	public AuditedEntity loadHistoryEntity(CommonHistoryIntf<?> historyEntity);
	
	/** Maximum value for the revisionNumber column in the audit table */
	public Long getMostRecentRevisionForEntity(AuditedEntity<?> auditedEntity);
	
	/** Minimum value for revisionNumber (after the 'afterRevision') in the audit table */
	public <T extends Serializable> Long getNextRevisionForEntity(Class<? extends AuditedEntity<T>> entityClass, T entityId, Long afterRevision);
	
	/**
	 * Check is there any revision for the business entity before the revision number.
	 */
	public Boolean isEntityAvailable(String businessEntityId, Long entityDescriptorId, Long revisionNumber);
	
	/**
	 * Load all history entities for defined {@link BaseEntity}. These items together is defined as a history.
	 */
	public <T extends AbstractHistory> List<T> getHistoryItemsForEntity(Class<? extends AuditedEntity> baseEntityType, Long entityId);
}
