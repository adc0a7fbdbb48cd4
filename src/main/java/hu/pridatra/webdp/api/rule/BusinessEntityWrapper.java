/*
 * Wraps a BusinessEntityHolder so it can carry an EntityInfo and a flag beside it. The id,
 * descriptor id, state machine, state and temporary id accessors forward to the wrapped holder, so
 * the setters change that holder rather than the wrapper. All three fields are final and set only
 * in the constructor.
 */
package hu.pridatra.webdp.api.rule;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.io.Serializable;

/**
 * Wraps a {@link BusinessEntityHolder} and augments it with additional info
 */
public class BusinessEntityWrapper<ID extends Serializable> implements BusinessEntityHolder<ID> {

    /**
     * Supplied by the creator and only read back through isMainEntityInRule.
     */
    private final boolean mainEntityInRule;
    private final BusinessEntityHolder<ID> mainEntity;
    private final EntityInfo entityInfo;

    /**
     * No null checks here: a null mainEntity fails only later, when a forwarded method is called.
     */
    public BusinessEntityWrapper(final BusinessEntityHolder<ID> mainEntity, final EntityInfo entityInfo,
                                 final boolean mainEntityInRule) {
        this.mainEntity = mainEntity;
        this.entityInfo = entityInfo;

        this.mainEntityInRule = mainEntityInRule;
    }

    public BusinessEntityHolder<ID> getMainEntity() {
        return mainEntity;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    // methods of BusinessEntityHolder delegated to mainEntity
    @Override
    public ID getId() {
        return mainEntity.getId();
    }

    @Override
    public void setId(final ID id) {
        mainEntity.setId(id);
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        return mainEntity.getBusinessEntityDescriptorId();
    }

    @Override
    public void setBusinessEntityDescriptorId(final String businessEntityDescriptorId) {
        mainEntity.setBusinessEntityDescriptorId(businessEntityDescriptorId);
    }

    @Override
    public StateMachine getStateMachine() {
        return mainEntity.getStateMachine();
    }

    @Override
    public String getState() {
        return mainEntity.getState();
    }

    @Override
    public void setState(final String stateKey) {
        mainEntity.setState(stateKey);
    }

    /**
     * Unlike the other accessors, this does not forward to mainEntity and returns null.
     */
    public Class<? extends BusinessEntityParameter> getParameterClass() {
        return null;
    }

    @Override
    public Object getTemporaryId() {
        return mainEntity.getTemporaryId();
    }

    @Override
    public void setTemporaryId(Object temporaryId) {
        mainEntity.setTemporaryId(temporaryId);
    }

    public boolean isMainEntityInRule() {
        return mainEntityInRule;
    }
}
