package hu.pridatra.webdp.model.event;

import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;

/**
 * Represents an event association path that is a related entity of an event.
 */
public class AssociationPath implements Serializable {


    /**
     * The property name in the entity to which associates the event.
     */
    private final String association;


    /**
     * The identifier of the association relation.
     */
    private final String id;

    /**
     * Instantiates a new association path.
     *
     * @param association the association
     */

    public AssociationPath(String association) {
        // The identifier defaults to null; only the association name is required.
        this(association, null);
    }

    /**
     * Instantiates a new association path.
     *
     * @param association the association
     * @param id          the identifier
     */
    public AssociationPath(String association, String id) {
        // Rejects a null or empty association name; the identifier may still be null.
        Assert.hasText(association, "association is null or has zero length!");
        this.association = association;
        this.id = id;
    }




    /**
     * Gets the property name in the entity to which associates the event.
     *
     * @return the association
     */
    public String getAssociation() {
        return association;
    }

    /**
     * Gets the identifier of the association relation.
     *
     * @return the identifier
     */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "AssociationPath[id=" + id + ", association=" + association + "]";
    }

    /**
     * Appends the path names to a string.
     *
     * @param paths the paths to append
     * @return the path names as a dotted string
     */
    public static String appendPathNames(Collection<AssociationPath> paths) {
        // A null or empty collection yields null, not an empty string.
        if (CollectionUtils.isEmpty(paths)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (AssociationPath p : paths) {
            // The dot goes only between names, and identifiers are left out, e.g. paths "order"
            // then "items" give "order.items".
            if (sb.length() > 0) {
                sb.append(".");
            }
            sb.append(p.getAssociation());
        }
        return sb.toString();
    }
}
