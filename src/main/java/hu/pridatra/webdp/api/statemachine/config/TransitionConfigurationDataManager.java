/*
 * Local view of the transition configuration contract, adding nothing to its remote interface.
 */
package hu.pridatra.webdp.api.statemachine.config;

public interface TransitionConfigurationDataManager extends TransitionConfigurationDataManagerRemote {
    
}
