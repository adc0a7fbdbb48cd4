/*
 * Declares save, delete and copy operations for StateMachineEntity under their method keys, and
 * marks the class as a UI rule container for the same entity. Each operation is an anonymous
 * WebdpOperationMethod whose doProcess works through StateMachineEntityDataManager, looked up via
 * EJBHelper when it runs, and passes the current execution context along. Delete declares a
 * confirmation with a message key and returns no value.
 */
package hu.pridatra.webdp.ejb.statemachine;

import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = StateMachineEntity.class)
@UIRuleContainer(businessEntityClass = StateMachineEntity.class)
public class StateMachineBusinessMethods implements Serializable {

    private UniversalLanguageManager universalLanguageManager;

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<StateMachineEntity, StateMachineEntity> saveStateMachine() {
        return new WebdpOperationMethod<StateMachineEntity, StateMachineEntity>("saveBusinessEntityMethod") {

            @Override
            protected StateMachineEntity doProcess(StateMachineEntity input) {
                // The saved entity returned by the manager, not the input, becomes the operation's
                // result.
                return ((StateMachineEntityDataManager) EJBHelper.getInstance().getEjb(StateMachineEntityDataManager.class)).save(input, getExecutionContext());
            }

        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, StateMachineEntity> deleteStateMachine() {
        return new WebdpOperationMethod<Void, StateMachineEntity>("deleteBusinessEntityMethod") {

            @Override
            protected Void doProcess(StateMachineEntity input) {
                ((StateMachineEntityDataManager) EJBHelper.getInstance().getEjb(StateMachineEntityDataManager.class)).delete(input, getExecutionContext());
                // With the Void output type, the operation yields null once the delete call
                // returns.
                return null;
            }

        };
    }

    @BusinessMethodDescriptor(methodKey = "copyStateMachine", type = BusinessMethodType.OPERATION, nameUniv = "wdp/stateMachineCopy")
    WebdpOperationMethod<StateMachineEntity, StateMachineEntity> copyStateMachine() {
        return new WebdpOperationMethod<StateMachineEntity, StateMachineEntity>("copyStateMachine") {

            @Override
            protected StateMachineEntity doProcess(StateMachineEntity input) {
                // Copying happens only for a new entity, one without an id, that has a copyFrom
                // source. Such an entity is passed to the manager's copy, and that result is
                // returned.
                if (input.getId() == null && input.getCopyFrom() != null) {
                    return ((StateMachineEntityDataManager) EJBHelper.getInstance().getEjb(StateMachineEntityDataManager.class)).copy(input, getExecutionContext());
                } else {
                    // An entity that already has an id, or that has no copyFrom, is returned
                    // unchanged, so running the copy on a saved state machine does nothing.
                    return input;
                }
            }

        };
    }

    private UniversalLanguageManager getUniversalLanguageManager() {
        if (universalLanguageManager == null) {
            universalLanguageManager = (UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        }
        return universalLanguageManager;
    }
}
