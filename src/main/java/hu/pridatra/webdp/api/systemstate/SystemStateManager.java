package hu.pridatra.webdp.api.systemstate;

/**
 * Central locator for system state manager methods.
 */
public interface SystemStateManager extends SystemStateManagerRemote {
}
