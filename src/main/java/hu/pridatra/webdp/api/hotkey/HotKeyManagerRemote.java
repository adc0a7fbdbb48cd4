/*
 * Declares two hot key queries for an entity state and its state machine transitions: the
 * available keys as strings, and the unavailable keys.
 */
package hu.pridatra.webdp.api.hotkey;

import hu.pridatra.webdp.model.statemachine.StateMachineTransition;

import java.util.Collection;
import java.util.List;

public interface HotKeyManagerRemote {

	List<String> getAvailableHotKeysAsString(String bedId, String entityStateId, Collection<StateMachineTransition> transitions);
	Collection<String> getUnavailableHotKeys(final String deId, final String entityStateId, final Collection<StateMachineTransition> transitions);
}
