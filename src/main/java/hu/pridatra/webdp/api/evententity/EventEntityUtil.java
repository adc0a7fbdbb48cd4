/*
 * Static helpers that classify state machine transitions and event entities. The transition
 * predicates go through getTransitionDefinition, which finds the state machine for a transition
 * instance and then the transition by id, and finally test its TransitionType. The event-level
 * checks load the main entity's state machine through EJB-located managers and inspect the event's
 * starter transition. The closed state is decided by the literal states APPROVED and REJECTED,
 * which both isClosedEvent and getClosedEventStates use. createEventEntity builds a new event from
 * its descriptor's Java class, applies default values, then links it to the main entity and
 * starter transition.
 */
package hu.pridatra.webdp.api.evententity;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.TransitionType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The EventEntityUtil contains helper methods for event entities
 */
public final class EventEntityUtil {

    /**
     * Private so that no instance is made; every member is static.
     */
    private EventEntityUtil() {
        // NOP
    }

    /**
     * The type check runs first, so the instance's event-starting flag is read only for
     * EVENT_STARTER transitions; a null instance fails the assertion in getTransitionDefinition.
     */
    public static boolean isDirectEventStarter(StateMachineTransitionInstance transitionInstance) {
        return hasEventStarterType(getTransitionDefinition(transitionInstance)) &&
               transitionInstance.isEventStartingAllowed();
    }

    /**
     * With no event id this returns false and does no lookup. Otherwise it loads the event, takes
     * the state machine of the event's main entity descriptor, and reports whether the event's
     * starter transition is a delete transition.
     */
    public static boolean isEventStarterDeleteTransition(StateMachineTransitionInstance transitionInstance) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null!");
        if (transitionInstance.getEventId() != null) {
            EventEntity currentEntity = ((EventEntityManager) EJBHelper.getInstance().getEjb(EventEntityManager.class))
                    .findEventEntity(transitionInstance.getEventId());
            StateMachine currentStateMachine = ((StateMachineManager) EJBHelper.getInstance().getEjb(StateMachineManager.class))
                    .getStateMachine(currentEntity.getMainEntityDescrId());
            Assert.notNull(currentStateMachine, "stateMachine must be not null!");
            StateMachineTransition transition = currentStateMachine.getTransition(currentEntity.getEventStarterTransition());
            Assert.notNull(transition, "transition must be not null!");
            return transition.isDeleteTransition();
        } else {
            return false;
        }
    }

    /**
     * Only the presence of indirect event info counts: no state machine is looked up, and a null
     * instance is not asserted here.
     */
    public static boolean isIndirectEventStarter(StateMachineTransitionInstance transitionInstance) {
        return transitionInstance.getIndirectEventInfo() != null;
    }

    /**
     * A null transition, for example one whose id was not found in its state machine, gives false
     * rather than failing.
     */
    public static boolean hasEventStarterType(StateMachineTransition transition) {
        return transition != null && TransitionType.EVENT_STARTER.equals(transition.getTransitionType());
    }

    public static boolean isEventPositiveCloser(StateMachineTransitionInstance transitionInstance) {
        return isEventPositiveCloser(getTransitionDefinition(transitionInstance));
    }

    public static boolean isEventPositiveCloser(StateMachineTransition transition) {
        return transition != null && TransitionType.EVENT_POSITIVE.equals(transition.getTransitionType());
    }

    public static boolean isEventNegativeCLoser(StateMachineTransitionInstance transitionInstance) {
        return isEventNegativeCLoser(getTransitionDefinition(transitionInstance));
    }

    public static boolean isEventNegativeCLoser(StateMachineTransition transition) {
        return transition != null && TransitionType.EVENT_NEGATIVE.equals(transition.getTransitionType());
    }

    /**
     * True for the EVENT_NEGATIVE and EVENT_POSITIVE types only; EVENT_STARTER and null give
     * false.
     */
    public static boolean isEventCloser(StateMachineTransition transition) {
        return transition != null && (isEventNegativeCLoser(transition) || isEventPositiveCloser(transition));
    }

    public static boolean isEventCloser(StateMachineTransitionInstance transitionInstance) {
        return isEventCloser(getTransitionDefinition(transitionInstance));
    }

    /**
     * Passes both the instance's state machine entity id and its entity's descriptor id to the
     * lookup. It returns null when the transition id is not in that machine, which every predicate
     * above treats as false.
     */
    private static StateMachineTransition getTransitionDefinition(StateMachineTransitionInstance transitionInstance) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null!");
        StateMachine currentStateMachine = ((StateMachineManager) EJBHelper.getInstance().getEjb(StateMachineManager.class))
                .getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(), transitionInstance.getEntity().getBusinessEntityDescriptorId());
        Assert.notNull(currentStateMachine, "stateMachine must be not null!");
        return currentStateMachine.getTransition(transitionInstance.getTransitionId());
    }

    /**
     * Before loading objects check if the referenced entity or entity descriptor ids are the one that are the same as
     * the one the event is referring. Also checks the validity of the arguments for the load method.
     *
     * @param eventEntity the event entity.
     * @param id the id of the main entity
     * @param entityDescriptorId the descriptor id of the main entity
     * @throws IllegalArgumentException when an illegal argument occurs
     */
    public static void checkEventEntityReferences(EventEntity eventEntity, Serializable id, String entityDescriptorId)
            throws IllegalArgumentException {
        // The main entity id is stored as a string, so the argument is compared through toString:
        // Long 42 matches "42", and a null id matches only a null stored id. The descriptor id
        // must also match exactly.
        Assert.notNull(eventEntity, "eventEntity must be not null!");
        Assert.isTrue(Objects.equals(id == null ? null : id.toString(), eventEntity.getMainEntityId()),
            String.format("The Event entity (eventId=%s) references to a different entity id, not to %s!",
                          eventEntity.getId(), id));
        Assert.isTrue(Objects.equals(entityDescriptorId, eventEntity.getMainEntityDescrId()),
            String.format("The Event entity (eventId=%s) references to a different entity descriptor id, not to %s!",
                          eventEntity.getId(), entityDescriptorId));
    }

    public static boolean isClosedEvent(EventEntity eventEntity) {
        Assert.notNull(eventEntity, "eventEntity must be not null!");
        // These literal states must stay the same as the ones in getClosedEventStates, or the two
        // would disagree about which events are closed.
        return "APPROVED".equals(eventEntity.getState())
               || "REJECTED".equals(eventEntity.getState());
    }

    /**
     * Builds a new unmodifiable set on each call, so callers cannot change the closed states.
     */
    public static Set<String> getClosedEventStates() {
        Set<String> s = new HashSet<String>();
        s.add("APPROVED");
        s.add("REJECTED");
        return Collections.unmodifiableSet(s);
    }

    public static EventEntity createEventEntity(Serializable mainEntityId, String mainEntityDescrId,
                                                EventDescriptor eventDescriptor, String eventStarterTransitionId) {
        EventEntity eventEntity = (EventEntity) BeanUtils.instantiate(eventDescriptor.getEventBusinessEntityDescriptor().getJavaClass());

        // The descriptor id is set before setDefaultValues is called, and the returned holder
        // replaces the local reference.
        eventEntity.setBusinessEntityDescriptorId(eventDescriptor.getEventBusinessEntityDescriptor().getId());
        eventEntity = (EventEntity) ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).
            setDefaultValues((BusinessEntityHolder) eventEntity, true, new WebdpConversionContext(((UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class)).getSystemDefaultLanguage()));
        // The descriptor and the main entity fields are set after the defaults, so default values
        // cannot overwrite them.
        eventEntity.setEventDescriptor(eventDescriptor);

        eventEntity.setMainEntityId(mainEntityId == null ? null : mainEntityId.toString());
        eventEntity.setMainEntityDescrId(mainEntityDescrId);
        eventEntity.setEventStarterTransition(eventStarterTransitionId);
        return eventEntity;
    }

    public static boolean isInitialEvent(EventEntity eventEntity) {
        Assert.notNull(eventEntity, "eventEntity must be not null!");
        // The second argument is null, so only the main entity's descriptor id selects the state
        // machine; the assertions fail with messages that name the missing machine or transition.
        StateMachine mainEntityStateMachine =
                ((StateMachineManager) EJBHelper.getInstance().getEjb(StateMachineManager.class))
                .getStateMachine(eventEntity.getMainEntityDescrId(), null);
        Assert.notNull(mainEntityStateMachine, "Couldn't find state machine for " + eventEntity.getMainEntityDescrId());
        StateMachineTransition starterTransition =
                mainEntityStateMachine.getTransition(eventEntity.getEventStarterTransition());
        Assert.notNull(starterTransition, String.format("Couldn't find transition: %s, state machine: %s",
                                                        eventEntity.getEventStarterTransition(),
                                                        mainEntityStateMachine.getStatMachineEntityId()));
        return starterTransition.isStartTransition();
    }
    
    public static boolean isGeneratedId(Serializable id) {
        // Only negative Long values count: -1L gives true, while 0L, an Integer of -1 and a String
        // give false.
        return id instanceof Long && ((Long) id) < 0;
    }
}
