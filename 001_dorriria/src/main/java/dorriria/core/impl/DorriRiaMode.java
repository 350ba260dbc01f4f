package dorriria.core.impl;

/**
 * Where an element lives: in the library, or as a project in the workspace.
 */
public enum DorriRiaMode {
    /**
     * A one-letter code for each mode.
     */
    library("L"), workspace("W");

    public final String code;

    DorriRiaMode(String code) {
        this.code = code;
    }
}
