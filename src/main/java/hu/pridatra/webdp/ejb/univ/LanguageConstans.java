/*
 * Marker annotation for types, kept at runtime so that reflection can find it; it has no elements.
 */
package hu.pridatra.webdp.ejb.univ;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LanguageConstans {
}
