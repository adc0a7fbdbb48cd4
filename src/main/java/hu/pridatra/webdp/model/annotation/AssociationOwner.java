/*
 * A runtime field marker with no elements, so only its presence counts; the annotation itself is
 * declared deprecated.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated
public @interface AssociationOwner {
}
