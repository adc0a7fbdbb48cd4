/*
 * Runtime-readable field annotation that names the reverse field of an audited relation.
 */
package hu.pridatra.webdp.model.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditedRelationField {

	String reverseField();
}
