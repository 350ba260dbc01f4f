package dorriria.core.conf;

import java.util.Collections;
import java.util.List;

/**
 * Maps a configuration to another: "expr=>set; expr=>set".
 */
public class ConfMapping {

    public static final ConfMapping EMPTY = new ConfMapping(Collections.<Item>emptyList());

    public static class Item {
        final ConfExpr expr;
        final ConfSet set;

        public Item(ConfExpr expr, ConfSet set) {
            this.expr = expr;
            this.set = set;
        }
    }

    private final List<Item> items;

    /**
     * Keeps the list as given, so changing it later changes the mapping.
     */
    public ConfMapping(List<Item> items) {
        this.items = items;
    }

    /**
     * The union of the sets of the items whose expression holds for confs.
     */
    public ConfSet select(ConfSet confs) {
        // Every item that holds contributes, not only the first. For example, "a=>x; !b=>y" on [a]
        // gives [x,y]. When nothing matches, the result is the empty set.
        ConfSet.Builder b = new ConfSet.Builder();
        for (Item i : items) {
            if (i.expr.evaluate(confs)) {
                b.addAll(i.set);
            }
        }
        return b.build();
    }
}
