/*
 * Contract for objects exposing a serializable id of type T, which EntityModelUtils uses for
 * entities that are not proxies.
 */
package hu.pridatra.webdp.model;

import java.io.Serializable;

public interface Identifiable<T extends Serializable>
        extends Serializable {
    T getId();

    void setId(T id);
}
