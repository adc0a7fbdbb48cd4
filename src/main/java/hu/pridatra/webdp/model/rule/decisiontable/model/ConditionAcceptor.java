/*
 * Accepts a condition only when its variable is a business entity descriptor item variable whose
 * name is exactly businessEntityDescriptorId; every other condition is rejected.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.io.Serializable;

public class ConditionAcceptor implements Serializable {

    public boolean accept(Condition condition) {
        if (condition.getVariable() instanceof BusinessEntityDescriptorItemVariable
                && "businessEntityDescriptorId".equals(
                ((BusinessEntityDescriptorItemVariable) condition.getVariable()).getName())) {
            return true;
        }
        return false;
    }
}
