package hu.pridatra.webdp.ejb.businessentity;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.Descriptors;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class collects all of the {@link BusinessEntityDescriptorItem}s belongs to a {@link BusinessEntityDescriptor} and all
 * of its related descendants.
 * <p>
 * Usage:
 * <blockquote>
 * <pre>
 * BusinessEntityDescriptorItemCollector.collectDescriptors(descriptor, propertyIds, nestedEntityDescriptorIds, true);
 * </pre>
 * </blockquote>
 */
public class BusinessEntityDescriptorItemCollector {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEntityDescriptorItemCollector.class);

    private BusinessEntityDescriptorItemCollector() {
    }

    /**
     * This method collects all of the {@link BusinessEntityDescriptorItem}s belongs to the provided {@link BusinessEntityDescriptor}
     * and all of its related children.
     * <p>
     * The {@link BusinessEntityDescriptorItem}s and {@link BusinessEntityDescriptor}s are collected for every property id
     * in the provided 'propertyIds' collection.
     * <p>
     * Property ids can contain nested property ids, in this case this method walks through the relation fields along
     * the path and caches the {@link BusinessEntityDescriptor}s of the intermediate prefixes.
     * <p>
     * If the parameter 'includeDescrItemsOfMainEntity' is true then the all the {@link BusinessEntityDescriptorItem}s
     * belong to the main {@link BusinessEntityDescriptor} will be added to the result.
     * 
     * @param descriptor The descriptor for which the collecting will executed (see above).
     * @param propertyIds The property ids the collect process must handle. It can be null or empty.
     * @param nestedEntityDescriptorIds The collector tries to find the referred descriptors to the related {@link BusinessEntityDescriptorItem}s.
     *      It uses the descriptor id of the {@link RelationFieldDescriptor} of the related {@link BusinessEntityDescriptorItem}s.
     *      This parameter is used to provide a different descriptor id for the property paths specified in the map keys.
     *      The parameter can be null or empty.
     * @param includeDescrItemsOfMainEntity If it is true then all of the {@link BusinessEntityDescriptorItem}s
     *      of the main descriptor will be added.
     * @return the collected {@link Descriptors}s.
     */
    @SuppressWarnings("unchecked")
    static public Descriptors collectDescriptors(BusinessEntityDescriptor descriptor, Collection<String> propertyIds, Map<String, String> nestedEntityDescriptorIds,
            boolean includeDescrItemsOfMainEntity) {
        // This looks up the BusinessEntityManager through EJBHelper; the overload below takes it
        // explicitly.
        return collectDescriptors(descriptor, propertyIds, nestedEntityDescriptorIds, includeDescrItemsOfMainEntity, EJBHelper.getInstance().getEjb(BusinessEntityManager.class));
    }

    static public Descriptors collectDescriptors(BusinessEntityDescriptor descriptor, Collection<String> propertyIds, Map<String, String> nestedEntityDescriptorIds,
            boolean includeDescrItemsOfMainEntity, BusinessEntityManager businessEntityManager) {
        Assert.notNull(descriptor, "descriptor must be not null!");
        Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");

        Descriptors result = new Descriptors();
        // A set drops duplicate property ids. Its iteration order is unspecified.
        Collection<String> nestedPropertyIdsToInspect = new HashSet<String>();

        if (propertyIds != null) {
            nestedPropertyIdsToInspect.addAll(propertyIds);
        }

        if (includeDescrItemsOfMainEntity) {
            for (BusinessEntityDescriptorItem descriptorItem : businessEntityManager.getBusinessEntityItems(descriptor.getId())) {
                //Relation fields are inspected below as nested property ids.
                if (FieldType.RelationField.name().equals(descriptorItem.getFieldType())) {
                    // Relation fields are queued as single-segment ids, so the loop below records
                    // their target descriptor as well as the item.
                    nestedPropertyIdsToInspect.add(descriptorItem.getReferenceName());
                } else {
                    result.getItemDescriptors().put(descriptorItem.getReferenceName(), descriptorItem);
                }
            }
        }

        if (!nestedPropertyIdsToInspect.isEmpty()) {
            Map<String, BusinessEntityDescriptor> descriptorCacheByPropertyPrefix = result.getDescriptorCacheByPropertyPrefix();
            // These are prefixes reached through a to-many relation. Any id resolved under them is
            // marked as accessible through a to-many association.
            Set<String> accessibleThroughToManyAssocPrefixes = new HashSet<String>();

            for (String propertyId : nestedPropertyIdsToInspect) {
                // Ids that were already resolved to an entity descriptor are not walked again.
                if (result.containsDescriptor(propertyId)) {
                    continue;
                }

                boolean accessibleThroughToMany = false;
                // This is the longest cached prefix of propertyId, so the walk resumes there
                // instead of at the main descriptor.
                String actualPrefix = getKeyForDescriptorCache(propertyId, descriptorCacheByPropertyPrefix, result.getItemDescriptors());
                BusinessEntityDescriptor actualDescriptor;
                String[] allFieldNames;

                if (actualPrefix == null) {
                    actualDescriptor = descriptor;
                    actualPrefix = "";
                    allFieldNames = propertyId.split("\\.");
                } else {
                    actualDescriptor = descriptorCacheByPropertyPrefix.get(actualPrefix);
                    // For "a.b.c" with cached prefix "a.b" the remaining names are ["c"]. A prefix
                    // equal to the whole id leaves nothing to walk.
                    allFieldNames = propertyId.length() == actualPrefix.length() ? new String[0] : propertyId.substring(actualPrefix.length() + 1, propertyId.length()).split("\\.");

                    // The to-many flag is inherited from the cached prefix the walk resumes from.
                    if (accessibleThroughToManyAssocPrefixes.contains(actualPrefix)) {
                        accessibleThroughToMany = true;
                    }
                }

                for (int i = 0; i < allFieldNames.length; i++) {
                    String fieldName = allFieldNames[i];
                    // The prefix grows by one segment each step: "" becomes "a", then "a.b".
                    actualPrefix = actualPrefix + (actualPrefix.length() == 0 ? "" : ".") + fieldName;
                    boolean lastFieldName = i == allFieldNames.length - 1;

                    BusinessEntityDescriptorItem item = findBusinessEntityItem(businessEntityManager, actualDescriptor, fieldName);
                    // An unknown field ends the walk for this id, and nothing is recorded for it.
                    if (item == null) {
                        logger.debug("Invalid nested property id '{}': the BusinessEntityDescriptorItem '{}' of BusinessEntityDescriptor '{}' is missing!", propertyId, fieldName,
                                actualDescriptor.getId());
                        break;
                    }

                    if (lastFieldName) {
                        // The item is keyed by the full property path, not by the field name.
                        result.getItemDescriptors().put(propertyId, item);

                        if (accessibleThroughToMany) {
                            result.getAccessibleThroughToManyAssociation().add(propertyId);
                        }
                    }

                    if (FieldType.RelationField.name().equals(item.getFieldType())) {
                        RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                        if (relationFieldDescriptor == null) {
                            logger.warn("Invalid nested property id '{}': the RelationFieldDescriptor of BusinessEntityDescriptorItem '{}' must be not null!", propertyId, fieldName);
                            break;
                        }

                        // Once a to-many relation is crossed, every later segment of the path
                        // keeps the flag.
                        if (RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(relationFieldDescriptor.getRelationType())) {
                            accessibleThroughToMany = true;
                        }

                        if (accessibleThroughToMany && !accessibleThroughToManyAssocPrefixes.contains(actualPrefix)) {
                            accessibleThroughToManyAssocPrefixes.add(actualPrefix);
                        }

                        if (descriptorCacheByPropertyPrefix.containsKey(actualPrefix)) {
                            actualDescriptor = descriptorCacheByPropertyPrefix.get(actualPrefix);
                        } else {
                            String targetEntityDescrId;

                            // An override for this exact path prefix takes precedence over the
                            // relation's own target id.
                            if (nestedEntityDescriptorIds != null && nestedEntityDescriptorIds.containsKey(actualPrefix)) {
                                targetEntityDescrId = nestedEntityDescriptorIds.get(actualPrefix);
                            } else {
                                targetEntityDescrId = relationFieldDescriptor.getTargetBusinessEntityId();
                            }

                            // A relation that points back to the current descriptor reuses it
                            // without a lookup.
                            if (!actualDescriptor.getId().equals(targetEntityDescrId)) {
                                actualDescriptor = businessEntityManager.getBusinessEntityById(targetEntityDescrId);
                            }
                        }

                        // Later ids that share this prefix resume from the cached descriptor.
                        if (!descriptorCacheByPropertyPrefix.containsKey(actualPrefix)) {
                            descriptorCacheByPropertyPrefix.put(actualPrefix, actualDescriptor);
                        }

                        // A path ending on a relation records the target descriptor as well as the
                        // item.
                        if (lastFieldName) {
                            result.getEntityDescriptors().put(propertyId, actualDescriptor);

                            if (accessibleThroughToMany) {
                                result.getAccessibleThroughToManyAssociation().add(propertyId);
                            }
                            break;
                        }
                    } else {
                        // A plain field can only be the last segment, because there is nothing to
                        // descend into.
                        if (!lastFieldName) {
                            logger.warn("Invalid nested property id '{}': relation field expected for BusinessEntityDescriptorItem '{}'!", propertyId, fieldName);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the longest prefix of propertyId, including propertyId itself, that is present in
     * the cache, or null if none is. A cached full id is returned only when its item is already
     * found. Otherwise the search starts from its parent, so that the walk revisits the last
     * segment and records the item. Example: the cache holds "a" and "a.b", and "a.b" has no item
     * yet, so "a.b" gives "a" while "a.b.c" gives "a.b".
     */
    private static String getKeyForDescriptorCache(String propertyId, Map<String, BusinessEntityDescriptor> descriptorCacheByPropertyPrefix, Map<String, BusinessEntityDescriptorItem> foundItemDescriptors) {
        if (descriptorCacheByPropertyPrefix.containsKey(propertyId)) {
            if (foundItemDescriptors.keySet().contains(propertyId)) {
                //The full key is cached and its item is already found.
                return propertyId;
            } else {
                int index = propertyId.lastIndexOf('.');
                if (index == -1) {
                    //The full key is cached and there is no shorter path to check.
                    return null;
                }
                propertyId = propertyId.substring(0, index);
            }
        }

        int index;
        while (propertyId != null && !descriptorCacheByPropertyPrefix.containsKey(propertyId)) {
            index = propertyId.lastIndexOf('.');
            // Drop the last segment; an id with no dot ends the search with null.
            propertyId = index == -1 ? null : propertyId.substring(0, index);
        }

        return propertyId;
    }

    /**
     * Returns null for a null descriptor, a null item set or no name match. A match is returned as
     * a new instance built from the stored item.
     */
    @SuppressWarnings("unchecked")
    static public BusinessEntityDescriptorItem findBusinessEntityItem(BusinessEntityManager businessEntityManager,
            BusinessEntityDescriptor descriptor, String itemName) {
        if (descriptor != null) {
            Set<BusinessEntityDescriptorItem> items = businessEntityManager.getBusinessEntityItems(descriptor.getId(), false);
            if (items != null) {
                for (BusinessEntityDescriptorItem item : items) {
                    if (item.getReferenceName().equals(itemName)) {
                        return new BusinessEntityDescriptorItem(item);
                    }
                }
            }
        }

        return null;
    }

}
