package dorriria.core.impl;

/**
 * A selected {@link CEKey} together with the resolution it came from.
 */
public class Select {
    /**
     * Describes what resolution this came from.
     */
    public final String source;
    /**
     * Two selects are never equal by value, since equals is not overridden.
     */
    public final CEKey key;

    public Select(String source, CEKey key) {
        this.source = source;
        this.key = key;
    }

}
