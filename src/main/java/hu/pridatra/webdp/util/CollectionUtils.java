package hu.pridatra.webdp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe collection and map helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A null collection counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * A null map counts as empty.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * The elements of the first collection that the second one also contains, in the order of the
     * first collection.
     */
    public static <T> Collection<T> intersection(Collection<T> first, Collection<T> second) {
        List<T> result = new ArrayList<T>(first);
        result.retainAll(second);
        return result;
    }
}
