package hu.pridatra.webdp.model.businessentity.field;

import java.io.Serializable;

/**
 * Egy komponens mezőjének konfigurációs eleme: a mező neve és a komponensen használt felirata. A
 * komponensek XML-ben tárolják.
 */
public class ComponentSettingsItem implements Serializable {

    /**
     * The descriptor of the entity that owns the field; null when the field belongs to the
     * component's own entity.
     */
    private String entityDescriptorId;

    private String fieldName;

    /**
     * Null when the component keeps the field's own caption.
     */
    private String displayNameUniv;

    public ComponentSettingsItem(String fieldName) {
        this(null, fieldName);
    }

    public ComponentSettingsItem(String entityDescriptorId, String fieldName) {
        this.entityDescriptorId = entityDescriptorId;
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }
}
