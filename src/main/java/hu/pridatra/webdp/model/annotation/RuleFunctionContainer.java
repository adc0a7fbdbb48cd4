/*
 * Kept at runtime on types, it identifies a rule function container by its value; the stateless
 * and instantiate-only-when-used flags both default to true.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleFunctionContainer {

    /**
     * A container azonosítására szolgál.
     */
    String value();

    boolean stateless() default true;

    boolean instantiateOnlyWhenUsed() default true;
}
