/*
 * Runs the workspace program end to end, one scenario per test. Before each test, setUp makes a
 * fresh temporary workspace that holds a _dorriria home and a module project acme-core. The run
 * helper passes the home, the workspace and a project as the first three options, then adds the
 * test's own options. It captures what the program prints to standard output. Each test then
 * checks the printed log lines and the files written or removed under the workspace. The write,
 * module and component helpers create the meta XML files that a project needs before it is run.
 */
package dorriria.core.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorriria.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The workspace program's jobs, in a workspace made in a temporary directory.
 */
public class WorkspaceRunnerTest {

    /**
     * The canonical temporary workspace, made anew by setUp for each test; every project path the
     * tests build is resolved under it.
     */
    File ws;

    static void write(File f, String s) throws Exception {
        // Parent folders are made first because a new workspace has no project or meta folders
        // yet.
        f.getParentFile().mkdirs();
        IOUtil.stringToFile(s, f);
    }

    /** A module project org-name whose module.xml holds the given body. */
    void module(String project, String body, String builders) throws Exception {
        // The body is wrapped in a dorriria-module root at version 0.7; an empty builders string,
        // as setUp passes, gives a module-build.xml with no builders.
        write(new File(ws, project + "/meta/module.xml"), "<dorriria-module dorriria-version='0.7'>" + body + "</dorriria-module>");
        write(new File(ws, project + "/meta/module-build.xml"), "<dorriria-module-build dorriria-version='0.7'>" + builders + "</dorriria-module-build>");
    }

    @Before
    public void setUp() throws Exception {
        // getCanonicalFile gives the workspace path with no symbolic links or relative parts.
        ws = Files.createTempDirectory("ws").toFile().getCanonicalFile();
        // This folder is the home that run passes as its first option.
        new File(ws, "_dorriria").mkdirs();
        // The dev configuration has the aliases debug and trace, which the eclipse_setup test
        // expects to see expanded in the log.
        module("acme-core", "<configurations><configuration name='debug'/><configuration name='dev' aliases='debug,trace'/></configurations>", "");
    }

    /** Runs the workspace program on a project and gives what it printed. */
    String run(String project, String... args) throws Exception {
        // The three fixed options come before the caller's. For example, run("acme-core",
        // "task=build_release") gives four arguments: home=..., workspaces=..., project=acme-core,
        // task=build_release.
        String[] all = new String[args.length + 3];
        all[0] = "home=" + new File(ws, "_dorriria");
        all[1] = "workspaces=" + ws;
        all[2] = "project=" + project;
        System.arraycopy(args, 0, all, 3, args.length);
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The print stream flushes automatically, so everything printed ends up in the byte buffer
        // before it is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            WorkspaceRunner.run(getClass().getClassLoader(), all);
        } finally {
            // Standard output is restored in finally, so a run that throws doesn't leave later
            // tests printing into this buffer.
            System.setOut(out);
        }
        // The bytes are decoded with the platform's default charset.
        return bytes.toString();
    }

    @Test
    public void buildReleaseBuildsOnceThenSkips() throws Exception {
        // On the first build in a fresh workspace the log must show all three phases and an
        // executing line.
        String log = run("acme-core", "task=build_release");
        assertTrue(log, log.contains("Resolve And Configure") && log.contains("Plan Task List") && log.contains("Execute Plan"));
        assertTrue(log, log.contains("- executing build release"));
        File core = new File(ws, "acme-core");
        assertTrue(new File(core, "release/module.xml").isFile());
        assertTrue(new File(core, "release/default").isDirectory());
        // A second build with nothing changed must print a skipping line instead of building
        // again.
        log = run("acme-core", "task=build_release");
        assertTrue(log, log.contains("- skipping  build release"));

        // build_clean must remove both the build and the release folders that the build made.
        run("acme-core", "task=build_clean");
        assertFalse(new File(core, "build").exists());
        assertFalse(new File(core, "release").exists());
    }

    @Test
    public void eclipseSetupWritesTheProjectWithTheAliasedConfigurations() throws Exception {
        // Asking for dev shows [debug,trace] in the log, so the alias set is what gets set up,
        // while .configuration records the requested set ["dev"].
        String log = run("acme-core", "task=eclipse_setup", "confs=dev");
        assertTrue(log, log.contains("- executing eclipse setup    module    project/acme-core-working [debug,trace]"));
        File dotProject = new File(ws, "acme-core/.project");
        assertTrue(IOUtil.fileToString(dotProject).contains("<name>acme-core</name>"));
        assertEquals("[\"dev\"]", IOUtil.fileToString(new File(ws, "acme-core/.configuration")));

        // eclipse_unsetup must delete the .project that eclipse_setup wrote.
        run("acme-core", "task=eclipse_unsetup");
        assertFalse(dotProject.exists());
    }

    @Test
    public void problemsAreReported() throws Exception {
        // An unknown project must come back as a printed PROBLEM line; if run threw instead, the
        // test would fail.
        assertTrue(run("nosuch").contains("!!! PROBLEM: No such project: nosuch"));
        // A conf set with an empty item between its commas is rejected.
        String log = run("acme-core", "task=build_release", "confs=a,,b");
        assertTrue(log, log.contains("!!! PROBLEM: Invalid conf set 'a,,b'"));
    }

    void component(String project, String assembly) throws Exception {
        // Every component made here releases a .zip. Its assembly has one release, main, and one
        // result, main, which wraps the given assembly text.
        write(new File(ws, project + "/meta/component.xml"), "<dorriria-component dorriria-version='0.7'><release suffix='.zip'/></dorriria-component>");
        write(new File(ws, project + "/meta/component-assembly.xml"), "<dorriria-component-assembly dorriria-version='0.7'>"
                + "<assembly release='main'><assembly-result name='main'>" + assembly + "</assembly-result></assembly></dorriria-component-assembly>");
    }

    @Test
    public void aModuleSelectionTakesEachOfItsArtifactTypes() throws Exception {
        // acme-core is released first, so that a fake java.source.zip can be placed among its
        // release artifacts.
        run("acme-core", "task=build_release");
        write(new File(ws, "acme-core/release/default/main/java.source.zip"), "source");
        // The selection names two artifact types, separated by a comma and a space; the local name
        // core resolves to the acme-core project.
        component("acme-app", "<module-selection artifact-type='java.classes.jar, java.source.zip'><include source='local' name='core'/></module-selection>");
        String log = run("acme-app", "task=build_release");
        // acme-core was already built, so building the app only skips it.
        assertTrue(log, log.contains("- skipping  build release    module    project/acme-core-working"));
        // The release file must hold exactly the text written into java.source.zip.
        assertEquals("source", IOUtil.fileToString(new File(ws, "acme-app/release/acme-app-working.zip")));
    }

    @Test
    public void unnamedInputsOfAnAssemblerMustNotRepeat() throws Exception {
        String input = "<input><module-selection artifact-type='java.classes.jar'><include source='local' name='core'/></module-selection></input>";
        // The same input appears twice with no name attribute, so both count as anonymous and
        // clash.
        component("acme-app", "<assembler source='dorriria' name='zip' tag='0.7'>" + input + input + "</assembler>");
        String log = run("acme-app", "task=build_release");
        assertTrue(log, log.contains("Multiple inputs must have distinct names: anonymous"));
    }

    @Test
    public void debugListsTheRuntimePath() throws Exception {
        // Even in a fresh workspace, debug=true must print the runtime path and still execute the
        // build.
        String log = run("acme-core", "task=build_release", "debug=true");
        assertTrue(log, log.contains("dorriria runtime path: "));
        assertTrue(log, log.contains("- executing build release"));
    }
}
