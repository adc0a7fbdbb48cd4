package hu.pridatra.webdp.api.systemstate;

import hu.pridatra.webdp.model.systemstate.SystemState;
import hu.pridatra.webdp.model.validation.ValidationException;

/**
 * System state manager.
 */
public interface SystemStateManagerRemote {

	/**
	 * Getting the current system state.
	 *
	 * @return The current system state.
	 */
	SystemState getSystemState() throws ValidationException;

	/**
	 * Indicates whether the given user has the right to change system state.
	 *
	 * @param userId The user id of the user to be checked.
	 * @return Returns true if the user is allowed to change system state, false if the user is not allowed.
	 */
	boolean hasRightToChangeSystemState(Long userId);

	/**
	 * Change the system state to the given one.
	 *
	 * @param systemState The new system state.
	 * @param userId      The id of the user who executes the change.
	 * @param withBroadcast Whether the change is broadcast.
	 */
	void changeSystemState(SystemState systemState, Long userId, boolean withBroadcast);

	/**
	 * Change the system state to the given one. Automatically performing the broadcast.
	 *
	 * @param systemState The new system state.
	 * @param userId      The user id of the user executing the change.
	 */
	void changeSystemState(SystemState systemState, Long userId);
}
