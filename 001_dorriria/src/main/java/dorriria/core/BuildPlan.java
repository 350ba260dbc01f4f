/*
 * Turns a requested scope and task into queued actions, and registers itself in the runner's plan
 * map on construction, so a plan can be found by key later. resolveAndConfigure resolves this
 * plan's own parts, then its builders, then recursively resolves each builder plan with the
 * builder scope. resolveBuildersForPart creates or reuses a ModuleBuildPlan for each builder
 * module, keyed by the module with an empty configuration, so a builder shared by several parts
 * gets one plan. buildActionList queues every builder plan's actions before this plan's own
 * actions.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.CEKey;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.WorkMarker;
import dorriria.util.tuple.Pair;
import dorriria.xml.Xml;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class prepares a build to be executed by an ActionQueue.
 * 
 * 1. Scope + conf === resolve =>  dependencies  +  defined classes from builder scope
 * 2. defined classes + task     =>  action queue
 * 3. action queue               --> execute
 *
 */
public abstract class BuildPlan
{
	final DorriRia dorriria;	
	final DorriRiaRunner runner;	
	final BuildResolutionReport report;	
	final Object key;
	
	/**
	 * Insertion-ordered and duplicate-free, so each builder plan key is visited once, in the order
	 * it was first found.
	 */
	protected final Set<Object> builderPlans = new LinkedHashSet<Object>();
	
	//-------------------------------------------------------------------------------------------
	
	public BuildPlan(DorriRiaRunner runner, Object key)
	{
		this.dorriria = runner.dorriria;
		this.runner = runner;
		this.report = runner.report;
		this.key = key;
		// getKey is called from the constructor, so an override must not depend on subclass fields
		// assigned after super().
		runner.buildPlans.put(getKey(), this);
	}
	
	public Object getKey()
	{
		return key;
	}
	
	protected abstract void resolveBuilders(Scope builderScope) throws DorriRiaException;
	
	protected abstract void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException;	
	
	protected abstract void buildActionList_(ActionQueue queue, Task task) throws Exception;
	
	protected abstract Collection<CElement> gatherReleases() throws DorriRiaException;
	
	//-------------------------------------------------------------------------------------------
	
	public void resolveAndConfigure(Scope scope, Scope builderScope) throws DorriRiaException
	{
		// The report calls bracket this plan's resolution and must stay paired with endPlan.
		report.startPlan(this, scope);
		
		resolveAndConfigure_(scope, builderScope);
				
		report.startResolveBuilders();
		resolveBuilders(scope);
		report.endResolveBuilders();
		
		// Builder sub-plans are resolved with builderScope for both scopes, so builders of
		// builders are also resolved in the builder scope.
		for (Object subKey: builderPlans)
		{
			ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(subKey);
			subPlan.resolveAndConfigure(builderScope, builderScope);
		}
		
		report.endPlan();
	}
	
	public void buildActionList(ActionQueue queue, Task task) throws Exception
	{
		 // First do the same for all my builders
		for (Object subKey: builderPlans)
		{
			BuildPlan subPlan = runner.buildPlans.get(subKey);
			
			subPlan.buildActionList(queue, task);
			
			// For eclipse_setup in a module plan, each builder plan is additionally queued with
			// build_release, after its own eclipse_setup actions.
			if (task == Task.eclipse_setup && this instanceof ModuleBuildPlan)
				subPlan.buildActionList(queue, Task.build_release);
		}

		// Now for myself, which may depend on the previous
		buildActionList_(queue, task);
	}	
	
	/**
	 * Non-workspace elements always get a fetch action first: FetchSource marked in the project
	 * directory for sources, otherwise FetchArtifacts marked in the per-configuration release
	 * directory.
	 */
	protected void buildActionListForPart(ActionQueue queue, Task task, CElement cElement) throws Exception
	{
		Element element = cElement.getPart();
				
		if (! element.isWorkspace())
		{
			if (element.isSource())
			{
				WorkMarker marker = new WorkMarker(element.getProjectDirectory()); 
				Action.FetchSource action = new Action.FetchSource(marker, element);					
				queue.add(action);
			}
			else
			{								
				String confDir = cElement.configuration.asDirectoryName();
				WorkMarker marker = new WorkMarker(new File(element.getReleaseDirectory(), confDir)); 
				queue.add(new Action.FetchArtifacts(marker, cElement));
			}					
			
			// This check comes after the fetch action has been queued, so the fetch is already in
			// the queue when the Error is thrown.
			if (task.isIDE())
				throw new Error("Tried to do IDE task on a library element: " + cElement);
			
			if (task == Task.fetch_source)
				return;
		}
		
		// Workspace elements reach here for every task; for fetch_source they need no action.
		switch (task)
		{
			case fetch_source : break;
				// done already
			
			case build_release :
			{
				if (!element.isSource())
					break;
				
				BuildProject bproject = cElement.createBuildProject();
				
				ActionStatus status;
				if (bproject.isDirty())
					status = ActionStatus.dirty;
				else if (bproject.isClean())
					status = ActionStatus.todo;
				else
					status = ActionStatus.done;
				
				queue.add(new Action.BuildRelease(status, cElement, runner));
				
				break;
			}
			case build_clean :
			{
				if (!element.isSource())
					break;
				// Already clean means there is nothing to do.
				ActionStatus status = element.buildIsClean() ? ActionStatus.done : ActionStatus.todo;
				queue.add(new Action.BuildClean(status, cElement)); 
				break;
			}
			
			case eclipse_setup :
			{
				// Only workspace elements get an Eclipse setup action.
				if (! element.isWorkspace())
					break;
				
				EclipseProject eproject  = cElement.createEclipseProject();
				ActionStatus status = eproject.isProjectDirty() ? ActionStatus.dirty : ActionStatus.todo;
				queue.add(new Action.EclipseSetup(status, cElement));				
				break;
			}
			case eclipse_unsetup :
			{
				cElement.createEclipseProject();
				ActionStatus status = ActionStatus.todo;
				queue.add(new Action.EclipseUnsetup(status, cElement));
				break;
			}
		}
	}
	
	//=============================================================================================================
	
	private Set<Pair<EKey,EKey>> resolved = new HashSet<Pair<EKey,EKey>>();
	
	/**
	 * Each pair of requested key and resolved key is reported once per plan, however many times it
	 * is resolved.
	 */
	protected Element resolveElement(DorriRiaContext from, String source, EKey dkey) throws DorriRiaException
	{		
		Element r = from.resolveElement(source, dkey);
		
		Pair<EKey,EKey> res = new Pair(dkey, r.key);
		if (! resolved.contains(res))
		{
			resolved.add(res);
			report.resolve(res.a, res.b);
		}
		
		return r;					
	}
	
	private Module resolveModule(DorriRiaContext from, Xml.SelectWithSource d) throws DorriRiaException
	{			
		EKey dkey = from.newElementKey(ElementType.module, d);					
		return (Module) resolveElement(from, d.source, dkey);						
	}
	
	protected DorriRiaContext resolveContext(Element element) throws DorriRiaException
	{
		return resolveContext(element.context, element.getDeclaration());
	}
	
	protected DorriRiaContext resolveContext(ProjectHelper phelper) throws DorriRiaException
	{
		return resolveContext(phelper.context, phelper.getBuildXml());
	}
	
	/**
	 * Adds the global context and the declared repositories, then resolves each using: build
	 * usings through the module's project helper and build XML, others through the module's
	 * declaration, recursively. The resolved contexts become parents only after the loop, so a
	 * later using is resolved without earlier usings' contexts among the parents; they are added
	 * in declaration order.
	 */
	private DorriRiaContext resolveContext(DorriRiaContext context, Xml.DorriRiaRoot xml) throws DorriRiaException
	{
		context.addParents(dorriria.context);
		for (Xml.Repository repoXml: xml.repositories)
			context.addRepository(repoXml);
		
		int l = xml.usings.size();			
		DorriRiaContext [] add = new DorriRiaContext[l];			
		for (int i = 0; i < l; ++i)
		{
			Xml.Using d = xml.usings.get(i);					
			Module delement = resolveModule(context, d);						
			DorriRiaContext dcontext;
			if (d.isBuild())
				dcontext = resolveContext(delement.expectProjectHelper());
			else
				dcontext = resolveContext(delement);
			add[i] = dcontext;
		}
		
		context.addParents(add);

		return context;
	}
	
	/**
	 * Only source elements declare builders; every other element returns at once.
	 */
	protected void resolveBuildersForPart(CElement cElement) throws DorriRiaException
	{
		Element element = cElement.element;
		
		if (! element.isSource())
			return;
		
		ProjectHelper phelper = element.getProjectHelper();
		
		DorriRiaContext bcontext = phelper.context;
				
		// Makes the builder context current while resolving; the finally block ends it even when
		// resolution throws.
		DorriRiaContext.start(bcontext);
		try
		{	
			// Resolve all the use statements						
			resolveContext(phelper);			
			
			CDependencies deps = cElement.getDependencies();
			
			// Next, go by all the builder properties
			Iterable<? extends Xml.SelectWithSource> ds = phelper.getBuildDependencies(cElement.getConfiguration());						
			for (Xml.SelectWithSource d: ds)
			{
				// Entries that only refer to an id are skipped.
				if (d.isRefId())
					continue;				
				
				EKey bekey = bcontext.newModuleKey(d);
				
				Module belement = (Module) resolveElement(bcontext, d.source, bekey);						
				
				// Builders are always taken in the empty configuration.
				CElement<Module> cModule = belement.getCPart(ConfSet.EMPTY);
				
				CEKey bcekey = new CEKey(belement.key, ConfSet.EMPTY);
				
				// A new ModuleBuildPlan registers itself in runner.buildPlans from its
				// constructor, which the asserts below check under the empty-configuration key.
				ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(cModule.key);
				if (subPlan == null)
				{						
					if (! (belement instanceof Module))
						throw DorriRiaException.newProblem("Builder element is not a module, got: " + belement.getType());									
					
					subPlan = new ModuleBuildPlan(runner, cModule);
					assert subPlan.getKey().equals(bcekey);
					assert runner.buildPlans.get(bcekey) != null;
					
					report.addPlan(subPlan);
				}
				
				// Added even when the plan already existed; the set ignores a repeated key.
				builderPlans.add(subPlan.getKey());
				
				deps.addBuilder(bekey, subPlan.expectModule());
				
				String id = d.getId();
				// Only the first builder seen with a given id is registered; later entries with
				// that id keep the earlier instance. Entries with an id are cast to Xml.Builder
				// for their properties.
				if (id != null && bcontext.getBuilder(id) == null)
				{
					// Register a builder object if you need a named instance
					bcontext.addBuilder(id, 
						new BuilderInstance(subPlan.expectModule(), ((Xml.Builder) d).propertiesList));
				}
			}
		}
		finally
		{
			DorriRiaContext.end();
		}
	}
	
	//=============================================================================================================	
	
	@Override
	public String toString()
	{
		return getKey() + "";
	}
	
	//=============================================================================================================	
	
	

}
