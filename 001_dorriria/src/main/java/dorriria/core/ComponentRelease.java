/*
 * The release of a component, whose release is a single file rather than a directory.
 */
package dorriria.core;

import java.io.File;

public class ComponentRelease extends Release<Component> {
    public ComponentRelease(File file) {
        super(file);
    }
}
