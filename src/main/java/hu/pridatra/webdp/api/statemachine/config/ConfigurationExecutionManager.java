/*
 * Local view of the page-selection contract, adding nothing to its remote interface.
 */
package hu.pridatra.webdp.api.statemachine.config;

public interface ConfigurationExecutionManager extends ConfigurationExecutionManagerRemote {
    
}
