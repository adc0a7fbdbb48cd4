/*
 * Registers a save operation for EventEntity records. The annotated factory method returns an
 * operation whose doProcess delegates the save, with its execution context, to the
 * EventEntityManager bean.
 */
package hu.pridatra.webdp.ejb.evententity;

import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = EventEntity.class)
public class EventEntityBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<EventEntity, EventEntity> saveEventEntity() {
        // The constructor key repeats the annotation's methodKey, and each call creates a new
        // anonymous operation object.
        return new WebdpOperationMethod<EventEntity, EventEntity>("saveBusinessEntityMethod") {
            @Override
            protected EventEntity doProcess(EventEntity inputData) {
                // The manager is looked up anew on each execution instead of being cached in the
                // operation.
                return EJBHelper.getInstance().getEjb(EventEntityManager.class).saveEventEntity(inputData, getExecutionContext());
            }
        };
    }

}
