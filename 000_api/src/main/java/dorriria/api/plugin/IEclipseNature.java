package dorriria.api.plugin;

import dorriria.api.IGenConfArgument;

/**
 * A builder that writes its own eclipse project settings instead of being run per scope.
 */
public interface IEclipseNature {
    /**
     * Called instead of the per-scope builder calls that eclipse mode would otherwise make.
     */
    void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException;
}
