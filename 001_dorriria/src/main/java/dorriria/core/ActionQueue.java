package dorriria.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The actions of a run, in the order they were added.
 */
public class ActionQueue implements Iterable<Action> {
    private List<Action> actions = new ArrayList<Action>();

    public void add(Action action) {
        actions.add(action);
    }

    /**
     * Keeps the first of equal actions.
     */
    public void removeDuplicates() {
        // Relies on Action's equals and hashCode, and LinkedHashSet keeps first-seen order.
        // Iterators taken before this call still see the old list.
        actions = new ArrayList<Action>(new LinkedHashSet<Action>(actions));
    }

    public Iterator<Action> iterator() {
        return actions.iterator();
    }
}
