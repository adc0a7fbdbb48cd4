package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Egyedi modulkomponenseket azonosító anotáció
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomModuleComponent {
    /**
     * A komponens univerzális nyelvi azonosítója
     */
    String componentUnivName();

    /**
     * Melyik modulhoz tartozik a komponens
     */
    String moduleId();
}
