/*
 * Kept at runtime on types, its single required element ties the generator class to a business
 * entity class, and that class must extend BusinessEntityHolder.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Egyedi generálású Ms Word kimenet
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomDocxReportGenerator {

    Class<? extends BusinessEntityHolder> businessEntityClass();
}
