/*
 * Builds a component's release file. construct walks the assembly tree with an AssemblyVisitor and
 * turns each node into an ArtifactGenerator: a group of members, an assembler run, a selected
 * component's release, or a module selection's artifacts. buildRun assembles the root generator
 * and copies its one artifact to the release file. Component and module selection nodes read the
 * dependencies stored on the configured element, keyed by the same paths as the visitor, so those
 * dependencies must be set before construct runs. Each generator caches its files and writes under
 * a subdirectory of the intermediate directory named by its path.
 */
package dorriria.core;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IEBuild;
import dorriria.api.IInputMap;
import dorriria.api.IModuleRelease;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Input;
import dorriria.core.impl.InputMap;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.ExcludePattern;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ComponentBuildProject extends BuildProject<Component> {
    private final DorriRia dorriria;
    private final Component component;
    private final ComponentCPart cElement;

    public ComponentBuildProject(ComponentCPart cElement) {
        super(cElement);
        this.cElement = cElement;
        this.component = cElement.element;
        this.dorriria = component.dorriria;
    }

    @Override
    public boolean isDirty() {
        return super.isDirty();
    }

    @Override
    public long releaseLastModified() {
        // Deep last modification time of the release file, as given by FileUtil.deepLastModified.
        return FileUtil.deepLastModified(cElement.releaseFile());
    }

    @Override
    public void buildRun() throws Exception {
        ArtifactGenerator releaseGenerator = construct();
        Collection<File> artifacts = releaseGenerator.assemble(dorriria);

        // The root must yield exactly one file. A group of two assemblers each producing one file
        // yields two, and the build fails.
        if (artifacts.size() != 1) {
            throw DorriRiaException.newProblem("Expected single artifact from release, got " + artifacts.size());
        }

        File artifact = artifacts.iterator().next();
        FileUtil.copy(artifact, cElement.release.getFile());
    }

    /**
     * Holds one exclude entry as compiled patterns. The version pattern is compiled from the
     * entry's tag.
     */
    private static class Exclude {
        final ExcludePattern org;
        final ExcludePattern name;
        final ExcludePattern version;
        final ExcludePattern branch;
        final ExcludePattern revision;

        Exclude(Xml.SelectWithSource pattern) {
            this.org = ExcludePattern.compile(pattern.org);
            this.name = ExcludePattern.compile(pattern.name);
            this.version = ExcludePattern.compile(pattern.getTag());
            this.branch = ExcludePattern.compile(pattern.branch);
            this.revision = ExcludePattern.compile(pattern.revision);
        }

        /**
         * A key is excluded only when every relevant pattern matches. For a tag version only the
         * tag pattern is checked; otherwise branch and revision are checked and the tag pattern is
         * ignored.
         */
        boolean match(EKey key) {
            if (!org.matches(key.org))
                return false;

            if (!name.matches(key.name))
                return false;

            Version v = key.version;

            if (v.isTag()) {
                if (!version.matches(v.getTag()))
                    return false;
            } else {
                if (!branch.matches(v.getBranch()))
                    return false;

                if (!revision.matches(v.getRevision()))
                    return false;
            }

            return true;
        }
    }

    /**
     * Builds the generator tree bottom-up: the visitor hands each group its built members and each
     * assembler its built inputs, and the root node's generator is returned.
     */
    public ArtifactGenerator construct() throws DorriRiaException, BuildPluginException {
        ComponentProjectHelper phelper = component.getProjectHelper();
        final DorriRiaContext context = phelper.context;

        return phelper.new AssemblyVisitor<ArtifactGenerator>(getConfiguration()) {
            @Override
            ArtifactGenerator visitGroup(String path, ComponentXml.AssemblyGroup group, List<ArtifactGenerator> members) {
                return new AssemblyGroup(path, members);
            }

            @Override
            ArtifactGenerator visitAssembler(String path, ComponentXml.Assembler assemblerXml, Map<String, ArtifactGenerator> inputs) throws DorriRiaException {
                // The declared assembler is looked up among the component's resolved builders. The
                // resolved module's key, not the declared key, selects the assembler.
                EKey assemblerKey = context.newModuleKey(assemblerXml);

                Module assemblerModule = cElement.getDependencies().builders.get(assemblerKey);

                EKey resolvedKey = assemblerModule.key;

                AbstractAssembler assembler = dorriria.expectAssembler(resolvedKey);
                // A fresh property map from the assembler is filled from this configuration and
                // the declared property list.
                IPropertyMap properties = DorriRiaUtil.configureProperties(assembler.newPropertyMap(), getConfiguration(), assemblerXml.propsList);

                return new AssemblerInstance(path, assembler, inputs, properties);
            }

            @Override
            ArtifactGenerator visitComponent(String path, Xml.SelectAndMap component) {
                ComponentCDependencies deps = cElement.getDependencies();
                // The path is the same key ComponentBuildPlan used when it recorded this
                // component's dependency.
                ComponentCDependencies.ComponentDep dep = deps.components.get(path);

                return new ComponentSelect(path, (ComponentRelease) dep.cElement.release);
            }

            @Override
            ArtifactGenerator visitModuleSelection(String path, ComponentXml.ModuleSelection ms) throws DorriRiaException {
                Collection<Exclude> excludes = new ArrayList<Exclude>(ms.excludes.size());

                for (Xml.SelectWithSource exclude : ms.excludes) {
                    excludes.add(new Exclude(exclude));
                }

                CollectionUtil.Filter<ModuleCDependencies.AbstractDep> inclusionFilter = new CollectionUtil.Filter<ModuleCDependencies.AbstractDep>() {
                    @Override
                    public boolean accept(ModuleCDependencies.AbstractDep dep) {
                        // Only MAIN scope dependencies pass, and only when no exclude pattern set
                        // matches their key.
                        if (dep.scope != Scope.MAIN)
                            return false;

                        for (Exclude ex : excludes) {
                            if (ex.match(dep.key))
                                return false;
                        }

                        return true;
                    }
                };

                // A set, so a release reached through several modules' dependencies is kept once.
                Collection<IModuleRelease> modules = new HashSet<IModuleRelease>();
                ComponentCDependencies deps = cElement.getDependencies();
                ComponentCDependencies.ModuleSelectionDep dep = deps.moduleSelections.get(path);

                dep.buildModuleCollection(inclusionFilter, modules);

                // The comma-separated list is split with the blanks around names dropped.
                String[] artifactTypes = ms.artifactType.trim().split("\\s*,\\s*");

                return new ModuleSelectionInstance(path, modules, artifactTypes);
            }
        }.go();
    }

    /**
     * Base of the generator tree. The output directory is path-based under the intermediate
     * directory. assemble runs assemble_ at most once per instance and caches the result; if
     * assemble_ throws, nothing is cached and a later call runs it again.
     */
    abstract class ArtifactGenerator {
        private final File outputDir;
        private Collection<File> artifacts = null;

        public ArtifactGenerator(String path) {
            this.outputDir = new File(getIntermediateDirectory(), path);
        }

        final Collection<File> assemble(DorriRia dorriria) throws Exception {
            if (artifacts == null) {
                artifacts = assemble_(dorriria);
            }

            return artifacts;
        }

        abstract Collection<File> assemble_(DorriRia dorriria) throws Exception;

        public File useOutputDir() {
            // The directory is created only when a generator asks for it.
            outputDir.mkdirs();

            return outputDir;
        }
    }

    class AssemblyGroup extends ArtifactGenerator {
        final List<ArtifactGenerator> generators;

        AssemblyGroup(String path, List<ArtifactGenerator> generators) {
            super(path);
            this.generators = generators;
        }

        @Override
        public Collection<File> assemble_(DorriRia dorriria) throws Exception {
            // Concatenates the members' files in member order.
            Collection<File> r = new ArrayList<File>(generators.size());

            for (ArtifactGenerator g : generators) {
                r.addAll(g.assemble(dorriria));
            }

            return r;
        }
    }

    class AssemblerInstance extends ArtifactGenerator {
        final AbstractAssembler assembler;
        final Map<String, ArtifactGenerator> inputGenerators;
        final IPropertyMap properties;

        public AssemblerInstance(String path, final AbstractAssembler assembler, Map<String, ArtifactGenerator> inputGenerators, final IPropertyMap properties) throws DorriRiaException {
            super(path);

            this.assembler = assembler;
            this.inputGenerators = inputGenerators;
            this.properties = properties;
        }

        @Override
        public Collection<File> assemble_(final DorriRia dorriria) throws Exception {
            // Every input generator is assembled before the assembler runs, and its files are
            // wrapped as an Input under the same name.
            InputMap inputs = new InputMap();

            for (String key : inputGenerators.keySet()) {
                ArtifactGenerator generator = inputGenerators.get(key);
                Collection<File> a = generator.assemble(dorriria);
                inputs.put(key, new Input(key, a));
            }

            final IAssemblerArgument arg = new IAssemblerArgument() {
                @Override
                public IEBuild getDorriRia() {
                    return dorriria;
                }

                @Override
                public ILogger getLogger() {
                    // Each call creates a new sub logger named after the assembler's class.
                    return dorriria.logger.newSubLogger(assembler.getClass().getSimpleName());
                }

                @Override
                public IPropertyMap getPropertyMap() {
                    return properties;
                }

                @Override
                public IInputMap getInputMap() {
                    return inputs;
                }

                @Override
                public File getOutputDirectory() {
                    return useOutputDir();
                }

                @Override
                public Date getLastCommitDate() {
                    return component.getLastCommitDate();
                }

                @Override
                public String getVersionString() {
                    return "" + component.key.version;
                }

                @Override
                public IElementKey getComponentKey() {
                    return component.key;
                }

                @Override
                public String getReleaseFileName() {
                    return cElement.releaseFileName();
                }
            };

            arg.getLogger().prime();

            return assembler.assemble(arg);
        }
    }

    class ModuleSelectionInstance extends ArtifactGenerator {
        final Collection<IModuleRelease> modules;
        final String[] artifactTypes;

        public ModuleSelectionInstance(String path, Collection<IModuleRelease> modules, String[] artifactTypes) {
            super(path);
            this.modules = modules;
            this.artifactTypes = artifactTypes;
        }

        @Override
        Collection<File> assemble_(final DorriRia dorriria) throws Exception {
            // Collects the MAIN scope artifacts of every listed type from every module; module
            // order follows the set's iteration order.
            Collection<File> r = new ArrayList<File>(modules.size());

            for (IModuleRelease m : modules) {
                for (String type : artifactTypes) {
                    r.addAll(m.getArtifacts(Scope.MAIN, type));
                }
            }

            return r;
        }
    }

    class ComponentSelect extends ArtifactGenerator {
        final ComponentRelease release;

        ComponentSelect(String path, ComponentRelease release) {
            super(path);
            this.release = release;
        }

        @Override
        Collection<File> assemble_(final DorriRia dorriria) throws Exception {
            // Yields only the selected component's release file, built by its own plan.
            return CollectionUtil.singletonList(release.getFile());
        }
    }
}
