/*
 * Carries a chart's computed values, tagged with an id and a chart type, in two map fields: a flat
 * map from key to BigDecimal and a nested map from outer key to inner key to BigDecimal. It is
 * Serializable, and Jackson's MINIMAL_CLASS id writes the class name relative to the base class's
 * package into "@class".
 */
package hu.pridatra.webdp.mobile.api.model.page.chart;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * DTO to store a chart's calculated data
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ChartDataDTO implements Serializable {
    /**
     * The two-argument constructor sets only id and chartType; the no-arg one leaves every field
     * null.
     */
    private String id;
    private MobileChartComponentType chartType;

    /**
     * No constructor initialises either map, so both start null and readers must check before
     * iterating.
     */
    private Map<String, BigDecimal> simpleChartData;
    private Map<String, Map<String, BigDecimal>> complexChartData;

    public ChartDataDTO() {
    }

    public ChartDataDTO(String id, MobileChartComponentType chartType) {
        this.id = id;
        this.chartType = chartType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MobileChartComponentType getChartType() {
        return chartType;
    }

    public void setChartType(MobileChartComponentType chartType) {
        this.chartType = chartType;
    }

    public Map<String, BigDecimal> getSimpleChartData() {
        return simpleChartData;
    }

    public void setSimpleChartData(Map<String, BigDecimal> simpleChartData) {
        this.simpleChartData = simpleChartData;
    }

    public Map<String, Map<String, BigDecimal>> getComplexChartData() {
        return complexChartData;
    }

    public void setComplexChartData(Map<String, Map<String, BigDecimal>> complexChartData) {
        this.complexChartData = complexChartData;
    }
}
