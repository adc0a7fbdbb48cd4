package hu.pridatra.webdp.model.businessentity;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.envers.Audited;

/**
 * Az üzleti entitás mezők és azok komponens szintű beállításainak közös őse: a mező kötelező és
 * szerkeszthető jellemzője.
 */
@MappedSuperclass
@Audited
public abstract class AbstractBusinessEntityItem extends ModuleSpecificEntity {

    /** Felhasználói felületen kötelező e a mező kitöltése. */
    @Column(name = "mandatory")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Kötelező")
    private Boolean mandatory;

    /** Szerkeszthető e a mező. */
    @Column(name = "editable")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Szerkeszthető")
    private Boolean editable;

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }
}
