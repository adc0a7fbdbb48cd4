/*
 * Declares how transition configurations of state machines are stored and found. Writes take a
 * MethodExecutionContext: save one, save many, delete one, and delete all of one state machine.
 * Reads go by a single name, a business entity name, a state machine plus a name, or an id.
 */
package hu.pridatra.webdp.api.statemachine.config;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Every implementation must also satisfy CachingManager.
 */
public interface TransitionConfigurationDataManagerRemote extends CachingManager {

    TransitionConfigurationEntity saveTransitionConfiguration(final TransitionConfigurationEntity transitionConfiguration, final MethodExecutionContext executionContext);

    Collection<TransitionConfigurationEntity> saveTransitionConfigurations(final Collection<TransitionConfigurationEntity> transitionConfigurations, final MethodExecutionContext executionContext);

    void deleteTransitionConfiguration(final TransitionConfigurationEntity transitionConfiguration, final MethodExecutionContext executionContext);

    /**
     * The result is a Set, so entities that are equal collapse into one.
     */
    Set<TransitionConfigurationEntity> getTransitionConfigurations(final String name);

    List<TransitionConfigurationEntity> getTransitionConfigurationsForBusinessEntity(final String businessEntity);

    TransitionConfigurationEntity getTransitionConfigurationByName(final String stateMachineName, final String name);

    TransitionConfigurationEntity getTransitionConfiguration(String stateMachineName, String transitionName);

    void deleteTransitionConfigurationsByStateMachineEntity(final String stateMachineName, final MethodExecutionContext executionContext);

    TransitionConfigurationEntity getTransitionConfigurationById(final String id);

}
