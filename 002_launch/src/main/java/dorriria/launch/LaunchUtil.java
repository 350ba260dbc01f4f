package dorriria.launch;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class LaunchUtil {

	public static final String PROP_CORE_PATH = "dorriria.core.path";

	public static ClassLoader getClassLoader() {
		String path = System.getProperty(PROP_CORE_PATH);
		if (path == null) {
			throw new Error("System property '" + PROP_CORE_PATH + "' not set!");
		}
		try {
			// Entries may be separated by newline, colon or semicolon, so "a.jar:b.jar" gives two
			// URLs; the colon of a drive letter, as in C:\lib\a.jar, separates nothing.
			String[] ps = path.split("[\n;]|(?<!(^|[\n:;])[A-Za-z]):");
			URL[] urls = new URL[ps.length];
			for (int i = 0; i < ps.length; i++) {
				urls[i] = new File(ps[i]).toURI().toURL();
			}
			return new URLClassLoader(urls);
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	public static void launch(String runnerClass, String[] args) throws Throwable {
		ClassLoader cl = getClassLoader();
		@SuppressWarnings("rawtypes")
		Class runner = cl.loadClass(runnerClass);
		@SuppressWarnings("unchecked")
		Method m = runner.getMethod("run", ClassLoader.class, String[].class);
		try {
			// Passes the parent of the new loader, not the loader itself, so the runner sees only
			// the launcher's own classes. run must be static, since the target is null.
			m.invoke(null, cl.getParent(), args);
		} catch (InvocationTargetException e) {
			// Rethrows what run itself threw instead of the reflection wrapper.
			throw e.getCause();
		}
	}

}
