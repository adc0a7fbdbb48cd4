/*
 * Pairs a display-name key with a business entity id; TypeSelectorButtonDTO holds a list of these
 * as the choices it offers.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.io.Serializable;

public class EntityTypeDTO implements Serializable {

    private String displayNameUniv;

    private String businessEntityId;

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getBusinessEntityId() {
        return businessEntityId;
    }

    public void setBusinessEntityId(String businessEntityId) {
        this.businessEntityId = businessEntityId;
    }
}
