/*
 * Generates the Eclipse workspace setup for a module. setup first asks the CElement for a
 * configured builder chain. Builders with an Eclipse nature write their own project settings,
 * while the others run once per scope in CALL_ORDER with an argument that points output at the
 * project's gen folders. Builders can register natures and build commands through this object, and
 * afterwards a .project file is generated from a template unless something rewrote it during
 * setup. Dependencies are split into workspace projects and released modules by whether the
 * dependency has an Eclipse project.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;

public class ModuleEclipseProject extends EclipseProject<Module> implements IModuleWorkspaceProject,
		IModuleBuildProject {

	private Module module;
	private final ModuleProjectHelper helper;

	/**
	 * Natures written to the generated .project file
	 */
	private List<String> natures = new ArrayList<String>(2);

	/**
	 * Build commands written to the generated .project file
	 */
	private List<String> buildCommands = new ArrayList<String>(2);

	public ModuleEclipseProject(CElement<Module> cElement) {
		super(cElement);
		module = getPart();
		helper = module.getProjectHelper();
	}

	@Override
	public ModuleCPart getCPart() {
		return (ModuleCPart) super.getCPart();
	}

	public File getSrcDirectory(Scope scope, String type) {
		return helper.getSrcDirectory(scope, type);
	}

	public String getSrcPath(boolean gen, Scope scope, String type) {
		return helper.getSrcFolder(gen, scope, type);
	}

	public String getArtifactPath(String kind, Scope scope, String type) {
		// kind is used as given, for example gen or src, instead of the boolean choice that
		// getSrcPath makes.
		return helper.getSrcFolder(kind, scope, type);
	}

	public boolean isWorkspace() {
		return getPart().isWorkspace();
	}

	public Collection<File> getCheckedInArtifacts(Scope s) {
		// A null type means checked-in artifacts of any type.
		return getCheckedInArtifacts(s, null);
	}

	public Collection<File> getCheckedInArtifacts(Scope s, String type) {
		return helper.getCheckedInArtifacts(cElement, s, type);
	}

	public String getJavaVersion() {
		return helper.getJavaVersion();
	}

	public IElementKey getKey() {
		return module.key;
	}

	public Collection<IModuleRelease> getDependencies(Scope scope) {
		throw new UnsupportedOperationException();
	}

	public IModuleRelease getModuleRelease() {
		throw new UnsupportedOperationException();
	}

	public String getVersionString() {
		return getPart().key.version + "";
	}

	public void addIgnores(String... patterns) {
		module.addIgnores(patterns);
	}

	public void addNature(String nature) {
		natures.add(nature);
	}

	public void addBuildCommand(String builder) {
		buildCommands.add(builder);
	}

	/**
	 * Uses the TEST scope filter; which dependency scopes that admits is decided by
	 * Scope.includes.
	 */
	public Collection<IModuleWorkspaceProject> getWorkspaceDependencies() {
		return getWorkspaceDependencies(Scope.TEST);
	}

	public Collection<IModuleRelease> getLibraryDependencies() {
		return getReleasedDependencies(Scope.TEST);
	}

	/**
	 * Dependencies with no Eclipse project count as released ones; the set drops duplicate
	 * releases.
	 */
	public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
		ModuleCDependencies deps = (ModuleCDependencies) cElement.getDependencies();
		Set<IModuleRelease> r = new HashSet<IModuleRelease>(deps.elements.size());
		for (ModuleCDependencies.PartDep pd : deps.elements.values()) {
			if (pd.cElement.eclipse == null && scope.includes(pd.scope)) {
				r.add((IModuleRelease) pd.cElement.release);
			}
		}
		return r;
	}

	/**
	 * The complement of getReleasedDependencies: only dependencies that have an Eclipse project,
	 * filtered by the same scope rule.
	 */
	public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
		ModuleCDependencies deps = (ModuleCDependencies) cElement.getDependencies();
		Set<IModuleWorkspaceProject> r = new HashSet<IModuleWorkspaceProject>(deps.elements.size());
		for (ModuleCDependencies.PartDep pd : deps.elements.values()) {
			if (pd.cElement.eclipse != null && scope.includes(pd.scope)) {
				r.add((IModuleWorkspaceProject) pd.cElement.eclipse);
			}
		}
		return r;
	}

	/**
	 * Order in which builders without an Eclipse nature run during setup; isFirstCall treats the
	 * first entry as the first call.
	 */
	private static final Scope[] CALL_ORDER = { Scope.MAIN, Scope.POKE, Scope.TEST };

	@Override
	public void setup() throws Exception {
		super.setup();
		// Taken before any builder runs, so the check at the end can tell whether .project was
		// written during setup; File.lastModified gives 0 for a missing file.
		long projectModified = getSourceFile(".project").lastModified();

		final DorriRia dorriria = module.dorriria;

		BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();
		for (BuilderInstance b : chain.getBuilders()) {
			final IPropertyMap props = helper.configureProperties(this, b);
			if (b.hasEclipseNature()) {
				b.generateEclipseProjectSettings(new IGenConfArgument() {
					public IModuleWorkspaceProject getModuleWorkspaceProject() {
						return ModuleEclipseProject.this;
					}

					public IEBuild getDorriRia() {
						return dorriria;
					}

					public IPropertyMap getPropertyMap() {
						return props;
					}
				});
			} else {
				// Builders without an Eclipse nature run as generators once per scope with isBuild
				// false, so each scope gets its own gen output.
				for (final Scope s : CALL_ORDER) {
					ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(
							this, b.getBuilder(), s, props) {
						public boolean isBuild() {
							return false;
						}

						public boolean isFirstCall() {
							// first in the CALL_ORDER is MAIN
							return scope == CALL_ORDER[0];
						}

						@Override
						public CElement getCPart() {
							return cElement;
						}

						@Override
						public File getExportDirectory(String artifactType) {
							throw new Error("!");
						}

						@Override
						protected File getGenDirectory(String artifactType) {
							// Generated output goes under the project directory at the gen path
							// for this scope, for example gen/<scope>/<type> in the nested layout.
							return new File(module.getProjectDirectory(), getSrcPath(true, getScope(), artifactType));
						}

						public File getIntermediateDir(String uniquePath) {
							throw new UnsupportedOperationException();
						}

						public IModuleBuildProject getModuleBuildProject() {
							return ModuleEclipseProject.this;
						}

						// Output and gen directory are the same here, so what a builder writes is
						// also picked up by getInputDirs.
						public File getOutputDir(String artifactType) {
							return getGenDirectory(artifactType);
						}
					};
					b.build(arg);
				}
			}
		}

		// The template version is written only when no builder touched .project. For example, a
		// missing file reads 0 before and after, so it is generated, but a file rewritten by an
		// Eclipse-nature builder keeps that builder's content.
		if (projectModified == getSourceFile(".project").lastModified()) {
			generateDotProject();
		}
	}

	@Override
	public void unsetup() throws Exception {
		super.unsetup();

		// Removes the generated sources and the .classpath that setup produced; in the
		// single-folder layout each scope has a gen_ folder of its own.
		FileUtil.deleteDir(module.getFile("gen"));
		// Walks from TEST through each parent scope until getParent returns null.
		for (Scope s = Scope.TEST; s != null; s = s.getParent())
			FileUtil.deleteDir(module.getFile(getSrcPath(true, s, "")));
		module.getFile(".classpath").delete();
	}

	/**
	 * Fills the project template with the module name and the natures and build commands that
	 * builders added during setup.
	 */
	private void generateDotProject() throws IOException {
		StringTemplate template = getTemplate("project");
		template.setAttribute("name", module.getName());
		template.setAttribute("natures", natures);
		template.setAttribute("buildCommands", buildCommands);
		writeFile(".project", template.toString());
	}

	private static StringTemplateGroup getTemplateGroup(String name) throws IOException {
		// The .stg resource is resolved relative to this class's package; the stream is closed
		// once the group has been parsed.
		URL url = ModuleEclipseProject.class.getResource(name);
		try (InputStream is = url.openStream()) {
			return new StringTemplateGroup(new InputStreamReader(is), DefaultTemplateLexer.class);
		}
	}

	private static StringTemplate getTemplate(String name) throws IOException {
		return getTemplateGroup(name + ".stg").getInstanceOf(name);
	}

	private void writeFile(String path, String contents) throws IOException {
		IOUtil.stringToFile(contents, getSourceFile(path));
	}

}
