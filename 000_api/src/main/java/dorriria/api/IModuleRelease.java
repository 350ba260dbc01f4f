package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * A released module: its directory and the artifacts exported in it.
 */
public interface IModuleRelease {
    File getDirectory();

    /**
     * The exported artifacts of one type for a scope; see Scope for how scopes nest.
     */
    Collection<File> getArtifacts(Scope scope, String artifactType);

    Collection<IModuleRelease> getDependencies(Scope scope);
}
