/*
 * Drives the build of one configured module element. It creates the release directory, runs each
 * builder of the element's configured builder chain in turn, and at the end copies the module's
 * plugin file, if any, into the release directory. Each builder receives an argument whose
 * directories point back into this project: generated output goes under the intermediate directory
 * and exports go under the release. Dependency queries go to the element's ModuleCDependencies,
 * which must be set before they are asked.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The project of a module being built.
 */
public class ModuleBuildProject extends BuildProject<Module> implements IModuleBuildProject {

    /**
     * Artifacts contributed per type; a second contribution of the same type replaces the first.
     */
    private final Map<String, Collection<File>> artifacts = new HashMap<String, Collection<File>>();
    private final Module module;
    private final ModuleProjectHelper helper;

    public ModuleBuildProject(CElement<Module> cElement) {
        super(cElement);
        this.module = cElement.getPart();
        this.helper = module.getProjectHelper();
    }

    /**
     * Defaults the artifact type to java.classes.jar.
     */
    public Collection<File> getCheckedInArtifacts(Scope s) {
        return getCheckedInArtifacts(s, "java.classes.jar");
    }

    public Collection<File> getCheckedInArtifacts(Scope s, String type) {
        return helper.getCheckedInArtifacts(cElement, s, type);
    }

    public String getJavaVersion() {
        return helper.getJavaVersion();
    }

    public boolean isWorkspace() {
        return getPart().isWorkspace();
    }

    public String getVersionString() {
        // Uses string concatenation, so a null version yields the text null.
        return getVersion() + "";
    }

    public File getSrcDirectory(Scope scope, String type) {
        return helper.getSrcDirectory(scope, type);
    }

    public IElementKey getKey() {
        return module.key;
    }

    /**
     * Example: a scope named s and the type t give the path gen/s/t inside the intermediate
     * directory.
     */
    public File getGenDirectory(Scope s, String artifactType) {
        return new File(getIntermediateDirectory(), "gen/" + s.getName() + "/" + artifactType);
    }

    public File getIntermediateDirectory(String uniquePath) {
        return new File(getIntermediateDirectory(), "int/" + uniquePath);
    }

    @Override
    public long releaseLastModified() {
        return FileUtil.deepLastModified(cElement.getReleaseDirectory());
    }

    @Override
    public ModuleCPart getCPart() {
        return (ModuleCPart) super.getCPart();
    }

    public void contributeArtifacts(String type, Collection<File> artifacts) {
        this.artifacts.put(type, artifacts);
    }

    // ------------------------------------------------------------------------------------------
    @Override
    public void buildRun() throws Exception {
        // The release directory must exist before builders write exports into it.
        getModuleRelease().getFile().mkdirs();

        BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();

        for (BuilderInstance b : chain.getBuilders()) {
            IPropertyMap props = helper.configureProperties(this, b);
            ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this,
                    b.getBuilder(), Scope.MAIN, props) {

                public boolean isBuild() {
                    return true;
                }

                public boolean isFirstCall() {
                    return true;
                }

                @Override
                protected File getGenDirectory(String artifactType) {
                    return ModuleBuildProject.this.getGenDirectory(scope, artifactType);
                }

                @Override
                public File getExportDirectory(String artifactType) {
                    // Exports always go under the MAIN scope's name inside the release directory.
                    return new File(ModuleBuildProject.this.getModuleRelease().getFile(), Scope.MAIN.getName() + "/" + artifactType);
                }

                @Override
                public CElement getCPart() {
                    return ModuleBuildProject.this.cElement;
                }

                public File getIntermediateDir(String uniquePath) {
                    return ModuleBuildProject.this.getIntermediateDirectory(uniquePath);
                }

                public File getOutputDir(String artifactType) {
                    return getGenDirectory(artifactType);
                }

                public IModuleBuildProject getModuleBuildProject() {
                    return ModuleBuildProject.this;
                }
            };
            helper.build(arg, b);
        }
    }

    @Override
    protected void buildEnd() throws Exception {
        super.buildEnd();
        // Only modules with a plugin file take this step.
        if (module.pluginFile != null) {
            FileUtil.copyToDirIfNewer(module.pluginFile, getPart().getReleaseDirectory());
        }
    }

    public ModuleRelease getModuleRelease() {
        return (ModuleRelease) cElement.release;
    }

    public Collection<IModuleRelease> getDependencies(Scope scope) {
        ModuleCDependencies deps = (ModuleCDependencies) cElement.getDependencies();
        return deps.asCollection(scope);
    }

    /**
     * Same as getDependencies; workspace dependencies are always empty for this project.
     */
    public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
        return getDependencies(scope);
    }

    public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
        return CollectionUtil.EMPTY_LIST;
    }
}
