/*
 * Holds the descriptor data for business entities in three hash maps and one string set. Callers
 * fill and read these through the getters, and addAll merges another instance without replacing
 * existing keys. Because the class is Serializable, serializing an instance also needs the stored
 * descriptor values to be serializable.
 */
package hu.pridatra.webdp.api.businessentity;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tulajdonság adatokat tartalmazó osztály.
 */
public class Descriptors implements Serializable {


    /**
     * Keyed by property id. This is the only collection that containsDescriptor consults.
     */
    private final Map<String, BusinessEntityDescriptorItem> itemDescriptors = new HashMap<>();

    private final Map<String, BusinessEntityDescriptor> entityDescriptors = new HashMap<>();

    /**
     * Holds entity descriptors keyed by property prefix. Within this class it is only exposed and
     * merged, never filled.
     */
    private final Map<String, BusinessEntityDescriptor> descriptorCacheByPropertyPrefix = new HashMap<>();

    /**
     * A set, so adding an entry that is already present changes nothing.
     */
    private final Set<String> accessibleThroughToManyAssociation = new HashSet<>();


    /**
     * Checks only item descriptors. An id known only as an entity descriptor returns false.
     */
    public boolean containsDescriptor(String propertyId) {
        return itemDescriptors.containsKey(propertyId);
    }

    /**
     * The getters return the live maps and set, so changes made by callers alter this object.
     */
    public Map<String, BusinessEntityDescriptorItem> getItemDescriptors() {
        return itemDescriptors;
    }

    public Map<String, BusinessEntityDescriptor> getEntityDescriptors() {
        return entityDescriptors;
    }

    public Set<String> getAccessibleThroughToManyAssociation() {
        return accessibleThroughToManyAssociation;
    }

    public Map<String, BusinessEntityDescriptor> getDescriptorCacheByPropertyPrefix() {
        return descriptorCacheByPropertyPrefix;
    }

    /**
     * Merges another instance into this one. Keys already present keep their value, so the first
     * value added for a key wins. A null argument does nothing.
     */
    public void addAll(Descriptors descriptors) {
        if (descriptors == null) {
            return;
        }

        // Presence is tested with containsKey, so a key already mapped to null here counts as
        // present and is not replaced.
        for (String id : descriptors.getItemDescriptors().keySet()) {
            if (!itemDescriptors.containsKey(id)) {
                itemDescriptors.put(id, descriptors.getItemDescriptors().get(id));
            }
        }
        for (String id : descriptors.getEntityDescriptors().keySet()) {
            if (!entityDescriptors.containsKey(id)) {
                entityDescriptors.put(id, descriptors.getEntityDescriptors().get(id));
            }
        }
        for (String id : descriptors.getDescriptorCacheByPropertyPrefix().keySet()) {
            if (!descriptorCacheByPropertyPrefix.containsKey(id)) {
                descriptorCacheByPropertyPrefix.put(id, descriptors.getDescriptorCacheByPropertyPrefix().get(id));
            }
        }
        // The set merges as a union: entries already present stay, and the other instance's
        // entries are added.
        accessibleThroughToManyAssociation.addAll(descriptors.getAccessibleThroughToManyAssociation());
    }
}
