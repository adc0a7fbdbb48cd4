/*
 * Adds the single-field rate chart settings to the shared chart settings: a chart type, a grouping
 * field, and flags for empty groups and cumulative sum. The grouping field is reachable through
 * GroupByFieldHolder, so callers can read it without knowing the concrete model.
 */
package hu.pridatra.webdp.model.chart;

public class RateChartModel extends AbstractChartModel implements GroupByFieldHolder {
	private RateChartType chartType = RateChartType.BAR;
    private String groupByField;
	/**
	 * Both flags are boxed Booleans that start as true and false. Their setters accept null, which
	 * replaces those defaults.
	 */
	private Boolean showEmptyGroups = true;
	private Boolean showCumulativeSum = false;

	public RateChartType getChartType() {
		return chartType;
	}

	public void setChartType(RateChartType chartType) {
		this.chartType = chartType;
	}

	/**
	 * Returns null until setGroupByField is called, because the field has no initializer.
	 */
	@Override
	public String getGroupByField() {
		return groupByField;
	}

	public void setGroupByField(String groupByField) {
		this.groupByField = groupByField;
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

	/**
	 * @return the showCumulativeSum
	 */
	public Boolean getShowCumulativeSum() {
		return showCumulativeSum;
	}

	/**
	 * @param showCumulativeSum the showCumulativeSum to set
	 */
	public void setShowCumulativeSum(Boolean showCumulativeSum) {
		this.showCumulativeSum = showCumulativeSum;
	}
}
