/*
 * Runs one task on a single workspace project. run reads the command-line options, prints any
 * errors and exits with code 1, then logs the option values and starts the runner. go locates the
 * project directory, resolves it as a working-copy element inside the top context, selects the
 * part for the given configurations, and runs the task on that part. By default the task is
 * eclipse_setup, on the project named after the current directory.
 */
package dorriria.core.run;

import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkspaceRunner extends DorriRiaRunner {

    /**
     * Unlike the release runner, option errors are printed one per line and end the JVM with exit
     * code 1 instead of throwing.
     */
    public static void run(ClassLoader apiClassLoader, String[] args) throws Exception {

        if (OptionsUtil.isPrintOptions(args)) {

            System.err.println(OptionsUtil.formatOptions(Options.class));

        } else {

            System.err.println("Pass argument ? to print out options");

            Options optionsObj = new Options();

            OptionsBuilder optionsBuilder = new OptionsBuilder(optionsObj);

            Map<String, String> optionsMap = OptionsUtil.read(args);
            optionsBuilder.merge(optionsMap);

            List<String> errors = optionsBuilder.check();

            /* sanity check */
            if (!optionsObj.home.exists()) {

                errors.add("_dorriria directory does not exist: " + optionsObj.home);
            }

            if (errors.size() > 0) {

                for (String e : errors) {
                    System.err.println(e);
                }
                System.exit(1);
            }

            WorkspaceRunner doWorkspace = new WorkspaceRunner(apiClassLoader, optionsObj);
            doWorkspace.formatOptionValues(optionsBuilder.getSetOptions());
            doWorkspace.run();
        }
    }

    @DisplayOrder({ "task", "confs", "project", "" })
    public static class Options extends DorriRia.Options {

        // Task run when none is given on the command line.
        public Task task = Task.eclipse_setup;

        /**
         * Configuration(s)
         */
        public String confs = "";

        // Evaluated when Options is constructed, so the default project is the name of the
        // canonical current directory.
        public String project = FileUtil.canonicalFile(new File(".")).getName();
    }

    final Options options;

    public WorkspaceRunner(ClassLoader apiClassLoader, Options options) {
        super(apiClassLoader, options);
        this.options = options;
    }

    private void formatOptionValues(final Set<String> set) {
        log("////////////////////////////////////////////////////////////");
        log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {

            public boolean accept(String f) {

                Object v = OptionsUtil.getValue(options, f);

                if ("noSkipping".equals(f) || "verbose".equals(f) || "debug".equals(f))
                    return v == Boolean.TRUE;

                if ("home".equals(f))
                    return options.debug;

                return set.contains(f);
            }
        }));
        log("////////////////////////////////////////////////////////////");
        log("");
    }

    @Override
    public void go() throws Exception {
        Task task = options.task;

        File projectDir = FileUtil.canonicalFile(dorriria.getProjectInWorkspace(options.project));

        // A project that cannot be resolved to a canonical directory is reported by name as a
        // problem.
        if (projectDir == null) {
            throw DorriRiaException.newProblem("No such project: " + options.project);
        }

        Element element = resolveFirst(projectDir);

        // confs defaults to "", which parseConfSet turns into the set used to pick the element's
        // part.
        ConfSet confSet = DorriRiaUtil.parseConfSet(options.confs);

        go(element.getCPart(confSet), task);
    }

    /**
     * The project is resolved as a working-copy key inside the top dorriria context. A directory
     * that is not an dorriria project ends the process with exit code 1.
     */
    private Element resolveFirst(File projectDir) throws DorriRiaException {

        // Resolution runs inside the top dorriria context, which is ended in finally. If
        // System.exit runs first, the finally block does not run.
        DorriRiaContext.start(dorriria.context);
        try {
            EKey elementKey = EKey.newWorkingKey(null, projectDir);

            Element r = dorriria.resolveWorkspaceElement(elementKey);

            if (r == null) {
                log("Not an dorriria project.");
                System.exit(1);
            }

            return r;

        } finally {
            DorriRiaContext.end();
        }

    }
}
