package hu.pridatra.webdp.ejb.audit;

import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;

import org.hibernate.EmptyInterceptor;

/**
 * Lets Hibernate treat entities with a preset id as new rows instead of existing ones.
 */
public class AuditedEntityInterceptor extends EmptyInterceptor {
	
	private static final String DEFAULT_USER = "SYSTEM";
	
	@Override
	public Boolean isTransient(Object entity) {
		// hibernate tries to determine wheter an entity is new or existing in database;
		// entities with an id but without create and last time are treated as new
		
		if (
				(
						(entity instanceof ModuleSpecificEntity) 
						|| (entity instanceof ModuleSpecificEntityWithGenId)
						|| (entity instanceof NonVersionedBaseEntity)
				) 
				&& (((Identifiable<?>)entity).getId() != null) 
				&& (((AuditedEntity)entity).getCreateTime() == null)
				&& (((AuditedEntity)entity).getLastTime() == null)) {
			
			// The casts assume that each of these types implements both Identifiable and
			// AuditedEntity.
			return true;
		}

		// EmptyInterceptor returns null, which leaves the decision to Hibernate's own checks.
		return super.isTransient(entity);		
		
	}

}
