package dorriria.api.plugin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The property map a plug-in gets unless it makes its own; keys keep the order they were put in.
 */
public class PropertyMap implements IPropertyMap {
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        // Putting an existing key replaces its value but keeps the key's first position.
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Collection<String> listKeys() {
        // A live view: later puts show in it, and removing a key from it removes the entry.
        return map.keySet();
    }
}
