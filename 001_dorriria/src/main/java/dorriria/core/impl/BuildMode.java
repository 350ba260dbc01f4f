/*
 * The two run modes, build and eclipse, each with a one-letter code.
 */
package dorriria.core.impl;

public enum BuildMode {
    build("B"), eclipse("E");

    public final String code;

    BuildMode(String code) {
        this.code = code;
    }
}
