package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Grid lábléc műveleteket tartalmazó osztályt jelöl.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GridFooterOperationContainer {
    /**
     * Azon modul azonosítója, melyhez a műveletek tartoznak
     */
    String module();

    /**
     * Azon üzleti entitás osztály, melyhez a műveletek tartoznak
     */
    Class<? extends BusinessEntityHolder> businessEntityClass() default BusinessEntityHolder.class;
}
