/*
 * Resolves a module's source, generated and artifact folder paths, loads the module build XML
 * lazily, and runs builders with their export steps. build logs the builder's properties, runs the
 * exports marked beforeBuild, calls the builder, then runs the rest. Exports either copy the input
 * folders or pack them into a zip or jar, optionally beside checked-in artifacts.
 * AbstractBuilderArgument carries the project, builder, scope and property map a builder sees, and
 * leaves the export and gen locations to subclasses.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.api.repo.IRepository;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;
import dorriria.util.FileUtil;
import dorriria.util.ZipUtil;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModuleProjectHelper extends ProjectHelper {

	private final Module module;
	private ModuleXml.DorririaModuleBuild buildXml;

	ModuleProjectHelper(Module module) {
		super(module);
		this.module = module;
	}

	/**
	 * True if source folders sit in the project root as "src_main"-style
	 * folders, instead of under a "src" folder with scope subfolders.
	 */
	private Boolean singleFolderLayout = null;

	/**
	 * Decided once, from whether src_main exists in the project directory, and cached; creating or
	 * removing that folder later does not change the layout.
	 */
	private boolean isSingleFolderLayout() {
		if (singleFolderLayout == null) {
			singleFolderLayout = new File(module.getProjectDirectory(), "src_main").exists();
		}
		return singleFolderLayout;
	}

	public File getSrcDirectory(Scope scope, String type) {
		return new File(module.getProjectDirectory(), getSrcFolder(false, scope, type));
	}

	public String getSrcFolder(boolean gen, Scope scope, String type) {
		return getSrcFolder(gen ? "gen" : "src", scope, type);
	}

	/**
	 * In the single-folder layout type is ignored and all artifact types share kind_<scope>.
	 * Otherwise the path is kind/<scope>/<type>, for example src/<scope>/java for type java.
	 */
	public String getSrcFolder(String kind, Scope scope, String type) {
		if (isSingleFolderLayout()) {
			return kind + "_" + scope;
		}
		return kind + "/" + scope + "/" + type;
	}

	private Module module() {
		return module;
	}

	@Override
	public ModuleXml.DorririaModuleBuild getBuildXml() throws DorriRiaException {
		if (buildXml == null) {
			File f = new File(module().getMetaDirectory(), DorriRiaUtil.FILENAME_MOD_BUILD);
			buildXml = (ModuleXml.DorririaModuleBuild) DorriRiaUtil.parseXml(module.dorriria, f);
		}
		return buildXml;
	}

	@Override
	public List<? extends Xml.Builder> getBuildDependencies(ConfSet configuration) throws DorriRiaException {
		return getBuildXml().builders;
	}

	public IPropertyMap configureProperties(Project<Module> project, BuilderInstance builderInstance)
			throws BuildPluginException, DorriRiaException {
		// Starts from the builder's fresh property map and fills it from the project's
		// configuration and the instance's property list.
		return DorriRiaUtil.configureProperties(builderInstance.getBuilder().newPropertyMap(),
				project.getConfiguration(), builderInstance.propList);
	}

	public Collection<File> getCheckedInArtifacts(CElement cElement, Scope s, String type) {
		ModuleCDependencies mcdeps = (ModuleCDependencies) cElement.getDependencies();
		Collection<ModuleCDependencies.CheckedInDep> deps = mcdeps.getCheckedInsForScope(s).values();
		Collection<File> r = new ArrayList<File>(deps.size());
		for (ModuleCDependencies.CheckedInDep d : deps) {
			// A null type keeps every checked-in dependency of the scope.
			if (type != null && !type.equals(d.type)) {
				continue;
			}
			r.add(d.getFile());
		}
		return r;
	}

	public String getJavaVersion() {
		return module().getJavaVersion();
	}

	static abstract class AbstractBuilderArgument implements IBuilderArgument {
		final Project<Module> project;
		final AbstractBuilder builder;
		final IPropertyMap props;
		final Scope scope;

		AbstractBuilderArgument(Project<Module> project, AbstractBuilder builder, Scope scope, IPropertyMap props) {
			super();
			this.project = project;
			this.builder = builder;
			this.props = props;
			this.scope = scope;
		}

		public abstract File getExportDirectory(String artifactType);

		public abstract CElement getCPart();

		protected abstract File getGenDirectory(String artifactType);

		public DorriRia getDorriRia() {
			return project.getPart().dorriria;
		}

		public ILogger getLogger() {
			// A new sub-logger named after the builder's simple class name is created on each
			// call.
			return getDorriRia().logger.newSubLogger(builder.getClass().getSimpleName());
		}

		public IPropertyMap getPropertyMap() {
			return props;
		}

		public Scope getScope() {
			return scope;
		}

		public List<File> getInputDirs(String artifactType) {
			List<File> r = new ArrayList<File>(2);

			ModuleProjectHelper phelper = project.getPart().getProjectHelper();
			// The source folder comes first, then the generated one. Folders that do not exist are
			// left out, so the list can be empty.
			File srcDir = project.getProjectFile(phelper.getSrcFolder("src", scope, artifactType));
			if (srcDir.exists()) {
				r.add(srcDir);
			}

			File genDir = getGenDirectory(artifactType);
			if (genDir != null && genDir.exists()) {
				r.add(genDir);
			}
			return r;
		}

	}

	public void build(AbstractBuilderArgument arg, BuilderInstance b) throws IOException,
			BuildPluginException {
		ILogger logger = arg.getLogger();
		IPropertyMap props = arg.getPropertyMap();
		logger.setProvisionalHeading("Properties");
		for (String k : props.listKeys()) {
			Object v = props.get(k);
			logger.log("    " + k + ": " + v);
		}

		// Exports flagged beforeBuild run before the builder and the others after it, so an export
		// captures either the state before or after the build.
		for (ModuleXml.Export e : b.getPrototype().exports) {
			if (e.beforeBuild) {
				exportArtifacts(arg, e);
			}
		}
		b.build(arg);
		for (ModuleXml.Export e : b.getPrototype().exports) {
			if (!e.beforeBuild) {
				exportArtifacts(arg, e);
			}
		}
	}

	private void exportArtifacts(AbstractBuilderArgument arg, ModuleXml.Export export) throws IOException {
		ILogger logger = arg.getLogger();
		String type = export.type;
		List<File> sources = arg.getInputDirs(type);
		// Without archiving, the contents of every input folder are copied into the export
		// directory, filtered by the repository's file filter.
		if (!export.archive) {
			File target = arg.getExportDirectory(type);
			target.mkdirs();
			for (File s : sources) {
				FileUtil.copy(s, target, DorriRiaUtil.getFileFilter(module.getRepository()));
			}
		} else {
			String suffix = export.archiveSuffix;
			if (suffix == null) {
				suffix = "zip";
			}

			// Example: type java.classes with suffix jar becomes java.classes.jar, which is also
			// the type used to look up checked-in artifacts.
			type = type + "." + suffix;
			Collection<File> checkedIn = getCheckedInArtifacts(arg.getCPart(), arg.scope, type);
			// With checked-in artifacts or a named export, the archive goes into a <type>.group
			// folder, named for the module's full name and version and placed beside the
			// checked-in files. Otherwise the archive itself sits at the export path for the type.
			// ModuleRelease.getArtifacts reads both shapes.
			if (checkedIn.size() > 0 || export.named) {
				File target = arg.getExportDirectory(type + ".group");
				target.mkdirs();
				String archiveName = module.key.fullnameAndVersion() + "." + suffix;
				File archive = new File(target, archiveName);
				createArchive(logger, archive, sources);
				for (File c : getCheckedInArtifacts(arg.getCPart(), arg.scope, type)) {
					logger.log("Copying checked-in: " + module.dorriria.formatAsDisplayPath(c));
					FileUtil.copyToDir(c, target);
				}
			} else {
				File archive = arg.getExportDirectory(type);
				archive.getParentFile().mkdirs();
				createArchive(logger, archive, sources);
			}
		}
	}

	private void createArchive(ILogger logger, File archive, List<File> sources)
			throws IOException {
		// With no input folders nothing is written, so no archive file exists afterwards.
		if (sources.size() > 0) {
			logger.log("Creating archive: " + module.dorriria.formatAsDisplayPath(archive));

			IRepository repo = module.getRepository();

			FileFilter filter = DorriRiaUtil.getFileFilter(repo);
			// The archive name decides the format: a .jar name is written as a jar, any other as a
			// zip.
			if (archive.getName().endsWith(".jar")) {
				ZipUtil.jarDirectories(archive, sources, filter);
			} else {
				ZipUtil.zipDirectories(archive, sources, filter);
			}
		}
	}

}
