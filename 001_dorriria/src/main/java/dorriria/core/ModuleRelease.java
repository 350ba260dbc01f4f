/*
 * Represents a released module in a release directory and answers artifact, dependency and class
 * path questions from it. Artifacts are found under <scope>/<type> or, when present, in a
 * <scope>/<type>.group folder, and the class path adds this module's jars before delegating to its
 * dependencies.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ModuleRelease extends Release<Module> implements IModuleRelease {

	private final CElement<Module> cElement;

	public ModuleRelease(File dir, CElement<Module> cElement) {
		super(dir);
		this.cElement = cElement;
	}

	public File getDirectory() {
		return getFile();
	}

	public Collection<File> getArtifacts(Scope scope, String artifactType) {
		File export = new File(getFile(), scope.getName() + "/" + artifactType);
		File exportGroup = new File(getFile(), scope.getName() + "/" + artifactType + ".group");
		Collection<File> r = new ArrayList<File>();
		if (exportGroup.isDirectory()) {
			File[] files = exportGroup.listFiles();
			for (File f : files) {
				if (!"COPYRIGHT.txt".equals(f.getName())) { // hack
					r.add(f);
				}
			}
			return r;
		} else if (export.exists()) {
			r.add(export);
		}
		return r;
	}

	public Collection<IModuleRelease> getDependencies(Scope scope) {
		// Without a CElement there are no known dependencies.
		if (cElement != null) {
			ModuleCDependencies deps = (ModuleCDependencies) cElement.getDependencies();
			return deps.asCollection(scope);
		}
		return CollectionUtil.EMPTY_LIST;
	}

	public void buildClassPath(Scope scope, Collection<String> elements) {
		// The early return also skips the dependencies' class path entries for API elements.
		if (cElement != null && cElement.element.isApi()) {
			// no jars for API packages
			return;
		}
		for (File f : getArtifacts(scope, "java.classes.jar")) {
			elements.add(f.getAbsolutePath());
		}
		if (cElement != null) {
			ModuleCDependencies mcdeps = (ModuleCDependencies) cElement.getDependencies();
			mcdeps.buildClassPath(scope, elements);
		}
	}

	@Override
	public String toString() {
		return "ModuleRelease: " + cElement;
	}
}
