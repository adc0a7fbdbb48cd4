package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Olyan üzleti entitást jelöl, amelynek adatait a megadott osztály szolgáltatja.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomBusinessEntity {
    /**
     * Az adatforrást biztosító osztály teljes neve
     */
    String dataSourceClassName();
}
