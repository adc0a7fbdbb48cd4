/*
 * Runtime-readable class marker: the required value is the module name, joined with the simple
 * class name as "value/SimpleName" to form entity ids.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebdpModule {

    String value();

    /**
     * Empty unless set.
     */
    String defaultLabel() default "";

    // Kozos kodbazis, minden modulban szerepel
    boolean commonCodebase() default false;
}
