/*
 * Orders elements by their position in a list given at construction, so a sort follows that list's
 * sequence.
 */
package hu.pridatra.webdp.util.comparator;

import hu.pridatra.webdp.util.Assert;

import java.util.Comparator;
import java.util.List;

public class ValueListComparator<T> implements Comparator<T> {

    private final List<T> valueList;

    public ValueListComparator(List<T> valueList) {
        Assert.notNull(valueList, "valueList must be not null!");
        this.valueList = valueList;
    }

    @Override
    public int compare(T o1, T o2) {
        final int index1 = getValueList().indexOf(o1);
        final int index2 = getValueList().indexOf(o2);

        // A value not in the list gets index -1 and sorts before every listed value, and two
        // unlisted values compare equal; e.g. with list [A, B], compare(X, B) gives -1.
        if (index1 == index2) {
            return 0;
        }

        return (index1 < index2 ? -1 : 1);
    }

    public List<T> getValueList() {
        return valueList;
    }
}
