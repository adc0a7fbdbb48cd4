package hu.pridatra.webdp.model.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds field values by key. The map stays null until one is set or the first value is added, so
 * getFieldValues can return null.
 */
public abstract class AbstractModifiedData implements Serializable {

    /**
     * The field values by key.
     */
    private Map<String, Serializable> fieldValues;

    /**
     * Gets the field values by key.
     *
     * @return the field values
     */
    public Map<String, Serializable> getFieldValues() {
        return fieldValues;
    }

    /**
     * Sets the field values by key.
     *
     * @param fieldValues the new field values
     */
    public void setFieldValues(Map<String, Serializable> fieldValues) {
        // Stores the given map itself, so later adds and removes change the caller's map.
        this.fieldValues = fieldValues;
    }

    /**
     * Adds a field value. If the given key already exists in map, then replaces its value.
     *
     * @param key        the key
     * @param fieldValue the field value
     */
    public void addFieldValue(String key, Serializable fieldValue) {
        if (fieldValues == null) {
            fieldValues = new HashMap<String, Serializable>();
        }
        fieldValues.put(key, fieldValue);
    }

    /**
     * Removes a field value.
     *
     * @param key the key
     */
    public void removeFieldValue(String key) {
        // A null key or a missing map makes this a no-op.
        if (key != null && fieldValues != null) {
            fieldValues.remove(key);
        }
    }
}
