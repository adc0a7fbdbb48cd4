/*
 * Anything that identifies a business entity instance. It carries the descriptor id, the state
 * machine and state, a parameter class, and a temporary id for instances without a real id.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.io.Serializable;

public interface BusinessEntityHolder<ID extends Serializable> extends Identifiable<ID> {

    public String getBusinessEntityDescriptorId();

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId);

    public StateMachine getStateMachine();

    public String getState();

    public void setState(String state);

    public Class<? extends BusinessEntityParameter> getParameterClass();

    public Object getTemporaryId();

    public void setTemporaryId(Object temporaryId);

}
