/*
 * Kept at runtime on types, it links a method-container class to a required business entity class
 * and may name five pages, each defaulting to an empty string.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BusinessMethodContainer {

    Class<?> businessEntityClass();

    String viewPage() default "";

    String selectorPage() default "";

    String editPage() default "";

    String listPage() default "";

    String createPage() default "";
}
