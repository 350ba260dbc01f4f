package dorriria.core.impl;

import java.io.File;
import java.util.Collection;

/**
 * One named input of an assembler and its files.
 */
public class Input {
    /**
     * A null name stands for the unnamed input.
     */
    public final String name;
    public final Collection<File> files;

    public Input(String name, Collection<File> files) {
        this.name = name;
        this.files = files;
    }
}
