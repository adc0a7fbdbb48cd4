/*
 * Serves read-only queries over audited history as a stateless session bean with local and remote
 * views. Each read method passes its arguments unchanged to a data source from
 * getBusinessEntityDataSource and returns that data source's result. delete is refused with an
 * exception. No state is kept between calls, because every call builds a new
 * HibernateEnversDatasource instead of reusing one.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.datasource.HistoryBusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.HistoryBusinessEntityDataSourceManagerRemote;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Session bean implementation of {@link HistoryBusinessEntityDataSourceManager}.
 */
@Stateless
@Local(HistoryBusinessEntityDataSourceManager.class)
@Remote(HistoryBusinessEntityDataSourceManagerRemote.class)
public class HistoryBusinessEntityDataSourceManagerBean implements HistoryBusinessEntityDataSourceManager {

    /**
     * Always throws, whatever the entity or context, even null. History can only be read through
     * this bean, so writes must go through some other manager.
     */
    @Override
    public <T extends BusinessEntityHolder<?>> void delete(final T entity, final MethodExecutionContext executionContext) {
        throw new UnsupportedOperationException("The delete operation using HistoryBusinessEntityDataSource is not supported!");
    }

    /**
     * The cast is unchecked because the data source is raw-typed. If the caller picks the
     * wrong T, the ClassCastException appears where the caller uses the result, not here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Serializable, K extends Serializable> T findById(final String businessEntityDescriptorId, final List<Join> additionalJoins,
            final DataSourceContext dataSourceContext, final K id, final BusinessEntityDataSource.JoinFetchMode joinFetchMode) {
        return (T) getBusinessEntityDataSource().findById(businessEntityDescriptorId, additionalJoins, dataSourceContext, id, joinFetchMode);
    }

    /**
     * The list comes back raw from the raw-typed data source. Its element type is whatever
     * the caller names as T, unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Serializable> List<T> find(final String businessEntityDescriptorId, final Collection<? extends Filter> filters,
            final Map<String, Object> filterParameters, final List<OrderBy> orderByList, final List<Join> additionalJoins, final DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource().find(businessEntityDescriptorId, filters, filterParameters, orderByList, additionalJoins,
                dataSourceContext);
    }

    /**
     * Same unchecked result as the unpaged find. startIndex and count are passed on untouched, so
     * any paging rules, and what a null value means, belong to the data source.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Serializable> List<T> find(final String businessEntityDescriptorId, final Collection<? extends Filter> filters,
            final Map<String, Object> filterParameters, final List<OrderBy> orderByList, final List<Join> additionalJoins, final DataSourceContext dataSourceContext,
            final Integer startIndex, final Integer count) {
        return getBusinessEntityDataSource().find(businessEntityDescriptorId, filters, filterParameters, orderByList, additionalJoins, dataSourceContext,
                startIndex, count);
    }

    /**
     * Projection query: each Object[] row holds the values of selectedPropertyIds. The declared
     * return type already matches, so no unchecked cast is needed here.
     */
    @Override
    public List<Object[]> find(final Collection<String> selectedPropertyIds, final String businessEntityDescriptorId,
            final Collection<? extends Filter> filters, final Map<String, Object> filterParameters, final List<OrderBy> orderByList,
            final List<Join> additionalJoins, final DataSourceContext dataSourceContext, final Integer startIndex, final Integer count) {
        return getBusinessEntityDataSource().find(selectedPropertyIds, businessEntityDescriptorId, filters, filterParameters, orderByList, additionalJoins,
                dataSourceContext, startIndex, count);
    }

    /**
     * Returns the data source's count as a primitive int, for the property named by
     * countPropertyId, with the same filter, parameter and join arguments as find.
     */
    @Override
    public int count(final String countPropertyId, final String businessEntityDescriptorId, final Collection<? extends Filter> filters,
            final Map<String, Object> filterParameters, final List<Join> additionalJoins, final DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource().count(countPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins, dataSourceContext);
    }

    /**
     * Aggregates come back as BigDecimal straight from the data source. This bean does no rounding
     * or null handling of its own.
     */
    @Override
    public BigDecimal sum(final String sumPropertyId, final String businessEntityDescriptorId, final Collection<? extends Filter> filters,
            final Map<String, Object> filterParameters, final List<Join> additionalJoins, final DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource().sum(sumPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins, dataSourceContext);
    }

    /**
     * The method name keeps the interface's spelling. Callers must use avarage, not average.
     */
    @Override
    public BigDecimal avarage(final String avaragePropertyId, final String businessEntityDescriptorId, final Collection<? extends Filter> filters,
            final Map<String, Object> filterParameters, final List<Join> additionalJoins, final DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource().avarage(avaragePropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins, dataSourceContext);
    }

    /**
     * The minimum comes back as Object, in whatever type the data source gives for the property.
     * Callers cast it themselves, and max does the same.
     */
    @Override
    public Object min(final String minPropertyId, final String businessEntityDescriptorId, final Collection<? extends Filter> filters,
            final Map<String, Object> filterParameters, final List<Join> additionalJoins, final DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource().min(minPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins, dataSourceContext);
    }

    @Override
    public Object max(final String maxPropertyId, final String businessEntityDescriptorId, final Collection<? extends Filter> filters,
            final Map<String, Object> filterParameters, final List<Join> additionalJoins, final DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource().max(maxPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins, dataSourceContext);
    }

    /**
     * Builds a fresh data source on each call, so no cache or session survives from one method
     * call to the next. The raw return type is why the find methods above need unchecked casts.
     */
    private BusinessEntityDataSource getBusinessEntityDataSource() {
        return new HibernateEnversDatasource<>();
    }

}
