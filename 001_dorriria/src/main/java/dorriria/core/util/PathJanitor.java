package dorriria.core.util;

import java.io.File;

/**
 * Shortened paths are for output; keep the File for file operations.
 */
public interface PathJanitor {
    /** The path as shown to the user, shortened where possible. */
    String formatAsDisplayPath(File f);
}
