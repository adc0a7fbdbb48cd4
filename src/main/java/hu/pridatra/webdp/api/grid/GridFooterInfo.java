/*
 * Bundles the values that describe a grid's data in one serializable object: the business entity
 * descriptor id, the component name, the data source, the filters, the default joins and the data
 * source context. The constructor and setters store references as given, and the getters hand the
 * same references back, so a caller changing a returned list or collection changes what this
 * object holds.
 */
package hu.pridatra.webdp.api.grid;

import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Join;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class GridFooterInfo implements Serializable {
  private String businessEntityDescriptorId;
  private String componentName;
  private BusinessEntityDataSource businessEntityDataSource;
  /**
   * The wildcard type lets a collection of any Filter subtype be stored, but no element other than
   * null can be added through a Collection<? extends Filter>.
   */
  private Collection<? extends Filter> filters;
  private List<Join> defaultJoins;
  private DataSourceContext dataSourceContext;

  /**
   * Performs no null checks; any argument may be null and is kept as is.
   */
  public GridFooterInfo(String businessEntityDescriptorId,
                        String componentName,
                        BusinessEntityDataSource businessEntityDataSource,
                        Collection<? extends Filter> filters,
                        List<Join> defaultJoins,
                        DataSourceContext dataSourceContext) {
    this.businessEntityDescriptorId = businessEntityDescriptorId;
    this.componentName = componentName;
    this.businessEntityDataSource = businessEntityDataSource;
    this.filters = filters;
    this.defaultJoins = defaultJoins;
    this.dataSourceContext = dataSourceContext;
  }

  public String getBusinessEntityDescriptorId() {
    return businessEntityDescriptorId;
  }

  public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
    this.businessEntityDescriptorId = businessEntityDescriptorId;
  }

  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public BusinessEntityDataSource getBusinessEntityDataSource() {
    return businessEntityDataSource;
  }

  public void setBusinessEntityDataSource(BusinessEntityDataSource businessEntityDataSource) {
    this.businessEntityDataSource = businessEntityDataSource;
  }

  public Collection<? extends Filter> getFilters() {
    return filters;
  }

  public void setFilters(Collection<? extends Filter> filters) {
    this.filters = filters;
  }

  public List<Join> getDefaultJoins() {
    return defaultJoins;
  }

  public void setDefaultJoins(List<Join> defaultJoins) {
    this.defaultJoins = defaultJoins;
  }

  public DataSourceContext getDataSourceContext() {
    return dataSourceContext;
  }

  public void setDataSourceContext(DataSourceContext dataSourceContext) {
    this.dataSourceContext = dataSourceContext;
  }
}
