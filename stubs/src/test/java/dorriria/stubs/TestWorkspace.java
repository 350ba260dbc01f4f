package dorriria.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A workspace in a temporary directory, and the programs started in it as the README starts them,
 * with "public" pointed at a stand-in repository server on a free port of this machine.
 */
class TestWorkspace {

    static final File CHECKOUT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();

    static HttpServer server;

    final File dir;

    TestWorkspace() throws Exception {
        if (server == null) {
            server = RepositoryServer.start(new File(CHECKOUT, "stubs/target/repository"), 0);
        }
        dir = Files.createTempDirectory("ws").toFile().getCanonicalFile();
        new File(dir, "_dorriria").mkdirs();
    }

    String publicRepository() {
        return "override-repositories=public|http|http://localhost:" + server.getAddress().getPort() + "/";
    }

    File write(String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A module project built by build.java, with the given dependencies, and one class. */
    void javaModule(String project, String dependencies, String className, String source) throws Exception {
        write(project + "/meta/module.xml", "<dorriria-module dorriria-version='0.7'><dependencies>" + dependencies + "</dependencies></dorriria-module>");
        write(project + "/meta/module-build.xml", "<dorriria-module-build dorriria-version='0.7'><builder source='dorriria' name='build.java' tag='0.7'/></dorriria-module-build>");
        write(project + "/src/main/java/" + className.replace('.', '/') + ".java", source);
    }

    /**
     * Modules acme-util and acme-core (depending on acme-util), and a component acme-app that zips
     * acme-core's jars with its dependencies'.
     */
    void utilCoreAndApp() throws Exception {
        javaModule("acme-util", "", "acme.util.Util", "package acme.util; public class Util { public static int one() { return 1; } }");
        javaModule("acme-core", "<dependency source='local' name='util'/>", "acme.core.Core",
                "package acme.core; public class Core { public static int two() { return acme.util.Util.one() + 1; } }");
        write("acme-app/meta/component.xml", "<dorriria-component dorriria-version='0.7'><release suffix='.zip'/></dorriria-component>");
        write("acme-app/meta/component-assembly.xml", "<dorriria-component-assembly dorriria-version='0.7'><assembly release='main'>"
                + "<assembly-result name='main'><assembler source='dorriria' name='assemble.zip' tag='0.7'><input>"
                + "<module-selection artifact-type='java.classes.jar'><include source='local' name='core'/></module-selection>"
                + "</input></assembler></assembly-result></assembly></dorriria-component-assembly>");
    }

    /** Starts program (Workspace or Release) in the project directory; gives what it printed. */
    String run(String program, String project, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File(CHECKOUT, "000_api/target/dorriria-api-0.7.jar") + File.pathSeparator
                        + new File(CHECKOUT, "002_launch/target/dorriria-launch-0.7.jar"),
                "-Ddorriria.core.path=" + corePath(), "dorriria.launch." + program, publicRepository()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(new File(dir, project)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(5, TimeUnit.MINUTES);
        return out;
    }

    private static String corePath() {
        StringBuilder r = new StringBuilder();
        for (File jar : new File(CHECKOUT, "001_dorriria/target/lib").listFiles()) {
            r.append(r.length() == 0 ? "" : "\n").append(jar);
        }
        return r.toString();
    }

    /** Runs a command in the workspace directory; fails on a non-zero exit. */
    String exec(String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new AssertionError(String.join(" ", command) + ":\n" + out);
        }
        return out;
    }

    File file(String path) {
        return new File(dir, path);
    }
}
