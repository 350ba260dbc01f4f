/*
 * Logs lines with an indent that grows by four spaces for each headed sub-logger. Headings are
 * printed lazily, just before the first line logged beneath them, so a section that logs nothing
 * prints no heading. isOn requires this logger's switch and every ancestor's switch to be on.
 * prime prints the pending headings without logging a line.
 */
package dorriria.util;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A logger to standard output. A sub-logger is indented under its parent and prints its heading
 * before its first line; a switched sub-logger prints only while its switch is on.
 */
public class Logger implements ILogger {

    private final PrintStream out;
    private final Logger parent;
    private final String indent;
    private final ISwitch switch_;
    /**
     * Cleared once printed, so each heading is printed at most once.
     */
    private String heading;
    private String provisionalHeading;

    private Logger(PrintStream out, Logger parent, String indent, String heading, ISwitch switch_) {
        this.out = out;
        this.parent = parent;
        this.indent = indent;
        this.heading = heading;
        this.switch_ = switch_;
    }

    public static Logger newRootLogger() {
        return new Logger(System.out, null, "", null, null);
    }

    public Logger newSubLogger(String heading) {
        return new Logger(out, this, indent + "    ", heading, null);
    }

    public Logger newSubLogger(ISwitch switch_) {
        // A switched sub-logger shares its parent's indent and has no heading of its own.
        return new Logger(out, this, indent, null, switch_);
    }

    private boolean isOn() {
        // A null switch counts as on; the check recurses up to the root.
        return (switch_ == null || switch_.isOn()) && (parent == null || parent.isOn());
    }

    /**
     * Prints the headings above this logger's next line that are not printed yet.
     */
    private void printHeadings(boolean provisional) {
        if (parent != null) {
            // Ancestors are always asked with provisional true, so their provisional headings also
            // appear above this logger's line.
            parent.printHeadings(true);
        }
        if (heading != null) {
            // Only newSubLogger(String) sets a heading, and that logger always has a parent, so
            // parent is not null here. The heading takes the parent's indent, one level left of
            // its own lines.
            out.println(parent.indent + heading);
            heading = null;
        }
        if (provisional && provisionalHeading != null) {
            String h = provisionalHeading;
            provisionalHeading = null;
            // A provisional heading that ends in a newline is printed as given, without indent and
            // without that newline; otherwise it gets this logger's indent.
            out.println(h.endsWith("\n") ? h.substring(0, h.length() - 1) : indent + h);
        }
    }

    public void log(String msg) {
        if (!isOn()) {
            return;
        }
        printHeadings(true);
        // A limit of -1 keeps trailing empty strings, so "a\n" prints "a" and then an empty
        // indented line.
        for (String line : msg.split("\n", -1)) {
            out.println(indent + line);
        }
    }

    public void log(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // Trimmed so the trailing newline of the stack trace does not become an empty line.
        log(sw.toString().trim());
    }

    public void prime() {
        if (isOn()) {
            // prime leaves this logger's own provisional heading pending.
            printHeadings(false);
        }
    }

    public void setProvisionalHeading(String heading) {
        this.provisionalHeading = heading;
    }
}
