/*
 * Keeps a stack of loggers, one per plan being resolved, so each message goes under the heading of
 * the innermost open plan. With verbose off the stack stays empty and every call does nothing.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.util.Logger;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * With verbose on, prints the plans, resolutions and configurations as they happen, indented by
 * plan; otherwise prints nothing.
 */
public class BuildResolutionReport {
    /**
     * The bottom entry is the root logger; startPlan pushes a sub-logger above the top and endPlan
     * pops it, so starts and ends must pair up.
     */
    private final Deque<Logger> plans = new ArrayDeque<Logger>();

    private BuildResolutionReport(Logger logger) {
        if (logger != null) {
            plans.push(logger);
        }
    }

    public static BuildResolutionReport newReport(boolean verbose) {
        return new BuildResolutionReport(verbose ? Logger.newRootLogger() : null);
    }

    private void log(String msg) {
        Logger l = plans.peek();
        if (l != null) {
            l.log(msg);
        }
    }

    public void setMainPlan(BuildPlan plan) {
        log("main plan: " + plan);
    }

    public void startPlan(BuildPlan plan, Scope scope) {
        Logger l = plans.peek();
        // With verbose off there is no top logger, so nothing is pushed and later messages are
        // dropped.
        if (l != null) {
            plans.push(l.newSubLogger("plan " + plan + " (scope " + scope + ")"));
        }
    }

    public void endPlan() {
        // Never pops the root logger, so an endPlan without a matching startPlan leaves messages
        // at the root rather than emptying the stack.
        if (plans.size() > 1) {
            plans.pop();
        }
    }

    public void addPlan(BuildPlan plan) {
        log("added plan " + plan);
    }

    public void startSection(String heading) {
        log(heading);
    }

    public void startResolveMain() {
        startSection("\n--- Resolve ---");
    }

    public void endResolveMain() {
    }

    public void startResolveBuilders() {
        startSection("\n--- Resolve Builders ---");
    }

    public void endResolveBuilders() {
    }

    /**
     * Prints the key as asked for and the key it resolved to, e.g. "resolved a -> b".
     */
    public void resolve(EKey key, EKey resolved) {
        log("resolved " + key + " -> " + resolved);
    }

    public void configure(EKey key, ConfSet conf) {
        log("configured " + key + " " + conf);
    }
}
