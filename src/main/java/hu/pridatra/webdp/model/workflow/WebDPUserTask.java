/*
 * Adapts a workflow engine user task to the Task interface and to the business entity model, so
 * tasks can be listed and opened like entities. Plain fields carry the engine data, and several
 * Task methods are aliases over those fields. The entity-related members return fixed values: the
 * descriptor id comes from the class name, the state is always CREATED, and the setters for
 * descriptor id, state and temporary id do nothing. The EntityFieldType annotations give each
 * field's type and label for the entity views.
 */
package hu.pridatra.webdp.model.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.commontask.Task;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.util.Date;

/**
 * A user task of the external workflow engine, shown as the business entity "wdp/WebDPUserTask".
 * The engine fills it; it is not stored here. Task list rows are read back from clients, so
 * unknown row columns are ignored when it is read from JSON.
 */
@CustomBusinessEntity(dataSourceClassName = "")
@WebdpModule(value = "wdp", defaultLabel = "Felhasználói feladat")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebDPUserTask implements Task<String> {

    /**
     * Only this field sets configurable = false; the others leave that attribute at its default.
     */
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Id", configurable = false)
    private String id;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Név")
    private String name;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Leírás")
    private String description;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Felelős")
    private String assignee;

    /**
     * The only field typed as TaskPriority; getPriority exposes it through the Task interface.
     */
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Prioritás")
    private TaskPriority priority;

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Határidő")
    private Date dueDate;

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Létrehozás dátuma")
    private Date createDate;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Folyamatdefiníció")
    private String processDefinitionId;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Folyamatpéldány")
    private String processInstanceId;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feladatdefiníció")
    private String taskDefinitionKey;

    /**
     * getBusinessEntityDescriptorOfTaskEntity and its setter read and write this same field, so a
     * value set under either name is seen under both.
     */
    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Entitás")
    private String businessEntityDescriptorOfUTEntity;

    /**
     * Together with the descriptor field above it identifies the entity instance the task belongs
     * to; getBusinessEntityId returns it through the Task interface.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Entitás példány azonosító")
    private String businessEntityId;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Esemény azonosító")
    private String eventId;

    @Override
    public String getId() {
        return id;
    }

    /**
     * The id is a String, matching the Task<String> type parameter.
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Login name of the user the task is assigned to; null while nobody has claimed it.
     */
    @Override
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    public TaskPriority getPriority() {
        return priority;
    }

    public void setPriority(TaskPriority priority) {
        this.priority = priority;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        this.taskDefinitionKey = taskDefinitionKey;
    }

    public String getBusinessEntityDescriptorOfUTEntity() {
        return businessEntityDescriptorOfUTEntity;
    }

    public void setBusinessEntityDescriptorOfUTEntity(String businessEntityDescriptorOfUTEntity) {
        this.businessEntityDescriptorOfUTEntity = businessEntityDescriptorOfUTEntity;
    }

    @Override
    public String getBusinessEntityId() {
        return businessEntityId;
    }

    public void setBusinessEntityId(String businessEntityId) {
        this.businessEntityId = businessEntityId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Task-interface name for businessEntityDescriptorOfUTEntity; both names use the same field.
     */
    @Override
    public String getBusinessEntityDescriptorOfTaskEntity() {
        return businessEntityDescriptorOfUTEntity;
    }

    @Override
    public void setBusinessEntityDescriptorOfTaskEntity(String businessEntityDescriptor) {
        this.businessEntityDescriptorOfUTEntity = businessEntityDescriptor;
    }

    /**
     * Task-interface name for dueDate.
     */
    @Override
    public Date getDeadLine() {
        // Shares dueDate with getDueDate; there is no setter under this name, so setDueDate
        // changes both.
        return dueDate;
    }

    /**
     * The task description carries the entity description given when the process was started.
     */
    @Override
    public String getEntityData() {
        // Returns description unchanged, so setDescription also changes what getEntityData
        // returns.
        return description;
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // Built from the simple class name, so it gives "wdp/WebDPUserTask"; renaming the class
        // changes the id, and a subclass would get its own name.
        return "wdp/" + getClass().getSimpleName();
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        // NOP: the descriptor id is fixed
    }

    /**
     * The task is changed by the workflow engine only, so its state machine has no modify or
     * delete transition.
     */
    @Override
    public StateMachine getStateMachine() {
        // A new machine is created and built on each call, from this class and its fixed
        // descriptor id; nothing is cached between calls.
        return DefaultStateMachine.create(getClass(), getBusinessEntityDescriptorId(), false, false).build();
    }

    @Override
    public String getState() {
        // Always the name of DefaultStateMachine.Status.CREATED, so every task reports the same
        // state whatever the engine holds.
        return DefaultStateMachine.Status.CREATED.name();
    }

    @Override
    public void setState(String state) {
        // NOP: the state is fixed
    }

    @Override
    public Class<? extends BusinessEntityParameter> getParameterClass() {
        // Returns null: the task has no parameter class.
        return null;
    }

    @Override
    public Object getTemporaryId() {
        // Always null, matching the setter below that ignores its argument.
        return null;
    }

    @Override
    public void setTemporaryId(Object temporaryId) {
        // NOP: tasks are never created here
    }
}
