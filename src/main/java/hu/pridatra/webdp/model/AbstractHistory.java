/*
 * Maps the shared columns of a history record, which ties a master audited entity to one changed
 * target record by its numeric id and its descriptor string, the operation, a description and the
 * previous and current revision numbers. Concrete history entities extend it, and its plain
 * accessors implement CommonHistoryIntf with no checks or derived values. The state machine
 * descriptor id is built from the runtime subclass, so each subclass needs its own @WebdpModule
 * annotation.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.history.HistoryOperation;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.util.Assert;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.envers.NotAudited;

/**
 * Entities mapped superclass
 */
@MappedSuperclass
public abstract class AbstractHistory<T extends AuditedEntity<Long>> extends NonVersionedBaseEntity implements CommonHistoryIntf<T> {
    /**
     * precision 19 holds any long value, so revision numbers are stored without truncation.
     */
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "Previous revision")
    @Column(name = "PREVIOUS_REVISION", precision = 19)
    private Long previousRevision;
    /**
     * Like previousRevision, this column is not declared non-null, so it may stay empty when the
     * row is inserted, unlike the mandatory columns further down.
     */
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "Current revision")
    @Column(name = "CURRENT_REVISION", precision = 19)
    private Long currentRevision;
    /**
     * No length is given, so the JPA default string length of 255 applies to the description
     * column.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Description")
    @Column(name = "HISTORY_DESCRIPTION")
    private String historyDescription;
    /**
     * Stored as the enum constant name. Renaming a HistoryOperation constant breaks existing rows,
     * while reordering the constants does not.
     */
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Transition", mandatory = true)
    @Column(name = "HISTORY_OPERATION", length = 255, nullable = false)
    @Enumerated(value = EnumType.STRING)
    private HistoryOperation historyOperation;
    /**
     * slaveEntityId together with slaveEntityDescriptorId identifies the changed record.
     * slaveEntityId has scale 0, so only whole numbers are stored.
     */
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "Target ID", mandatory = true)
    @Column(name ="SLAVE_ENTITY_ID", precision = 19, scale = 0, nullable = false)
    private Long slaveEntityId;
    /**
     * Non-null and capped at 255 characters. Together with slaveEntityId, it names the kind of
     * record that changed.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Changes in", mandatory = true)
    @Column(name ="SLAVE_ENTITY_DESCRIPTOR_ID", length = 255, nullable = false)
    private String slaveEntityDescriptorId;
    /**
     * This column is stored separately from the MASTER_ENTITY_ID join, and the setters update each
     * one on its own. Callers must keep the descriptor consistent with masterEntity.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Source entity", mandatory = true)
    @Column(name ="MASTER_ENTITY_DESCRIPTOR_ID", length = 255, nullable = false)
    private String masterEntityDescriptorId;
    @ManyToOne
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Előzmény entity", mandatory = true)
    @NotAudited
    @JoinColumn(name ="MASTER_ENTITY_ID")
    private T masterEntity;

    @Override
    public T getMasterEntity() {
        return masterEntity;
    }

    @Override
    public void setMasterEntity(T masterEntity) {
        this.masterEntity = masterEntity;
    }

    @Override
    public String getMasterEntityDescriptorId() {
        return masterEntityDescriptorId;
    }

    @Override
    public void setMasterEntityDescriptorId(String masterEntityDescriptorId) {
        this.masterEntityDescriptorId = masterEntityDescriptorId;
    }

    @Override
    public String getSlaveEntityDescriptorId() {
        return slaveEntityDescriptorId;
    }

    @Override
    public void setSlaveEntityDescriptorId(String slaveEntityDescriptorId) {
        this.slaveEntityDescriptorId = slaveEntityDescriptorId;
    }

    @Override
    public Long getSlaveEntityId() {
        return slaveEntityId;
    }

    @Override
    public void setSlaveEntityId(Long slaveEntityId) {
        this.slaveEntityId = slaveEntityId;
    }

    @Override
    public HistoryOperation getHistoryOperation() {
        return historyOperation;
    }

    @Override
    public void setHistoryOperation(HistoryOperation historyOperation) {
        this.historyOperation = historyOperation;
    }

    @Override
    public String getHistoryDescription() {
        return historyDescription;
    }

    @Override
    public void setHistoryDescription(String historyDescription) {
        this.historyDescription = historyDescription;
    }

    @Override
    public Long getCurrentRevision() {
        return currentRevision;
    }

    @Override
    public void setCurrentRevision(Long currentRevision) {
        this.currentRevision = currentRevision;
    }

    @Override
    public Long getPreviousRevision() {
        return previousRevision;
    }

    @Override
    public void setPreviousRevision(Long previousRevision) {
        this.previousRevision = previousRevision;
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        // The annotation is read from the runtime class, so the concrete history subclass needs
        // @WebdpModule. If it is absent, the assertion below fails, naming the class.
        WebdpModule moduleAnnotation = getClass().getAnnotation(WebdpModule.class);
        Assert.notNull(moduleAnnotation, "Entity " + getClass().getName() + " must have WebdpModule annotation");
        // The annotation value becomes the module prefix of the descriptor id built below.
        String moduleId = moduleAnnotation.value();
        // The descriptor id is "module/SimpleName". For example, value "wdp" on class FooHistory
        // gives "wdp/FooHistory".
        String descrId = moduleId + "/" + getClass().getSimpleName();
        // Passes the runtime class rather than AbstractHistory, so each subclass gets a state
        // machine keyed to its own descriptor id. Both boolean options are always false here.
        return DefaultStateMachine.create(getClass(), descrId, false, false);
    }
}
