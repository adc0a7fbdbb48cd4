/*
 * Streams the rows of a business-entity query, an in-memory entity list or a composite association
 * to an output stream through a ContentExporter, and builds export contexts from list or grid
 * screen components. The remote entry points wrap an RMIIO remote stream into a local OutputStream
 * and hand it to protected overloads. Query-based exports first count the matching rows, then page
 * through the data source in slices of the context's query batch size, turning each row into a
 * QueryRow. Each export method flushes, then closes its exporter in a finally block, telling it
 * whether every step finished.
 */
package hu.pridatra.webdp.ejb.listcontentexport;

import com.healthmarketscience.rmiio.RemoteOutputStream;
import com.healthmarketscience.rmiio.RemoteOutputStreamClient;

import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.datasource.HistoryBusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.listcontentexport.AbstractExportContext;
import hu.pridatra.webdp.api.listcontentexport.AssociationExportContext;
import hu.pridatra.webdp.api.listcontentexport.EntityExportContext;
import hu.pridatra.webdp.api.listcontentexport.ExportContext;
import hu.pridatra.webdp.api.listcontentexport.ListContentExportManager;
import hu.pridatra.webdp.api.listcontentexport.ListContentExportManagerRemote;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.ComponentSettingsItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.SortDirection;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.model.queryrow.QueryRow.QueryRowContext;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EntityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
@Local(ListContentExportManager.class)
@Remote(ListContentExportManagerRemote.class)
public class ListContentExportManagerBean extends AbstractManager implements ListContentExportManager {
	
	@EJB
	private BusinessEntityDataSourceManager dataSourceManager;
	
	@EJB
	private HistoryBusinessEntityDataSourceManager historyDataSourceManager;
	
	@EJB
	private UniversalLanguageManager universalLanguageManager;
	
	@EJB
	private BusinessEntityManager businessEntityManager;
	
	@EJB
	private ScreenComponentManager screenComponentManager;
	
	@EJB
	private EntityFilterDataManager entityFilterDataManager;
	
	@EJB
    private UserAuthorizationManager userAuthorizationManager;
	
	/**
	 * Runs without a container transaction; the remote stream is wrapped before any query, so a
	 * wrapping failure surfaces as a BaseException and no exporter is created.
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@Override
	public void export(final ExportContext exportContext, final RemoteOutputStream remoteOutputStream) {
		Assert.notNull(exportContext, "exportContext must be not null!");
		Assert.notNull(remoteOutputStream, "remoteOutputStream must be not null!");
		
		OutputStream outputStream = wrapRemoteOutputStream(remoteOutputStream);
		export(exportContext, outputStream);
	}
	
	/**
	 * When content is hidden, the count is forced to 0, so no data query runs and the exporter
	 * receives only the null write that stands for empty content.
	 */
	protected void export(final ExportContext exportContext, final OutputStream outputStream) {
		Assert.notNull(exportContext, "exportContext must be not null!");
		Assert.notNull(outputStream, "outputStream must be not null!");
		
		// Stays false if any step below throws, so closeExport tells the exporter that the export
		// did not complete.
		boolean exportSucceded = false;
		ContentExporter<QueryRow<?>> exporter = null;
		
		try {
			// Built once and passed to the count and to every page query, so user, language,
			// filters and sorting settings are identical for all of them.
			DataSourceContext dataSourceContext = createDataSourceContext(exportContext);
			
			int count;
			if (exportContext.isExportContentHidden()) {
				count = 0;
			}
			else if (exportContext.isHistoryDataSourceUsed()) {
				// The count uses the same descriptor id, filters, parameters and joins as the
				// later find calls, so the page ranges computed from it line up with what find
				// returns.
				count = historyDataSourceManager.count(null, 
						exportContext.getBusinessEntityDescriptor().getId(),
						exportContext.getFilters(), 
						exportContext.getFilterParameters(),
						exportContext.getAdditionalJoins(),
						dataSourceContext);
			}
			else {
				count = dataSourceManager.count(null, 
						exportContext.getBusinessEntityDescriptor().getId(),
						exportContext.getFilters(), 
						exportContext.getFilterParameters(),
						exportContext.getAdditionalJoins(),
						dataSourceContext);
			}
			
			// Created after counting; if counting throws, exporter is still null and closeExport
			// skips the close.
			exporter = ContentExporterFactory.createContentExporter(exportContext, outputStream, 
				universalLanguageManager, businessEntityManager); 
			
			if (count > 0) {
				// Descriptors and the row context are built only when there is at least one row,
				// and the same QueryRowContext is shared by every page.
				Map<String, BusinessEntityDescriptorItem> itemDescriptors = businessEntityManager.collectDescriptors(
					exportContext.getBusinessEntityDescriptor(), 
					exportContext.getPropertyIdsToQuery(), 
					false).getItemDescriptors();
				
				QueryRowContext queryRowContext = QueryRowUtil.createQueryRowContext(exportContext.getBusinessEntityDescriptor(), 
						itemDescriptors, 
						exportContext.getPropertyIdsToQuery());
				
				int startIndex, queryCount;			
				// Example: count 12000 with batch size 5000 gives pages (start 0, 5000 rows),
				// (5000, 5000), (10000, 2000); the last page is cut to the rows still left.
				for (startIndex = 0; startIndex < count; startIndex += queryCount) {
					queryCount = Math.min(exportContext.getQueryBatchSize(), count - startIndex);
				
					exportBatches(exportContext, dataSourceContext, queryRowContext, exporter, startIndex, queryCount);
				}
			}
			else {
				exporter.write((List<QueryRow<?>>)null);
			}

			// A final flush after all pages; each page already flushes on its own inside
			// exportBatches.
			flushExporter(exporter);
			
			exportSucceded = true;
		}
		finally {
			closeExport(exporter, exportSucceded);
		}
	}
	
	/**
	 * Copies the export's user, language, authorization and primary filters, filter reference
	 * objects, id-sorting flag and distinct flag into a fresh DataSourceContext.
	 */
	private DataSourceContext createDataSourceContext(ExportContext exportContext) {
		DataSourceContext dataSourceContext = new DataSourceContext(exportContext.getUserId(), exportContext.getLanguageCode());
		dataSourceContext.setAuthorizationFilter(exportContext.getAuthorizationFilter());
		dataSourceContext.setPrimaryFilter(exportContext.getPrimaryFilter());
		dataSourceContext.setFilterReferencedObjects(exportContext.getFilterReferencedObjects());
		dataSourceContext.setAlwaysSortById(exportContext.isAlwaysSortById());
		dataSourceContext.setUseDistinct(exportContext.getUseDistinct());
		
		return dataSourceContext;
	}
	
	/**
	 * Picks the history or the regular source by the same flag the count used, writes each fetched
	 * row as a QueryRow, and flushes after the page so each page reaches the stream before the
	 * next query runs.
	 */
	private void exportBatches(
		final ExportContext exportContext,
		final DataSourceContext dataSourceContext,
		final QueryRowContext queryRowContext,
		final ContentExporter<QueryRow<?>> exporter,
		final int startIndex,
		final int queryCount) {
		
		List<Object[]> queryResult = null;	
		if (exportContext.isHistoryDataSourceUsed()) {
			queryResult = historyDataSourceManager.find(
				queryRowContext.getQuerySelectParameters(), 
				exportContext.getBusinessEntityDescriptor().getId(),
				exportContext.getFilters(), 
				exportContext.getFilterParameters(), 
				exportContext.getOrderByObjects(), 
				exportContext.getAdditionalJoins(),
				dataSourceContext,
				startIndex, queryCount);
		}
		else {
			queryResult = dataSourceManager.find(
				queryRowContext.getQuerySelectParameters(), 
				exportContext.getBusinessEntityDescriptor().getId(),
				exportContext.getFilters(), 
				exportContext.getFilterParameters(), 
				exportContext.getOrderByObjects(), 
				exportContext.getAdditionalJoins(),
				dataSourceContext,
				startIndex, queryCount);
		}

		if (queryResult != null && !queryResult.isEmpty()) {
			for (Object[] resultRow : queryResult) {
				exporter.write(new QueryRow<>(resultRow, queryRowContext));
			}
		}
		else {
			// A page can come back empty even though the count was positive; the exporter then
			// gets the null empty-content write for that page.
			exporter.write((List<QueryRow<?>>)null);
		}
		
		flushExporter(exporter);
	}
	
	/**
	 * Always reads the regular data source; for each persisted row, a modified in-memory holder
	 * with the same id is written in its place, so the export shows the unsaved version. The
	 * exporter is cast to both element types, so it must accept QueryRow and BusinessEntityHolder
	 * items.
	 */
	@SuppressWarnings("unchecked")
	private void exportPersistedCompositeBatches(
		final AssociationExportContext<ExportContext> assocExportContext,
		final DataSourceContext dataSourceContext,
		final QueryRowContext queryRowContext,
		final ContentExporter<?> exporter,
		final Map<Object, BusinessEntityHolder> modifiedComposites,
		final int startIndex,
		final int queryCount) {
		
		List<Object[]> queryResult = dataSourceManager.find(
			queryRowContext.getQuerySelectParameters(), 
			assocExportContext.getBusinessEntityDescriptor().getId(),
			assocExportContext.getExportContext().getFilters(), 
			assocExportContext.getExportContext().getFilterParameters(), 
			assocExportContext.getExportContext().getOrderByObjects(), 
			assocExportContext.getExportContext().getAdditionalJoins(),
			dataSourceContext,
			startIndex, queryCount);
		
		if (queryResult != null && !queryResult.isEmpty()) {
			// The queried properties must include "id"; this is checked only when the page is
			// non-empty, and the Assert fails otherwise.
			Integer idIndex = queryRowContext.getQueryPositionsOfPropertyIds().get("id");
			Assert.notNull(idIndex, "id value not found in queried data!");
			
			for (Object[] resultRow : queryResult) {
				// The id value is used as the lookup key in modifiedComposites, so it must be
				// equal (by equals and hashCode) to the holder ids the map was filled with.
				Object id = resultRow[idIndex.intValue()];
				
				if (modifiedComposites.containsKey(id)) {
					((ContentExporter<BusinessEntityHolder>)exporter)
						.write(modifiedComposites.get(id));
				}
				else {					
					((ContentExporter<QueryRow<?>>)exporter)
						.write(new QueryRow<>(resultRow, queryRowContext));
				}
			}
		}
		else {
			((ContentExporter<BusinessEntityHolder>)exporter).write((List<BusinessEntityHolder>)null);
		}
		
		flushExporter(exporter);
	}
	
	/**
	 * Turns the RMIIO remote stream into a local OutputStream; an IOException is rethrown as an
	 * unchecked BaseException.
	 */
	private OutputStream wrapRemoteOutputStream(final RemoteOutputStream remoteOutputStream) {
		try {
			return RemoteOutputStreamClient.wrap(remoteOutputStream);
		} 
		catch (IOException e) {
			throw new BaseException(e);
		}
	}
	
	/**
	 * The null check covers failures before the exporter was created; the success flag lets the
	 * exporter decide how to finish the output.
	 */
	private <T> void closeExport(final ContentExporter<T> exporter,
		final boolean exportSucceded) {
		
		try {
			if (exporter != null) {
				exporter.close(exportSucceded);
			}
		} 
		catch (IOException e) {
			throw new BaseException(e);
		}
	}
	
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@Override
	public <T extends Serializable> void exportEntities(final EntityExportContext<T> exportContext,
		final RemoteOutputStream remoteOutputStream) {
		
		Assert.notNull(exportContext, "exportContext must be not null!");
		Assert.notNull(remoteOutputStream, "remoteOutputStream must be not null!");
		
		OutputStream outputStream = wrapRemoteOutputStream(remoteOutputStream);
		exportEntities(exportContext, outputStream);
	}
	
	/**
	 * Same shape as export, but the data is the context's exportables list, written in one call
	 * with no counting or paging; a null or empty list becomes the null empty-content write.
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	protected <T extends Serializable> void exportEntities(final EntityExportContext<T> exportContext,
		final OutputStream outputStream) {
		
		Assert.notNull(exportContext, "exportContext must be not null!");
		Assert.notNull(outputStream, "outputStream must be not null!");
		
		boolean exportSucceded = false;
		ContentExporter<T> exporter = null;
		
		try {
			exporter = ContentExporterFactory.createContentExporter(exportContext, outputStream, 
				universalLanguageManager, businessEntityManager); 

			if (exportContext.getExportables() != null && !exportContext.getExportables().isEmpty()) {
				exporter.write(exportContext.getExportables());
			}
			else {
				exporter.write((List<T>)null);
			}
			
			flushExporter(exporter);
			
			exportSucceded = true;
		}
		finally {
			closeExport(exporter, exportSucceded);
		}
	}
	
	/**
	 * Dispatches on the runtime type of the inner context: an ExportContext goes to the
	 * query-based composite export, and an EntityExportContext goes to the list-based one. If the
	 * inner context is of neither type, no branch runs. Non-composite associations throw a
	 * BaseException after the stream has already been wrapped.
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@SuppressWarnings("unchecked")
	@Override
	public void exportAssociation(final AssociationExportContext exportContext,
		final RemoteOutputStream remoteOutputStream) {
		
		Assert.notNull(exportContext, "exportContext must be not null!");
		Assert.notNull(remoteOutputStream, "remoteOutputStream must be not null!");
		
		OutputStream outputStream = wrapRemoteOutputStream(remoteOutputStream);
		
		if (exportContext.isComposite()) {
			if (exportContext.getExportContext() instanceof ExportContext) {
				exportComposite((AssociationExportContext<ExportContext>)exportContext, outputStream);
			}
			else if (exportContext.getExportContext() instanceof EntityExportContext) {
				exportCompositeEntities((AssociationExportContext<EntityExportContext<BusinessEntityHolder>>)exportContext, outputStream);
			}
		}
		else {
			throw new BaseException("Exporting a reference association's content is not supported yet!");
		}
	}
	
	/**
	 * Writes newly added composites first, then persisted rows page by page, with modified
	 * composites substituted by id. Both the count and the pages use the regular data source,
	 * never the history one.
	 */
	protected void exportComposite(final AssociationExportContext<ExportContext> assocExportContext,
		final OutputStream outputStream) {
				
		boolean exportSucceded = false;
		ContentExporter<BusinessEntityHolder> exporter = null;
		
		AssociationModificationInfo assocModInfo = assocExportContext.getAssociationModificationInfo();
		
		try {
			ExportContext context = assocExportContext.getExportContext();
			
			DataSourceContext dataSourceContext = createDataSourceContext(assocExportContext.getExportContext());
			
			int persistedCount = dataSourceManager.count(null, 
				assocExportContext.getBusinessEntityDescriptor().getId(),
				context.getFilters(), 
				context.getFilterParameters(),
				context.getAdditionalJoins(),
				dataSourceContext);
			
			// With no modification info or no new-entity list, addedCount is 0 and only persisted
			// rows are considered.
			int addedCount = assocModInfo == null || assocModInfo.getNewCompositeEntities() == null ? 
				0 : assocModInfo.getNewCompositeEntities().size();
			
			exporter = ContentExporterFactory.createContentExporter(assocExportContext, outputStream, 
				universalLanguageManager, businessEntityManager); 

			// Only when there are neither persisted nor added rows does the exporter get the
			// single null write.
			if (persistedCount <= 0 && addedCount <= 0) {
				exporter.write((List<BusinessEntityHolder>)null);
			}
			else {
				if (addedCount > 0) {
					// Reverses the list returned by the getter in place and then calls the getter
					// again to write it, so the write relies on both calls returning the same list
					// instance; new entities [A, B, C] are written as C, B, A.
					Collections.reverse(assocModInfo.getNewCompositeEntities());
					exporter.write(assocModInfo.getNewCompositeEntities());
				}
				
				if (persistedCount > 0) {
					Map<String, BusinessEntityDescriptorItem> itemDescriptors = businessEntityManager.collectDescriptors(
						assocExportContext.getBusinessEntityDescriptor(), 
						assocExportContext.getExportContext().getPropertyIdsToQuery(), 
						false).getItemDescriptors();
					
					QueryRowContext queryRowContext = QueryRowUtil.createQueryRowContext(assocExportContext.getBusinessEntityDescriptor(), 
						itemDescriptors, 
						assocExportContext.getExportContext().getPropertyIdsToQuery());
					
					// Maps id to modified holder; when there is no modification info, the map is
					// empty and every persisted row is written as a query row. When modification
					// info exists, its modified list must be non-null, and a later holder with a
					// duplicate id replaces an earlier one.
					Map<Object, BusinessEntityHolder> modifiedComposites = new HashMap<>(
						assocModInfo == null ? 0 : assocModInfo.getModifiedCompositeEntities().size());
					if (assocModInfo != null) {
						for (BusinessEntityHolder modifiedComposite : assocModInfo.getModifiedCompositeEntities()) {
							modifiedComposites.put(modifiedComposite.getId(), modifiedComposite);
						}
					}
					
					int startIndex, queryCount;			
					// The same paging as in export, for example 7000 persisted rows with batch
					// size 5000 give pages (0, 5000) and (5000, 2000).
					for (startIndex = 0; startIndex < persistedCount; startIndex += queryCount) {
						queryCount = Math.min(
							assocExportContext.getExportContext().getQueryBatchSize(), 
							persistedCount - startIndex);
					
						exportPersistedCompositeBatches(assocExportContext, 
							dataSourceContext, queryRowContext, 
							exporter, modifiedComposites, startIndex, queryCount);
					}
				}
			}
			
			flushExporter(exporter);
			
			exportSucceded = true;
		}
		finally {
			closeExport(exporter, exportSucceded);
		}
	}
	
	/**
	 * Like exportEntities, but the exportables list comes from the inner EntityExportContext of
	 * the association context.
	 */
	protected <T extends Serializable> void exportCompositeEntities(
		final AssociationExportContext<EntityExportContext<T>> exportContext,
		final OutputStream outputStream) {
		
		Assert.notNull(exportContext, "exportContext must be not null!");
		Assert.notNull(outputStream, "outputStream must be not null!");
		
		boolean exportSucceded = false;
		ContentExporter<T> exporter = null;
		
		try {
			exporter = ContentExporterFactory.createContentExporter(exportContext, outputStream, 
				universalLanguageManager, businessEntityManager); 

			if (exportContext.getExportContext().getExportables() != null 
				&& !exportContext.getExportContext().getExportables().isEmpty()) {
				
				exporter.write(exportContext.getExportContext().getExportables());
			}
			else {
				exporter.write((List<T>)null);
			}
			
			flushExporter(exporter);
			
			exportSucceded = true;
		}
		finally {
			closeExport(exporter, exportSucceded);
		}
	}
	
	/**
	 * Final helper shared by every export path; an IOException from flush becomes a BaseException
	 * with the message "Flush error!".
	 */
	protected final void flushExporter(final ContentExporter<?> exporter) {
		try {
			exporter.flush();
		} 
		catch (IOException e) {
			throw new BaseException("Flush error!", e);
		}
	}

	/**
	 * Looks up the list component by id; the Assert fails if none is found, before any context is
	 * built.
	 */
	@Override
	public ExportContext createListExportContext(final String listComponentId, final Long userId, 
		final String languageCode, final AbstractExportContext.ExportType exportType) {
		
		ListComponentEntity list = screenComponentManager.getScreenComponentById(
			listComponentId, ListComponentEntity.class);
		
		Assert.notNull(list, "Cannot find list component (id = " + listComponentId + ")!");
		
		return createExportContext(list, userId, languageCode, exportType);
	}

	/**
	 * Grid counterpart of createListExportContext, with the same lookup and the same not-found
	 * Assert.
	 */
	@Override
	public ExportContext createGridExportContext(final String gridComponentId, final Long userId, 
		final String languageCode, final AbstractExportContext.ExportType exportType) {
		
		GridComponentEntity grid = screenComponentManager.getScreenComponentById(
			gridComponentId, GridComponentEntity.class);
		
		Assert.notNull(grid, "Cannot find grid component (id = " + gridComponentId + ")!");
		
		return createExportContext(grid, userId, languageCode, exportType);
	}
	
	/**
	 * Precondition: the component is a list or a grid, since each non-list branch casts to
	 * GridComponentEntity. It sets the column headers, a batch size of 5000, the primary filter,
	 * the authorization filter and the default sort.
	 */
	private ExportContext createExportContext(final ScreenComponentEntity<?> component, final Long userId, 
		final String languageCode, final AbstractExportContext.ExportType exportType) {
		
		Assert.notNull(userId, "userId must be not null!");
		Assert.hasText(languageCode, "languageCode is null or has zero length!");
		Assert.notNull(exportType, "exportType must be not null!");
		
		boolean isList = component instanceof ListComponentEntity;
		List<String> fieldNames = isList ? 
			((ListComponentEntity)component).getFieldNames() : 
			((GridComponentEntity)component).getFieldNames();

		Map<String, BusinessEntityDescriptorItem> itemdDescrMap = null;
		Map<String, ComponentSettingsItem> compItemMap = null;
		Map<String, String> headerUnivs = new HashMap<String, String>();
		
		// Headers are built only when field names exist; otherwise headerUnivs stays empty and the
		// descriptor and config maps stay null.
		if (fieldNames != null && !fieldNames.isEmpty()) {
			itemdDescrMap = businessEntityManager.collectDescriptors(
				component.getBusinessEntityDescriptor(), 
				fieldNames, 
				false).getItemDescriptors();
			String listConfigXML = isList ? 
				((ListComponentEntity)component).getListConfigXML() : 
				((GridComponentEntity)component).getListConfigXML();
			// The component's config XML is parsed into settings items keyed by field name, so a
			// later item for the same field replaces an earlier one.
			List<ComponentSettingsItem> compItemList = EntityUtils.fromXml(listConfigXML);

			compItemMap = new HashMap<String, ComponentSettingsItem>(compItemList == null ? 0 : compItemList.size());
			if (compItemList != null) {
				for (ComponentSettingsItem compItem : compItemList) {
					compItemMap.put(compItem.getFieldName(), compItem);
				}
			}
			// Only fields returned by collectDescriptors get a header; a config item's display
			// name wins over the descriptor's. For example, field "name" with a config item uses
			// that item's value, even if it is null.
			for (Map.Entry<String, BusinessEntityDescriptorItem> entry : itemdDescrMap.entrySet()) {
				ComponentSettingsItem confItem = compItemMap.get(entry.getKey());
				headerUnivs.put(entry.getKey(), confItem != null ? confItem.getDisplayNameUniv() : entry.getValue().getDisplayNameUniv());
			}
		}

		ExportContext ec = new ExportContext(component.getBusinessEntityDescriptor(), 
			exportType, userId, languageCode, 
			fieldNames, fieldNames, 
			null, headerUnivs, true);
		
		// Each find call in export then fetches at most 5000 rows per page.
		ec.setQueryBatchSize(5000);

		EntityFilterEntity primaryFilter = isList ? 
			((ListComponentEntity)component).getPrimaryFilter() : 
			((GridComponentEntity)component).getPrimaryFilter();
		if (primaryFilter != null) {
			// The component's stored primary filter is turned into filter expressions evaluated
			// for this user.
			ec.setPrimaryFilter(entityFilterDataManager.createFilterExpressions(primaryFilter, userId));
		}

        Expression authorizationFilter = null;
        // The authorization filter is computed only when authorization is enabled; otherwise null
        // is set explicitly.
        if (userAuthorizationManager.isAuthorizationEnabled()) {
            authorizationFilter = userAuthorizationManager.getFilterExpression(userId,
                    new BusinessEntityAccessAuthorizable(component.getBusinessEntityDescriptor().getId()),
                    component.getBusinessEntityDescriptor().getId());
        }
        ec.setAuthorizationFilter(authorizationFilter);
		
		SortDirection sortDirection = isList ? 
			((ListComponentEntity)component).getDefaultSortDirection() : 
			((GridComponentEntity)component).getDefaultSortDirection();
		
		String sortField = isList ? 
			((ListComponentEntity)component).getDefaultSortField() : 
			((GridComponentEntity)component).getDefaultSortField();
		
		// Sorting is set only when both the direction and the field are present; ASCENDING maps to
		// ascending, and any other direction maps to descending.
		if (sortDirection != null && sortField != null) {
			ec.setOrderByObjects(Arrays.asList(new OrderBy(
				sortField, 
				SortDirection.ASCENDING.equals(sortDirection) ? 
					OrderBy.SortingOrder.ASCENDING : OrderBy.SortingOrder.DESCENDING)));
		}
		
		return ec;
	}

}
