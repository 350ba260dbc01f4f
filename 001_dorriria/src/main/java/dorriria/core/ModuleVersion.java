/*
 * Version constants; the tag is set, while branch and revision are null.
 */
package dorriria.core;

public class ModuleVersion {
	public static final String TAG = "0.7-2";
	public static final String BRANCH = null;
	public static final String REVISION = null;
}
