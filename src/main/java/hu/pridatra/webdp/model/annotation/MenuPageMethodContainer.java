/*
 * Having no @Target, it may be placed on any declaration; it is kept at runtime, and its one
 * required element names a BusinessEntityHolder subclass.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Menüoldal metódusokat tartalmazó osztályt jelöl.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MenuPageMethodContainer {

    Class<? extends BusinessEntityHolder> businessEntityClass();

}
