package hu.pridatra.webdp.api.systemstate;

import hu.pridatra.webdp.util.BaseException;

/**
 * Indicates that a business method cannot be executed in the current system state.
 */
public class UnaccessibleInSystemStateException extends BaseException {
}
