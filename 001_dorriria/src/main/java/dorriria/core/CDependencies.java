package dorriria.core;

import dorriria.core.impl.EKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The dependencies of a configured element; the builder modules are kept by key.
 */
public abstract class CDependencies {
    /**
     * One module per builder key; adding a key again replaces its module.
     */
    public final Map<EKey, Module> builders = new HashMap<EKey, Module>();

    public void addBuilder(EKey key, Module module) {
        builders.put(key, module);
    }

    /**
     * The newest modification time of what the element is built from.
     */
    public abstract long lastModified();
}
