package hu.pridatra.webdp.api.businessentity;

/**
 * Üzleti entitáshoz kapcsolódó konstans deklarációkat tartalmazó osztály.
 */
public class BusinessEntityConstant {

    /**
     * The string value is used as a name, so changing it changes what it matches.
     */
    public static final String METHOD_GET_BY_BUSINESSMODULE_AND_AUTH = "getBusinessEntityDescriptorsByModuleAndAuth";

    /**
     * Az üzleti metódusban használható kulcsokat tartalmazó felsoroló.
     */
    public enum MethodKeys {
        /**
         * These names double as keys, so renaming one changes its name(), and reordering changes
         * ordinal().
         */
        businessEntityEdit,
        synchronize,

        //Kategoria szerkesztes
        businessCategoryEdit,
        businessCategorySave,

        /**
         * Üzleti modul szerinti lekérdezés.
         */
        getByModule,
    }

}
