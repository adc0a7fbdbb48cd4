/*
 * Imports progress bars together with their steps. Each bar's BusinessEntityDescriptor is resolved
 * through EntityLoaderUtil using a descriptor map local to the call. The bar is then saved on its
 * own with an emptied step list. Its original steps are re-attached to the saved instance, with
 * their own descriptors resolved the same way. At the end, every step from every bar is saved in
 * one saveEntities call.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressBarLoader extends BaseEntityLoader<ProgressBarEntity> {

	@Override
	public void doLoadEntities(Collection<ProgressBarEntity> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		// One map is passed to every descriptor lookup in this call, for bars and steps alike. It
		// starts empty on each load.
		Map<String, BusinessEntityDescriptor> entityDescriptors = new HashMap<>();
		List<ProgressBarStepEntity> allSteps = new ArrayList<>();
		for (ProgressBarEntity progressBar : entities) {
			// getBusinessEntityDescriptor() is dereferenced without a null check, so each imported
			// bar needs a descriptor.
			progressBar.setBusinessEntityDescriptor(EntityLoaderUtil.getAuditedEntity(BusinessEntityDescriptor.class, progressBar.getBusinessEntityDescriptor().getId(), entityDescriptors, crudManager));
			// The steps are held aside and the bar gets a fresh empty list, so crudManager.save
			// stores the bar before any step refers to it.
			List<ProgressBarStepEntity> steps = progressBar.getProgressBarSteps();
			progressBar.setProgressBarSteps(new ArrayList<>());
			// The loop variable is reassigned to the instance save returns. The steps below point
			// at that instance and are added to its list.
			progressBar = crudManager.save(progressBar, mec);
			if (steps != null) {
				for (ProgressBarStepEntity step : steps) {
					// Each step is tied to the saved bar from both sides: the step's back
					// reference and the bar's step list.
					step.setProgressBar(progressBar);
					progressBar.getProgressBarSteps().add(step);
					// As with the bar, the step's descriptor is read without a null check.
					step.setBusinessEntityDescriptor(EntityLoaderUtil.getAuditedEntity(BusinessEntityDescriptor.class, step.getBusinessEntityDescriptor().getId(), entityDescriptors, crudManager));
				}
				allSteps.addAll(steps);
			}
		}
		// Steps are saved through saveEntities after all bars exist. A bar with a null step list
		// contributes nothing here.
		saveEntities(allSteps, mec, loadContext);
	}

	@Override
	public Class<ProgressBarEntity> getEntityClass() {
		return ProgressBarEntity.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
