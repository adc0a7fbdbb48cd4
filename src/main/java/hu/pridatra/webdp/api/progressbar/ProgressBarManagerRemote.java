/*
 * Remote contract for saving, deleting and reading progress bars and their steps, and for building
 * a ProgressBarInfo for an entity holder. Writes take a MethodExecutionContext, reads go by id, by
 * descriptor id or by parent bar id.
 */
package hu.pridatra.webdp.api.progressbar;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;
import hu.pridatra.webdp.model.rule.WebdpRule;

import java.util.List;
import java.util.Set;

public interface ProgressBarManagerRemote {

	ProgressBarEntity saveProgressBar(ProgressBarEntity progressBarEntity, MethodExecutionContext context);

	void deleteProgressBar(ProgressBarEntity progressBarEntity, MethodExecutionContext context);

	ProgressBarEntity getProgressBarById(String id);

	List<ProgressBarEntity> getProgressBarsByDescriptorId(String descriptorId, boolean forceReload);

	ProgressBarStepEntity saveProgressBarStep(ProgressBarStepEntity entity, MethodExecutionContext context);

	ProgressBarStepEntity getProgressBarStepById(String id);

	List<ProgressBarStepEntity> getProgressBarStepsByProgressBarId(String progressBarId);

	/**
	 * Of the two ProgressBarInfo lookups, this one takes a host container reference and a rule
	 * firing context and no step id.
	 */
	ProgressBarInfo getProgressBarInfo(BusinessEntityHolderReference<?> hostContainerReference, WebdpRule.RuleFiringContext context);

	/**
	 * This overload names the step explicitly by id, together with the holder reference to
	 * evaluate it for.
	 */
	ProgressBarInfo getProgressBarInfo(String progressBarStepId, BusinessEntityHolderReference<?> holderReference);

	/**
	 * 
	 * @param progressBarId
	 * @param stepId
	 * @return unavailable states Id-s
	 */
	Set<String> getUnavailableStateIds(String progressBarId, String stepId);
}
