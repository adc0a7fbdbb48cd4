/*
 * Kept at runtime on types, with one required element that names the business entity class owning
 * the annotated type.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AssociatedEntity {
    Class<?> ownerBusinessEntity();
}
