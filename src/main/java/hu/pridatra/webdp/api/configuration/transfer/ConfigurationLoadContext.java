package hu.pridatra.webdp.api.configuration.transfer;

import hu.pridatra.webdp.util.Assert;

import java.util.Set;

/**
 * Aggregáló osztály a konfiguráció betöltés paramétereihez, mint pl. töröljünk-e bejegyzéseket, illetve
 * az adatbázisban lévő környezetspecifikus rendszerparaméterek azonosítói.
 *
 */
public class ConfigurationLoadContext {

	private final boolean clearCache;
	private final boolean deleteEntries;
	private final Set<String> environmentSpecificSystemPropIdsInDataBase;
	
	/**
	 * 
	 * @param deleteEntries true, ha töröljük a bejegyzéseket, egyéb esetben false.
	 * @param clearCache true, ha ürítjük a cache-eket, egyéb esetben false.
	 * @param environmentSpecificSystemPropIdsInDataBase
	 */
	public ConfigurationLoadContext(boolean deleteEntries, boolean clearCache, 
			Set<String> environmentSpecificSystemPropIdsInDataBase) {
		// The set is required but may be empty. It is stored as given, without a copy, so later
		// changes made by the caller through their own reference show up here.
		Assert.notNull(environmentSpecificSystemPropIdsInDataBase, "environmentSpecificSystemPropIdsInDataBase must be not null!");
		this.deleteEntries = deleteEntries;
		this.clearCache = clearCache;
		this.environmentSpecificSystemPropIdsInDataBase = environmentSpecificSystemPropIdsInDataBase;
	}

	/**
	 * @return the clearCache
	 */
	public boolean isClearCache() {
		return clearCache;
	}

	/**
	 * @return the deleteEntries
	 */
	public boolean isDeleteEntries() {
		return deleteEntries;
	}

	/**
	 * @return the environmentSpecificSystemPropIdsInDataBase
	 */
	public Set<String> getEnvironmentSpecificSystemPropIdsInDataBase() {
		// Returns the same set instance the context holds, so changes made by a caller affect
		// every later reader of this context.
		return environmentSpecificSystemPropIdsInDataBase;
	}

}
