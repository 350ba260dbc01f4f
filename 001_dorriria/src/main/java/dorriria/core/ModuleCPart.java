/*
 * Binds a Module to a selected configuration and produces its build, Eclipse and release project
 * objects. Beyond that it turns the module's builder declarations into a BuilderChain, which it
 * keeps in a field so later callers can reach it through getBuildChain.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.Xml;

import java.util.ArrayList;
import java.util.List;

public class ModuleCPart extends CElement<Module> {

	/**
	 * Null until configureAndParameterizeBuilderChain has run; each run replaces it.
	 */
	private BuilderChain buildChain;

	public ModuleCPart(Module module, ConfSet configuration, ConfSet configurationSelected) {
		super(module, configuration, configurationSelected);
	}

	@Override
	public ModuleBuildProject newBuildProject() {
		return new ModuleBuildProject(this);
	}

	@Override
	public ModuleEclipseProject newEclipseProject() {
		return new ModuleEclipseProject(this);
	}

	@Override
	public Release newRelease() {
		return new ModuleRelease(getReleaseDirectory(), this);
	}

	@Override
	public Release<Module> registerRelease() throws DorriRiaException {
		// A failure to register with the module is only printed as a warning, so the base class
		// registration still happens.
		try {
			element.registerRelease(this);
		} catch (Exception e) {
			System.err.println("[WARNING] Unable to register plugin: " + e.getMessage());
		}
		return super.registerRelease();
	}

	public BuilderChain getBuildChain() {
		return buildChain;
	}

	@Override
	public ModuleCDependencies getDependencies() {
		return (ModuleCDependencies) super.getDependencies();
	}

	public BuilderChain configureAndParameterizeBuilderChain() throws DorriRiaException {
		final ModuleProjectHelper phelper = element.getProjectHelper();
		DorriRiaContext bcontext = phelper.context;

		List<? extends Xml.Builder> builderXmls = phelper.getBuildDependencies(getConfiguration());
		final List<BuilderInstance> builders = new ArrayList<BuilderInstance>(builderXmls.size());

		// A refid points to a builder already defined in the context and fails fast when unknown;
		// otherwise the builder module is looked up among this element's resolved builder
		// dependencies by the key built from the XML.
		for (Xml.Builder bXml : builderXmls) {
			String refId = bXml.refid;
			BuilderInstance builder;
			if (refId != null) {
				builder = bcontext.getBuilder(refId);
				if (builder == null) {
					throw DorriRiaException.newProblem("Unknown builder refId: " + refId);
				}
			} else {
				EKey bkey = phelper.context.newModuleKey(bXml);
				Module mod = getDependencies().builders.get(bkey);
				builder = new BuilderInstance(mod, bXml.propertiesList);
			}
			// Each builder is initialized before it joins the chain, so the chain keeps the
			// declaration order.
			builder.init();
			builders.add(builder);
		}

		buildChain = new BuilderChain(builders);
		return buildChain;
	}

}
