/*
 * Abstract base for the chart components on a mobile page, holding settings shared by every chart
 * kind: chart type, hint, grouping function with its sum field, axis names, dynamic filter
 * settings and two label display flags. This constructor tags the component as CHART in the
 * inherited type field, then each subclass constructor sets its own chartType. The "@class"
 * property that Jackson writes lets a JSON payload be read back into the matching concrete
 * subclass.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartDynamicFilterType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartGroupingFunction;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class ChartComponentDTO extends MobilePageComponentDTO {
    /**
     * Each subclass constructor sets this to match its class (TIME, GROUPED_TIME, RATE,
     * DOUBLE_RATE), but setChartType can still change it independently of the concrete class.
     */
    private MobileChartComponentType chartType;

    private String hintUniv;

    private MobileChartGroupingFunction groupingFunction;
    private String sumField;

    private String axisXNameUniv;
    private String axisYNameUniv;

    private MobileChartDynamicFilterType dynamicFilterType;
    private String codebaseFilterField;

    /**
     * Boxed Booleans, so null (not set) stays distinct from false; unboxing a null value throws
     * NullPointerException.
     */
    private Boolean rotateLabels;
    private Boolean showDataLabels;

    public ChartComponentDTO() {
        // Runs before any subclass constructor body, so type is already CHART when the subclass
        // sets chartType.
        type = PageComponentType.CHART;
    }

    public MobileChartComponentType getChartType() {
        return chartType;
    }

    public void setChartType(MobileChartComponentType chartType) {
        this.chartType = chartType;
    }

    public String getHintUniv() {
        return hintUniv;
    }

    public void setHintUniv(String hintUniv) {
        this.hintUniv = hintUniv;
    }

    public MobileChartGroupingFunction getGroupingFunction() {
        return groupingFunction;
    }

    public void setGroupingFunction(MobileChartGroupingFunction groupingFunction) {
        this.groupingFunction = groupingFunction;
    }

    public String getSumField() {
        return sumField;
    }

    public void setSumField(String sumField) {
        this.sumField = sumField;
    }

    public String getAxisXNameUniv() {
        return axisXNameUniv;
    }

    public void setAxisXNameUniv(String axisXNameUniv) {
        this.axisXNameUniv = axisXNameUniv;
    }

    public String getAxisYNameUniv() {
        return axisYNameUniv;
    }

    public void setAxisYNameUniv(String axisYNameUniv) {
        this.axisYNameUniv = axisYNameUniv;
    }

    public MobileChartDynamicFilterType getDynamicFilterType() {
        return dynamicFilterType;
    }

    public void setDynamicFilterType(MobileChartDynamicFilterType dynamicFilterType) {
        this.dynamicFilterType = dynamicFilterType;
    }

    public String getCodebaseFilterField() {
        return codebaseFilterField;
    }

    public void setCodebaseFilterField(String codebaseFilterField) {
        this.codebaseFilterField = codebaseFilterField;
    }

    public Boolean getRotateLabels() {
        return rotateLabels;
    }

    public void setRotateLabels(Boolean rotateLabels) {
        this.rotateLabels = rotateLabels;
    }

    public Boolean getShowDataLabels() {
        return showDataLabels;
    }

    public void setShowDataLabels(Boolean showDataLabels) {
        this.showDataLabels = showDataLabels;
    }
}
