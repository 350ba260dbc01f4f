/*
 * Null-tolerant helpers: null hashes to 0, equals only null, and is replaced by the fallback in
 * coalesce.
 */
package dorriria.util;

public class ObjectUtil {

    public static int hashOf(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * a, or b when a is null.
     */
    public static <T> T coalesce(T a, T b) {
        return a != null ? a : b;
    }
}
