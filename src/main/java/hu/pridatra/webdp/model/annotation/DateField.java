/*
 * Kept at runtime on fields, its one required element sets the DateResolution at which the date
 * field is handled; there is no default.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateField {
    DateResolution resolution();
}
