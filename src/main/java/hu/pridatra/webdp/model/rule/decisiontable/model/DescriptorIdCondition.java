/*
 * Condition with an extra child-allowed flag, true when built with the two-argument constructor
 * and set explicitly by the three-argument one; the code here only stores and exposes it.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

public class DescriptorIdCondition extends Condition {

    private boolean isChildAllowed;

    public DescriptorIdCondition(Variable variable, Object value) {
        super(variable, value);
        isChildAllowed = true;
    }

    public DescriptorIdCondition(Variable variable, Object value, boolean isChildAllowed) {
        super(variable, value);
        this.isChildAllowed = isChildAllowed;
    }

    public boolean isChildAllowed() {
        return isChildAllowed;
    }

    public void setChildAllowed(boolean childAllowed) {
        isChildAllowed = childAllowed;
    }
}
