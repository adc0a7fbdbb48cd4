/*
 * Base for objects that supply a filter expression. Subclasses give an id, the entity descriptor
 * it applies to, and display and validation univ keys, while a plain display name can be set on
 * any instance.
 */
package hu.pridatra.webdp.api.entityFilter;

import java.io.Serializable;

public abstract class FilterExpressionOwner implements Serializable {

    private String displayName;

    /**
     * Csomagszintű konstruktor: ne lehessen kívülről példányosítani.
     */
    FilterExpressionOwner() {
    }

    public abstract String getId();

    public abstract String getEntityDescriptorId();

    public abstract String getDisplayNameUniv();

    public abstract String getValidationUniv();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
