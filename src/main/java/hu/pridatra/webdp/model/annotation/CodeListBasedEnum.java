package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A kódlista alapú enumot jelölő anotáció.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CodeListBasedEnum {
    /**
     * A kódlista univerzális nyelvi azonosítója
     */
    String univId();

    /**
     * A kódlista azonosítója
     */
    String id() default "";
}
