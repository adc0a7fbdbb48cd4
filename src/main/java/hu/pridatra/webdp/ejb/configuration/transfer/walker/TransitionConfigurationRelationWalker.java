/*
 * Collects what a business-specific transition configuration refers to: its non-null post
 * functions, added with the first state machine of the same business entity, and the page named by
 * its page id. Unlike the state machine walker, it starts from an empty list, so the base walker's
 * entities are not included.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Walker for business specific transition configurations with their post functions.
 */
public class TransitionConfigurationRelationWalker extends EntityRelationWalker<TransitionConfigurationEntity> {

	public TransitionConfigurationRelationWalker(Repository repository) {
		super(repository);
	}

	public TransitionConfigurationRelationWalker(Repository repository, CallType callType) {
		super(repository, callType);
	}

	@Override
	public Collection<Object> getRelatedEntities(TransitionConfigurationEntity transitionConfigurationEntity) {
		// Starts empty; super.getRelatedEntities is not called.
		List<Object> relatedEntities = new ArrayList<Object>();

		// post functions
		List<Function> postFunctions = Lists.newArrayList(Iterables.filter(
				transitionConfigurationEntity.getPostFunctions(),
				Predicates.<Function> notNull()));
		// The raw cast lets the function list fit the parameter type; the state machine passed
		// alongside is null when the business entity has none.
		addAllToResult(relatedEntities, (Collection) postFunctions,
				getStateMachineEntity(transitionConfigurationEntity));

		// page
		if (!StringUtils.isEmpty(transitionConfigurationEntity.getPageId())) {
			// The page is looked up by name within the configuration's business entity; an unknown
			// name adds nothing.
			PageEntity page = getRepository().getPageEntityByName(
					transitionConfigurationEntity.getBusinessEntityDescriptor().getId(),
					transitionConfigurationEntity.getPageId());
			if (page != null) {
				relatedEntities.add(page);
			}
		}

		return relatedEntities;
	}

	/**
	 * Returns the first state machine entity of the given business entity.
	 * @param tce transition configuration
	 * @return state machine or null if there is none
	 */
	protected StateMachineEntity getStateMachineEntity(TransitionConfigurationEntity tce) {
		// getFirst returns null for an empty collection, so which machine counts as first depends
		// on the order the repository returns.
		return (StateMachineEntity) Iterables.getFirst(
				getRepository().getStateMachinesForBusinessEntity(tce.getBusinessEntityDescriptor()), null);
	}

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime,
                                                    Long configVersionRevNumber) throws EntityModifiedException {

        // Transition configurations are checked as module-specific entities and functions as
        // non-versioned base entities; null is returned when nothing propagates.
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(TransitionConfigurationEntity.class,
                activationTime, configVersionRevNumber);

        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(Function.class,
                activationTime, configVersionRevNumber);

        return null;
    }
}
