/*
 * Kept at runtime on fields, it binds a field to a code base; the code base is identified by the
 * single required string value.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CodeBaseField {
    /**
     * A kódtár azonosítója
     */
    String value();
}
