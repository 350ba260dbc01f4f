/*
 * The checked exception that repository providers, repositories and working copies throw from
 * their operations.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {
    public RepositoryPluginException(String msg) {
        super(msg);
    }

    public RepositoryPluginException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
