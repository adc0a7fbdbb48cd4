package hu.pridatra.webdp.api.statemachine;

import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.statemachine.StateEntity;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.Set;

/**
 * This class is responsible for returning with the enities that has their own working state machine.
 */
public interface StateEntityDataManagerRemote {

    /**
     * Returns with the state entities of the given state machine.
     *
     * @param stateMachineId the given state machine's id
     *
     * @return the entities of the given state machine.
     */
    Set<CodeElement> getStateEntities(String stateMachineId);

    /**
     * Returns with the state entities of the business entity.
     *
     * @param businessEntityDescriptor the source descriptor for the given business entity
     *
     * @return the entities of the given state machine.
     */
    @Cacheable
    Set<CodeElement> getStateEntities(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Returns with the given entity.
     *
     * @param state the state definition
     *
     * @return the state.
     */
    CodeElement getState(String state);

    /**
     * Returns with the given entity which are used in the workflow module.
     *
     * @param businessEntityDescriptor the source descriptor for the given business entity
     *
     * @return the state.
     */
    Set<StateEntity> getLegacyStateEntities(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Returns with the given entity.
     *
     * @param id the entity's id
     *
     * @return the entity.
     */
    @Cacheable
    CodeBase getStateCodeBase(String id);

}
