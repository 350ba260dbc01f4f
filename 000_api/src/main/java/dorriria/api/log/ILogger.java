package dorriria.api.log;

public interface ILogger {
    void log(String msg);

    void log(Throwable t);

    /** Prints the pending headings now, even if no line follows them. */
    void prime();

    /** A heading printed only if a line follows it; null drops it. */
    void setProvisionalHeading(String heading);

    /**
     * A child logger whose lines print under the heading.
     */
    ILogger newSubLogger(String heading);
}
