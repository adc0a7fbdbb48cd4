package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

/**
 * Menüoldal metódusokat tartalmazó osztályt jelöl.
 */
public @interface MenuPageMethodContainer {

    /**
     * Required; the bound limits it to BusinessEntityHolder subtypes at compile time.
     */
    Class<? extends BusinessEntityHolder> businessEntityClass();

}
