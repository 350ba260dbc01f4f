/*
 * Reads command-line arguments into a name-to-value map and describes an options class by
 * reflection. fields collects the public, non-static, non-final fields of a class and its
 * superclasses, field finds one of them by its dashed name, and displayOrder arranges them for the
 * two formatters. formatOptions prints each option's name, type and default, taking the defaults
 * from a freshly constructed instance, while formatOptionValues prints the current values of a
 * given instance. Both read values through getValue.
 */
package dorriria.options;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options are the public fields of an Options class and its superclasses, named dashed on the
 * command line: field outputLibrary is option output-library.
 */
public class OptionsUtil {

    public static boolean isPrintOptions(String[] args) {
        // "?" counts only as a whole argument, so "name=?" does not match.
        return Arrays.asList(args).contains("?");
    }

    /**
     * Each argument is name=value; a bare name means name=true.
     */
    public static Map<String, String> read(String[] args) {
        // A LinkedHashMap keeps arguments in command-line order; a repeated name keeps its first
        // position but takes the last value given.
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (String a : args) {
            // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c", and "=x" gives
            // an empty name.
            int eq = a.indexOf('=');
            if (eq == -1) {
                r.put(a, "true");
            } else {
                r.put(a.substring(0, eq), a.substring(eq + 1));
            }
        }
        return r;
    }

    public static String optionName(Field f) {
        return StringUtil.camelCaseToDashed(f.getName());
    }

    /**
     * The option fields, the class's own before its superclass's.
     */
    static List<Field> fields(Class<?> c) {
        List<Field> r = new ArrayList<Field>();
        // Walks up until getSuperclass returns null past Object. Subclass fields come first, so
        // field() returns a subclass field ahead of a superclass field with the same dashed name.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    r.add(f);
                }
            }
        }
        return r;
    }

    static Field field(Class<?> c, String optionName) {
        for (Field f : fields(c)) {
            if (optionName(f).equals(optionName)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The fields in DisplayOrder order (null for a blank line), then the others.
     */
    private static List<Field> displayOrder(Class<?> c) {
        List<Field> all = fields(c);
        List<Field> r = new ArrayList<Field>();
        DisplayOrder order = c.getAnnotation(DisplayOrder.class);
        if (order != null) {
            for (String name : order.value()) {
                // An empty name adds null, which formatOptions prints as a blank line. A name with
                // no matching field also adds null, and all.remove(null) then removes nothing.
                Field f = name.isEmpty() ? null : field(c, name);
                r.add(f);
                all.remove(f);
            }
        }
        // Fields not named in DisplayOrder follow in the order fields() gave them.
        r.addAll(all);
        return r;
    }

    static String formatEnum(Class<?> t) {
        StringBuilder r = new StringBuilder();
        for (Object o : t.getEnumConstants()) {
            // The separator goes before every constant but the first, so constants A, B, C give
            // "A|B|C".
            r.append(r.length() == 0 ? "" : "|").append(o);
        }
        return r.toString();
    }

    private static String typeName(Field f) {
        Class<?> t = f.getType();
        if (t.isEnum()) {
            return formatEnum(t);
        }
        if (List.class.isAssignableFrom(t)) {
            return "comma-separated list";
        }
        return t.getSimpleName();
    }

    /**
     * Every option with its type and default.
     */
    public static String formatOptions(Class<?> c) {
        Object defaults;
        try {
            // Needs a public no-argument constructor, and the defaults are whatever the
            // initializers and that constructor set; any failure becomes an Error.
            defaults = c.getConstructor().newInstance();
        } catch (Exception e) {
            throw new Error(e);
        }
        StringBuilder r = new StringBuilder("Options (name=value):\n");
        for (Field f : displayOrder(c)) {
            if (f != null) {
                // The name is padded to 22 columns and the type to 30, but rpad never truncates,
                // so a longer value pushes the later columns right.
                r.append("  ").append(StringUtil.rpad(22, optionName(f))).append(StringUtil.rpad(30, typeName(f)))
                        .append(" default: ").append(getValue(defaults, f.getName()));
            }
            r.append('\n');
        }
        return r.toString();
    }

    /**
     * "name: value" lines for the fields whose names the filter accepts.
     */
    public static String formatOptionValues(Object options, CollectionUtil.Filter<String> filter) {
        StringBuilder r = new StringBuilder();
        for (Field f : displayOrder(options.getClass())) {
            // The filter sees the Java field name, not the dashed option name.
            if (f != null && filter.accept(f.getName())) {
                r.append(r.length() == 0 ? "" : "\n").append(optionName(f)).append(": ").append(getValue(options, f.getName()));
            }
        }
        return r.toString();
    }

    public static Object getValue(Object options, String fieldName) {
        try {
            // getField finds only public fields, inherited ones included, which covers every field
            // that fields() collects.
            return options.getClass().getField(fieldName).get(options);
        } catch (Exception e) {
            throw new Error(e);
        }
    }
}
