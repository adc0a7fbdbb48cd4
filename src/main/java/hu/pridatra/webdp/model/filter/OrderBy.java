package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

/**
 * Ordering wrapper class for sorting.
 */
public class OrderBy implements Serializable {

	public enum SortingOrder implements UniversalLanguageHolder{
		ASCENDING("wdp/sortDirection/ascending"),
		DESCENDING("wdp/sortDirection/descending");

		private final String univId;

		private SortingOrder(String univId) {
			this.univId = univId;
		}

		public String getUnivId() {
			return univId;
		}

		@Override
		public String getUniversalLanguageId() {
			return univId;
		}
	}

	private SortingOrder direction;
	private String propertyId;

	public void setDirection(SortingOrder direction) {
		this.direction = direction;
	}

	/**
	 * @param propertyId ID of property to sort by
	 * @param direction the sorting direction
	 */
	public OrderBy(String propertyId, SortingOrder direction) {
		Assert.hasText(propertyId, "propertyId is null or has zero length!");
		Assert.notNull(direction, "direction is null!");
		this.propertyId = propertyId;
		this.direction = direction;
	}

	public OrderBy(String propertyId) {
		this(propertyId, SortingOrder.ASCENDING);
	}

	/**
	 * Leaves both fields null and skips the checks made by the other constructors. The setters do
	 * not validate either.
	 */
	public OrderBy() {
	}

	/**
	 * @return the sorting direction
	 */
	public SortingOrder getDirection() {
		return this.direction;
	}

	/**
	 * @return the ID of the property by which the container is sorted
	 */
	public String getPropertyId() {
		return this.propertyId;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	@Override
	public String toString() {
		// Any direction other than ASCENDING, including null, prints as DESC. For example, new
		// OrderBy("name") prints "ORDER BY name ASC".
		return "ORDER BY " + this.propertyId + (SortingOrder.ASCENDING.equals(direction) ? " ASC" : " DESC");
	}

}
