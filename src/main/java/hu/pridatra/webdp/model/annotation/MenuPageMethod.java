/*
 * Kept at runtime on methods, it requires both name and nameUniv, and neither has a default, so
 * every use must set both.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Menüoldalt előállító metódust jelöl.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MenuPageMethod {
    /**
     * A metódus azonosítója
     */
    String name();

    String nameUniv();
}
