package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Biznisz entitás leró betöltése.
 *
 */
public class BusinessEntityDescriptorLoader extends BaseEntityLoader<BusinessEntityDescriptor> {

	// cache
	private Map<String, BusinessModuleEntity> businessModuleEntityMap = new HashMap<>();
	private Map<String, CodeBase> codeBaseMap = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<BusinessEntityDescriptor> entities, MethodExecutionContext mec,
							   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {

		// Sorted on a copy, so the caller's collection keeps its order.
		List<BusinessEntityDescriptor> entitiesList = Lists.newArrayList(entities);

		// Descriptors are ordered by their depth in the hierarchy, so descriptors without a parent
		// come first and every parent precedes its children; Collections.sort is stable, so order
		// is otherwise kept.
		Map<Object, BusinessEntityDescriptor> byId = new HashMap<>();
		for (BusinessEntityDescriptor descr : entitiesList) {
			byId.put(descr.getId(), descr);
		}
		final Map<BusinessEntityDescriptor, Integer> depths = new IdentityHashMap<>();
		for (BusinessEntityDescriptor descr : entitiesList) {
			depths.put(descr, depthOf(descr, byId));
		}
		Collections.sort(entitiesList,
				new Comparator<BusinessEntityDescriptor>() {
					@Override
					public int compare(BusinessEntityDescriptor o1, BusinessEntityDescriptor o2) {
						return ComparisonChain.start()
								.compare(depths.get(o1), depths.get(o2))
								.result();
					}
				});

		for (BusinessEntityDescriptor entityDescr : entitiesList) {

			if (entityDescr.getParent() != null) {
				// getReference gives a reference by id without loading the parent. Parents come
				// first in the list and are saved before their children, so the parent is already
				// managed here; a proxy made for a descriptor not yet saved would make its own
				// save look up a row that a deleting import has removed.
				BusinessEntityDescriptor parent = crudManager.getEntityManager()
						.getReference(BusinessEntityDescriptor.class, entityDescr.getParent().getId());
				entityDescr.setParent(parent);
			}

			// The module and document code base are swapped for instances looked up by id and
			// cached per id across the loop.
			if (entityDescr.getBusinessModuleEntity() != null) {
				String moduleId = entityDescr.getBusinessModuleEntity().getId();
				entityDescr.setBusinessModuleEntity(
						EntityLoaderUtil.getAuditedEntity(BusinessModuleEntity.class, moduleId, businessModuleEntityMap, crudManager));
			}

			if (entityDescr.getDocumentCodeBase() != null) {
				String documentCodeBaseId = entityDescr.getDocumentCodeBase().getId();
				entityDescr.setDocumentCodeBase(
						EntityLoaderUtil.getAuditedEntity(CodeBase.class, documentCodeBaseId, codeBaseMap, crudManager));
			}
			saveEntities(Collections.singletonList(entityDescr), mec, loadContext);
		}
	}

	private static int depthOf(BusinessEntityDescriptor descr, Map<Object, BusinessEntityDescriptor> byId) {
		int depth = 0;
		BusinessEntityDescriptor current = descr;
		while (current != null && current.getParent() != null && depth <= byId.size()) {
			depth++;
			current = byId.get(current.getParent().getId());
		}
		return depth;
	}

	@Override
	public Class<BusinessEntityDescriptor> getEntityClass() {
		return BusinessEntityDescriptor.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
