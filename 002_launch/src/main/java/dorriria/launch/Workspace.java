package dorriria.launch;

/**
 * Starts the workspace program: builds and sets up the projects of a workspace.
 */
public class Workspace {
	public static void main(String[] args) throws Throwable {
		// The runner is named by a string, so a rename of that class must be made here too.
		LaunchUtil.launch("dorriria.core.run.WorkspaceRunner", args);
	}
}
