package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

/**
 * A repository type: makes its repositories from urls and its working copies from directories.
 */
public abstract class AbstractRepositoryProvider {
    /**
     * Both fields stay null until the init methods are called, so subclasses must allow for that.
     */
    protected ILogger logger;
    protected File credentialsFile;

    public abstract IRepository getRepository(String url) throws RepositoryPluginException;

    /** The working copy of dir, or null if dir is none. */
    public abstract AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException;

    public void initLogger(ILogger logger) {
        this.logger = logger;
    }

    /** The file may not exist. */
    public void initCredentials(File credentialsFile) {
        this.credentialsFile = credentialsFile;
    }
}
