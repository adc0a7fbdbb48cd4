/*
 * A stateless EJB, exposed both locally and remotely, routes every data access call to a
 * BusinessEntityDataSource chosen for that call. The calls are delete, find by id, filtered, paged
 * and projected finds, count, sum, average, min and max. Each public method first resolves a data
 * source from a descriptor id through the injected BusinessEntityManager. It then forwards its own
 * arguments unchanged, passing the descriptor id on again as well. A CUSTOM_ENTITY descriptor gets
 * the class named by the CustomBusinessEntity annotation on its Java class, and every other type
 * gets a new DataBaseBusinessEntityDataSource. The injected manager is the only state the bean
 * holds between calls.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManagerRemote;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.util.BeanUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Facade that sends each call to a data source chosen by the descriptor's type. The descriptor is
 * looked up again on every call.
 */
@Stateless
@Local(BusinessEntityDataSourceManager.class)
@Remote(BusinessEntityDataSourceManagerRemote.class)
public class BusinessEntityDataSourceManagerBean implements BusinessEntityDataSourceManager {

    /**
     * This is the only field, and it is used only to fetch descriptors by id. The container
     * injects it, so an instance created with new has it null and every call fails inside
     * getBusinessEntityDataSource.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * The data source is chosen from the descriptor id held by the entity itself.
     */
    public <T extends BusinessEntityHolder<?>> void delete(T entity, MethodExecutionContext executionContext) {
        // T is bounded by BusinessEntityHolder, so this call binds to the holder overload rather
        // than the String one. The same entity object is then handed to the resolved data source.
        getBusinessEntityDataSource(entity).delete(entity, executionContext);
    }

    /**
     * The id, joins, context and fetch mode reach the data source untouched. This method adds no
     * defaults for null arguments.
     */
    @Override
    public <T extends Serializable, K extends Serializable> T findById(String businessEntityDescriptorId,
                               List<Join> additionalJoins, DataSourceContext dataSourceContext,
                               K id, BusinessEntityDataSource.JoinFetchMode joinFetchMode) {
        // Unchecked cast. A T that does not match the stored class fails with a ClassCastException
        // at the caller.
        return (T)getBusinessEntityDataSource(businessEntityDescriptorId)
                .findById(businessEntityDescriptorId, additionalJoins, dataSourceContext, id, joinFetchMode);
    }

    /**
     * The lookup helper returns a raw BusinessEntityDataSource, so its List result is assigned to
     * List<T> unchecked. A wrong element type shows up only when the caller reads an element.
     */
    @Override
    public <T extends Serializable> List<T> find(String businessEntityDescriptorId, Collection<? extends Filter> filters,
                              Map<String, Object> filterParameters, List<OrderBy> orderByList,
                              List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .find(businessEntityDescriptorId, filters, filterParameters, orderByList, additionalJoins,
                        dataSourceContext);
    }

    @Override
    public <T extends Serializable> List<T> find(String businessEntityDescriptorId, Collection<? extends Filter> filters,
                              Map<String, Object> filterParameters, List<OrderBy> orderByList,
                              List<Join> additionalJoins, DataSourceContext dataSourceContext, Integer startIndex, Integer count) {
        // Paged variant. startIndex and count are passed through unchanged.
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .find(businessEntityDescriptorId, filters, filterParameters, orderByList, additionalJoins,
                        dataSourceContext, startIndex, count);
    }

    /**
     * Projection variant: returns one Object[] per row for the selected properties instead of
     * whole entities.
     */
    @Override
    public List<Object[]> find(Collection<String> selectedPropertyIds, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                               Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins,
                               DataSourceContext dataSourceContext, Integer startIndex, Integer count) {
        // Here the leading Collection<String> argument selects the data source's projection
        // overload rather than the entity-returning find.
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .find(selectedPropertyIds, businessEntityDescriptorId, filters, filterParameters, orderByList, additionalJoins,
                        dataSourceContext, startIndex, count);
    }

    /**
     * This delegates unchanged, so the int result is exactly what the chosen data source reports.
     */
    @Override
    public int count(String countPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                          Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .count(countPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins,
                        dataSourceContext);
    }

    /**
     * Summing is left entirely to the data source. This bean adds no rounding or scaling to the
     * BigDecimal it returns.
     */
    @Override
    public BigDecimal sum(String sumPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                          Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .sum(sumPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins,
                        dataSourceContext);
    }

    @Override
    public BigDecimal avarage(String avaragePropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                              Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .avarage(avaragePropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins,
                        dataSourceContext);
    }

    /**
     * The result is typed Object because its runtime type depends on the property and the data
     * source, so callers must cast it themselves.
     */
    @Override
    public Object min(String minPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                      Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .min(minPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins, dataSourceContext);
    }

    /**
     * This mirrors min. The property id, filters and joins are forwarded in the same order as in
     * count, sum and avarage.
     */
    @Override
    public Object max(String maxPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                      Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return getBusinessEntityDataSource(businessEntityDescriptorId)
                .max(maxPropertyId, businessEntityDescriptorId, filters, filterParameters, additionalJoins, dataSourceContext);
    }

    /**
     * Builds a new data source object on every call; nothing is cached between calls. If the
     * lookup yields null, getType throws a NullPointerException.
     */
    private BusinessEntityDataSource getBusinessEntityDataSource(String businessEntityDescriptorId) {
        // The descriptor is fetched anew each time, so two calls with the same id make two lookups
        // through the manager.
        BusinessEntityDescriptor businessEntityDescriptor =
                businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        BusinessEntityDataSource<?, ?> dataSource;
        // The switch runs on the descriptor's type enum. A null type from getType throws a
        // NullPointerException here before either branch runs.
        switch (businessEntityDescriptor.getType()) {
            case CUSTOM_ENTITY:
                // Only this branch reads annotation metadata; the default branch needs nothing
                // from the descriptor.
                dataSource = getCustomEntityDataSource(businessEntityDescriptor);
                break;
            default:
                // Every type other than CUSTOM_ENTITY goes to the database data source, including
                // any type added later.
                dataSource = new DataBaseBusinessEntityDataSource<>();
        }
        // The new data source is returned unstored, so the caller's single delegated call is the
        // only use it gets.
        return dataSource;
    }

    /**
     * Only delete uses this overload; the entity's descriptor id drives the same type switch as
     * the String overload.
     */
    private BusinessEntityDataSource getBusinessEntityDataSource(BusinessEntityHolder<?> businessEntityHolder) {
        return getBusinessEntityDataSource(businessEntityHolder.getBusinessEntityDescriptorId());
    }

    /**
     * The descriptor's Java class must carry CustomBusinessEntity. Otherwise the annotation is
     * null and dataSourceClassName() throws a NullPointerException. The named class is
     * instantiated on every call and must implement BusinessEntityDataSource, or the cast fails.
     */
    private BusinessEntityDataSource<?, ?> getCustomEntityDataSource(BusinessEntityDescriptor businessEntityDescriptor) {
        // The Java class is used only to read the annotation; nothing else from it is consulted
        // here.
        Class<?> javaClass = ModuleUtils.getBusinessEntityJavaClass(businessEntityDescriptor);
        CustomBusinessEntity customBusinessEntityAnnotation = javaClass.getAnnotation(CustomBusinessEntity.class);
        // The cast's generic arguments are unchecked, so only the raw BusinessEntityDataSource
        // type is verified when it runs.
        return (BusinessEntityDataSource<?, ?>)
                BeanUtils.instantiate(customBusinessEntityAnnotation.dataSourceClassName());
    }

}
