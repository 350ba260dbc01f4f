package dorriria.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built-in repositories maven-public (ibiblio) and ivy-roundup (ivyroundup) through the maven
 * and ivy stand-ins, pointed at a served tree that holds org.example greet 1.0, which calls words
 * 1.0, in both layouts.
 */
public class LayoutRepositoryTest {

    static final String GREET_POM = "<project xmlns='http://maven.apache.org/POM/4.0.0'><dependencies>"
            + "<dependency><groupId>org.example</groupId><artifactId>words</artifactId><version>1.0</version></dependency>"
            + "<dependency><groupId>org.example</groupId><artifactId>tested</artifactId><version>1.0</version><scope>test</scope></dependency>"
            + "<dependency><groupId>org.example</groupId><artifactId>optional</artifactId><version>1.0</version><optional>true</optional></dependency>"
            + "<dependency><groupId>org.example</groupId><artifactId>managed</artifactId><version>${managed.version}</version></dependency>"
            + "</dependencies></project>";

    static File served;
    static HttpServer server;

    @BeforeClass
    public static void serveGreetAndWords() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        File words = jar("words", "package org.example.words; public class Words { public static String hello() { return \"hello\"; } }");
        File greet = jar("greet", "package org.example.greet; public class Greet { public static String greet(String who) { "
                + "return org.example.words.Words.hello() + \", \" + who; } }");
        copy(words, "maven/org/example/words/1.0/words-1.0.jar", "ivy/org.example/words/1.0/jars/words.jar");
        copy(greet, "maven/org/example/greet/1.0/greet-1.0.jar", "ivy/org.example/greet/1.0/jars/greet.jar");
        write("maven/org/example/words/1.0/words-1.0.pom", "<project/>");
        write("maven/org/example/greet/1.0/greet-1.0.pom", GREET_POM);
        write("ivy/org.example/words/1.0/ivys/ivy.xml", "<ivy-module version='2.0'/>");
        write("ivy/org.example/greet/1.0/ivys/ivy.xml",
                "<ivy-module version='2.0'><dependencies><dependency org='org.example' name='words' rev='1.0'/></dependencies></ivy-module>");
        server = RepositoryServer.start(served, 0);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Compiles the class of that name in package org.example.NAME against the jars so far. */
    static File jar(String name, String source) throws Exception {
        File dir = new File(served, "classes/" + name);
        File java = new File(dir, "org/example/" + name + "/" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + ".java");
        java.getParentFile().mkdirs();
        Files.writeString(java.toPath(), source);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", new File(served, "classes/words").getPath(), java.getPath()));
        File jar = new File(served, name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            String entry = dir.toPath().relativize(java.toPath()).toString().replace(".java", ".class");
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(new File(dir, entry).toPath()));
        }
        return jar;
    }

    static void copy(File jar, String... paths) throws Exception {
        for (String path : paths) {
            new File(served, path).getParentFile().mkdirs();
            Files.copy(jar.toPath(), new File(served, path).toPath());
        }
    }

    static void write(String path, String text) throws Exception {
        new File(served, path).getParentFile().mkdirs();
        Files.write(new File(served, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds acme-hello, which calls greet from the source given, with that repository pointed at
     * the served tree, and runs its jar with greet's and words' from the library.
     */
    static String buildAndRun(TestWorkspace ws, String source, String repository) throws Exception {
        ws.javaModule("acme-hello", "<dependency source='" + source + "' org='org.example' name='greet' tag='1.0'/>", "acme.hello.Hello",
                "package acme.hello; public class Hello { public static void main(String[] a) { System.out.println(org.example.greet.Greet.greet(\"world\")); } }");
        String log = ws.run("Workspace", "acme-hello", "task=build_release",
                ws.publicRepository() + "," + repository + "http://localhost:" + server.getAddress().getPort() + "/" + repository.split("\\|")[1] + "/");
        String library = "_dorriria/library/release/org.example-%s/1.0/release/default/main/java.classes.jar";
        return log + ws.exec(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                String.join(File.pathSeparator, "acme-hello/release/default/main/java.classes.jar", String.format(library, "greet"), String.format(library, "words")),
                "acme.hello.Hello");
    }

    @Test
    public void mavenPublicServesAModuleWithThePomsDependencies() throws Exception {
        TestWorkspace ws = new TestWorkspace();
        String out = buildAndRun(ws, "ibiblio", "maven-public|maven|");
        assertTrue(out, out.contains("*using repository provider 'maven'"));
        assertTrue(out, out.endsWith("hello, world\n"));

        String log = ws.run("Workspace", "acme-hello", "task=build_release");
        assertTrue(log, log.contains("The repository named://maven-public has no location here"));
    }

    @Test
    public void ivyRoundupServesAModuleWithTheIvyDependencies() throws Exception {
        String out = buildAndRun(new TestWorkspace(), "ivyroundup", "ivy-roundup|ivy|");
        assertTrue(out, out.contains("*using repository provider 'ivy'"));
        assertTrue(out, out.endsWith("hello, world\n"));
    }
}
