package dorriria.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;

/**
 * A release repository that serves what another serves, for the keys that check lets through.
 */
public abstract class DerivedRepository extends AbstractReleaseRepository {

    private final AbstractReleaseRepository base;

    /**
     * The universe and URI are always the base's; only the key passes through check.
     */
    public DerivedRepository(AbstractReleaseRepository base) {
        this.base = base;
    }

    /**
     * The key to ask the base for, or a RepositoryPluginException for a key this repository
     * does not serve.
     */
    protected abstract IElementKey check(IElementKey key) throws RepositoryPluginException;

    public String getUniverse() {
        return base.getUniverse();
    }

    public String getUri() {
        return base.getUri();
    }

    public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
        // check runs before the base is called, so a refused key throws without the base being
        // touched.
        base.fetchMeta(metaDir, check(key));
    }

    @Override
    public void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf) throws RepositoryPluginException {
        base.fetchModuleRelease(artifactDir, check(key), conf);
    }

    @Override
    public void fetchComponentRelease(File releaseDir, IElementKey key, String filename) throws RepositoryPluginException {
        base.fetchComponentRelease(releaseDir, check(key), filename);
    }

    @Override
    public String getLastChangeRevision(IElementKey key) throws RepositoryPluginException {
        return base.getLastChangeRevision(check(key));
    }
}
