/*
 * Plugs into business entity hierarchy processing with a set of descriptor items as the
 * accumulated value; its process method returns null whatever descriptor or current set it is
 * given.
 */
package hu.pridatra.webdp.ejb.rule;

import hu.pridatra.webdp.ejb.businessentity.BusinessEntityHierarchyProcessor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;

import java.util.Set;

public class RuleEntityProcessor implements BusinessEntityHierarchyProcessor<Set<BusinessEntityDescriptorItem>> {
    @Override
    public Set<BusinessEntityDescriptorItem> process(BusinessEntityDescriptor businessEntityDescriptor, Set<BusinessEntityDescriptorItem> currentValue) {
        return null;
    }
}
