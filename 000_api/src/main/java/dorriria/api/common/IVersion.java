package dorriria.api.common;

/**
 * Either a tag, or a revision on a branch.
 */
public interface IVersion {
    /**
     * A version is one of the two forms, so check which it is before reading its parts.
     */
    String getBranch();

    String getRevision();

    String getTag();
}
