/*
 * Contract for entities carrying a persisted dynamic field map and an in-memory virtual field map.
 */
package hu.pridatra.webdp.model.common;

import java.io.Serializable;
import java.util.Map;

public interface DynamicItemHolder<ID extends Serializable> extends BusinessEntityHolder<ID> {

    /**
     * Matches the name of DynamicBaseEntity's persisted map field.
     */
    public static final String DYNAMIC_XML_FIELD_NAME = "dynamicFieldMap";

    Map<String, Object> getDynamicFieldMap();

    void setDynamicFieldMap(Map<String, Object> map);

    Map<String, Object> getVirtualFieldMap();

    void setVirtualFieldMap(Map<String, Object> map);
}
