/*
 * Represents one element in one configuration, keyed by the element's key together with that
 * configuration. The release object is created once in the constructor through the abstract
 * newRelease, which runs before subclass fields are initialised. The build and eclipse fields are
 * filled by createBuildProject and createEclipseProject while a plan is built, and the queued
 * actions read them later. Modification times combine dependencies, source and release output,
 * with the input time cached after its first computation.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.CEKey;
import dorriria.core.util.DorriRiaException;
import dorriria.util.FileUtil;
import dorriria.util.ObjectUtil;

import java.io.File;

public abstract class CElement<P extends Element>
{

	public final CEKey key;
	
	public final P element;
	
	public final ConfSet configuration;
	
	public final ConfSet configurationSelected;
	
	public final Release<P> release;
	
	private CDependencies dependencies;
	
	public BuildProject<P> build;
	
	public EclipseProject<P> eclipse;
		
	public BuildProject<P> createBuildProject() 
	{
		// Stores the new project in build, which BuildRelease reads, and returns it.
		return build = newBuildProject();
	}
	
	public EclipseProject<P> createEclipseProject()
	{
		// Created through the element, not through newEclipseProject.
		return eclipse = element.createEclipseProject(this);
	}
	
	public Release<P> registerRelease() throws DorriRiaException
	{				
		// The base version only returns the release created at construction.
		return release;
	}
	

	public CElement(P element, ConfSet configuration, ConfSet configurationSelected)
	{
		this.key = new CEKey(element.key, configuration);
		this.element = element;
		this.configuration = configuration;
		this.configurationSelected = configurationSelected;
		this.release = newRelease();
	}
	
	//------------------------------------------------------------------------------------------------
	
	public abstract EclipseProject newEclipseProject();
	
	public abstract BuildProject newBuildProject();
	
	public abstract Release newRelease();
	
	//------------------------------------------------------------------------------------------------
	
	public P getPart()
	{
		return element;	
	}
	
	public CDependencies getDependencies()
	{
		return dependencies;
	}
	
	public void setDependencies(CDependencies dependencies)
	{
		this.dependencies = dependencies;
	}
	
	public ConfSet getConfiguration()
	{
		return configuration;
	}
	
	public ConfSet getConfigurationSelected()
	{
		return configurationSelected;
	}
	
	private Long lastModificationOfInput = null;
	
	/**
	 * Computed once and cached, so later changes are not seen. It takes the maximum of the
	 * dependencies' time and, for sources, the source time: dependencies at 100 and source at 250
	 * give 250. Dependencies must be set before the first call.
	 */
	public long lastModificationOfInput()
	{
		if (lastModificationOfInput == null)
		{
			long r = dependencies.lastModified();		
			if (element.isSource())
				r = Math.max(r, element.lastModificationOfSource());
			lastModificationOfInput = r;
		}
		return lastModificationOfInput;
	}
	
	public long lastModification()
	{
		// Adds the newest time found anywhere under the configured release directory.
		long r = lastModificationOfInput();
		r = Math.max(r, FileUtil.deepLastModified(getReleaseDirectory()));
		return r;
	}

	//-----------------------------------------------------------------------------------------------
	
	@Override
	public int hashCode()
	{
		// Hashing and equality use only the element key and configuration; configurationSelected
		// and status are ignored.
		return element.key.hashCode() + ObjectUtil.hashOf(configuration);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj)
	{
		CElement<P> b = (CElement<P>) obj;
		return element.key.equals(b.element.key) && ObjectUtil.areEqual(configuration, b.configuration);
	}
	
	@Override
	public String toString()
	{
		return element.toString() + " - " + configuration.toString();
	}
	
	//---------------------------------------------------------------------------------------
	
	public File getReleaseDirectory()
	{
		// Per-configuration subdirectory of the element's release directory, named like the
		// intermediate directory in BuildProject.
		return new File(getPart().getReleaseDirectory(), configuration.asDirectoryName());
	}
}
