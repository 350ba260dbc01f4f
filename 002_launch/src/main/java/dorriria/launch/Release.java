package dorriria.launch;

/**
 * Starts the release program: releases elements from their repositories.
 */
public class Release {
	public static void main(String[] args) throws Throwable {
		// The runner is named by a string, so a rename of that class must be made here too.
		LaunchUtil.launch("dorriria.core.run.ReleaseRunner", args);
	}
}
