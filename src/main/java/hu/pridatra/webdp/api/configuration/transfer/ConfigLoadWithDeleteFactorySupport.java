package hu.pridatra.webdp.api.configuration.transfer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A {@link ConfigLoadWithDeleteFactory} interfész implementálására utaló annotáció.
 * Ha egy osztály implementálja a fent említett interfészt, akkor meg kell jelölni ezzel az annotációval.
 * @see ConfigLoadWithDeleteSupport
 * @see ConfigLoadWithDelete
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigLoadWithDeleteFactorySupport {

}
