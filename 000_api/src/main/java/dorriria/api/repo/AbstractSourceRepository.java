package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;
import java.io.FileFilter;

/**
 * A repository of project sources, at revisions.
 */
public abstract class AbstractSourceRepository implements IRepository {
    /**
     * The revision that fetchProject and version keys can be compared against.
     */
    public abstract String getHeadRevision() throws RepositoryPluginException;

    /** Fetches the element's project at its version into projectDir. */
    public abstract void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException;

    /** Which files of a project count as its sources; null takes the default. */
    public abstract FileFilter getFileFilter();
}
