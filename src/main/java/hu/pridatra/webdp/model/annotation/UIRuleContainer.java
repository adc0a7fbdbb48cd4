/*
 * Kept at runtime on types, it links a UI rule container class to one required business entity
 * class, which must extend BusinessEntityHolder.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UIRuleContainer {

    Class<? extends BusinessEntityHolder> businessEntityClass();
}
