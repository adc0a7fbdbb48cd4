/*
 * Supplies save and delete operations for ProgressBarEntity objects, both delegating to
 * ProgressBarManager. The manager is looked up through EJBHelper on every run and called with the
 * input and the current execution context. Only the delete operation guards against null input.
 */
package hu.pridatra.webdp.ejb.admin;

import hu.pridatra.webdp.api.progressbar.ProgressBarManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = ProgressBarEntity.class)
public class ProgressBarEntityBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<ProgressBarEntity, ProgressBarEntity> saveProgressBarEntity() {
        return new WebdpOperationMethod<ProgressBarEntity, ProgressBarEntity>("saveBusinessEntityMethod") {
            @Override
            protected ProgressBarEntity doProcess(ProgressBarEntity input) {
                // The result is the entity returned by saveProgressBar, not the input object.
                return ((ProgressBarManager) EJBHelper.getInstance().getEjb(ProgressBarManager.class)).saveProgressBar(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    @SuppressWarnings("UnusedDeclaration")
    WebdpOperationMethod<Void, ProgressBarEntity> deleteBusinessEntity() {
        return new WebdpOperationMethod<Void, ProgressBarEntity>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(ProgressBarEntity progressBarEntity) {
                // A null entity is skipped without a manager call, and the operation returns null
                // in both cases.
                if (progressBarEntity != null) {
                    ((ProgressBarManager) EJBHelper.getInstance().getEjb(ProgressBarManager.class)).deleteProgressBar(progressBarEntity, getExecutionContext());
                }
                return null;
            }
        };
    }

}
