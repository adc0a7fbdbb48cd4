/*
 * Kept at runtime on methods, it requires a method key; the display name and description are
 * optional and default to empty strings.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleFunction {
    String methodKey();
    String displayName() default "";
    String description() default "";
}
