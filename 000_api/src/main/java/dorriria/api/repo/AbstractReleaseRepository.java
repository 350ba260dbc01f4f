/*
 * Adds release fetching to the repository contract: a module's artifacts for one configuration
 * into a directory, a component's release file by name, and the revision of an element's last
 * change.
 */
package dorriria.api.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * A repository of built releases.
 */
public abstract class AbstractReleaseRepository implements IRepository {
    public abstract void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf) throws RepositoryPluginException;

    public abstract void fetchComponentRelease(File releaseDir, IElementKey key, String filename) throws RepositoryPluginException;

    public abstract String getLastChangeRevision(IElementKey key) throws RepositoryPluginException;
}
