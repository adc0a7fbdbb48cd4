/*
 * Registers a save operation for EventDescriptor entities. The annotated factory method builds an
 * operation object whose doProcess looks up the EventEntityManager bean and hands it the
 * descriptor together with the operation's execution context, returning whatever the manager
 * saved.
 */
package hu.pridatra.webdp.ejb.evententity;

import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = EventDescriptor.class)
public class EventDescriptorBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<EventDescriptor, EventDescriptor> saveEventDescriptor() {
        // The key given here matches the annotation's methodKey. A fresh anonymous operation
        // instance is built on every call of the factory method.
        return new WebdpOperationMethod<EventDescriptor, EventDescriptor>("saveBusinessEntityMethod") {
            @Override
            protected EventDescriptor doProcess(EventDescriptor inputData) {
                // The bean lookup happens inside doProcess, so it is resolved when the operation
                // runs rather than when the object is built.
                return EJBHelper.getInstance().getEjb(EventEntityManager.class).saveEventDescriptor(inputData, getExecutionContext());
            }
        };
    }

}
