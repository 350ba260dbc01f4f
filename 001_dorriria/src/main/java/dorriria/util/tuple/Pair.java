/*
 * A pair of final references compared by value, with nulls allowed; the hash is hash(a) * 31 +
 * hash(b), so Pair(null, null) hashes to 0.
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Pair<A, B> {
    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashOf(a) * 31 + ObjectUtil.hashOf(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) obj;
        // areEqual treats two nulls as equal.
        return ObjectUtil.areEqual(a, p.a) && ObjectUtil.areEqual(b, p.b);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
