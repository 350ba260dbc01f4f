package dorriria.api.common;

/**
 * Dependency scopes, each including its parents: TEST includes POKE, which includes MAIN.
 */
public final class Scope {
    /**
     * These three are the only instances because the constructor is private, so includes can
     * compare by identity.
     */
    public static final Scope MAIN = new Scope("main", null);
    public static final Scope POKE = new Scope("poke", MAIN);
    public static final Scope TEST = new Scope("test", POKE);

    private final String name;
    private final Scope parent;

    private Scope(String name, Scope parent) {
        this.name = name;
        this.parent = parent;
    }

    /**
     * The scope of that name, or null for null or an unknown name.
     */
    public static Scope get(String name) {
        // Walking up from TEST visits all three scopes. name.equals(null) is false, so null gives
        // null.
        for (Scope s = TEST; s != null; s = s.parent) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public Scope getParent() {
        return parent;
    }

    /**
     * True when s is this scope or one of its parents.
     */
    public boolean includes(Scope s) {
        // For example, TEST.includes(MAIN) is true and MAIN.includes(TEST) is false.
        for (Scope p = this; p != null; p = p.parent) {
            if (p == s) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
