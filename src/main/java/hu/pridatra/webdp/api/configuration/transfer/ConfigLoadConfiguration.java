package hu.pridatra.webdp.api.configuration.transfer;

/**
 * A konfiguráció betöltési lehetőségeit és korlátait meghatároző konfiguráció.
 */
public interface ConfigLoadConfiguration {

	/**
	 * Megadja hogy engedélyezett-e a megadott entitás bejegyzéseinek törlése konfiguráció betöltésekor.
	 * @param entityClass Entitás osztálya.
	 * @return engedélyezett-e a törlés az entitás osztályára.
	 */
	public boolean isDeleteSupportEnabled(Class<?> entityClass);
}
