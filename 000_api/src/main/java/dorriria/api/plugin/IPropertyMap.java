package dorriria.api.plugin;

import java.util.Collection;

/**
 * The properties a build file sets for a plug-in.
 */
public interface IPropertyMap {
    /**
     * Values are untyped, so the plug-in casts what it reads.
     */
    void put(String key, Object value);

    Object get(String key);

    Collection<String> listKeys();
}
