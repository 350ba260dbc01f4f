/*
 * Tracks the build state of one element in one configuration on disk: an intermediate directory
 * under the element's build directory, named after the configuration, plus the configured release
 * file. build runs buildPrep, buildRun and buildEnd in order; the work marker is created in prep
 * and removed near the end, so a build that fails or is interrupted leaves it incomplete and
 * isDirty then reports true. isClean, isDirty and isReleased are all computed from what exists on
 * disk.
 */
package dorriria.core;

import dorriria.core.impl.BuildMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.WorkMarker;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;

public abstract class BuildProject <P extends Element> extends Project<P>
{
	private File intermediateDir;
	
	private WorkMarker buildMarker;
	
	//--------------------------------------------------------------------------------------------
	
	public BuildProject(CElement cElement)
	{
		super(cElement);
		
		String confDir = getConfiguration().asDirectoryName();
		intermediateDir = new File(getPart().getBuildDirectory(), confDir);
		
		buildMarker = new WorkMarker(intermediateDir);
	}
	
	//--------------------------------------------------------------------------------------------
	
	@Override
	public boolean isProjectDirty()
	{
		// Build projects never report project-level dirtiness; their state is checked through
		// isDirty.
		return false;
	}
	
	@Override
	public BuildMode mode()
	{
		return BuildMode.build;
	}	
	
	//--------------------------------------------------------------------------------------------
	
	public void clean() throws Exception
	{		
		// Removes both the intermediate output and the release, which returns the project to the
		// isClean state.
		FileUtil.deleteDir(getIntermediateDirectory());
		FileUtil.deleteDir(cElement.release.getFile());
	}	

	//--------------------------------------------------------------------------------------------
	
	public boolean isClean()
	{
		return ! hasIntermediateDirectory() && ! hasRelease();
	}
	
	public boolean isReleased()
	{
		return ! isClean() && ! isDirty();
	}
	
	public abstract long releaseLastModified();
	
	/**
	 * Clean output is never dirty; an incomplete marker always is. Otherwise only moving versions
	 * compare times: input modified at 2000 against a release at 1500 is dirty, while a fixed
	 * version with a complete marker is never dirty.
	 */
	public boolean isDirty()
	{
		if (isClean())
			return false;
		
		if (! buildMarker.isComplete())
			return true;
		
		// Only moving versions are checked against the modification dates of their input
		if (getPart().key.version.isMoving())
		{
			long inputDate = cElement.lastModificationOfInput();						
			long outputDate = releaseLastModified();								
			return inputDate > outputDate;
		}
		else
		{
			return false;
		}
	}
	
	public File getIntermediateDirectory()
	{
		return intermediateDir;
	}
	
	public boolean hasIntermediateDirectory()
	{
		return intermediateDir.exists();
	}
	
	public boolean hasRelease()
	{
		return cElement.release.getFile().exists();
	}

	//--------------------------------------------------------------------------------------------
	
	public void build() throws Exception
	{
		// If buildRun throws, buildEnd is skipped and the marker stays.
		buildPrep();		
		buildRun();
		buildEnd();
	}
		
	protected void buildPrep() throws IOException
	{
		// Setup build marker - so that we know later that this build was interrupted.
		buildMarker.create();		
		getIntermediateDirectory().mkdirs();
	}
	
	public abstract void buildRun() throws Exception;
	
	protected void buildEnd() throws Exception
	{		
		// Register the release
		cElement.registerRelease();
		
		// Copy the respective XML file into the release directory:
		String filename = DorriRiaUtil.elementType2xmlName(getPart().getType());
		// The element's XML file is copied from its meta directory into the release directory only
		// when it is newer there.
		FileUtil.copyToDirIfNewer(new File(getPart().getMetaDirectory(), filename), getPart().getReleaseDirectory());
		
		// Workspace elements get "build" and "release" added to their ignores.
		if (cElement.element.isWorkspace())
			cElement.getPart().addIgnores(CollectionUtil.newList("build", "release"));
				
		// Remove build marker
		buildMarker.remove();
		
		// Touches the configured release directory after the marker is removed.
		cElement.getReleaseDirectory().setLastModified(System.currentTimeMillis());
	}
	
	//--------------------------------------------------------------------------------------------
}
