/*
 * Imports code tables in three passes, so that each reference points at an already saved row. The
 * first pass resolves each code base's module, detaches its code elements and mapped code bases,
 * and saves the code base. It then saves the mapped code bases, pointed at the saved instance, and
 * reports a global code base whose reference name is already used by another id. The second pass
 * saves the collected code elements, and the third saves the mapped code elements gathered from
 * the mapped code bases.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;
import hu.pridatra.webdp.model.common.AuditedEntity;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ejb.EJB;

/**
 * Kódtáblák betöltése.
 * 
 */
public class CodeBaseLoader extends AuditedEntityHolderLoader<CodeBase, BusinessModuleEntity> {

	@EJB
	CodeListManager codeListManager;
	
	// codeBase cache
	private final Map<String, CodeBase> codeBaseMap = new HashMap<>();
	// mappedCodeBase cache
	private final Map<String, MappedCodeBase> mappedCodeBaseMap = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<CodeBase> entities, MethodExecutionContext mec,
							   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {

		// The three id caches are emptied at the start of each call, so lookups from a previous
		// import are not reused.
		codeBaseMap.clear();
		mappedCodeBaseMap.clear();
		auditedEntityMap.clear();

		Collection<CodeElement> elements = new ArrayList<>();
		Collection<MappedCodeBase> mappedCodeBases = new ArrayList<>();
		// A hash set, so mapped code elements that are reached through several mapped code bases
		// and are equal by equals are saved only once.
		Set<MappedCodeElement> mappedCodeElements = Sets.newHashSet();

		for (CodeBase codeBase : entities) {

			setAuditedEntity(codeBase);

			elements.addAll(codeBase.getCodeElements());
			// Elements are stripped before the save and saved in the second pass, after their code
			// base exists.
			codeBase.setCodeElements(Collections.EMPTY_SET);

			Set<MappedCodeBase> mappedCodeBasesByCodeBase = codeBase.getMappedCodeBases();

			if (mappedCodeBasesByCodeBase != null) {
				mappedCodeBases.addAll(mappedCodeBasesByCodeBase);
				codeBase.setMappedCodeBases(Collections.EMPTY_SET);
				// The saved instance returned here, not the imported one, becomes the code base of
				// each mapped code base.
				CodeBase mergedCodeBase = (CodeBase) saveEntity(codeBase, mec, loadContext);

				for (MappedCodeBase mappedCodeBase : mappedCodeBasesByCodeBase) {
					mappedCodeElements.addAll(mappedCodeBase.getMappedCodeElements());
					mappedCodeBase.setCodeBase(mergedCodeBase);
					mappedCodeBase.setMappedCodeElements(Collections.EMPTY_SET);
				}
				saveEntities(mappedCodeBasesByCodeBase, mec, loadContext);
			} else {
				saveEntity(codeBase, mec, loadContext);
			}
			
			// Example: importing a global code base named A from module Y, while the stored global
			// A has a different id and belongs to module X, adds the message with the arguments A
			// and "X, Y". The import still continues.
			if (codeBase.isGlobal()) {
				CodeBase globalCodeBase = codeListManager.findGlobalCodeBase(codeBase.getReferenceName());				
				if (globalCodeBase != null && !Objects.equals(globalCodeBase.getId(), codeBase.getId())) {					
					String modules = globalCodeBase.getModule().getReferenceName() + ", " + codeBase.getModule().getReferenceName();
					importResult.getMessages().add(new UnivParameter("wdp/message_global_codebase_not_unique", 
							new Object[] { codeBase.getReferenceName(), modules }));
				}
				
			}
		}

		for (CodeElement codeElement : elements) {
			// Cleared because the mapped code elements are saved in the third pass, from the set
			// built above.
			codeElement.setMappedCodeElements(Collections.EMPTY_SET);
			if (codeElement.getIcon() != null) {
				// The icon is bound by id through getReference, without loading the icon row.
				codeElement.setIcon(
						crudManager.getEntityManager().getReference(IconEntity.class, codeElement.getIcon().getId()));
			}
			if (codeElement.getCodeBase() != null) {
				codeElement.setCodeBase(EntityLoaderUtil.getAuditedEntity(
						CodeBase.class, codeElement.getCodeBase().getId(), codeBaseMap, crudManager));
			}
		}
		saveEntities(elements, mec, loadContext);

		for (MappedCodeElement mappedCodeElement : mappedCodeElements) {
			if (mappedCodeElement.getMappedCodeBase() != null) {
				mappedCodeElement.setMappedCodeBase(EntityLoaderUtil.getAuditedEntity(MappedCodeBase.class,
						mappedCodeElement.getMappedCodeBase().getId(), mappedCodeBaseMap, crudManager));
			}
			if (mappedCodeElement.getCodeElement() != null) {
				// Null is passed instead of a cache map, unlike the other lookups.
				mappedCodeElement.setCodeElement(EntityLoaderUtil.getAuditedEntity(CodeElement.class,
						mappedCodeElement.getCodeElement().getId(), null, crudManager));
			}
		}
		saveEntities(mappedCodeElements, mec, loadContext);
	}

	@Override
	public void setAuditedEntity(CodeBase entity) {
		if (entity.getModule() != null) {
			entity.setModule(getAuditedEntity(entity.getModule().getId()));
		}
	}

	@Override
	protected <T extends AuditedEntity> void copyProperties(T entityFromDB, T entity, List<String> ignoreFields)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Takes codeElements off the ignore list before delegating, so the base copy does not skip
		// that field. The caller's list itself is changed.
		ignoreFields.remove("codeElements");
		super.copyProperties(entityFromDB, entity, ignoreFields);
	}

	@Override
	public Class<BusinessModuleEntity> getAuditedEntityClass() {
		return BusinessModuleEntity.class;
	}

	@Override
	public Class<CodeBase> getEntityClass() {
		return CodeBase.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
