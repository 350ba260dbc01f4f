/*
 * Holds configuration names in a sorted, unmodifiable set, so sets with the same names are equal,
 * hash alike, and print, serialize and name directories the same whatever order the names were
 * added in. New sets are made only through Builder or fromJson, and every empty result is the
 * shared EMPTY.
 */
package dorriria.core.conf;

import dorriria.api.common.IConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * An immutable set of configuration names.
 */
public class ConfSet implements IConfiguration {

    public static final ConfSet EMPTY = new ConfSet(new TreeSet<String>());

    private final SortedSet<String> names;

    private ConfSet(SortedSet<String> names) {
        // Wrapped so asCollection can hand out the set itself without letting callers change it.
        this.names = Collections.unmodifiableSortedSet(names);
    }

    public static class Builder {
        private final SortedSet<String> names = new TreeSet<String>();

        public Builder add(String name) {
            names.add(name);
            return this;
        }

        public Builder addAll(ConfSet set) {
            names.addAll(set.names);
            return this;
        }

        public ConfSet build() {
            // Copies the builder's names, so adding to the builder after build leaves the built
            // set unchanged.
            return names.isEmpty() ? EMPTY : new ConfSet(new TreeSet<String>(names));
        }
    }

    public boolean isEmpty() {
        return names.isEmpty();
    }

    public boolean includes(String name) {
        return names.contains(name);
    }

    public Collection<String> asCollection() {
        return names;
    }

    public String asJson() {
        JSONArray r = new JSONArray();
        r.addAll(names);
        return r.toJSONString();
    }

    public static ConfSet fromJson(String json) {
        Builder b = new Builder();
        // Expects an array of strings, e.g. "[\"b\",\"a\"]" gives [a,b]; a non-array value or a
        // non-string element throws ClassCastException.
        for (Object o : (Collection<?>) JSONValue.parse(json)) {
            b.add((String) o);
        }
        return b.build();
    }

    /**
     * "default" for the empty set, else the sorted names joined by '+', which no name holds.
     */
    public String asDirectoryName() {
        // E.g. {b,a} gives "a+b"; the empty set gives "" here and becomes "default" below.
        String r = String.join("+", names);
        // A set holding just "default" becomes "default+", so it never shares a directory with the
        // empty set.
        return r.isEmpty() ? "default" : r.equals("default") ? "default+" : r;
    }

    /**
     * The sorted names less those given, joined by '-'; empty when none is left.
     */
    public String asFileTrailingPart(Collection<String> namesNotUsedInName) {
        // E.g. names {debug,linux,x64} less {linux} gives "debug-x64"; names not in the set are
        // ignored.
        Set<String> r = new TreeSet<String>(names);
        r.removeAll(namesNotUsedInName);
        return String.join("-", r);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since both go by the names alone.
        return names.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConfSet && names.equals(((ConfSet) obj).names);
    }

    @Override
    public String toString() {
        return "[" + String.join(",", names) + "]";
    }
}
