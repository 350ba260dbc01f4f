package dorriria.core;

import java.io.File;

/**
 * What building an element gives: a directory for a module, a file for a component.
 */
public class Release<P extends Element> {
    private final File file;

    /**
     * The file is kept as given, with no check that it exists.
     */
    public Release(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
