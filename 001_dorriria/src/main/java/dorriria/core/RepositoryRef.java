package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;

/**
 * Contains information needed to locate a repository.
 */
public abstract class RepositoryRef {
    public final DorriRiaContext context;
    /**
     * Name of the repository.
     */
    public final String name;


    private RepositoryContext repositoryContext;

    /**
     * Default org to be used for elements that don't have the explicit value.
     * Can be null.
     */
    private String defaultOrg;

    private Version defaultVersion;

    /**
     * Package-private so only code in this package can set the default org at construction.
     */
    RepositoryRef(DorriRiaContext context, String name, String defaultOrg) {
        this(context,name);
        this.defaultOrg = defaultOrg;
    }

    public RepositoryRef(DorriRiaContext context, String name) {
        this.context = context;
        this.name = name;
    }


    public String expectDefaultOrg() throws DorriRiaException {
        if (defaultOrg ==null)  throw DorriRiaException.newProblem("\"org\" must be specified for repository: "+name);

        return defaultOrg;
    }

    /**
     * Value of {@link #defaultOrg} without consulting the {@link IRepository}
     */
    public String getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(String defaultOrg) {
        this.defaultOrg = defaultOrg;
    }

    public Version getDefaultVersion() {
        return defaultVersion;
    }

    public void setDefaultVersion(Version defaultVersion) {
        this.defaultVersion = defaultVersion;
    }

    /**
     * Locates the {@link IRepository} instance to contact for contents.
     * May return null.
     */
    protected abstract IRepository locateRepository();

    /**
     * Returns {@link IRepository} instance to contact for contents.
     * May return null.
     *
     * This value must be always same once initialized.
     * Immutable after initialization.
     */
    private IRepository getRepository() {
        // Goes through getContext() so the repository is located at most once and then reused.
        return getContext().repo;
    }

    /**
     * Infers the value of the universe.
     * <p>
     * Without a repository, the universe is "project". Otherwise the repository's universe
     * is used, except that "dorriria" is resolved to "project" for source repositories
     * and to "release" for the others.
     */
    public String getUniverse() {
        IRepository repo = getRepository();
        if (repo==null)
            return EKey.UNIVERSE_PROJECT;

        String r = repo.getUniverse();
        // "dorriria" is a placeholder universe resolved from the repository type: source gives
        // "project", anything else "release".
        if ("dorriria".equals(r)) {
            // infer from the type of repository
            if (repo instanceof AbstractSourceRepository)
                return EKey.UNIVERSE_PROJECT;
            else
                return EKey.UNIVERSE_RELEASE;
        }
        return r;
    }


    /**
     * Returns the repository context of this reference, creating it on first use.
     * Always non-null.
     */
    public RepositoryContext getContext() {
        // Created lazily on first use and kept, so locateRepository() runs once per reference even
        // when it returns null.
        if (repositoryContext==null) {
            IRepository repo = locateRepository();
            // A null repository fails instanceof and gets a plain RepositoryContext holding null,
            // whose expectRepo() then throws.
            if (repo instanceof AbstractSourceRepository) {
                repositoryContext = new RepositoryContext.Source(context,name,(AbstractSourceRepository)repo);
            } else {
                repositoryContext = new RepositoryContext(repo);
            }
        }
        return repositoryContext;
    }

    @Override
    public String toString() {
        return context+"--"+name;
    }
}
