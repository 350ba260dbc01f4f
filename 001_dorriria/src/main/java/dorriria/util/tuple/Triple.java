/*
 * A Pair with a third component; c is folded into the hash as pairHash * 31 + hash(c) and is
 * compared after a and b.
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Triple<A, B, C> extends Pair<A, B> {
    public final C c;

    public Triple(A a, B b, C c) {
        super(a, b);
        this.c = c;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + ObjectUtil.hashOf(c);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Triple && super.equals(obj) && ObjectUtil.areEqual(c, ((Triple<?, ?, ?>) obj).c);
    }
}
