/*
 * Reads Hibernate Envers audit data: an entity as of a revision, revision numbers by date or
 * relative to an entity's revisions, and the current revision's date; it also loads business
 * history records of an entity. Around each AuditReader use the entity manager's flush mode is
 * switched to COMMIT and restored in a finally block, so reading history does not flush pending
 * changes first. isEntityAvailable builds on getEntityByRevisionNumber, taking the Java class from
 * the business entity descriptor.
 */
package hu.pridatra.webdp.ejb.audit;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.audit.HistoryManager;
import hu.pridatra.webdp.api.audit.HistoryManagerRemote;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.AbstractHistory;
import hu.pridatra.webdp.model.CommonHistoryIntf;
import hu.pridatra.webdp.model.RevisionInfo;
import hu.pridatra.webdp.model.audit.AuditedBusinessHistory;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(HistoryManager.class)
@Remote(HistoryManagerRemote.class)
public class HistoryManagerBean extends AbstractManager implements HistoryManager {
	
	private static final Logger logger = LoggerFactory.getLogger(HistoryManagerBean.class);
	
	@EJB
	BusinessEntityManager businessEntityManager;
		
	@Override
	public AuditedEntity getEntityByRevisionNumber(Class<? extends BaseEntity> entityClass, Long entityId, Long revisionId) {
		EntityManager entityManager = getEntityManager();
        FlushModeType previousFlushModeType = entityManager.getFlushMode();
        try {
        	entityManager.setFlushMode(FlushModeType.COMMIT);
        	AuditReader reader = AuditReaderFactory.get(entityManager);
            // Envers returns null when the entity did not exist at that revision;
            // isEntityAvailable turns that into false.
            AuditedEntity result = (AuditedEntity) reader.find(entityClass, entityId, revisionId);
            return result;
        } finally {
		    // restore original flush mode
		    entityManager.setFlushMode(previousFlushModeType);			    
        }    
	}

	@Override
	public Long getRevisionNumberByDate(Date date) {
		EntityManager entityManager = getEntityManager();
        FlushModeType previousFlushModeType = entityManager.getFlushMode();
        try {
        	entityManager.setFlushMode(FlushModeType.COMMIT);
        	AuditReader reader = AuditReaderFactory.get(entityManager);
            // Envers gives the highest revision created at or before the given date.
            Long revNo = (Long) reader.getRevisionNumberForDate(date);
            return revNo;
        } finally {
		    // restore original flush mode
		    entityManager.setFlushMode(previousFlushModeType);			    
        }
	}
	
	@Override
	public Date getCurrentRevisionDate() {			
		EntityManager entityManager = getEntityManager();
        FlushModeType previousFlushModeType = entityManager.getFlushMode();
        try {
        	entityManager.setFlushMode(FlushModeType.COMMIT);
        	AuditReader reader = AuditReaderFactory.get(entityManager);
            // The true argument lets Envers persist the current transaction's revision entity if
            // it has not been yet, so its date can be read.
            RevisionInfo revisionEntity = reader.getCurrentRevision(RevisionInfo.class, true);
            return revisionEntity.getRevisionDate();
        } finally {
		    // restore original flush mode
		    entityManager.setFlushMode(previousFlushModeType);			    
        }
	}

	@Override
	public AuditedEntity loadHistoryEntity(CommonHistoryIntf businessHistoryInterface) {
		
		AuditedEntity<Long> entity = (AuditedEntity<Long>) businessHistoryInterface;		
		// Reloads by runtime class and id, so the master entity comes from the persisted record
		// rather than the passed-in object.
		entity = super.find(entity.getClass(), entity.getId());
		
		CommonHistoryIntf auxBusHistoryVar = (CommonHistoryIntf) entity;
		AuditedEntity baseEntity = auxBusHistoryVar.getMasterEntity();
		// The results are discarded; if the master entity is a Hibernate proxy, a non-identifier
		// getter such as getCreateTime loads its state before it is returned.
		baseEntity.getId();
		baseEntity.getCreateTime();
		baseEntity.getClass();
		return baseEntity;
	
	}

	@Override
	public Long getMostRecentRevisionForEntity(AuditedEntity<?> auditedEntity) {
		if ((auditedEntity == null) || (auditedEntity.getId() == null)) return null;
		
		EntityManager entityManager = getEntityManager();		
	    FlushModeType previousFlushModeType = entityManager.getFlushMode();
	    // Here the mode changes before the try; a RuntimeException from the reader is logged and
	    // reported as null, like an entity without revisions.
	    entityManager.setFlushMode(FlushModeType.COMMIT);        	
	    AuditReader reader = AuditReaderFactory.get(entityManager);
	    try {
	    	if (auditedEntity.getId() == null) return null;
	    	List<Number> revNumbers = reader.getRevisions(auditedEntity.getClass(), auditedEntity.getId());
	    	if ((revNumbers == null) || (revNumbers.size() == 0)) return null;
	    	// Envers lists revisions in ascending order, so the last is the newest: [3, 7, 12]
	    	// gives 12.
	    	return (Long) revNumbers.get(revNumbers.size()-1);
	    } catch (RuntimeException re) {
	    	logger.error("Error getting revision:", re);
	    	return null;
	    } finally {
		    // restore original flush mode
		    entityManager.setFlushMode(previousFlushModeType);
	    }
	    
	}
	
	public <T extends Serializable> Long getNextRevisionForEntity(Class<? extends AuditedEntity<T>> entityClass, T entityId, Long revision) {
		EntityManager entityManager = getEntityManager();		
		FlushModeType previousFlushModeType = entityManager.getFlushMode();
		entityManager.setFlushMode(FlushModeType.COMMIT);        	
		AuditReader reader = AuditReaderFactory.get(entityManager);
		try {
			if (entityId == null) return null;
			List<Number> revNumbers = reader.getRevisions(entityClass, entityId);
			if ((revNumbers == null) || (revNumbers.size() == 0)) return null;
			// With revisions [3, 7, 12], 7 yields 12, while 12 (the last) and 5 (absent) yield
			// null; indexOf uses equals, so a match needs the listed numbers to be Long.
			int revisionIndex = revNumbers.indexOf(revision);
			if (revisionIndex == -1) {
				return null;
			}
			if (revisionIndex == revNumbers.size()-1) {
				return null;
			} else {
				return (Long) revNumbers.get(revisionIndex + 1);
			}
		} catch (RuntimeException re) {
			logger.error("Error getting next revision:", re);
			return null;
		} finally {
			// restore original flush mode
			entityManager.setFlushMode(previousFlushModeType);
		}

	}

	@Override
	public Boolean isEntityAvailable(String businessEntityDescriptorId, Long entityId, Long revision) {
		
		Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId cannot be null!");
		Assert.notNull(entityId, "entityId cannot be null!");
		Assert.notNull(revision, "revision number cannot be null!");
		
		BusinessEntityDescriptor businessEntityById = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);

		if (!BaseEntity.class.isAssignableFrom(businessEntityById.getJavaClass())) {
			// In case the class is not BaseEntity we get Illegal argument exception from AuditReader.
			return Boolean.FALSE;
		}

		// A non-null result means the entity existed at that revision.
		AuditedEntity entity = getEntityByRevisionNumber((Class<? extends BaseEntity>) businessEntityById.getJavaClass(), entityId, revision);
		return (entity != null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AbstractHistory> List<T> getHistoryItemsForEntity(Class<? extends AuditedEntity> entityClass, Long entityId) {
		
		if (entityId == null) return Lists.newArrayList();
		AuditedBusinessHistory historyAnnotation = entityClass.getAnnotation(AuditedBusinessHistory.class);
		if (historyAnnotation == null) {
			// Only the class and its direct superclass are checked; an annotation higher up is not
			// found and the method throws.
			if (entityClass.getSuperclass() != null) {
				historyAnnotation = entityClass.getSuperclass().getAnnotation(AuditedBusinessHistory.class);
			}
			if (historyAnnotation == null) {
				throw new BaseException("The given class doesn't have AuditedBusinessHistory annotation!");
			}
		}

		Class<? extends CommonHistoryIntf> historyClass = historyAnnotation.value();
		
		if (!AbstractHistory.class.isAssignableFrom(historyClass)) {
			throw new BaseException("The " + historyClass.getSimpleName() + " is not instance of AbstractHistory!");
		}

		// The JPQL entity name is the history class's simple name; rows match when their
		// masterEntity id equals entityId.
		List<T> returnList = (List<T>) runJPQLQuery("select hst from " + historyClass.getSimpleName() + " hst where hst.masterEntity.id = ?", entityId);
		return returnList;
	}

}
