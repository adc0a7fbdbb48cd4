/*
 * Getter and setter pair for an object that owns one BusinessConfiguration of type T.
 */
package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.statemachine.config.BusinessConfiguration;

public interface BusinessConfigurationHolder<T extends BusinessConfiguration> {
    T getConfiguration();
    public void setConfiguration(T configuration);
}
