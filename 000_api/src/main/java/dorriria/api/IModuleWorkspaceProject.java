package dorriria.api;

import dorriria.api.common.Scope;

import java.util.Collection;

/**
 * A module project set up in the workspace: builders add to its .project and its ignores.
 */
public interface IModuleWorkspaceProject extends IModuleBuildProject {
    String getSrcPath(boolean gen, Scope scope, String type);

    String getArtifactPath(String kind, Scope scope, String type);

    /**
     * Patterns are added to the project's ignores.
     */
    void addIgnores(String... patterns);

    /**
     * A builder with an eclipse nature calls these from generateEclipseProjectSettings.
     */
    void addNature(String nature);

    void addBuildCommand(String builder);

    Collection<IModuleWorkspaceProject> getWorkspaceDependencies();

    Collection<IModuleRelease> getLibraryDependencies();
}
