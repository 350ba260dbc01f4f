package dorriria.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that falls back on prototypes: get gives its own entry, else that of the first
 * prototype, in the order added, that has one.
 */
public class PObject<T> {
    private final Map<String, T> own = new HashMap<String, T>();
    private final List<PObject<T>> prototypes = new ArrayList<PObject<T>>();

    public void put(String key, T value) {
        own.put(key, value);
    }

    public T get(String key) {
        T r = own.get(key);
        // A null own value counts as missing, so a key put with null still falls back. Each
        // prototype searches its own prototypes before the next one is tried, and a cycle among
        // them recurses without end.
        for (int i = 0; r == null && i < prototypes.size(); i++) {
            r = prototypes.get(i).get(key);
        }
        return r;
    }

    @SafeVarargs
    public final void addPrototypes(PObject<T>... prototypes) {
        for (PObject<T> p : prototypes) {
            this.prototypes.add(p);
        }
    }
}
