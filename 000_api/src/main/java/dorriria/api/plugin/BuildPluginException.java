/*
 * The checked exception a builder throws from build or from writing eclipse settings.
 */
package dorriria.api.plugin;

public class BuildPluginException extends Exception {
    public BuildPluginException(String msg) {
        super(msg);
    }

    public BuildPluginException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
