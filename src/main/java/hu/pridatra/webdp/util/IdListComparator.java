/*
 * Orders items by the position of their id in the given list, so a sort follows that list. Null
 * items, a null list and ids absent from it all get position -1 and sort before every listed item.
 */
package hu.pridatra.webdp.util;

import hu.pridatra.webdp.model.Identifiable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * On comparison it compares first values' id orders on the provided list then compares values
 *
 * @see Comparator#compare(Object, Object)
 */
public class IdListComparator<ID extends Serializable, T extends Identifiable<ID>> implements Comparator<T> {

    private final List<ID> ids;

    public IdListComparator(final List<ID> ids) {
        this.ids = ids;
    }

    @Override
    public int compare(final T o1, final T o2) {
        int o1Index = o1 != null && ids != null ? ids.indexOf(o1.getId()) : -1;
        int o2Index = o2 != null && ids != null ? ids.indexOf(o2.getId()) : -1;

        // Equal positions, such as two unlisted items, fall back to natural order if either item
        // is Comparable, negated when only the second is; otherwise 0.
        if (o1Index == o2Index) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 instanceof Comparable) {
                return ((Comparable) o1).compareTo(o2);
            } else if (o2 instanceof Comparable) {
                return -((Comparable) o2).compareTo(o1);
            }
            return 0;
        }   else if (o1Index < o2Index) {
            return -1;
        }   else {
            return 1;
        }
    }

}
