package hu.pridatra.webdp.api.statemachine;

/**
 * This class is responsible for returning with the enities that has their own working state machine.
 */
public interface StateEntityDataManager extends StateEntityDataManagerRemote {
}
