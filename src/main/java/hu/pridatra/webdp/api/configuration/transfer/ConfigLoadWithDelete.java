package hu.pridatra.webdp.api.configuration.transfer;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;

import java.util.Collection;
import java.util.Map;

/**
 * Konfiguráció betöltéskor a régi elemek törlését végző rész.
 * A példányokat egy {@link ConfigLoadWithDeleteFactory} adja vissza.
*/
public interface ConfigLoadWithDelete {

	/**
	 * Betöltés előtti törlést végrehajtó metódus.
	 * @param entities Az importálandó konfigurációban szereplő entitások
	 * @param loadContext Konfiguráció betöltés kontextusa
	 * @param context A művelet végrehajtási kontextusa.
	 */
	public void deleteBeforeLoad(Map<Class<?>, Collection<Object>> entities, ConfigurationLoadContext loadContext, MethodExecutionContext context);
}
