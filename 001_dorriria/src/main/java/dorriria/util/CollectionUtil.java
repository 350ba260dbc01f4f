/*
 * Small collection helpers: a filter callback, raw empty constants, builders for a mutable list
 * and a hash map, and an immutable one-item list.
 */
package dorriria.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

    @SuppressWarnings("rawtypes")
    public static final List EMPTY_LIST = Collections.EMPTY_LIST;

    @SuppressWarnings("rawtypes")
    public static final Set EMPTY_SET = Collections.EMPTY_SET;

    public interface Filter<T> {
        boolean accept(T t);
    }

    /**
     * A mutable list of the given items.
     */
    @SafeVarargs
    public static <T> List<T> newList(T... items) {
        List<T> r = new ArrayList<T>(items.length);
        Collections.addAll(r, items);
        return r;
    }

    /**
     * A map of alternating keys and values: newMap(k1, v1, k2, v2, ...).
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
        Map<K, V> r = new HashMap<K, V>();
        // Reads by index in pairs, so newMap("a", 1, "b", 2) maps a to 1 and b to 2. An odd count
        // throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value. The
        // casts are unchecked, so a wrong type fails only where the map is read.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            r.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return r;
    }

    public static <T> List<T> singletonList(T item) {
        // Unlike newList, the result cannot be changed.
        return Collections.singletonList(item);
    }
}
