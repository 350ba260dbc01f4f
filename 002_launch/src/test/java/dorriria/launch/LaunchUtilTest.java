/*
 * Checks that the core-path property is split at ';', newline and ':' into four class-loader URLs,
 * while the colon after a Windows drive letter such as C: is not a separator.
 */
package dorriria.launch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class LaunchUtilTest {

    @Test
    public void theCorePathIsSplitAtItsSeparatorsButNotAtADriveLetter() throws Exception {
        System.setProperty(LaunchUtil.PROP_CORE_PATH, "C:\\lib\\a.jar;C:\\lib\\b.jar\n/lib/c.jar:/lib/d.jar");
        URL[] urls = ((URLClassLoader) LaunchUtil.getClassLoader()).getURLs();
        assertEquals(4, urls.length);
        assertEquals(new File("C:\\lib\\a.jar").toURI().toURL(), urls[0]);
        assertEquals(new File("/lib/d.jar").toURI().toURL(), urls[3]);
    }
}
