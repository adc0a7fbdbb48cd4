/*
 * Adds a grouping field to the time-chart settings it inherits, together with its own chart type,
 * stacking mode, base-axis choice and empty-group flag. Every field except groupByField has a
 * default, so a new instance gives BAR, NONE, GROUPING_FIELD and true. groupByField is exposed
 * through GroupByFieldHolder.
 */
package hu.pridatra.webdp.model.chart;

public class GroupedTimeChartModel extends TimeChartModelAbstract implements GroupByFieldHolder {

	private GroupedTimeChartType chartType = GroupedTimeChartType.BAR;
	private String groupByField;
    /**
     * The stack mode is stored apart from chartType, and the two setters set their values
     * independently.
     */
    private ChartStackType dynamicStackType = ChartStackType.NONE;	
    private GroupedTimeChartBaseAxisData baseAxisData = GroupedTimeChartBaseAxisData.GROUPING_FIELD;
    /**
     * A boxed flag that starts true. The setter also accepts null, so whoever reads it must allow
     * for a null value.
     */
    private Boolean showEmptyGroups = true;
	
	/**
	 * @return the chartType
	 */
	public GroupedTimeChartType getChartType() {
		return chartType;
	}
	/**
	 * @param chartType the chartType to set
	 */
	public void setChartType(GroupedTimeChartType chartType) {
		this.chartType = chartType;
	}
	/**
	 * Fulfils GroupByFieldHolder and returns null until setGroupByField has been called.
	 */
	@Override
	public String getGroupByField() {
		return groupByField;
	}
	public void setGroupByField(String groupByField) {
		this.groupByField = groupByField;
	}
	public ChartStackType getDynamicStackType() {
		return dynamicStackType;
	}
	public void setDynamicStackType(ChartStackType dynamicStackType) {
		this.dynamicStackType = dynamicStackType;
	}
	/**
	 * @return the baseAxisData
	 */
	public GroupedTimeChartBaseAxisData getBaseAxisData() {
		return baseAxisData;
	}
	/**
	 * @param baseAxisData the baseAxisData to set
	 */
	public void setBaseAxisData(GroupedTimeChartBaseAxisData baseAxisData) {
		this.baseAxisData = baseAxisData;
	}
	/**
	 * @return the showEmptyGroups
	 */
	public Boolean getShowEmptyGroups() {
		return showEmptyGroups;
	}
	/**
	 * @param showEmptyGroups the showEmptyGroups to set
	 */
	public void setShowEmptyGroups(Boolean showEmptyGroups) {
		this.showEmptyGroups = showEmptyGroups;
	}
	
}
