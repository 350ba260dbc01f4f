/*
 * Pairs a builder module with the property list given for it, and runs that module's builder
 * plugin. init must be called before any other method that needs the prototype, or getPrototype
 * throws an Error. build and generateEclipseProjectSettings both switch the thread's context class
 * loader to the builder's own loader for the call and restore the previous loader in a finally
 * block, so the swap is undone even when the plugin throws.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.Xml;

import java.util.List;

public class BuilderInstance
{
	public final Module module;
	
	public final List<Xml.Property> propList;

	private BuilderPrototype prototype;

	public BuilderInstance(Module module, List<Xml.Property> props)
	{
		this.module = module;
		this.propList = props;
	}
	
	public void init() throws DorriRiaException
	{		
		// Looks up the builder prototype registered for this module's key.
		prototype = module.dorriria.expectBuilder(module.key);
	}
	
	public BuilderPrototype getPrototype()
	{
		if (prototype == null)
			throw new Error("Not initialized!");
		return prototype;
	}
	
	//==============================================================================================
	
	public AbstractBuilder getBuilder()
	{
		return getPrototype().builder; 
	}
	
	public boolean hasEclipseNature() throws DorriRiaException
	{
		return getBuilder() instanceof IEclipseNature;
	}
	
	//==============================================================================================
		
	public void build(IBuilderArgument argument) throws BuildPluginException
	{
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();		
		t.setContextClassLoader(getBuilder().getClass().getClassLoader());
		try
		{
			AbstractBuilder b = getBuilder();
			// The logger is primed before the builder runs.
			argument.getLogger().prime();
			b.build(argument);
		}
		finally
		{
			t.setContextClassLoader(old);
		}
	}
	
	public void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException
	{
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();		
		t.setContextClassLoader(getBuilder().getClass().getClassLoader());
		try
		{
			((IEclipseNature) getBuilder()).generateEclipseProjectSettings(argument);
		}
		finally
		{
			t.setContextClassLoader(old);
		}
	}

	@Override
	public String toString()
	{
		return module.key + " " + propList;
	}
}
