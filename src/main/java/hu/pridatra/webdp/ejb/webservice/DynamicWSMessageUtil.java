package hu.pridatra.webdp.ejb.webservice;

import hu.pridatra.webdp.ejb.rule.functions.WSUtil;
import hu.pridatra.webdp.webservice.DynamicWSMessage;
import hu.pridatra.webdp.webservice.DynamicWSMessageWithTypeInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * DynamicWSMessage példányositást segíto osztály.
 */
public final class DynamicWSMessageUtil {

  /**
   * Holds only static helpers, so it is not meant to be instantiated.
   */
  private DynamicWSMessageUtil() {
  }

  /**
   * Létrehozza a megfelelo DynamicWSMessage példányt a Json-ból szerializált map tartalma alapján.
   * 
   * @param map
   *          json map
   * @return DynaBean
   */
  public static DynamicWSMessage createDynamicWSMessageFromJsonMap(Map<String, Object> map) {
    // A null map, or one without type info, becomes a plain message and no values are converted.
    if (map == null || !map.containsKey(DynamicWSMessageSerializer.FIELDTYPE_INFO_NAME)) {
      return new DynamicWSMessage(map);
    } else {
      DynamicWSMessageWithTypeInfo result = new DynamicWSMessageWithTypeInfo(map);
      // The type names are copied out before the key is removed. The key is then dropped, so it
      // does not show up as a data field.
      result.getFieldTypeInfo().putAll((Map<String, String>) map.get(DynamicWSMessageSerializer.FIELDTYPE_INFO_NAME));
      result.remove(DynamicWSMessageSerializer.FIELDTYPE_INFO_NAME);

      Map<String, Class<?>> typeCache = new HashMap<String, Class<?>>();
      // Converted values are kept apart until the loop ends, so the map being iterated is not
      // changed during iteration.
      Map<String, Object> convertedValues = new HashMap<String, Object>();
      for (Object e : result.getMap().entrySet()) {
        Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
        // A value is left as JSON produced it when it is null, has no recorded type, or names a
        // class that cannot be loaded or converted to.
        if (entry.getValue() == null) { // null értékkel nem kezdhetunk semmit
          continue;
        }

        String expectedClassName = result.getFieldTypeInfo().get(entry.getKey());
        if (expectedClassName == null) {
          // nem vagyunk képesek konvertálni
          continue;
        }

        Class<?> expectedType = typeCache.get(expectedClassName);
        if (expectedType == null) {
          try {
            // loaded without initialising; only types that convertJsonValue converts are used
            expectedType = Class.forName(expectedClassName, false, DynamicWSMessageUtil.class.getClassLoader());
          } catch (ClassNotFoundException e1) {
            continue; // nem vagyunk képesek konvertáni
          }
          if (!Date.class.equals(expectedType) && ConvertUtils.lookup(expectedType) == null) {
            continue; // nem vagyunk képesek konvertáni
          }

          typeCache.put(expectedClassName, expectedType);
        }

        convertedValues.put(entry.getKey(), WSUtil.convertJsonValue(entry.getValue(), expectedType));
      }
      result.getMap().putAll(convertedValues);

      return result;
    }
  }
}
