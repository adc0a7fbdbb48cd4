package hu.pridatra.webdp.api.webservice;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so it can be read by reflection from handler classes. It may only be placed
 * on types, not on methods or fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface WSRequestHandlerDescriptor {

    /**
     * Üzenettípus azonosítója.
     *
     * @return
     */
    String messageType();

    /**
     * Leírás az UNIV fájlban, címke amivel a webservice manager be tudja állítani a tényleges leírás
     * szövegét a {@code descriptionUniv} tulajdonság alapján.
     *
     * @return
     */
    String descriptionUniv();

    /**
     * Az üzenet alapján kezelt fő üzleti entitás.
     *
     * @return
     */
    Class<? extends BusinessEntityHolder> entityClass();
}
