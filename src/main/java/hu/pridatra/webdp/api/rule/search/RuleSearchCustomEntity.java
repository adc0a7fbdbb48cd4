/*
 * Serves as the base for search-result rows that implement BusinessEntityHolder without backing
 * state. Its getters return null and its setters ignore their argument. The only real value is the
 * descriptor id, which comes from the runtime class. Subclasses that carry an identity override
 * getId.
 */
package hu.pridatra.webdp.api.rule.search;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.statemachine.StateMachine;

public class RuleSearchCustomEntity implements BusinessEntityHolder<String> {

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void setId(String id) {

    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // Uses the runtime subclass, so a RuleSearchResultItem yields wdp/RuleSearchResultItem.
        return "wdp/" + getClass().getSimpleName();
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {

    }

    @Override
    public StateMachine getStateMachine() {
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public void setState(String state) {

    }

    public Class<? extends BusinessEntityParameter> getParameterClass() {
        return null;
    }

    @Override
    public Object getTemporaryId() {
        return null;
    }

    @Override
    public void setTemporaryId(Object temporaryId) {

    }
}
