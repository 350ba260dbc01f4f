/*
 * The state of an action; displayString brackets its name, e.g. "[dirty]".
 */
package dorriria.core;

public enum ActionStatus {
    todo, dirty, done;

    public String displayString() {
        return "[" + name() + "]";
    }
}
