package dorriria.core;

/**
 * Whether an element comes as a project to build or as a built release.
 */
public enum ElementNature {
    source, binary;

    /**
     * Source elements come as projects and are built; binary elements come as built releases.
     */
    public boolean isSource() {
        return this == source;
    }
}
