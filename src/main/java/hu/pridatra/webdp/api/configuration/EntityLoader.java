package hu.pridatra.webdp.api.configuration;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;

import java.util.Collection;

/**
 * <p>Interface a konfiguráció betöltésekor az egy típusba tartozó entity-k betöltésére. 
 * Az elemeket lista formájában kapja, ezért bulk mûveletek is végezhetõek rajta.
 * </p>
 *
 * @param <T> a betöltendõ entity típusa
 */
public interface EntityLoader<T> {

	/**
	 * Betölti a megadott entity-ket.
	 * 
	 * @param entities betöltendõ entity-k
	 * @param context a mûvelet végrehajtási kontextusa
	 * @param loadContext a konfig. betöltés kontextusa, különbözõ mûködést szabályzó paraméterekkel, és további segítõ adatokkal
	 * @param result futási eredmény
	 */
	public void loadEntities(Collection<T> entities, MethodExecutionContext context, ConfigurationLoadContext loadContext, ConfigImportResult result);

	/**
	 * Az entity-k tényleges betöltése.
	 * 
	 * @param entities betöltendõ entity-k
	 * @param context a mûvelet végrehajtási kontextusa
	 * @param loadContext a konfig. betöltés kontextusa, különbözõ mûködést szabályzó paraméterekkel, és további segítõ adatokkal
	 * @param result futási eredmény
	 */
	public void doLoadEntities(Collection<T> entities, MethodExecutionContext context, ConfigurationLoadContext loadContext, ConfigImportResult result);

	/**
	 * Visszaadja annak az entitásnak a típusát, amelyet feldolgoz.
	 */
	public Class<T> getEntityClass();
	
	/**
	 * Visszaadja a lefutás sorrendjét. 
	 * @return prioritás
	 */
	public int getPriority();
}
