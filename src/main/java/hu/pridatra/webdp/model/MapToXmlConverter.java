/*
 * JPA attribute converter that stores a String-keyed map as one XML text column and parses that
 * text back on load.
 */
package hu.pridatra.webdp.model;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.util.EntityUtils;

import java.util.Map;

import javax.persistence.AttributeConverter;

/**
 * Converter Map - xml XML mezőtípusok konvertálására
 */
public class MapToXmlConverter implements AttributeConverter<Map<String, Object>, String> {

    @Override
    public String convertToDatabaseColumn(Map<String, Object> map) {
        return EntityUtils.convertDynamicFieldMapToXml(map);
    }

    @Override
    public Map<String, Object> convertToEntityAttribute(String xml) {
        // A null column gives an empty sorted TreeMap, not null, so entity code can use the map
        // without a null check.
        return xml == null ? Maps.newTreeMap() : (Map<String, Object>) EntityUtils.fromXml(xml);
    }
}
