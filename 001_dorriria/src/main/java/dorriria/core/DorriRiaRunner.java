/*
 * Drives a build for a frontend: a subclass implements go(), and run() wraps it with class-path
 * logging in debug mode and reporting of DorriRiaException. go(CElement, Task) creates a module or
 * component BuildPlan, giving it this runner, and then runs three phases in order. First the plan
 * is resolved and configured with the task's scopes, then the shared ActionQueue is filled and
 * deduplicated, and finally each queued action is executed.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For use by dorriria frontends to setup eclipse project, perform builds, etc
 *
 */
public abstract class DorriRiaRunner
{
    protected final DorriRia dorriria;
    protected final ILogger logger;
    /**
     * Created once per runner with the DorriRia verbosity; resolveAndConfigure records the main plan
     * on it.
     */
    final BuildResolutionReport report;
    public final ActionQueue queue = new ActionQueue();

    /**
     * Insertion-ordered, so the debug listing after resolution shows plans in the order they were
     * added; this class only reads it.
     */
    final Map<Object, BuildPlan> buildPlans = new LinkedHashMap<>();

    public DorriRiaRunner(DorriRia dorriria)
    {
        this.dorriria = dorriria;
        this.logger = dorriria.logger;
        this.report = BuildResolutionReport.newReport(dorriria.isVerbose());
    }

    public DorriRiaRunner(ClassLoader apiClassLoader, DorriRia.Options options)
    {
        this(new DorriRia(apiClassLoader, options));
    }

    abstract public void go() throws Exception;

    /**
     * Lets callers log conditionally, such as on a verbosity flag, without an if at each call
     * site.
     */
    protected void log(String msg, boolean cond)
    {
        if (cond)
            log(msg);
    }

    protected void log(String msg)
    {
        logger.log(msg);
    }

    protected void log(Throwable t)
    {
        logger.log(t);
    }

    /**
     * In debug mode the class path of the JVM is listed.
     */
    public void run() throws Exception
    {
        if (dorriria.isDEBUG())
        {
            // The class path is split on the platform path separator, giving one logged entry per
            // line.
            String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
            logger.log("dorriria runtime path: ");
            for (int i = 0; i < paths.length; i++)
            {
                logger.log("    " + paths[i]);
            }
        }

        try
        {
            go();
        } catch (DorriRiaException e)
        {
            // Only DorriRiaException is caught and logged; other exceptions propagate, but the
            // logger is primed in every case.
            log("");
            log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // Debug mode logs the whole throwable. Otherwise it logs the message and version code,
            // plus the unknown cause when getUnknownCause returns one.
            if (dorriria.isDEBUG())
            {
                log(e);
            } else
            {
                log("!!! PROBLEM: " + e.getMessage());
                log("!!! (" + versionCode() + ")");
                Throwable t = DorriRiaException.getUnknownCause(e);
                if (t != null)
                {
                    log(t);
                }
            }
        } finally
        {
            logger.prime();
        }
    }

    /**
     * Prefers the tag. Otherwise it gives branch/revision, or just the revision when there is no
     * branch; for example, branch x and revision 12 give x/12.
     */
    private static String versionCode()
    {
        // The tag is set in this build, so it is returned and the branch/revision lines do not run.
        if (ModuleVersion.TAG != null)
            return ModuleVersion.TAG;
        String r = "";
        if (ModuleVersion.BRANCH != null)
            r = ModuleVersion.BRANCH + "/";
        return r + ModuleVersion.REVISION;
    }

    public void go(CElement cElement, Task task) throws Exception
    {
        go(newBuildPlan(cElement), task);
    }

    public void go(BuildPlan mainPlan, Task task) throws Exception
    {
        // resolve and configure
        log("");
        log("");
        log("////////////////////////////////////");
        log("////// Resolve And Configure ///////");
        log("");
        // Action planning depends on a resolved and configured plan, so the phase order must stay
        // as it is.
        resolveAndConfigure(mainPlan, task.getScope(), task.getBuilderScope());

        // build list of tasks
        log("");
        log("");
        log("////////////////////////////");
        log("////// Plan Task List //////");
        log("");
        buildActionList(mainPlan, task);

        // perform tasks
        log("");
        log("");
        log("//////////////////////////");
        log("////// Execute Plan //////");
        log("");
        run(queue);
    }

    protected void resolveAndConfigure(BuildPlan mainPlan, Scope scope,
            Scope builderScope) throws Exception
    {
        // The report gets the main plan before resolution runs.
        report.setMainPlan(mainPlan);

        mainPlan.resolveAndConfigure(scope, builderScope);
        if (dorriria.isDEBUG())
        {
            log("Build Plans");
            for (Object k : buildPlans.keySet())
            {
                log("" + k);
            }
        }
    }

    protected BuildPlan newBuildPlan(CElement cElement) throws DorriRiaException
    {
        // Only module and component keys have plans; any other type ends in an Error.
        switch (cElement.element.key.type)
        {
        case module:
            return new ModuleBuildPlan(this, cElement);
        case component:
            return new ComponentBuildPlan(this, cElement);
        }
        throw new Error("!");
    }

    private void buildActionList(BuildPlan mainPlan, Task task)
            throws Exception
    {
        mainPlan.buildActionList(queue, task);
        // Duplicates are removed before the listing below and before execution, so both see the
        // reduced queue.
        queue.removeDuplicates();
        for (Action a : queue)
        {
            log("queued "
                    + StringUtil.rpad(7,
                            "" + a.status.displayString())
                    + " " + a.format());
        }
    }

    /**
     * Builds actions in the order deemed correct by {@link ActionQueue}
     * 
     * @param queue
     * @throws Exception
     */
    private void run(ActionQueue queue) throws Exception
    {
        // Each action runs between DorriRiaContext.start and end for its element's context, and
        // the finally block ends the context even when an action throws.
        for (Action action : queue)
        {
            DorriRiaContext.start(action.element.context);
            try
            {
                // Actions already done are skipped unless the noSkipping option is set, but they
                // still get finish(true).
                if (action.status == ActionStatus.done
                        && !dorriria.options.noSkipping)
                {
                    log("- skipping  " + action + " -");
                    logger.setProvisionalHeading("\n");
                    action.finish(true);
                    logger.setProvisionalHeading(null);
                } else
                {
                    log("- executing " + action + " -");
                    logger.setProvisionalHeading("\n");
                    action.run(logger);
                    logger.setProvisionalHeading(null);
                }
            } finally
            {
                DorriRiaContext.end();
            }
        }
    }
}
