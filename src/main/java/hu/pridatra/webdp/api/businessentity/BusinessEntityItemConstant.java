package hu.pridatra.webdp.api.businessentity;

/**
 * Üzleti entitás eleméhez kapcsolódó konstans deklarációkat tartalmazó osztály.
 */
public class BusinessEntityItemConstant {

    /**
     * Az üzleti metódusban használható kulcsokat tartalmazó felsoroló.
     */
    public enum MethodKeys {
        /**
         * Shares the name businessEntityEdit with BusinessEntityConstant.MethodKeys, but the two
         * are distinct enum types.
         */
        businessEntityEdit,
        saveBusinessEntityItem,
    }
}
