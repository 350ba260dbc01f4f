/*
 * Serves an assembler its inputs by name straight from this map's own entries, in the order they
 * were put.
 */
package dorriria.core.impl;

import dorriria.api.IInputMap;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * The inputs of an assembler by name, in declaration order.
 */
public class InputMap extends LinkedHashMap<String, Input> implements IInputMap {

    public Collection<String> getNames() {
        return keySet();
    }

    public Collection<File> getFiles(String name) {
        Input i = get(name);
        // An unknown name gives an empty list rather than null; the null key finds the unnamed
        // input.
        return i == null ? Collections.<File>emptyList() : i.files;
    }
}
