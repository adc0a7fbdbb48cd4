/*
 * Persists one concrete human task as a JPA entity in WDP_HUMAN_TASK_INSTANCE and exposes it
 * through the Task interface. It records the task id, the business entity with its id, data and
 * state, the owner, the start and end dates, the deadline, the priority and two behaviour flags.
 * Several Task methods map onto fields with other names, such as the descriptor of the task entity
 * and the assignee derived from the owner. getStateMachineBuilder describes the lifecycle: a task
 * goes from CREATED through ASSIGNED to DONE or CANCELLED, and CREATED can also finish or cancel
 * directly or edit its content in place.
 */
package hu.pridatra.webdp.model.humantask;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.commontask.Task;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineUtil;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.workflow.TaskPriority;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "WDP_HUMAN_TASK_INSTANCE")
@WebdpModule(value = "wdp", defaultLabel = "Feladat")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class HumanTaskInstance extends BaseEntity implements Task<Long> {

    /**
     * Kept as a plain string column rather than a relation.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feladat")
    private String humanTaskId;

    /**
     * Mapped to the column htEntityDescId; the Task methods
     * get/setBusinessEntityDescriptorOfTaskEntity read and write this field through its own
     * accessors.
     */
    @Column(name = "htEntityDescId")
    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Entitás")
    private String businessEntityDescriptorOfHTEntity;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Entitás állapot")
    private String entityState;

    /**
     * Owner relation through the fk_user join column; getAssignee returns its login name, or null
     * when no owner is set.
     */
    @ManyToOne
    @JoinColumn(name = "fk_user")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Tulajdonos")
    private User owner;

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Kiosztás dátuma")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    /**
     * Returned unchanged by the Task method getBusinessEntityId.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Entitás példány azonosító")
    private String businessEntityId;

    /**
     * The column is declared with length 800, so longer text does not fit the schema as mapped.
     */
    @Column(length = 800)
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Entitás adatok")
    private String entityData;

    /**
     * Spelled endDAte in both the field and its accessors, so the bean property name differs from
     * endDate.
     */
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Elvégzés dátuma")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDAte;

    /**
     * Declared not null in the schema, so an instance must get a deadline before it is persisted.
     */
    @Column(nullable = false)
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Határidő")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deadLine;

    /**
     * Stored by constant name, not by ordinal, and not null; renaming a TaskPriority constant
     * breaks rows already saved under the old name.
     */
    @Column(nullable = false)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Prioritás")
    @Enumerated(EnumType.STRING)
    private TaskPriority priority;

    /**
     * Plain booleans default to false here, unlike the HumanTask definition, where
     * finishableByCreator starts true and returnable reads true when unset.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Feladat létrehozója által végrehajtható")
    private boolean finishableByCreator;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Visszaadható")
    private boolean returnable;

    public String getHumanTaskId() {
        return humanTaskId;
    }

    public void setHumanTaskId(String humanTaskId) {
        this.humanTaskId = humanTaskId;
    }

    /**
     * Delegates to the inherited state field; the state machine below names its states with
     * HumanTaskState constant names.
     */
    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    public String getBusinessEntityId() {
        return businessEntityId;
    }

    /**
     * Task-facing alias for businessEntityDescriptorOfHTEntity; both pairs of accessors act on the
     * same field.
     */
    @Override
    public String getBusinessEntityDescriptorOfTaskEntity() {
        return getBusinessEntityDescriptorOfHTEntity();
    }

    @Override
    public void setBusinessEntityDescriptorOfTaskEntity(String businessEntityDescriptorOfHTEntity) {
        setBusinessEntityDescriptorOfHTEntity(businessEntityDescriptorOfHTEntity);
    }

    public void setBusinessEntityId(String businessEntityId) {
        this.businessEntityId = businessEntityId;
    }

    @Override
    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDAte() {
        return endDAte;
    }

    public void setEndDAte(Date endDAte) {
        this.endDAte = endDAte;
    }

    public String getEntityState() {
        return entityState;
    }

    public void setEntityState(String entityState) {
        this.entityState = entityState;
    }

    public String getBusinessEntityDescriptorOfHTEntity() {
        return businessEntityDescriptorOfHTEntity;
    }

    public void setBusinessEntityDescriptorOfHTEntity(String businessEntityDescriptorOfHTEntity) {
        this.businessEntityDescriptorOfHTEntity = businessEntityDescriptorOfHTEntity;
    }

    @Override
    public Date getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(Date deadLine) {
        this.deadLine = deadLine;
    }

    @Override
    public TaskPriority getPriority() {
        return priority;
    }

    public void setPriority(TaskPriority priority) {
        this.priority = priority;
    }

    public boolean isFinishableByCreator() {
        return finishableByCreator;
    }

    public void setFinishableByCreator(boolean finishableByCreator) {
        this.finishableByCreator = finishableByCreator;
    }

    public boolean isReturnable() {
        return returnable;
    }

    public void setReturnable(boolean returnable) {
        this.returnable = returnable;
    }

    /**
     * Built from the class's WebdpModule value and its simple name, for example "wdp" and
     * HumanTaskInstance give "wdp/HumanTaskInstance". Because it uses getClass(), a subclass gets
     * its own simple name and looks up the annotation on itself.
     */
    @Override
    public String getBusinessEntityDescriptorId() {
        return getClass().getAnnotation(WebdpModule.class).value() + "/" + getClass().getSimpleName();
    }

    /**
     * Returns null rather than failing when the task has no owner.
     */
    @Override
    public String getAssignee() {
        if (owner != null) {
            return owner.getLoginName();
        }
        return null;
    }

    /**
     * Builds a new builder on every call; nothing is cached, so each caller gets its own node,
     * configuration and transition objects.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        // The view page of these static view configurations is attached to all four states below.
        final StaticViewConfigurations staticViewConfigs = StateMachineUtil.getStaticViewConfigurations(getClass());
        // State ids are the enum constant names, so renaming a HumanTaskState constant changes the
        // state strings the machine uses.
        final String STATE_CREATED = HumanTaskState.CREATED.name();
        final String STATE_ASSIGNED = HumanTaskState.ASSIGNED.name();
        final String STATE_DONE = HumanTaskState.DONE.name();
        final String STATE_CANCELLED = HumanTaskState.CANCELLED.name();

        // The CREATE transition below names its source by the literal "INITIAL" rather than
        // through this builder object.
        StateMachineBuilder.InitialNodeBuilder initialNode = StateMachineBuilder.InitialNodeBuilder.initialNode(BigDecimal.ZERO, BigDecimal.ZERO);

        // A feladat tartalmának módosítása átmenet konfigja
        TransitionConfiguration humanTaskContentEditConfig = new TransitionConfiguration();
        // Only the MODIFY transition carries this configuration: it opens HumanTaskEditPage for
        // the entity type given by getBusinessEntityDescriptorId and adds the class's save
        // function as a post function.
        humanTaskContentEditConfig.setId("humanTaskContentEdit");
        humanTaskContentEditConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        humanTaskContentEditConfig.setPageId("HumanTaskEditPage");
        humanTaskContentEditConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        // Eight transitions. CREATE is built with autoTransition, unlike the rest, and leads from
        // INITIAL to CREATED. From CREATED a task can be assigned, finished, cancelled or modified
        // in place; from ASSIGNED it can be unassigned back to CREATED, finished or cancelled.
        // DONE and CANCELLED have no outgoing transition, so they end the lifecycle. For example,
        // ASSIGN then FINISH takes CREATED to ASSIGNED to DONE, while FINISH_CREATED reaches DONE
        // in one step.
        StateMachineBuilder stateMachineBuilder = new StateMachineBuilder()
                .withNodes(
                        initialNode,
                        StateMachineBuilder.StateMachineStateBuilder
                                .state(STATE_CREATED, HumanTaskState.CREATED.getUniversalLanguageId(), new BigDecimal("0.2"), new BigDecimal("0.2"))
                                .withPageId(staticViewConfigs.view()),
                        StateMachineBuilder.StateMachineStateBuilder
                                .state(STATE_ASSIGNED, HumanTaskState.ASSIGNED.getUniversalLanguageId(), new BigDecimal("0.5"), new BigDecimal("0.8"))
                                .withPageId(staticViewConfigs.view()),
                        StateMachineBuilder.StateMachineStateBuilder
                                .state(STATE_DONE, HumanTaskState.DONE.getUniversalLanguageId(), new BigDecimal("0.2"), new BigDecimal("0.8"))
                                .withPageId(staticViewConfigs.view()),
                        StateMachineBuilder.StateMachineStateBuilder
                                .state(STATE_CANCELLED, HumanTaskState.CANCELLED.getUniversalLanguageId(), new BigDecimal("0.8"), new BigDecimal("0.4"))
                                .withPageId(staticViewConfigs.view())
                )
                .withTransitions(
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .autoTransition(HumanTaskTransition.CREATE.name(), HumanTaskTransition.CREATE.getUniversalLanguageId())
                                .from("INITIAL")
                                .to(STATE_CREATED),
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition(HumanTaskTransition.ASSIGN.name(), HumanTaskTransition.ASSIGN.getUniversalLanguageId())
                                .from(STATE_CREATED)
                                .to(STATE_ASSIGNED),
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition(HumanTaskTransition.UNASSIGN.name(), HumanTaskTransition.UNASSIGN.getUniversalLanguageId())
                                .from(STATE_ASSIGNED)
                                .to(STATE_CREATED),
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition(HumanTaskTransition.FINISH.name(), HumanTaskTransition.FINISH.getUniversalLanguageId())
                                .from(STATE_ASSIGNED)
                                .to(STATE_DONE),
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition(HumanTaskTransition.FINISH_CREATED.name(), HumanTaskTransition.FINISH_CREATED.getUniversalLanguageId())
                                .from(STATE_CREATED)
                                .to(STATE_DONE),
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition(HumanTaskTransition.CANCEL.name(), HumanTaskTransition.CANCEL.getUniversalLanguageId())
                                .from(STATE_ASSIGNED)
                                .to(STATE_CANCELLED),
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition(HumanTaskTransition.CANCEL_CREATED.name(), HumanTaskTransition.CANCEL_CREATED.getUniversalLanguageId())
                                .from(STATE_CREATED)
                                .to(STATE_CANCELLED),
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition(HumanTaskTransition.MODIFY.name(), HumanTaskTransition.MODIFY.getUniversalLanguageId())
                                .from(STATE_CREATED)
                                .to(STATE_CREATED)
                                .withConfiguration(humanTaskContentEditConfig)
                        );
        return stateMachineBuilder;
    }
}
