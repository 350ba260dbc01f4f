package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.core.util.WorkMarker;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

public abstract class Action
{
	public final ActionStatus status;
		
	public final Element element;
	
	public final CElement cElement;
	
	//-------------------------------------------------------------------------------------------
	
	private static ActionStatus marker2status(WorkMarker marker)
	{
		if (marker.isInProgress())
			return ActionStatus.dirty;
		if (marker.isComplete())
			return ActionStatus.done;
		else 
			return ActionStatus.todo;
	}
	
	/**
	 * Both public constructors funnel here.
	 */
	private Action(ActionStatus status, Element element, CElement cElement)
	{
		this.status = status;
		
		this.element = element;
		this.cElement = cElement;
	}
	
	public Action(WorkMarker marker, Element element, CElement cElement)
	{
		this(marker2status(marker), element, cElement);
	}
	
	/**
	 * The element is read from cElement, so this form needs a non-null cElement.
	 */
	public Action(ActionStatus status, CElement cElement)
	{
		this(status, cElement.element, cElement);
	}
		
	public abstract String getDisplayName();
		
	public abstract void run_(ILogger logger) throws Exception;
	
	/**
	 * Hook that runs after run_; the default does nothing. run always passes false for skipped.
	 */
	public void finish(boolean skipped) throws Exception
	{}
	
	/**
	 * finish runs only if run_ returns normally; an exception from run_ propagates before finish
	 * is reached.
	 */
	public final void run(ILogger logger) throws Exception
	{
		run_(logger);
		finish(false);
	}
	
	
	//-------------------------------------------------------------------------------------------
	
	@Override
	public int hashCode()
	{
		return ObjectUtil.hashOf(element) + 
			   ObjectUtil.hashOf(cElement);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Exact class comparison, so a FetchSource never equals a FetchArtifacts for the same
		// element.
		if (getClass() != obj.getClass())
			return false;
		
		Action b = (Action) obj;
		
		if (! element.equals(b.element))
			return false;
		
		// cElement is null for FetchSource, so it is compared through ObjectUtil.areEqual rather
		// than a direct equals call.
		if (! ObjectUtil.areEqual(cElement, b.cElement))
			return false;
		
		return true;
	}
	
	public String format()
	{
		// The display name is padded to 16 characters so element keys line up in listings; the
		// configuration is appended only when there is a configured element.
		return StringUtil.rpad(16, getDisplayName()) + " " + element.key.toString()
			+ (cElement == null ? "" : " " + cElement.configuration);
	}
	
	@Override
	public String toString()
	{
		return format();
	}
	
	//============================================================================================
	
	static class FetchSource extends Action
	{
		/**
		 * Kept because run_ creates and removes the marker, while status was derived from it once
		 * at construction.
		 */
		final WorkMarker marker;
		
		public FetchSource(WorkMarker marker, Element element)
		{
			super(marker, element, null);
			this.marker = marker;
		}

		@Override
		public String getDisplayName()
		{
			return "fetch source";
		}

		@Override
		public void run_(ILogger logger) throws Exception
		{
			assert ! element.isWorkspace();
			// The marker exists while fetchProject runs and is removed only after it returns, so
			// an interrupted fetch is later read as in progress and yields status dirty.
			marker.create();			
			logger.log(element.key.fullnameAndVersionAndUniverse() + " -> fetching source");
			AbstractSourceRepository repo = (AbstractSourceRepository) element.getRepository();
			repo.fetchProject(element.getProjectDirectory(), element.key);
			marker.remove();
		}
	}
	
	static class FetchArtifacts extends Action
	{
		final WorkMarker marker;
		
		public FetchArtifacts(WorkMarker marker, CElement cElement)
		{
			super(marker, cElement.element, cElement);
			this.marker = marker;
		}

		@Override
		public String getDisplayName()
		{
			return "fetch artifacts";
		}

		@Override
		public void run_(ILogger logger) throws Exception
		{
			marker.create();
			AbstractReleaseRepository repo = (AbstractReleaseRepository) element.getRepository();
			// Modules are fetched per configuration into a "main" subdirectory of the configured
			// release directory; any other type is fetched as a single file into the element's
			// release directory, which needs cElement to be a ComponentCPart.
			if (cElement.element.key.type == ElementType.module)
			{
				File dir = new File(cElement.getReleaseDirectory(), "/main");
				repo.fetchModuleRelease(dir, element.key, cElement.configuration);
			}
			else
			{
				String filename = ((ComponentCPart) cElement).releaseFileName();
				repo.fetchComponentRelease(element.getReleaseDirectory(), element.key, filename);
			}
			marker.remove();
		}
		
		@Override
		public void finish(boolean skipped) throws Exception
		{
			cElement.registerRelease();
		}
	}
	
	//============================================================================================
	
	static class EclipseSetup extends Action
	{
		public EclipseSetup(ActionStatus status, CElement cElement)
		{
			super(status, cElement);
		}

		@Override
		public String getDisplayName()
		{
			return "eclipse setup";
		}

		@Override
		public void run_(ILogger logger) throws Exception
		{
			EclipseProject proj = cElement.eclipse;
			// A dirty status means an earlier setup did not complete, so it is undone before
			// setting up again. cElement.eclipse must already be set by createEclipseProject.
			if (status == ActionStatus.dirty)
				proj.unsetup();
			proj.setup();
		}
	}
	
	static class EclipseUnsetup extends Action
	{
		public EclipseUnsetup(ActionStatus status, CElement cElement)
		{
			super(status, cElement);
		}

		@Override
		public String getDisplayName()
		{
			return "eclipse unsetup";
		}

		@Override
		public void run_(ILogger logger) throws Exception
		{
			cElement.eclipse.unsetup();
		}
	}
	
	//============================================================================================
	
	static class BuildRelease extends Action
	{
		final DorriRiaRunner runner;
		
		public BuildRelease(ActionStatus status, CElement cElement, DorriRiaRunner runner)
		{
			super(status, cElement);
			this.runner = runner;
		}

		@Override
		public String getDisplayName()
		{
			return "build release";
		}

		@Override
		public void run_(ILogger logger) throws Exception
		{
			BuildProject proj = cElement.build;			
			// Dirty output is cleaned before rebuilding; cElement.build must already be set by
			// createBuildProject.
			if (status == ActionStatus.dirty)
				proj.clean();
			proj.build();
		}
		
		@Override
		public void finish(boolean skipped) throws Exception
		{
			cElement.registerRelease();
		}
	}
	
	static class BuildClean extends Action
	{
		public BuildClean(ActionStatus status, CElement cElement)
		{
			super(status, cElement);
		}

		@Override
		public String getDisplayName()
		{
			return "build clean";
		}

		@Override
		public void run_(ILogger logger) throws Exception
		{
			// Cleaning goes through the element itself, not through a BuildProject.
			element.buildClean();
		}
	}
	
	//============================================================================================
	
}
