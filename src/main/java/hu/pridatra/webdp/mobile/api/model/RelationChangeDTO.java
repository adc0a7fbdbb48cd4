/*
 * Describes one change to a relation: a RelationChangeType, the association name, the id of the
 * connected entity as a string, and a map of extra values.
 */
package hu.pridatra.webdp.mobile.api.model;

import hu.pridatra.webdp.mobile.api.model.enums.RelationChangeType;

import java.io.Serializable;
import java.util.Map;

public class RelationChangeDTO implements Serializable {
    private RelationChangeType changeType;
    private String associationName;
    private String connectedEntityId;
    /**
     * Keys are strings and values may be any object; the map is stored by reference and not
     * copied.
     */
    private Map<String, Object> data;

    /**
     * Leaves every field null. The four-argument constructor takes changeType, associationName,
     * connectedEntityId and data in that order, and swapping its two String arguments still
     * compiles.
     */
    public RelationChangeDTO() {
    }

    public RelationChangeDTO(RelationChangeType changeType, String associationName, String connectedEntityId, Map<String, Object> data) {
        this.changeType = changeType;
        this.associationName = associationName;
        this.connectedEntityId = connectedEntityId;
        this.data = data;
    }

    public String getAssociationName() {
        return associationName;
    }

    public void setAssociationName(String associationName) {
        this.associationName = associationName;
    }

    public String getConnectedEntityId() {
        return connectedEntityId;
    }

    public void setConnectedEntityId(String connectedEntityId) {
        this.connectedEntityId = connectedEntityId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public RelationChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(RelationChangeType changeType) {
        this.changeType = changeType;
    }
}
