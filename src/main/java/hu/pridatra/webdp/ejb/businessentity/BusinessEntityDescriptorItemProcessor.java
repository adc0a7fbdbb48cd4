/*
 * Computes the full item set of a business entity descriptor while the hierarchy walker moves down
 * from the topmost ancestor. process receives the set built for the parent and indexes it by
 * reference name. It then merges in the items derived from the descriptor's Java class and the
 * overridden or dynamic items the manager stores for it. Both groups of new items are pointed at
 * the current descriptor before merging, and the returned set becomes the next child's
 * currentValue.
 */
package hu.pridatra.webdp.ejb.businessentity;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BusinessEntityDescriptorItemProcessor implements BusinessEntityHierarchyProcessor<Set<BusinessEntityDescriptorItem>> {

    private final BusinessEntityManager businessEntityManager;
    
    private final Function<BusinessEntityDescriptorItem, String> ITEM_NAME_EXTRACTOR = new Function<BusinessEntityDescriptorItem, String>() {

        @Override
        public String apply(BusinessEntityDescriptorItem input) {
            return input.getReferenceName();
        }
    };
    
    
    public BusinessEntityDescriptorItemProcessor(BusinessEntityManager businessEntityManager) {
        this.businessEntityManager = businessEntityManager;
    }
    
    /**
     * currentValue is null for the topmost descriptor, and itemsToMap turns that into an empty
     * map, so a root yields its static items overlaid with its overridden and dynamic ones.
     */
    @Override
    public Set<BusinessEntityDescriptorItem> process(BusinessEntityDescriptor businessEntityDescriptor, Set<BusinessEntityDescriptorItem> currentValue) {
        Map<String, BusinessEntityDescriptorItem> parentFields = itemsToMap(currentValue);
        Map<String, BusinessEntityDescriptorItem> staticFields = getStaticFields(businessEntityDescriptor);
        Map<String, BusinessEntityDescriptorItem> overriddenAndDynamicFields = getOverriddenAndDynamicFields(businessEntityDescriptor);
        Map<String, BusinessEntityDescriptorItem> fields = getFieldsMap(parentFields, staticFields, overriddenAndDynamicFields);
        return Sets.newHashSet(fields.values());
    }
    
    private void setBusinessEntityDescriptor(Collection<BusinessEntityDescriptorItem> items, BusinessEntityDescriptor businessEntityDescriptor) {
        if (items != null) {
            for (BusinessEntityDescriptorItem item : items) {
                item.setBusinessEntityDescriptor(businessEntityDescriptor);
            }
        }
    }
    
    /**
     * Collects all the field based on the below rules:
     *  - all the parent fields get into the result
     *  - all the static fields of the current descriptor which are not available in the parent
     *    will also get into the result
     *  - all the overridden and dynamic fields get into the result, replacing the fields with the same name
     */
    private Map<String, BusinessEntityDescriptorItem> getFieldsMap(Map<String, BusinessEntityDescriptorItem> parentFields, Map<String, BusinessEntityDescriptorItem> staticFields, Map<String, BusinessEntityDescriptorItem> overriddenAndDynamicFields) {
        Map<String, BusinessEntityDescriptorItem> fields = Maps.newHashMap();
        fields.putAll(parentFields);
        // Maps.difference with entriesOnlyOnRight keeps only the static entries whose name the
        // parent lacks, so a parent item wins over a same-named static one; the overridden and
        // dynamic items then replace anything with the same name. Example: parent {a, b}, static
        // {b, c} and dynamic {c, d} give a and b from the parent, and c and d from the dynamic
        // map.
        fields.putAll(Maps.difference(parentFields, staticFields).entriesOnlyOnRight());
        fields.putAll(overriddenAndDynamicFields);
        return fields;
    }
    
    private Map<String, BusinessEntityDescriptorItem> getStaticFields(BusinessEntityDescriptor businessEntityDescriptor) {
        // Each item from the Java class is wrapped in a new instance through the copy constructor,
        // so setting the descriptor below acts on these new objects, not on the ones the manager
        // returned.
        Map<String, BusinessEntityDescriptorItem> items = itemsToMap(copyFields(new HashSet<BusinessEntityDescriptorItem>(businessEntityManager.buildDescriptorItemsFromJavaClass(businessEntityDescriptor.getJavaClass()))));
        setBusinessEntityDescriptor(items.values(), businessEntityDescriptor);
        return items;
    }
    
    private Collection<BusinessEntityDescriptorItem> copyFields(Set<BusinessEntityDescriptorItem> businessEntityItems) {
        return Lists.newArrayList(Iterables.transform(businessEntityItems, new Function<BusinessEntityDescriptorItem, BusinessEntityDescriptorItem>() {
   
            @Override
            public BusinessEntityDescriptorItem apply(BusinessEntityDescriptorItem input) {
                return new BusinessEntityDescriptorItem(input);
            }
        }));
    }
    
    private Map<String, BusinessEntityDescriptorItem> getOverriddenAndDynamicFields(BusinessEntityDescriptor businessEntityDescriptor) {
        // Unlike the static items, these are not copied; the descriptor is set on the objects the
        // manager returned.
        Map<String, BusinessEntityDescriptorItem> items = itemsToMap(businessEntityManager.getOverriddenAndDynamicItemsByDescriptor(businessEntityDescriptor));
        setBusinessEntityDescriptor(items.values(), businessEntityDescriptor);
        return items;
    }
    
    private Map<String, BusinessEntityDescriptorItem> itemsToMap(Collection<BusinessEntityDescriptorItem> items) {
        // Guava's uniqueIndex returns an immutable map and throws IllegalArgumentException if two
        // items share a reference name; null input gives an empty map instead.
        return items != null ? Maps.uniqueIndex(items, ITEM_NAME_EXTRACTOR) : Maps.<String, BusinessEntityDescriptorItem>newHashMap();
    }
}
