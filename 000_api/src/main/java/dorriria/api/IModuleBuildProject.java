/*
 * Declares what a builder can ask of the module it builds: its key, version and Java version,
 * whether it lives in the workspace, its source directories and checked-in artifacts per scope and
 * type, and its dependencies in a scope.
 */
package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * A module project as its builders see it.
 */
public interface IModuleBuildProject {
    IElementKey getKey();

    String getVersionString();

    String getJavaVersion();

    boolean isWorkspace();

    File getSrcDirectory(Scope scope, String type);

    Collection<File> getCheckedInArtifacts(Scope s);

    Collection<File> getCheckedInArtifacts(Scope s, String type);

    Collection<IModuleRelease> getDependencies(Scope scope);

    Collection<IModuleRelease> getReleasedDependencies(Scope scope);

    Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope);

    IModuleRelease getModuleRelease();
}
