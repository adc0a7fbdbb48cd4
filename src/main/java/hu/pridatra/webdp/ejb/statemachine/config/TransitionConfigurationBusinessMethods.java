/*
 * Registers save and delete operations for TransitionConfigurationEntity as business methods keyed
 * by method key. Each factory method returns an anonymous WebdpOperationMethod whose doProcess
 * fetches TransitionConfigurationDataManager through EJBHelper at call time and passes it the
 * operation's execution context.
 */
package hu.pridatra.webdp.ejb.statemachine.config;

import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = TransitionConfigurationEntity.class)
public class TransitionConfigurationBusinessMethods implements Serializable {

    /**
     * Save operation: the value returned to the caller is the entity returned by the data manager,
     * not the input instance.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<TransitionConfigurationEntity, TransitionConfigurationEntity>
        saveTransitionConfigurationEntity() {
        return new WebdpOperationMethod<TransitionConfigurationEntity, TransitionConfigurationEntity>(
                "saveBusinessEntityMethod") {
            @Override
            protected TransitionConfigurationEntity doProcess(TransitionConfigurationEntity input) {
                // The EJB is looked up inside doProcess on every call, so the serializable
                // container holds no reference to the bean.
                return EJBHelper.getInstance().getEjb(TransitionConfigurationDataManager.class).
                        saveTransitionConfiguration(input, getExecutionContext());
            }
        };
    }

    /**
     * Delete operation takes the entity and produces no value, hence the Void result type.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<Void, TransitionConfigurationEntity>
        deleteTransitionConfigurationEntity() {
        return new WebdpOperationMethod<Void, TransitionConfigurationEntity>(
                "deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(TransitionConfigurationEntity input) {
                EJBHelper.getInstance().getEjb(TransitionConfigurationDataManager.class)
                        .deleteTransitionConfiguration(input, getExecutionContext());
                // Void has no instances, so null is the only possible return value.
                return null;
            }
        };
    }
}
