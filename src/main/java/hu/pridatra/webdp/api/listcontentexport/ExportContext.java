package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query settings for one list export. Only propertyIdsToQuery is required; every filter, join and
 * ordering field stays null until its setter is called.
 */
public class ExportContext extends AbstractExportContext {

	/**
	 * the batch size used for querying entities
	 */
	private int queryBatchSize = 1000;

	/**
	 * expression of a primary filter with it's parameter map
	 */
	private Pair<Expression, Map<String, Object>> primaryFilter;

	/**
	 * expression of the authorization filter
	 */
	private Expression authorizationFilter;

	/**
	 * This is the string id collection of properties which should be queried
	 */
	private final Collection<String> propertyIdsToQuery;

	/**
	 * additional filter collection.
	 */
	private Collection<Filter> filters;
	/**
	 * The parameter name-value map of the additional filters
	 */
	private Map<String, Object> filterParameters;
	private Map<String, Object> filterReferencedObjects;

	private List<Join> additionalJoins;
	
	/**
	 * This is a collection of ordering rules
	 */
	private List<OrderBy> orderByObjects;

	/**
	 * This field indicates, that the history data source has been used to query data
	 */
	private boolean historyDataSourceUsed;

	/**
	 * Whether to use the distinct keyword in the query
	 */
	private Boolean useDistinct;

	/**
	 * This field indicates, that the rows should be ordered by the identifier always
	 */
	private boolean alwaysSortById;

	/**
	 * propertyIdsToQuery must be non-null and non-empty or the Assert fails. The caller's list is
	 * kept as passed, so later changes to it show through here. historyDataSourceUsed starts false
	 * until a query sets it.
	 */
	public ExportContext(BusinessEntityDescriptor businessEntityDescriptor, ExportType mode, Long userId,
			String languageCode, List<String> propertyIds, List<String> propertyIdsToQuery,
			Set<String> generatedProperties, Map<String, String> headerUnivs, boolean alwaysSortById) {
		super(businessEntityDescriptor, mode, userId, languageCode,
				propertyIds, generatedProperties, headerUnivs);
		Assert.isNotEmpty(propertyIdsToQuery, "propertyIdsToQuery is null or empty!");
		this.propertyIdsToQuery = propertyIdsToQuery;
		this.alwaysSortById = alwaysSortById;
		this.historyDataSourceUsed = false;
	}

	/**
	 * @return the primaryFilter
	 */
	public Pair<Expression, Map<String, Object>> getPrimaryFilter() {
		// Pairs the filter expression with the parameter values it refers to; null when no primary
		// filter was set.
		return primaryFilter;
	}

	/**
	 * @param primaryFilter
	 *            the primaryFilter to set
	 */
	public void setPrimaryFilter(Pair<Expression, Map<String, Object>> primaryFilter) {
		this.primaryFilter = primaryFilter;
	}

	/**
	 * @return the authorizationFilter
	 */
	public Expression getAuthorizationFilter() {
		return authorizationFilter;
	}

	/**
	 * @param authorizationFilter
	 *            the authorizationFilter to set
	 */
	public void setAuthorizationFilter(Expression authorizationFilter) {
		this.authorizationFilter = authorizationFilter;
	}

	/**
	 * @return the propertyIdsToQuery
	 */
	public Collection<String> getPropertyIdsToQuery() {
		return propertyIdsToQuery;
	}

	/**
	 * @return the queryBatchSize
	 */
	public int getQueryBatchSize() {
		// Defaults to 1000 rows per query when the setter is never called.
		return queryBatchSize;
	}

	/**
	 * @param queryBatchSize
	 *            the queryBatchSize to set
	 */
	public void setQueryBatchSize(int queryBatchSize) {
		// No range check here, so zero or negative values are stored as given.
		this.queryBatchSize = queryBatchSize;
	}

	/**
	 * @return the filters
	 */
	public Collection<Filter> getFilters() {
		return filters;
	}

	/**
	 * @param filters
	 *            the filters to set
	 */
	public void setFilters(Collection<Filter> filters) {
		this.filters = filters;
	}

	/**
	 * @return the filterParameters
	 */
	public Map<String, Object> getFilterParameters() {
		return filterParameters;
	}

	/**
	 * @param filterParameters
	 *            the filterParameters to set
	 */
	public void setFilterParameters(Map<String, Object> filterParameters) {
		this.filterParameters = filterParameters;
	}

	public Map<String, Object> getFilterReferencedObjects() {
		return filterReferencedObjects;
	}

	public void setFilterReferencedObjects(Map<String, Object> filterReferencedObjects) {
		this.filterReferencedObjects = filterReferencedObjects;
	}

	/**
	 * @return the additionalJoins
	 */
	public List<Join> getAdditionalJoins() {
		return additionalJoins;
	}

	/**
	 * @param additionalJoins
	 *            the additionalJoins to set
	 */
	public void setAdditionalJoins(List<Join> additionalJoins) {
		this.additionalJoins = additionalJoins;
	}

	/**
	 * @return the orderByObjects
	 */
	public List<OrderBy> getOrderByObjects() {
		return orderByObjects;
	}

	/**
	 * @param orderByObjects
	 *            the orderByObjects to set
	 */
	public void setOrderByObjects(List<OrderBy> orderByObjects) {
		this.orderByObjects = orderByObjects;
	}

	/**
	 * @return historyDataSourceUsed
	 */
	public boolean isHistoryDataSourceUsed() {
		return historyDataSourceUsed;
	}

	/**
	 * @param historyDataSourceUsed
	 *            the historyDataSourceUsed to set
	 */
	public void setHistoryDataSourceUsed(boolean historyDataSourceUsed) {
		this.historyDataSourceUsed = historyDataSourceUsed;
	}

	/**
	 * @return the useDistinct
	 */
	public Boolean getUseDistinct() {
		// A Boolean rather than boolean: null means not set, and unboxing it directly throws
		// NullPointerException.
		return useDistinct;
	}

	/**
	 * @param useDistinct
	 *            the useDistinct to set
	 */
	public void setUseDistinct(Boolean useDistinct) {
		this.useDistinct = useDistinct;
	}

	/**
	 * @return the alwaysSortById
	 */
	public boolean isAlwaysSortById() {
		// Set from the constructor and changeable later through the setter.
		return alwaysSortById;
	}

	/**
	 * @param alwaysSortById
	 *            the alwaysSortById to set
	 */
	public void setAlwaysSortById(boolean alwaysSortById) {
		this.alwaysSortById = alwaysSortById;
	}

}
