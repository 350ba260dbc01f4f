package dorriria.api;

import dorriria.api.plugin.IPropertyMap;

/**
 * What a builder with an eclipse nature is handed to write project settings.
 */
public interface IGenConfArgument {
    /**
     * The project whose .project and ignores the builder adds to.
     */
    IModuleWorkspaceProject getModuleWorkspaceProject();

    IEBuild getDorriRia();

    IPropertyMap getPropertyMap();
}
