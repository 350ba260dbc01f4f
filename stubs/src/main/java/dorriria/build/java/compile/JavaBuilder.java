package dorriria.build.java.compile;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Stand-in for the Java builder plug-in (dorriria build.java), which can't be had here. In build
 * mode it compiles the module's Java sources with javax.tools, against the java.classes.jar
 * artifacts of its dependencies and its checked-in jars, into the java.classes output that the
 * core exports as java.classes.jar. Its eclipse nature writes .classpath.
 */
public class JavaBuilder extends AbstractBuilder implements IEclipseNature {

    private static final Scope[] SCOPES = { Scope.MAIN, Scope.POKE, Scope.TEST };

    @Override
    public void build(IBuilderArgument arg) throws BuildPluginException {
        if (!arg.isBuild()) {
            return;
        }
        List<File> sources = new ArrayList<File>();
        for (File dir : arg.getInputDirs("java")) {
            collectSources(dir, sources);
        }
        if (sources.isEmpty()) {
            return;
        }
        IModuleBuildProject project = arg.getModuleBuildProject();
        Set<File> classPath = new LinkedHashSet<File>(project.getCheckedInArtifacts(arg.getScope()));
        addJars(project.getDependencies(arg.getScope()), arg.getScope(), classPath);
        File out = arg.getOutputDir("java.classes");
        out.mkdirs();

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StringWriter messages = new StringWriter();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            List<String> options = new ArrayList<String>(Arrays.asList("-d", out.getPath(), "-proc:none", "-encoding", "UTF-8"));
            if (!classPath.isEmpty()) {
                options.add("-cp");
                options.add(join(classPath, File.pathSeparator));
            }
            boolean ok = compiler.getTask(messages, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) {
                throw new BuildPluginException("Compilation failed:\n" + messages);
            }
        } catch (IOException e) {
            throw new BuildPluginException("Compilation failed", e);
        }
        arg.getLogger().log("Compiled " + sources.size() + " source file(s) into " + out);
    }

    private static void collectSources(File f, List<File> sources) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                collectSources(c, sources);
            }
        } else if (f.getName().endsWith(".java")) {
            sources.add(f);
        }
    }

    /** The jars of the releases and of their dependencies. */
    private static void addJars(Collection<IModuleRelease> releases, Scope scope, Set<File> jars) {
        for (IModuleRelease r : releases) {
            jars.addAll(r.getArtifacts(Scope.MAIN, "java.classes.jar"));
            addJars(r.getDependencies(scope), scope, jars);
        }
    }

    private static String join(Collection<?> items, String separator) {
        StringBuilder r = new StringBuilder();
        for (Object o : items) {
            r.append(r.length() == 0 ? "" : separator).append(o);
        }
        return r.toString();
    }

    /**
     * Writes .classpath: the existing source folders, the jars of library dependencies and checked
     * in, and the workspace dependencies as projects; adds the Java nature and builder.
     */
    public void generateEclipseProjectSettings(IGenConfArgument arg) throws BuildPluginException {
        IModuleWorkspaceProject project = arg.getModuleWorkspaceProject();
        StringBuilder cp = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
        for (Scope s : SCOPES) {
            if (project.getSrcDirectory(s, "java").isDirectory()) {
                entry(cp, "src", project.getSrcPath(false, s, "java"));
            }
        }
        Set<File> jars = new LinkedHashSet<File>(project.getCheckedInArtifacts(Scope.TEST));
        for (IModuleRelease r : project.getLibraryDependencies()) {
            jars.addAll(r.getArtifacts(Scope.MAIN, "java.classes.jar"));
        }
        for (File jar : jars) {
            entry(cp, "lib", jar.getPath());
        }
        for (IModuleWorkspaceProject w : project.getWorkspaceDependencies()) {
            IElementKey key = w.getKey();
            entry(cp, "src", "/" + key.getOrg() + "-" + key.getName());
        }
        entry(cp, "con", "org.eclipse.jdt.launching.JRE_CONTAINER");
        entry(cp, "output", "bin");
        cp.append("</classpath>\n");

        // The project directory holds the main source folder at its relative path.
        String srcPath = project.getSrcPath(false, Scope.MAIN, "java");
        File dir = project.getSrcDirectory(Scope.MAIN, "java");
        for (String segment : srcPath.split("/")) {
            dir = dir.getParentFile();
        }
        try {
            Files.write(new File(dir, ".classpath").toPath(), cp.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new BuildPluginException("Unable to write .classpath", e);
        }
        project.addNature("org.eclipse.jdt.core.javanature");
        project.addBuildCommand("org.eclipse.jdt.core.javabuilder");
    }

    private static void entry(StringBuilder cp, String kind, String path) {
        cp.append("\t<classpathentry kind=\"").append(kind).append("\" path=\"").append(path).append("\"/>\n");
    }
}
