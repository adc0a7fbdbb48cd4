/*
 * Pairs a referenced rule object with the id of an entity descriptor as an immutable value that
 * can serve as a map key or set element. The constructor runs both parts through Assert.notNull.
 * Equality and hash code are both built from the same two fields.
 */
package hu.pridatra.webdp.api.rule.search;

import hu.pridatra.webdp.util.Assert;

public class RuleReferencedWithEntityDescriptor {

    /**
     * Typed as Object, so equality and hashing of the pair depend on this object's own equals and
     * hashCode.
     */
    private final Object ruleReferenced;
    private final String entityDescriptorId;

    public RuleReferencedWithEntityDescriptor(Object ruleReferenced, String entityDescriptorId) {
        Assert.notNull(ruleReferenced, "ruleReferenced must be not null!");
        Assert.notNull(entityDescriptorId,"entityDescriptorId must be not null!");

        this.ruleReferenced = ruleReferenced;
        this.entityDescriptorId = entityDescriptorId;
    }

    public Object getRuleReferenced() {
        return ruleReferenced;
    }

    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the multiplier-31 scheme over exactly the fields that equals compares, which keeps
        // the two methods consistent.
        result = prime * result + ((entityDescriptorId == null) ? 0 : entityDescriptorId.hashCode());
        result = prime * result + ((ruleReferenced == null) ? 0 : ruleReferenced.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The instanceof test also lets instances of subclasses compare equal.
        if (!(obj instanceof RuleReferencedWithEntityDescriptor)) {
            return false;
        }
        RuleReferencedWithEntityDescriptor other = (RuleReferencedWithEntityDescriptor) obj;
        if (entityDescriptorId == null) {
            if (other.entityDescriptorId != null)
                return false;
        } else if (!entityDescriptorId.equals(other.entityDescriptorId))
            return false;
        if (ruleReferenced == null) {
            if (other.ruleReferenced != null)
                return false;
        } else if (!ruleReferenced.equals(other.ruleReferenced))
            return false;
        return true;
    }
}
