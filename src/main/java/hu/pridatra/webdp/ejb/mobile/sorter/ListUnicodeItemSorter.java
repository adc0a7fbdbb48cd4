package hu.pridatra.webdp.ejb.mobile.sorter;

import java.text.Collator;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Orders list items by several properties in turn, each ascending or descending. Null values come
 * first, and text is compared by a Collator of the sorter's locale, so accented letters sort where
 * the language puts them. Subclasses tell what value of an item a property sorts by.
 *
 * @param <T> type of the sorted items
 */
public abstract class ListUnicodeItemSorter<T> implements Comparator<T> {

    private final Collator collator;

    private String[] sortProperties = new String[0];

    private boolean[] sortAscending = new boolean[0];

    /**
     * Sort values per item, in the order of the sort properties; read once per item.
     */
    private final Map<T, Object[]> sortValues = new IdentityHashMap<>();

    protected ListUnicodeItemSorter(Locale locale) {
        this.collator = Collator.getInstance(locale);
    }

    /**
     * Sets the properties to sort by (the first one decides, the next ones break ties) and their
     * directions, and reads the sort values of the given items.
     */
    public void setSortProperties(List<T> items, String[] properties, boolean[] ascending) {
        this.sortProperties = properties;
        this.sortAscending = ascending;
        sortValues.clear();
        for (T item : items) {
            getSortValues(item);
        }
    }

    /**
     * Returns the value of the item that the property sorts by.
     */
    protected abstract Object getSortValue(T item, String propertyId);

    @Override
    public int compare(T item1, T item2) {
        Object[] values1 = getSortValues(item1);
        Object[] values2 = getSortValues(item2);
        for (int i = 0; i < sortProperties.length; i++) {
            int result = compareValues(values1[i], values2[i]);
            if (result != 0) {
                return sortAscending[i] ? result : -result;
            }
        }
        return 0;
    }

    private Object[] getSortValues(T item) {
        Object[] values = sortValues.get(item);
        if (values == null) {
            values = new Object[sortProperties.length];
            for (int i = 0; i < sortProperties.length; i++) {
                values[i] = getSortValue(item, sortProperties[i]);
            }
            sortValues.put(item, values);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private int compareValues(Object value1, Object value2) {
        if (value1 == null || value2 == null) {
            return value1 == value2 ? 0 : (value1 == null ? -1 : 1);
        } else if (value1 instanceof String && value2 instanceof String) {
            return collator.compare(value1, value2);
        } else if (value1 instanceof Comparable) {
            return ((Comparable<Object>) value1).compareTo(value2);
        }
        return collator.compare(value1.toString(), value2.toString());
    }
}
