package hu.pridatra.webdp.api.configuration.transfer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotáció, amely konfiguráció betöltésekor a törlés támogatására szolgál.
 * Megjelöljük vele a törlést végző implemtációkat.
 * 
*/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigLoadWithDeleteSupport {

	/**
	 * Annak a konfigurációs entitásnak az osztálya, amelynek a törlését végzi.
	 * @return Class
	 */
	Class<?> configEntity();
}
