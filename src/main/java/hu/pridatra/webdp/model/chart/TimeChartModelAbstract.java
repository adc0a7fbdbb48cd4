/*
 * Holds the time axis settings shared by TimeChartModel and GroupedTimeChartModel: the time field,
 * the range of data covered, a fixed time unit, and a dynamic unit with an amount and a
 * last-complete-period flag. It adds these to the shared chart settings it extends.
 */
package hu.pridatra.webdp.model.chart;

public abstract class TimeChartModelAbstract extends AbstractChartModel {
	protected String timeField;
	protected ChartTimeRange timeRange = ChartTimeRange.FULL_DATA_SOURCE;
	protected ChartTimeUnit timeUnit = ChartTimeUnit.DAY;
	/**
	 * Starts at DAY like timeUnit, but the two are stored and set separately, so changing one
	 * leaves the other as it was.
	 */
	protected ChartTimeUnit dynamicTimeUnit = ChartTimeUnit.DAY;
	/**
	 * Neither this nor lastCompletePeriod has an initializer, so both read as null until set,
	 * unlike the enum fields above.
	 */
	protected Integer dynamicTimeAmount;
	protected Boolean lastCompletePeriod;

	public String getTimeField() {
		return timeField;
	}

	public void setTimeField(String timeField) {
		this.timeField = timeField;
	}

	public ChartTimeRange getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(ChartTimeRange timeRange) {
		this.timeRange = timeRange;
	}

	public ChartTimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(ChartTimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public ChartTimeUnit getDynamicTimeUnit() {
		return dynamicTimeUnit;
	}

	public void setDynamicTimeUnit(ChartTimeUnit dynamicTimeUnit) {
		this.dynamicTimeUnit = dynamicTimeUnit;
	}

	public Integer getDynamicTimeAmount() {
		return dynamicTimeAmount;
	}

	public void setDynamicTimeAmount(Integer dynamicTimeAmount) {
		this.dynamicTimeAmount = dynamicTimeAmount;
	}

	public Boolean getLastCompletePeriod() {
		return lastCompletePeriod;
	}

	public void setLastCompletePeriod(Boolean lastCompletePeriod) {
		this.lastCompletePeriod = lastCompletePeriod;
	}

}
