/*
 * Mutable holder that pairs an entity's values, kept as a name-to-value map, with the relation
 * field it belongs under and a composite flag.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;
import java.util.Map;

public class WizardEntityInfoDTO implements Serializable {
    /**
     * Boxed, so null means the flag was never set, which differs from false.
     */
    private Boolean composite;

    private String relationFieldName;

    /**
     * Java serialization of this object fails if any value in the map is not Serializable.
     */
    private Map<String, Object> entity;

    public Boolean getComposite() {
        return composite;
    }

    public void setComposite(final Boolean composite) {
        this.composite = composite;
    }

    public String getRelationFieldName() {
        return relationFieldName;
    }

    public void setRelationFieldName(final String relationFieldName) {
        this.relationFieldName = relationFieldName;
    }

    public Map<String, Object> getEntity() {
        return entity;
    }

    public void setEntity(final Map<String, Object> entity) {
        this.entity = entity;
    }
}
