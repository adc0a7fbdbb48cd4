package hu.pridatra.webdp.api.configuration.transfer;

import hu.pridatra.webdp.util.Pair;

import java.util.Set;

/**
 * A {@link ConfigLoadWithDelete} implementációk lekérdezésére szolgáló osztály.
 *  
*/
public interface ConfigLoadWithDeleteFactory {

	/**
	 * Visszaadja az {@link ConfigLoadWithDelete} implementációk classjait
	 * példányaikkal együtt.
	 * @return {@link ConfigLoadWithDelete} implementáció osztály és példány párosoknak a szettje.
	 */
	public Set<Pair<Class<?>, ConfigLoadWithDelete>> getConfigLoadWithDeleteInstances();
}
