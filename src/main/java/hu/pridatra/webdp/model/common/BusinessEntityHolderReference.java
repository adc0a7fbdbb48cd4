/*
 * A lightweight pointer to a business entity instance. It holds only the descriptor id and the
 * instance id, without loading the entity. Only those two pairs of accessors work. Every state,
 * state machine, parameter class and temporary id method throws UnsupportedOperationException.
 * Callers must therefore use it only where an id and descriptor id are enough.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

public class BusinessEntityHolderReference<T extends Serializable> implements BusinessEntityHolder<T> {

    private T id;

    private String businessEntityDescriptorId;

    public BusinessEntityHolderReference(String businessEntityDescriptorId, T id) {

        // The descriptor id is required at construction. The instance id may be null, and the
        // setter does not recheck the descriptor id later.
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");
        this.id = id;
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    @Override
    public StateMachine getStateMachine() {

        // A reference carries no state, so this and the methods below always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getState() {

        throw new UnsupportedOperationException();
    }

    @Override
    public void setState(String state) {

        throw new UnsupportedOperationException();
    }

    @Override
    public Class<? extends BusinessEntityParameter> getParameterClass() {

        throw new UnsupportedOperationException();
    }

    @Override
    public T getId() {
        return id;
    }

    @Override
    public void setId(T id) {
        this.id = id;
    }

    @Override
    public Object getTemporaryId() {

        throw new UnsupportedOperationException();
    }

    @Override
    public void setTemporaryId(Object temporaryId) {

        throw new UnsupportedOperationException();
    }

}
