/*
 * Holds a required association property id, checked non-null on construction and on set, together
 * with an Integer-keyed map of selected property ids. Callers fill that map through the returned
 * live reference.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource.closedeventquery;

import hu.pridatra.webdp.util.Assert;

import java.util.TreeMap;

public class AssocEntityQueryContext {

    private String associationPropertyId;

    private final TreeMap<Integer, String> selectedPropertyIds = new TreeMap<>();

    public AssocEntityQueryContext(final String associationPropertyId) {
        setAssociationPropertyId(associationPropertyId);
    }

    public String getAssociationPropertyId() {
        return associationPropertyId;
    }

    public void setAssociationPropertyId(final String associationPropertyId) {
        Assert.notNull(associationPropertyId);
        this.associationPropertyId = associationPropertyId;
    }

    /**
     * Returns the live TreeMap itself, so entries callers put here stay and iterate in ascending
     * key order.
     */
    public TreeMap<Integer, String> getSelectedPropertyIds() {
        return selectedPropertyIds;
    }

    @Override
    public String toString() {
        return selectedPropertyIds.toString();
    }

}
