package dorriria.api.common;

public interface IElementKey {
    String getOrg();

    String getName();

    ElementType getType();

    /**
     * Either a tag or a revision on a branch; see IVersion.
     */
    IVersion getVersion();

    /** The key's path below a library directory, e.g. "org-name/tag/". */
    String asLibraryPath();
}
