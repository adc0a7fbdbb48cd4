/*
 * Shared state of one configuration-check run. It records which entities were validated together
 * with their results, and which entity references which. The unreferenced entities are derived
 * from these two.
 */
package hu.pridatra.webdp.ejb.configcheck;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import hu.pridatra.webdp.util.Assert;

import java.util.Map;

public class ValidationContext {

    private final Map<Object, ValidationResult> validatedElements = Maps.newHashMap();
    /**
     * Keyed by the referenced element, with its referrers as values. HashMultimap ignores a pair
     * that is added twice.
     */
    private final Multimap<Object, Object> references = HashMultimap.create();

    public Map<Object, ValidationResult> getValidatedElements() {
        return validatedElements;
    }

    public Multimap<Object, Object> getReferences() {
        return references;
    }

    /**
     * The first argument is the element being referenced and the second is its referrer, the order
     * in which ConfigValidator.execute passes them.
     */
    public void addReference(Object location, Object element) {
        references.put(location, element);
    }

    public void addValidatedElement(Object element, ValidationResult result) {
        Assert.notNull(element);
        Assert.notNull(result);
        validatedElements.put(element, result);
    }

    /**
     * Returns a lazy filtered view. A validated element counts as unreferenced when no reference
     * has it as key. The filter is evaluated at iteration time, so references added before
     * iterating still count.
     */
    public Iterable<Object> getUnreferencedElements() {
        return Iterables.filter(validatedElements.keySet(), new Predicate<Object>() {

            @Override
            public boolean apply(Object input) {
                return references.get(input).isEmpty();
            }
        });
    }
}
