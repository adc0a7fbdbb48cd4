/*
 * Supplies the save and delete operations for screen component entities, both delegating to
 * ScreenComponentManager with the current execution context. The delete is a generic static class
 * so subtypes such as the list delete can extend it and run their own steps around the manager
 * call.
 */
package hu.pridatra.webdp.ejb.admin.component;

import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.ejb.businessmethod.BaseDeleteMethod;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(
        businessEntityClass = ScreenComponentEntity.class
)
public class ScreenComponentBusinessMethod implements Serializable {

    @BusinessMethodDescriptor(
            methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/16201"
    )
    WebdpOperationMethod<ScreenComponentEntity<?>, ScreenComponentEntity<?>> loadBusinessModuleSave() {
        // The operation returns whatever saveScreenComponent returns for the input.
        return new WebdpOperationMethod<ScreenComponentEntity<?>, ScreenComponentEntity<?>>("saveBusinessEntityMethod") {
            @Override
            protected ScreenComponentEntity<?> doProcess(ScreenComponentEntity<?> input) {
                return EJBHelper.getInstance().getEjb(ScreenComponentManager.class).saveScreenComponent(input,
                        getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/15501",
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete"
    )
    BaseDeleteMethod<ScreenComponentEntity<?>> deleteScreenComponent() {
        return new ScreenComponentBaseDeleteMethod<>();
    }

    public static class ScreenComponentBaseDeleteMethod<T extends ScreenComponentEntity<?>> extends BaseDeleteMethod<T> {

        /**
         * Fetched on first use by getScreenComponentManager rather than at construction.
         */
        private ScreenComponentManager screenComponentManager;

        public ScreenComponentBaseDeleteMethod() {
            super("deleteBusinessEntityMethod");
        }

        protected void doDelete(T entity) {
            // A null entity is a no-op, so subclasses may call this after their own null checks
            // without failing.
            if (entity != null) {
                getScreenComponentManager().deleteScreenComponent(entity, getExecutionContext());
            }
        }

        /**
         * The first call caches the lookup; later calls return the cached manager, and subclasses
         * can override it to supply another manager.
         */
        protected ScreenComponentManager getScreenComponentManager() {
            if (screenComponentManager == null) {
                screenComponentManager = EJBHelper.getInstance().getEjb(ScreenComponentManager.class);
            }
            return screenComponentManager;
        }
    }
}
