/*
 * Kept at runtime on fields, it configures a relation; unless the field sets them, the kind is
 * REFERENCE and both the minimum and maximum multiplicity are 0.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RelationConfig {

    RelationFieldDescriptor.BusinessEntityRelationKind relationKind() default RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE;

    int minMultiplicity() default 0;

    int maxMultiplicity() default 0;
}
