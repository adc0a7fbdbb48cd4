/*
 * Applies a hierarchy processor to a descriptor and all of its ancestors, root first, passing each
 * call's result into the next call.
 */
package hu.pridatra.webdp.ejb.businessentity;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.util.Assert;

/**
 * Used to run through the hierarchy of business entities
 *
 */
class BusinessEntityHierarchyWalker {
    
    /**
     * Run through the hierarchy of business entities, starting from the topmost parent
     */
    public static <T> T walk(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityHierarchyProcessor<T> processor) {
        Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor must be not null");
        Assert.notNull(processor, "BusinessEntityHierarchyProcessor must be not null");
        return loop(businessEntityDescriptor, processor, null);
    }
    
    private static <T> T loop(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityHierarchyProcessor<T> processor, T currentValue) {
        // Recursion climbs the parent chain before any processing. For C with parent B with parent
        // A, the calls run as process(A, null), then process(B, resultA), then process(C,
        // resultB), and stack depth grows with the length of the chain.
        if (businessEntityDescriptor.getParent() != null) {
            return processor.process(businessEntityDescriptor,
                    loop(businessEntityDescriptor.getParent(), processor, currentValue));
        }
        return processor.process(businessEntityDescriptor, currentValue);
    }
}
