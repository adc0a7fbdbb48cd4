/*
 * Supplies only a save operation for ProgressBarStepEntity objects; no delete operation is
 * declared here. The save hands the step and the current execution context to
 * ProgressBarManager.saveProgressBarStep, which it fetches through EJBHelper on each run.
 */
package hu.pridatra.webdp.ejb.admin;

import hu.pridatra.webdp.api.progressbar.ProgressBarManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = ProgressBarStepEntity.class)
public class ProgressBarStepEntityBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<ProgressBarStepEntity, ProgressBarStepEntity> saveProgressBarStepEntity() {
        return new WebdpOperationMethod<ProgressBarStepEntity, ProgressBarStepEntity>("saveBusinessEntityMethod") {
            @Override
            protected ProgressBarStepEntity doProcess(ProgressBarStepEntity input) {
                // The step returned by the manager, not the input, is the operation result.
                return ((ProgressBarManager) EJBHelper.getInstance().getEjb(ProgressBarManager.class)).saveProgressBarStep(input, getExecutionContext());
            }
        };
    }
}
