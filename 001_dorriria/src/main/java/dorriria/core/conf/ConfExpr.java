/*
 * Represents a parsed configuration condition as a tree of nodes, each evaluated against a
 * ConfSet: Conf leaves test whether a name is in the set, and Not, And and Or combine their
 * operands. toString writes the tree back in the same syntax, with And and Or in parentheses so
 * the grouping shows, e.g. And(a, Not(b)) prints as "(a,!b)".
 */
package dorriria.core.conf;

/**
 * A condition on a configuration: names, '!', '|' and ',' (and).
 */
public abstract class ConfExpr {

    public abstract boolean evaluate(ConfSet confs);

    /**
     * Holds for every set, the empty one included, and prints as "true".
     */
    public static final ConfExpr TRUE = new ConfExpr() {
        @Override
        public boolean evaluate(ConfSet confs) {
            return true;
        }

        @Override
        public String toString() {
            return "true";
        }
    };

    /** Holds when the set includes the name. */
    public static class Conf extends ConfExpr {
        final String name;

        public Conf(String name) {
            this.name = name;
        }

        @Override
        public boolean evaluate(ConfSet confs) {
            // Tests the exact name; "Debug" and "debug" are different names.
            return confs.includes(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Not extends ConfExpr {
        final ConfExpr a;

        public Not(ConfExpr a) {
            this.a = a;
        }

        @Override
        public boolean evaluate(ConfSet confs) {
            return !a.evaluate(confs);
        }

        @Override
        public String toString() {
            // No parentheses of its own, since an And or Or operand brings them: Not(Or(a,b))
            // prints as "!(a|b)".
            return "!" + a;
        }
    }

    public static class And extends ConfExpr {
        final ConfExpr a, b;

        public And(ConfExpr a, ConfExpr b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean evaluate(ConfSet confs) {
            // Short-circuits, so b is not evaluated when a is false.
            return a.evaluate(confs) && b.evaluate(confs);
        }

        @Override
        public String toString() {
            return "(" + a + "," + b + ")";
        }
    }

    public static class Or extends ConfExpr {
        final ConfExpr a, b;

        public Or(ConfExpr a, ConfExpr b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean evaluate(ConfSet confs) {
            // Short-circuits, so b is not evaluated when a already holds.
            return a.evaluate(confs) || b.evaluate(confs);
        }

        @Override
        public String toString() {
            return "(" + a + "|" + b + ")";
        }
    }
}
