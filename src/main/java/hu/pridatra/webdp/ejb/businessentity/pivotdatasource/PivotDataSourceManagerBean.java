/*
 * Serves both pivot layouts through one path: each public method resolves a data source from the
 * descriptor id, then passes the same context, structure and id to it unchanged. The descriptor is
 * looked up here only to choose the source, and the chosen source may look it up again itself. A
 * null id or an unknown descriptor fails before any query runs.
 */
package hu.pridatra.webdp.ejb.businessentity.pivotdatasource;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.pivotdatasource.PivotContent;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSource;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSourceContext;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSourceManager;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSourceManagerRemote;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.component.pivot.FieldBasedRowPivotStructure;
import hu.pridatra.webdp.model.component.pivot.ValueBasedRowPivotStructure;
import hu.pridatra.webdp.util.Assert;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Stateless facade that picks a pivot data source for the entity descriptor's type and delegates
 * to it.
 */
@Stateless
@Local(PivotDataSourceManager.class)
@Remote(PivotDataSourceManagerRemote.class)
public class PivotDataSourceManagerBean implements PivotDataSourceManager {

    /**
     * Injected by the container and used only to resolve the descriptor whose type selects the
     * data source.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    @Override
    public PivotContent getValueBasedRowPivotContent(PivotDataSourceContext context, ValueBasedRowPivotStructure structure,
            String entityDescriptorId) {
        return getPivotDataSource(entityDescriptorId).getValueBasedRowPivotContent(context, structure, entityDescriptorId);
    }

    @Override
    public PivotContent getFieldBasedRowPivotContent(PivotDataSourceContext context, FieldBasedRowPivotStructure structure,
            String entityDescriptorId) {
        // Follows the same route as the value-based call; only the method invoked on the chosen
        // source differs.
        return getPivotDataSource(entityDescriptorId).getFieldBasedRowPivotContent(context, structure, entityDescriptorId);
    }

    /**
     * A new DataBasePivotDataSource is built for every call, so its lazily looked-up managers are
     * not shared between calls.
     */
    private PivotDataSource getPivotDataSource(String entityDescriptorId) {
        // Checked first, so a null id never reaches the descriptor lookup.
        Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
        // An unknown id fails here, before the switch reads the type of a null descriptor.
        Assert.notNull(entityDescriptor, "No entity descriptor found with id: " + entityDescriptorId);
        // Custom entities are rejected. Every other descriptor type is read through the JPA
        // provider.
        switch (entityDescriptor.getType()) {
            case CUSTOM_ENTITY:
                // This is an unchecked exception, so callers get a runtime failure rather than an
                // empty pivot.
                throw new UnsupportedOperationException("PivotDataSource for custom entitites is not supported!");
            default:
                return new DataBasePivotDataSource();
        }
    }
}
