/*
 * Singleton EJB mapping entity classes to the relation walkers that collect their related
 * entities. A fixed table filled at startup gives a fresh walker per call, built through a
 * (Repository, CallType) constructor. Classes without an entry fall back to injected
 * module-specific walkers chosen by their annotation's loadOrder. Each returned walker is given
 * the repository and this object, so walkers can request walkers for other entity types.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.configuration.transfer.ModuleSpecific;
import hu.pridatra.webdp.model.configuration.transfer.ModuleSpecificConfigurationWalker;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.util.BeanUtils;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository of entity relation walkers, which enables repository access for any walker.
 * @param<E> entity extended from {@link hu.pridatra.webdp.model.common.AuditedEntity}
 */
@Singleton
public class WalkerRepository<E extends AuditedEntity> {

	private final Logger logger = LoggerFactory.getLogger(WalkerRepository.class);

	/** Relation walkers referenced by entity. */
	private Map<Class<?>, Class<? extends EntityRelationWalker<?>>> walkers = Maps.newHashMap();

	@EJB
	private Repository repository;

	@Inject
	@ModuleSpecific
	private Instance<EntityRelationWalker<?>> moduleSpecificWalkers;

	@PostConstruct
	private void init() {
		// Every walker class listed here needs a (Repository, CallType) constructor, because
		// getWalkerFor instantiates it through that signature.
		walkers.put(BusinessModuleEntity.class, BusinessModuleRelationWalker.class);
		walkers.put(BusinessEntityDescriptor.class, BusinessEntityDescriptorRelationWalker.class);
		walkers.put(StateMachineEntity.class, StateMachineRelationWalker.class);
		walkers.put(TransitionConfigurationEntity.class, TransitionConfigurationRelationWalker.class);
		walkers.put(EditComponentEntity.class, EditComponentEntityRelationWalker.class);
		walkers.put(ModuleRole.class, ModuleRoleRelationWalker.class);
	}

	private Class<? extends EntityRelationWalker<?>> getWalkerClassFor(Class<?> cls) {
		// Exact-key lookup; returns null for unmapped classes, which sends getWalkerFor to the
		// module-specific walkers.
		return walkers.get(cls);
	}

	public EntityRelationWalker<?> getWalkerFor(Class<?> cls, CallType callType) {
		EntityRelationWalker typedWalker = null;
		Class<? extends EntityRelationWalker<?>> walkerClass = getWalkerClassFor(cls);

		if (walkerClass != null) {
			// A new walker is created on every call, so mapped walkers hold no state between
			// calls.
			typedWalker = (EntityRelationWalker) BeanUtils.instantiate(walkerClass,
				new Class[] { Repository.class, CallType.class }, new Object[] { repository, callType });
		}
		else {
			// find walker for module specific classes
			for (EntityRelationWalker<?> moduleSpecificWalker : moduleSpecificWalkers) {
				ModuleSpecificConfigurationWalker annotation =
						moduleSpecificWalker.getClass().getAnnotation(ModuleSpecificConfigurationWalker.class);
				if (annotation != null && annotation.loadOrder() != null) {
					for (Class<?> loaderClass : annotation.loadOrder()) {
						if (loaderClass != null && loaderClass.isAssignableFrom(cls)) {
							typedWalker = moduleSpecificWalker;
						}
					}
				}
			}
		}

		// Null is returned when neither the table nor any module-specific walker matches, so
		// callers must handle a missing walker.
		if (typedWalker != null) {
			typedWalker.setRepository(repository);
			// Gives the walker this object, so it can obtain walkers for the entities it finds.
			typedWalker.setWalkerRepository(this);
		}
		return typedWalker;
	}

	/**
	 * Returns with the repository.
	 * @return The repository
	 */
	public Repository getRepository() {
		return repository;
	}
}
