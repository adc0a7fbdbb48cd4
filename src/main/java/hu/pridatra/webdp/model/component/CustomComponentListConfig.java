/*
 * Serializable list display settings for a custom component. Each unset value falls back to a
 * default the first time it is read: page size 5, with the filter header and page controls shown.
 */
package hu.pridatra.webdp.model.component;

import java.io.Serializable;

public class CustomComponentListConfig implements Serializable {

    /**
     * Alapértelmezett oldalméret
     */
    private Integer defaultPageSize;

    /**
     * Szűrőkitöltő sor megjelenítése
     */
    private Boolean showFilterHeader;

    /**
     * Oldalozó gombok megjelenítése
     */
    private Boolean showPageControls;

    public CustomComponentListConfig() {
    }

    /**
     * The getter writes the default back into the field, so a null set earlier reads back as 5
     * from then on.
     */
    public Integer getDefaultPageSize() {
        if (defaultPageSize == null) {
            defaultPageSize = 5;
        }
        return defaultPageSize;
    }

    public void setDefaultPageSize(Integer defaultPageSize) {
        this.defaultPageSize = defaultPageSize;
    }

    /**
     * Uses the same lazy default as the page size: null becomes true and is stored in the field.
     */
    public Boolean getShowFilterHeader() {
        if (showFilterHeader == null) {
            showFilterHeader = true;
        }
        return Boolean.TRUE.equals(showFilterHeader);
    }

    public void setShowFilterHeader(Boolean showFilterHeader) {
        this.showFilterHeader = showFilterHeader;
    }

    public Boolean getShowPageControls() {
        if (showPageControls == null) {
            showPageControls = true;
        }
        return Boolean.TRUE.equals(showPageControls);
    }

    public void setShowPageControls(Boolean showPageControls) {
        this.showPageControls = showPageControls;
    }
}
