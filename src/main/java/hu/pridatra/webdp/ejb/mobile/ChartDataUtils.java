/*
 * Rewrites the keys of chart data maps through a lookup table. Each key found in groupNames is
 * replaced by its mapped value, and keys with no match are kept unchanged. Each of the three
 * methods returns null for null data. When groupNames is null, each returns a shallow copy of the
 * input instead of renaming. The methods differ in which levels they rename and in how the result
 * maps are ordered.
 */
package hu.pridatra.webdp.ejb.mobile;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Change the groupNames with the input values (where the key is the original group name and the value the converted group name)
 */
public final class ChartDataUtils {

    private ChartDataUtils() {
    }

    /**
     * Renames a single level into a HashMap, so input order is lost. If two keys map to the same
     * name, the later-iterated value overwrites the earlier one. Example: data {a=1, b=2} with
     * groupNames {a=Alpha} gives {Alpha=1, b=2}.
     */
    public static Map<String, BigDecimal> getRateChartData(Map<String, BigDecimal> rateChartData, Map<String, String> groupNames) {
        if (rateChartData == null) {
            return null;
        }
        Map<String, BigDecimal> result = Maps.newHashMap();

        if (groupNames != null) {
            for (Map.Entry<String, BigDecimal> entry : rateChartData.entrySet()) {
                String univValue = groupNames.get(entry.getKey());
                result.put(((univValue != null) ? univValue : entry.getKey()), entry.getValue());
            }

        } else {
            result.putAll(rateChartData);
        }

        return result;
    }

    /**
     * Renames both the outer and the inner keys through the same groupNames table, rebuilding each
     * inner map. LinkedHashMap keeps the input iteration order at both levels.
     */
    public static Map<String, Map<String, BigDecimal>> getDoubleRateChartData(Map<String, Map<String, BigDecimal>> doubleRateChartData,
                                                                              Map<String, String> groupNames) {

        if (doubleRateChartData == null) {
            return null;
        }

        Map<String, Map<String, BigDecimal>> result = new LinkedHashMap<>();

        if (groupNames != null) {
            for (Map.Entry<String, Map<String, BigDecimal>> entry : doubleRateChartData.entrySet()) {
                String keyUnivValue = groupNames.get(entry.getKey());

                Map<String, BigDecimal> innerMap = new LinkedHashMap<>();
                Map<String, BigDecimal> entryMap = entry.getValue();
                for (Map.Entry<String, BigDecimal> valueMapEntry : entryMap.entrySet()) {
                    String univValue = groupNames.get(valueMapEntry.getKey());
                    innerMap.put((univValue != null) ? univValue : valueMapEntry.getKey(), valueMapEntry.getValue());
                }

                result.put((keyUnivValue != null ? keyUnivValue : entry.getKey()), innerMap);
            }

        } else {
            // Without a table the inner maps are shared with the input rather than copied.
            result.putAll(doubleRateChartData);
        }
        return result;
    }


    /**
     * Keeps the outer keys as given and renames only the inner keys. Both levels are TreeMaps, so
     * results come back sorted by natural String order, and renamed inner keys are placed by their
     * new names.
     */
    public static Map<String, Map<String, BigDecimal>> getGroupedTimeChartData(Map<String, Map<String, BigDecimal>> groupedTimeChartData,
                                                                              Map<String, String> groupNames) {

        if (groupedTimeChartData == null) {
            return null;
        }

        Map<String, Map<String, BigDecimal>> result = new TreeMap<>();

        if (groupNames != null) {
            for (Map.Entry<String, Map<String, BigDecimal>> entry : groupedTimeChartData.entrySet()) {

                Map<String, BigDecimal> innerMap = new TreeMap<>();
                Map<String, BigDecimal> entryMap = entry.getValue();
                for (Map.Entry<String, BigDecimal> valueMapEntry : entryMap.entrySet()) {
                    String univValue = groupNames.get(valueMapEntry.getKey());
                    innerMap.put((univValue != null) ? univValue : valueMapEntry.getKey(), valueMapEntry.getValue());
                }

                result.put(entry.getKey(), innerMap);
            }

        } else {
            result.putAll(groupedTimeChartData);
        }

        return result;
    }


}
