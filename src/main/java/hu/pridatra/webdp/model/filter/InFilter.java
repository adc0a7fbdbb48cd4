/*
 * Filter that tests whether a property value is one of a fixed set of candidates, or not one of
 * them when negated. It is evaluated in memory through FilterUtil.getValue and rendered as IN or
 * NOT IN by the string conversion.
 */
package hu.pridatra.webdp.model.filter;

import com.google.common.collect.Sets;

import hu.pridatra.webdp.util.Assert;

import java.util.HashSet;
import java.util.Set;

public class InFilter implements Filter {

    private final Object propertyId;
    private final boolean negated;
    private final Set<Object> candidates;

    public InFilter(Object propertyId, Object[] candidates) {
        this(propertyId, false, candidates);
    }

    public InFilter(Object propertyId, boolean negated, Object[] candidates) {
        Assert.isTrue(candidates != null && candidates.length > 0, "candidates is null or has zero length!");
        this.propertyId = propertyId;
        this.negated = negated;
        this.candidates = candidates != null ? Sets.newHashSet(candidates) : new HashSet<>();
    }



    @Override
    public boolean passesFilter(Object entity) throws UnsupportedOperationException {
        Object value = FilterUtil.getValue(entity, (String) propertyId);
        // XOR of the flags: with negated false it passes when the value is in the set, and with
        // negated true it passes when it is not.
        return negated != candidates.contains(value);
    }

    public Object getPropertyId() {
        return propertyId;
    }

    public boolean isNegated() {
        return negated;
    }

    public Object[] getCandidates() {
        // Built from a HashSet, so duplicates have been removed and the array order is not
        // defined.
        return candidates.toArray();
    }
}
