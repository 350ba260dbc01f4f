package dorriria.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

/**
 * Builders and assemblers fetched from the stand-in public repository.
 */
public class PublicRepositoryTest {

    TestWorkspace ws;

    @Before
    public void setUp() throws Exception {
        ws = new TestWorkspace();
        ws.utilCoreAndApp();
    }

    static List<String> entries(File zip) throws Exception {
        List<String> r = new ArrayList<String>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                r.add(e.getName());
            }
        }
        return r;
    }

    static List<String> executed(String log) {
        List<String> r = new ArrayList<String>();
        Matcher m = Pattern.compile("- executing (.*) -").matcher(log);
        while (m.find()) {
            r.add(m.group(1).replaceAll(" +", " "));
        }
        return r;
    }

    @Test
    public void buildReleaseCompilesModulesInDependencyOrder() throws Exception {
        String log = ws.run("Workspace", "acme-core", "task=build_release");
        assertEquals(log, List.of("fetch artifacts module release/dorriria-build.java-0.7 []", "build release module project/acme-util-working []",
                "build release module project/acme-core-working []"), executed(log));
        assertTrue(ws.file("_dorriria/library/release/dorriria-build.java/0.7/release/default/main/java.classes.jar").isFile());
        assertTrue(entries(ws.file("acme-util/release/default/main/java.classes.jar")).contains("acme/util/Util.class"));
        assertTrue(entries(ws.file("acme-core/release/default/main/java.classes.jar")).contains("acme/core/Core.class"));

        log = ws.run("Workspace", "acme-core", "task=build_release");
        assertEquals(log, List.of(), executed(log));

        File util = ws.file("acme-util/src/main/java/acme/util/Util.java");
        util.setLastModified(System.currentTimeMillis() + 2000);
        log = ws.run("Workspace", "acme-core", "task=build_release");
        assertEquals(log, List.of("build release module project/acme-util-working []", "build release module project/acme-core-working []"), executed(log));
    }

    @Test
    public void aComponentZipsTheJarsOfItsModuleSelection() throws Exception {
        String log = ws.run("Workspace", "acme-app", "task=build_release");
        assertEquals(Set.of("acme-core/release/default/main/java.classes.jar", "acme-util/release/default/main/java.classes.jar"),
                new HashSet<String>(entries(ws.file("acme-app/release/acme-app-working.zip"))));
        assertTrue(log, log.contains("Zipped 2 file(s) into acme-app-working.zip"));
    }

    @Test
    public void eclipseSetupWritesTheJavaProjectAndClasspath() throws Exception {
        ws.run("Workspace", "acme-core", "task=eclipse_setup");
        String project = Files.readString(ws.file("acme-core/.project").toPath());
        assertTrue(project, project.contains("<nature>org.eclipse.jdt.core.javanature</nature>"));
        assertTrue(project, project.contains("<name>org.eclipse.jdt.core.javabuilder</name>"));
        String classpath = Files.readString(ws.file("acme-core/.classpath").toPath());
        assertTrue(classpath, classpath.contains("<classpathentry kind=\"src\" path=\"src/main/java\"/>"));
        assertTrue(classpath, classpath.contains("<classpathentry kind=\"src\" path=\"/acme-util\"/>"));

        ws.run("Workspace", "acme-core", "task=eclipse_unsetup");
        assertFalse(ws.file("acme-core/.project").exists());
        assertFalse(ws.file("acme-core/.classpath").exists());

        ws.run("Workspace", "acme-core", "task=build_release");
        ws.run("Workspace", "acme-core", "task=build_clean");
        assertFalse(ws.file("acme-core/build").exists());
        assertFalse(ws.file("acme-core/release").exists());
    }

    @Test
    public void buildersOutsideThePublicRepositoryAreProblems() throws Exception {
        ws.write("acme-util/meta/module-build.xml", "<dorriria-module-build dorriria-version='0.7'><builder source='dorriria' org='other' name='build.java' tag='0.7'/></dorriria-module-build>");
        String log = ws.run("Workspace", "acme-util", "task=build_release");
        assertTrue(log, log.contains("org must be 'dorriria', got 'other'"));

        ws.write("acme-util/meta/module-build.xml", "<dorriria-module-build dorriria-version='0.7'><builder source='dorriria' name='build.java' tag='9.9'/></dorriria-module-build>");
        log = ws.run("Workspace", "acme-util", "task=build_release");
        assertTrue(log, log.contains("!!! PROBLEM: ") && log.contains("Could not fetch meta for 'module    release/dorriria-build.java-9.9'"));
    }
}
