/*
 * Kept at runtime on methods, it carries one required definition string attached to the marked
 * method, with no default.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleFunctionDefinition {
    String mvelDefinition();
}
