/*
 * Takes option names with text values, finds each field through OptionsUtil, converts the text to
 * the field's type and sets it on the options object by reflection. Unknown names and bad values
 * are collected rather than thrown, so one pass reports them all; callers then read them with
 * check or stop with verify. merge may be called more than once, later values overwriting earlier
 * ones, and getSetOptions tells which fields were set.
 */
package dorriria.options;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sets the fields of an Options object from option names and values, collecting the errors.
 */
public class OptionsBuilder {

    private final Object options;
    private final List<String> errors = new ArrayList<String>();
    /**
     * Holds field names from the lookup, not the keys given, in the order first set; a field set
     * twice appears once.
     */
    private final Set<String> setOptions = new LinkedHashSet<String>();

    public OptionsBuilder(Object options) {
        this.options = options;
    }

    public void merge(Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            Field f = OptionsUtil.field(options.getClass(), e.getKey());
            if (f == null) {
                addError("Unknown option: " + e.getKey());
                continue;
            }
            try {
                // On a bad value convert throws before set, so the field keeps its old value and
                // its name is not recorded.
                f.set(options, convert(f, e.getValue()));
                setOptions.add(f.getName());
            } catch (IllegalArgumentException x) {
                addError("Bad value for option '" + e.getKey() + "': " + x.getMessage());
            } catch (IllegalAccessException x) {
                // An inaccessible field is a fault in the options class, not in the input, so it
                // is thrown instead of collected.
                throw new Error(x);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Field f, String value) {
        Class<?> t = f.getType();
        if (t == String.class) {
            return value;
        }
        if (t == boolean.class || t == Boolean.class) {
            // Only the exact words are taken: "yes" or "1" is an error, where Boolean.valueOf
            // alone would quietly give false.
            if (!"true".equals(value) && !"false".equals(value)) {
                throw new IllegalArgumentException("'" + value + "', expected true or false");
            }
            return Boolean.valueOf(value);
        }
        if (t == File.class) {
            return new File(value);
        }
        if (t.isEnum()) {
            try {
                // Matches the constant name exactly; the rethrow replaces the library message with
                // one listing the allowed names.
                return Enum.valueOf((Class<Enum>) t, value);
            } catch (IllegalArgumentException x) {
                throw new IllegalArgumentException("'" + value + "', expected one of " + OptionsUtil.formatEnum(t));
            }
        }
        if (t == List.class) {
            // Reads the element type from the declared type argument, e.g. File for List<File>, so
            // the field must be declared with one.
            Object elementType = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            List<Object> r = new ArrayList<Object>();
            // Splits on commas, trims each part and skips blank ones: " a, ,b " gives [a, b] and
            // "" gives an empty list.
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    r.add(elementType == File.class ? new File(s.trim()) : s.trim());
                }
            }
            return r;
        }
        // Any other field type is a fault in the options class, so it is thrown as an Error and
        // not collected.
        throw new Error("Unsupported option type: " + t);
    }

    public void addError(String error) {
        errors.add(error);
    }

    /**
     * The errors so far; the list is the builder's own, so a caller may add to it.
     */
    public List<String> check() {
        return errors;
    }

    /**
     * Prints each error to standard error and exits with status 1 if there is any.
     */
    public void verify() {
        if (errors.size() > 0) {
            for (String e : errors) {
                System.err.println(e);
            }
            // Exits before returning, so callers reach the next line only when there were no
            // errors.
            System.exit(1);
        }
    }

    /**
     * The names of the fields that were set.
     */
    public Set<String> getSetOptions() {
        return setOptions;
    }
}
