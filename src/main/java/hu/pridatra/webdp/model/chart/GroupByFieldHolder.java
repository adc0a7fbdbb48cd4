package hu.pridatra.webdp.model.chart;

/**
 * Gives one getter for the grouping field of rate and grouped-time chart models.
 */
public interface GroupByFieldHolder {

	public String getGroupByField();
}
