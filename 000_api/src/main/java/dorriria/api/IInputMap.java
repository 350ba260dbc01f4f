package dorriria.api;

import java.io.File;
import java.util.Collection;

/**
 * The inputs of an assembler, by name; an unnamed input has the name null.
 */
public interface IInputMap {
    Collection<String> getNames();

    /**
     * Takes null for the unnamed input.
     */
    Collection<File> getFiles(String name);
}
