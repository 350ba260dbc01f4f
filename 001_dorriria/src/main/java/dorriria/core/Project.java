package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuildMode;
import dorriria.core.impl.Version;

import java.io.File;

/**
 * A project for one configured element in a given build mode; paths resolve against the element's
 * project directory.
 */
public abstract class Project<P extends Element> {

	/**
	 * The CElement this project is for
	 */
	protected final CElement<P> cElement;

	protected Project(CElement<P> cElement) {
		this.cElement = cElement;
	}

	public P getPart() {
		return cElement.element;
	}

	public ConfSet getConfiguration() {
		return cElement.configuration;
	}

	public ConfSet getConfigurationSelected() {
		return cElement.configurationSelected;
	}

	/**
	 * Returns the {@link BuildMode} in which this project is active
	 */
	public abstract BuildMode mode();

	public abstract boolean isProjectDirty();

	public CElement getCPart() {
		return cElement;
	}

	public String getName() {
		return getPart().getName();
	}

	/**
	 * Returns the version of this project
	 */
	public Version getVersion() {
		return getPart().getVersion();
	}

	/**
	 * Returns a {@link File} relative to the project directory.
	 */
	public File getProjectFile(String path) {
		return new File(getPart().getProjectDirectory(), path);
	}

	/**
	 * Source files are looked up in the project directory.
	 */
	public File getSourceFile(String path) {
		return getProjectFile(path);
	}

	/**
	 * Built means the release directory exists.
	 */
	public boolean isBuilt() {
		return cElement.getReleaseDirectory().exists();
	}

	@Override
	public String toString() {
		return mode().code + " " + getPart().key + " " + getConfiguration();
	}

}
