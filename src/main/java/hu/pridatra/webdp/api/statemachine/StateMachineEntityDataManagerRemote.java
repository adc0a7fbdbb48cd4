package hu.pridatra.webdp.api.statemachine;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.List;
import java.util.Set;

/**
 * This class is responsible for returning with the enities that has their own working state machine.
 */
public interface StateMachineEntityDataManagerRemote extends CachingManager, Suggester {

    /**
     * Return with all possible states of the given state machine. The direction is not important.
     *
     * @param stateMachineId the given state machine's id
     * @param userId         the related user's id
     *
     * @return the set of available states.
     */
    @Cacheable
    Set<CodeElement> getAllStateMachineStates(String stateMachineId, Long userId);

    /**
     * Returns with the state machines of the given entity name.
     *
     * @param rootBusinessEntityId the business entity's id
     *
     * @return the state machines of the given entity.
     */
    Set<StateMachine> getStateMachines(String rootBusinessEntityId);

    /**
     * Returns with the state machines of the given entity name.
     *
     * @param rootBusinessEntityId the business entity's id
     * @param includeDeclarations  TODO describe this boolean parameter
     *
     * @return the state machines of the given entity.
     */
    Set<StateMachine> getStateMachines(String rootBusinessEntityId, boolean includeDeclarations);

    /**
     * Return with the state machine that related to the given descriptor.
     *
     * @param businessEntityDescriptor the descriptor id of the business entity
     *
     * @return the fitted state machine
     */
    StateMachine getStateMachine(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Return with the State machine that is linked by the given state machine id.
     *
     * @param stateMachineId the state machine id
     *
     * @return the linked target state machine
     */
    StateMachine getStateMachineById(String stateMachineId);

    /**
     * Returns with the state machines of the given entity name and all Entity that extend it.
     *
     * @param businessEntityDescriptor the descriptor string representation
     *
     * @return the found state machines of the given entity.
     */
    List<StateMachine> getAllStateMachineInHierarchy(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Saves the given state machine.
     *
     * @param stateMachine the given state machine
     * @param context      the current function execution context
     *
     * @return the saved state machine with the id
     */
    StateMachineEntity save(StateMachineEntity stateMachine, MethodExecutionContext context);

    /**
     * In the entities this method means, mark as deleted.
     *
     * @param entity  the entity for deleting
     * @param context the current function execution context
     */
    void delete(StateMachineEntity entity, MethodExecutionContext context);

    /**
     * Return with a new StateMachine type created from the StateMachineEntity.
     *
     * @param stateMachineEntityId the id of the state machine entity to process.
     *
     * @return the converted StateMachine.
     */
    StateMachine getStateMachineStructure(String stateMachineEntityId);

    /**
     * Removes a state machine from the cache.
     *
     * @param stateMachineId the id of the state machine entity to remove from the cache.
     */
    void clearFromCache(String stateMachineId);

    /**
     * Puts a state machine to the cache under "stateMachine=mainstatemachineId" key, so it can be loaded with getStateMachineById method later.
     *
     * @param stateMachineRef bean name of the statemachine
     * @param stateMachine    state machine structure to put in cache.
     */
    void putMainStateMachineToCache(String stateMachineRef, StateMachine stateMachine);

    /**
     * Validates state machine diagram with rules and CSS selectors.
     *
     * @param stateMachineEntity the state machine to validate.
     * @param context            the current function execution context
     *
     * @return ValidationException if there are validation errors. null, otherwise.
     */
    ValidationException validateStateMachine(StateMachineEntity stateMachineEntity, final MethodExecutionContext context);

    /**
     * Returns all possible states of the given state machine that has open child states made with XOR-Split and Merge Gate. Used at the filter and in the GridBuilders.
     * The direction is not important.
     *
     * @param stateMachineId the given state machine's id
     *
     * @return the set of available states.
     */
    @Cacheable
    Set<CodeElement> getCurrentAndChildStates(String stateMachineId, Long userId);

    /**
     * Returns all possible states of the given state machine that has open child states made with XOR-Split and Merge Gate. Used at the filter and in the GridBuilders.
     * The direction is not important.
     *
     * @param stateMachineId the given state machine's id
     *
     * @return the set of available states.
     */
    Set<CodeElement> getCurrentStates(String stateMachineId, Long userId);


    /**
     * It works under a MethodExecutionContext like save and delete, so the copy is made within the
     * caller's execution context. The copy is handed back as the return value.
     */
    StateMachineEntity copy(StateMachineEntity originalStateMachine, MethodExecutionContext context);

    /**
     * Entities are looked up by business entity name, unlike findStateMachineEntity below, which
     * takes a state machine id. ownStateMachine is passed through to the lookup as a filter flag.
     */
    List<StateMachineEntity> findStateMachineEntities(String businessEntityName, boolean ownStateMachine);


    /**
     * This method loads the designer state machine with the given id. This method checks visibility filter on the state machine elements.
     *
     * @param stateMachineId the id of the state machine
     *
     * @return the stateMachine entity
     */
    StateMachineEntity findStateMachineEntity(String stateMachineId);
}
