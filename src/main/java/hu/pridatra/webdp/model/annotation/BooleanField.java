/*
 * Kept at runtime on fields; its single optional flag turns on combo-box display for a boolean
 * field and defaults to off.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BooleanField {

    boolean useComboBox() default false;
}
