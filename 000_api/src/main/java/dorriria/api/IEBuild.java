package dorriria.api;

/**
 * The running build tool, as plug-ins see it.
 */
public interface IEBuild {
    void log(String msg);

    /**
     * Plug-ins can check this before logging extra detail.
     */
    boolean isVerbose();

    boolean isDEBUG();
}
