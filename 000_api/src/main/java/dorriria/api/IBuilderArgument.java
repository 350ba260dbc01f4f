package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.List;

/**
 * What a builder is handed for one call: in build mode once, in eclipse mode once per scope.
 */
public interface IBuilderArgument {
    IEBuild getDorriRia();

    ILogger getLogger();

    IPropertyMap getPropertyMap();

    /**
     * In eclipse mode this differs per call, since the builder is called once per scope.
     */
    Scope getScope();

    /** The existing source and generated directories of an artifact type. */
    List<File> getInputDirs(String artifactType);

    boolean isBuild();

    boolean isFirstCall();

    /**
     * Keyed by a path the builder chooses, so each builder can keep its own directory.
     */
    File getIntermediateDir(String uniquePath);

    File getOutputDir(String artifactType);

    IModuleBuildProject getModuleBuildProject();
}
