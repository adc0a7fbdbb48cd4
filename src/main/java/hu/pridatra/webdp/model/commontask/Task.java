/*
 * Describes a workflow task tied to a business entity, exposing its entity id and descriptor,
 * deadline, priority, entity data and assignee. The constant is the key under which the task's
 * entity is referenced.
 */
package hu.pridatra.webdp.model.commontask;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.workflow.TaskPriority;

import java.io.Serializable;
import java.util.Date;

public interface Task<T extends Serializable> extends BusinessEntityHolder<T> {

    String BUSINESS_ENTITY_REFERENCE_OBJECT_KEY = "wdpTaskEntity";

    String getBusinessEntityId();

    String getBusinessEntityDescriptorOfTaskEntity();

    void setBusinessEntityDescriptorOfTaskEntity(String businessEntityDescriptor);

    Date getDeadLine();

    TaskPriority getPriority();

    String getEntityData();

    String getAssignee();
}
