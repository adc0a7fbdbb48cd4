/*
 * Kept at runtime on fields, it requires a field type name; by default a field is configurable,
 * editable and optional, has an empty default label and uses no common code base.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityFieldType {
    String fieldType();
    boolean configurable() default true;
    String defaultLabel() default "";
    boolean mandatory() default false;
    boolean editable() default true;
    boolean commonCodebase() default false;
}
