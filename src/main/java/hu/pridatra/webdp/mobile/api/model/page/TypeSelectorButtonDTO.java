/*
 * Button whose constructor presets the type TYPE_SELECTION and which carries the EntityTypeDTO
 * choices it offers. That list starts empty rather than null.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.util.ArrayList;
import java.util.List;

public class TypeSelectorButtonDTO extends ButtonDTO {

    private List<EntityTypeDTO> entityTypes = new ArrayList<>();

    public TypeSelectorButtonDTO() {
        this.setType(ButtonType.TYPE_SELECTION);
    }

    public List<EntityTypeDTO> getEntityTypes() {
        return entityTypes;
    }

    public void setEntityTypes(List<EntityTypeDTO> entityTypes) {
        this.entityTypes = entityTypes;
    }
}
