package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The modifications sent for one relation of an entity, named by relationName.
 */
public class RelationModificationDTO implements Serializable {

    /**
     * CREATE, MODIFY and DELETE apply to compositions, ATTACH and DETACH to other relations.
     */
    public enum ModificationType {
        CREATE, MODIFY, DELETE, ATTACH, DETACH
    }

    /**
     * One modification; data holds the related entity's fields, or at least its "id" or
     * "temporaryId".
     */
    public static class Modification implements Serializable {

        private ModificationType type;
        private Map<String, Object> data;

        public ModificationType getType() {
            return type;
        }

        public void setType(ModificationType type) {
            this.type = type;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }
    }

    private String relationName;

    /**
     * Starts as an empty list, filled through getModifications().
     */
    private List<Modification> modifications = new ArrayList<>();

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public List<Modification> getModifications() {
        return modifications;
    }
}
