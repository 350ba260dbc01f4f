package dorriria.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * Source repositories through the svn stand-in: acme-util, acme-core and the component acme-app
 * committed under trunk/ of one repository, each checked out into the workspace with _dorriria.
 */
public class SvnTest {

    TestWorkspace ws;
    String repo;

    @Before
    public void setUp() throws Exception {
        ws = new TestWorkspace();
        ws.utilCoreAndApp();
        for (String seed : new String[] { "version", "build.xml" }) {
            ws.write("_dorriria/seed/" + seed, Files.readString(new File(TestWorkspace.CHECKOUT, "001_dorriria/seed/" + seed).toPath()));
        }
        repo = newRepository("repo", "acme-util", "acme-core", "acme-app", "_dorriria");
        for (String p : new String[] { "acme-util", "acme-core", "acme-app", "_dorriria" }) {
            ws.exec("svn", "checkout", "-q", repo + "/trunk/" + p, p);
        }
    }

    /** A repository holding the projects under trunk/; their directories are moved away. */
    String newRepository(String name, String... projects) throws Exception {
        String url = "file://" + new File(ws.dir, "svn/" + name).getPath();
        new File(ws.dir, "svn").mkdirs();
        ws.exec("svnadmin", "create", "svn/" + name);
        ws.exec("svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/tags");
        for (String p : projects) {
            ws.exec("svn", "import", "-q", "-m", "import", p, url + "/trunk/" + p);
            ws.exec("mv", p, "svn/" + name + "-" + p);
        }
        return url;
    }

    static String head(String log) {
        Matcher m = Pattern.compile("head -> (\\d+)").matcher(log);
        assertTrue(log, m.find());
        return m.group(1);
    }

    @Test
    public void aWorkspaceBuildInstallsTheSvnProviderAndIgnoresItsOutput() throws Exception {
        String log = ws.run("Workspace", "acme-core", "task=build_release", "verbose=true");
        assertTrue(log, log.contains("*using repository provider 'svn'"));
        assertTrue(log, log.contains("Installing dorriria-repo.svn"));
        assertTrue(log, log.contains("- executing build release    module    project/acme-core-working"));
        String ignores = ws.exec("svn", "propget", "svn:ignore", "acme-core");
        assertTrue(ignores, ignores.contains("build") && ignores.contains("release"));
    }

    @Test
    public void aReleaseBuildsFromThePinnedHeadOrATag() throws Exception {
        String log = ws.run("Release", "acme-app", "org=acme", "name=app", "output-library=" + ws.file("L"), "output-directory=" + ws.file("D"));
        String head = head(log);
        assertTrue(ws.file("_dorriria/library/project/acme-core/trunk/" + head + "/project/src/main/java/acme/core/Core.java").isFile());
        assertTrue(log, ws.file("L/acme-app/trunk/" + head + "/meta/component.xml").isFile());
        assertTrue(ws.file("L/acme-app/trunk/" + head + "/release/acme-app-rev_" + head + ".zip").isFile());
        assertTrue(ws.file("D/acme-app-rev_" + head + ".zip").isFile());
        log = ws.run("Release", "acme-core", "org=acme", "name=core", "confs=debug", "output-library=" + ws.file("L"));
        assertTrue(log, ws.file("L/acme-core/trunk/" + head(log) + "/release/debug").isDirectory());

        ws.exec("svn", "copy", "-q", "-m", "tag", repo + "/trunk", repo + "/tags/1.0");
        log = ws.run("Release", "acme-app", "org=acme", "name=app", "tag=1.0", "output-directory=" + ws.file("D"));
        assertTrue(log, log.contains("- executing build release    module    project/acme-core-1.0"));
        assertTrue(log, ws.file("D/acme-app-1.0.zip").isFile());
    }

    @Test
    public void aSourceReleaseZipsTheLibraryAndTheSeed() throws Exception {
        String log = ws.run("Release", "acme-app", "org=acme", "name=app", "source=true", "output-directory=" + ws.file("D"));
        String name = "acme-app-rev_" + head(log) + ".zip";
        List<String> entries = PublicRepositoryTest.entries(ws.file("D/" + name + "-source.zip"));
        assertTrue(entries.toString(), entries.contains(name + "/_dorriria/seed/version"));
        assertTrue(entries.toString(), entries.contains(name + "/_dorriria/seed/build.xml"));
        assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.matches(".*/_dorriria/library/dorriria/acme-core/trunk/\\d+/project/src/main/java/acme/core/Core.java")));
        assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.matches(".*/_dorriria/library/dorriria/acme-util/trunk/\\d+/meta/module.xml")));
    }

    @Test
    public void anOptionsFileSelectsFromItsRepositories() throws Exception {
        File options = ws.write("options.xml", "<dorriria-release-options><option name='output-library'>" + ws.file("L") + "</option>"
                + "<repository name='main' type='svn' url='" + repo + "'/>"
                + "<select source='main' org='acme'><select name='util'/><select name='core'/></select></dorriria-release-options>");
        String log = ws.run("Release", "acme-app", "options-file=" + options);
        String head = head(log);
        assertTrue(log, ws.file("L/acme-util/trunk/" + head + "/meta/module.xml").isFile());
        assertTrue(log, ws.file("L/acme-core/trunk/" + head + "/meta/module.xml").isFile());
    }

    @Test
    public void upstreamRevisionsArePinnedInTheRevisionsFile() throws Exception {
        ws.javaModule("acme-lib", "", "acme.lib.Lib", "package acme.lib; public class Lib { }");
        String up = newRepository("up", "acme-lib");
        ws.write("acme-core/meta/module.xml", "<dorriria-module dorriria-version='0.7'><repositories><repository name='up' type='svn' url='" + up
                + "'/></repositories><dependencies><dependency source='local' name='util'/><dependency source='up' name='lib'/></dependencies></dorriria-module>");
        File revisions = ws.file("acme-core/meta/module.revisions");

        String log = ws.run("Workspace", "acme-core", "task=fetch_source");
        assertTrue(log, log.contains("- executing fetch source     module    project/acme-lib-rev_2"));
        assertTrue(ws.file("_dorriria/library/project/acme-lib/trunk/2/project/src/main/java/acme/lib/Lib.java").isFile());
        assertEquals("{\"" + up.replace("/", "\\/") + "\":\"2\"}", Files.readString(revisions.toPath()));

        ws.exec("svn", "checkout", "-q", up + "/trunk/acme-lib", "acme-lib");
        ws.run("Workspace", "acme-core", "task=fetch_source");
        assertEquals("{\"" + up.replace("/", "\\/") + "\":\"workspace\"}", Files.readString(revisions.toPath()));
        ws.exec("rm", "-rf", "acme-lib");
        ws.run("Workspace", "acme-core", "task=fetch_source");
        assertEquals("{\"" + up.replace("/", "\\/") + "\":\"workspace\"}", Files.readString(revisions.toPath()));
        revisions.delete();
        ws.run("Workspace", "acme-core", "task=fetch_source");

        ws.exec("svn", "add", "-q", "acme-core/meta/module.revisions");
        ws.exec("svn", "commit", "-q", "-m", "pin", "acme-core", "acme-core/meta");
        ws.exec("svn", "checkout", "-q", up + "/trunk/acme-lib", "svn/lib-wc");
        ws.write("svn/lib-wc/src/main/java/acme/lib/Lib.java", "package acme.lib; public class Lib { int newer; }");
        ws.exec("svn", "commit", "-q", "-m", "newer", "svn/lib-wc");
        log = ws.run("Release", "acme-core", "org=acme", "name=core");
        assertTrue(log, log.contains("build release    module    project/acme-lib-rev_2"));
        assertFalse(log, log.contains("acme-lib-rev_3"));
    }

    @Test
    public void aReleaseOfANameInNoRepositoryIsAProblem() throws Exception {
        String log = ws.run("Release", "acme-app", "org=acme", "name=nosuch");
        assertTrue(log, log.contains("!!! PROBLEM: Could not fetch meta for"));
        assertFalse(log, log.contains("Exception"));
        ws.javaModule("acme-extra", "", "acme.extra.Extra", "package acme.extra; public class Extra { }");
        log = ws.run("Release", "acme-extra", "org=acme", "name=extra");
        assertTrue(log, log.contains("[workspace]/acme-extra exists, but not linked to a repository"));
        assertTrue(log, log.contains("!!! PROBLEM: Could not fetch meta for"));
        assertFalse(log, log.contains("Exception"));
    }
}
