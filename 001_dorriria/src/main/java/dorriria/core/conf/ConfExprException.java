/*
 * Reports a malformed conf expression, e.g. an unexpected character, with the source name and
 * line.
 */
package dorriria.core.conf;

public class ConfExprException extends Exception {
    public ConfExprException(String msg) {
        super(msg);
    }
}
