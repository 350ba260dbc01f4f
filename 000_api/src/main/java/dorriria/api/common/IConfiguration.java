package dorriria.api.common;

/**
 * ConfSet implements this; its name is "default" for the empty set.
 */
public interface IConfiguration {
    /** A name for the configuration that is safe in a file name and a URL path. */
    String asDirectoryName();
}
