/*
 * Holds an ordered list of builder instances and returns that same list.
 */
package dorriria.core;

import java.util.List;

public class BuilderChain
{
	final List<BuilderInstance> builders;

	public BuilderChain(List<BuilderInstance> builders)
	{
		super();
		this.builders = builders;
	}
	
	public List<BuilderInstance> getBuilders()
	{
		return builders;
	}
}
