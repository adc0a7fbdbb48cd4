/*
 * Holds the settings that every chart model shares: grouping function, sum field, axis name ids,
 * dynamic filter choice, a default entity filter, label flags and a refresh time. Rate,
 * double-rate and time chart models extend it, and it implements Serializable so whole models can
 * be stored. The default filter is kept twice, as the entity and as its id. Only the id survives
 * XStream serialization, so setDefaultFilter is what keeps the two in step.
 */
package hu.pridatra.webdp.model.chart;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.EntityFilterEntity;

import java.io.Serializable;

public abstract class AbstractChartModel implements Serializable {
	protected ChartGroupingFunction groupingFunction = ChartGroupingFunction.Count;
	protected String sumField;
	protected String axisXNameUniv;
	protected String axisYNameUniv;
	protected ChartDynamicFilterType dynamicFilterType = ChartDynamicFilterType.None;
	protected String codebaseFilterField;
	/**
	 * XStream skips this entity when writing, so after a round trip it reads back as null and only
	 * defaultEntityFilterId still records the chosen filter.
	 */
	@XStreamOmitField
	protected EntityFilterEntity defaultFilter;
	protected String defaultEntityFilterId;
	protected Boolean rotateLabels = false;
	/**
	 * Has no initializer, unlike rotateLabels, so getShowDataLabels returns null until a value is
	 * set.
	 */
	protected Boolean showDataLabels;
	
	private Integer refreshDataTime;
	
	public ChartGroupingFunction getGroupingFunction() {
		return groupingFunction;
	}
	public void setGroupingFunction(ChartGroupingFunction groupingFunction) {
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
	public ChartDynamicFilterType getDynamicFilterType() {
		return dynamicFilterType;
	}
	public void setDynamicFilterType(ChartDynamicFilterType dynamicFilterType) {
		this.dynamicFilterType = dynamicFilterType;
	}
	public String getCodebaseFilterField() {
		return codebaseFilterField;
	}
	public void setCodebaseFilterField(String codebaseFilterField) {
		this.codebaseFilterField = codebaseFilterField;
	}
	public EntityFilterEntity getDefaultFilter() {
		return defaultFilter;
	}
	/**
	 * Copies the entity's id into defaultEntityFilterId, and clears the id when the filter is
	 * null, so a later save still records the choice.
	 */
	public void setDefaultFilter(EntityFilterEntity defaultFilter) {
		this.defaultFilter = defaultFilter;
		if (defaultFilter == null) {
			defaultEntityFilterId = null;
		} else {
			defaultEntityFilterId = defaultFilter.getId();
		}
	}
	public String getDefaultEntityFilterId() {
		return defaultEntityFilterId;
	}
	/**
	 * Sets only the id and leaves defaultFilter untouched, so the two can disagree until
	 * setDefaultFilter is called again.
	 */
	public void setDefaultEntityFilterId(String defaultEntityFilterId) {
		this.defaultEntityFilterId = defaultEntityFilterId;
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
	
	/**
	 * Fills in 60 on first read when nothing was set, so this never returns null. Passing null to
	 * setRefreshDataTime makes the next read store 60 again.
	 */
	public Integer getRefreshDataTime() {
		if (refreshDataTime == null) {
			refreshDataTime = 60;	// set default value when not set
		}
		return refreshDataTime;
	}
	public void setRefreshDataTime(Integer refreshDataTime) {
		this.refreshDataTime = refreshDataTime;
	}
}
