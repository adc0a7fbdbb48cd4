package hu.pridatra.webdp.model.chart;

/**
 * Chart over two data source fields. Only groupByField is reachable through GroupByFieldHolder;
 * primaryGroupingField and secondGroupByField need this concrete type.
 */
public class DoubleRateChartModel extends AbstractChartModel implements GroupByFieldHolder {
	/**
	 * A new model starts as a BAR chart with no stacking. Every setter stores what it is given,
	 * null included.
	 */
	private DoubleRateChartType chartType = DoubleRateChartType.BAR;
    private ChartStackType dynamicStackType = ChartStackType.NONE;
    private String primaryGroupingField;
    private String groupByField;
    private String secondGroupByField;
	/**
	 * Both empty-group flags start true, so empty groups show unless switched off. They are
	 * Boolean, so null can come in through the setters.
	 */
	private Boolean showEmptyGroups = true;
	private Boolean showEmptyGroupsInPrimaryField = true;
    
	
    /**
	 * @return the chartType
	 */
	public DoubleRateChartType getChartType() {
		return chartType;
	}
	/**
	 * @param chartType the chartType to set
	 */
	public void setChartType(DoubleRateChartType chartType) {
		this.chartType = chartType;
	}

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
	 * @return the primaryGroupingField
	 */
	public String getPrimaryGroupingField() {
		return primaryGroupingField;
	}
	/**
	 * @param primaryGroupingField the primaryGroupingField to set
	 */
	public void setPrimaryGroupingField(String primaryGroupingField) {
		this.primaryGroupingField = primaryGroupingField;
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
	 * @return the showEmptyGroupsInPrimaryField
	 */
	public Boolean getShowEmptyGroupsInPrimaryField() {
		return showEmptyGroupsInPrimaryField;
	}
	/**
	 * @param showEmptyGroupsInPrimaryField the showEmptyGroupsInPrimaryField to set
	 */
	public void setShowEmptyGroupsInPrimaryField(Boolean showEmptyGroupsInPrimaryField) {
		this.showEmptyGroupsInPrimaryField = showEmptyGroupsInPrimaryField;
	}
	/**
	 * @return the secondGroupByField
	 */
	public String getSecondGroupByField() {
		return secondGroupByField;
	}
	/**
	 * @param secondGroupByField the secondGroupByField to set
	 */
	public void setSecondGroupByField(String secondGroupByField) {
		this.secondGroupByField = secondGroupByField;
	}
	 
	 
}
