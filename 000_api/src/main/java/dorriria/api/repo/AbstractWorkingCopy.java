package dorriria.api.repo;

import java.util.List;

/**
 * A directory checked out of a repository.
 */
public abstract class AbstractWorkingCopy {
    public abstract IRepository getRepository();

    /**
     * Adds ignore patterns to the checked-out directory.
     */
    public abstract void addIgnores(List<String> patterns);
}
