/*
 * Turns a simple wildcard string into a regular expression that must match a whole string. In it,
 * '*' means any run of characters, '.' is a literal dot, and a leading '!' inverts the result.
 */
package dorriria.core.util;

import java.util.regex.Pattern;

public class ExcludePattern {

    private final Pattern regexp;
    private final boolean negative;
    
    private ExcludePattern(boolean negative, Pattern regexp) {
        this.regexp = regexp;
        this.negative = negative;
    }
    
    public boolean matches(String s) {
        boolean r = regexp.matcher(s).matches();
        if (negative) r = !r;
        return r;
    }
    
    public static final ExcludePattern ALL = ExcludePattern.compile("*");

    public static ExcludePattern compile(String pattern) {
        // A null pattern maps to ALL, which compiles from "*" to ".*" and so matches any string,
        // including the empty one.
        if (pattern == null) return ALL;
        pattern = pattern.trim();
        boolean negative = pattern.startsWith("!");
        if (negative) pattern = pattern.substring(1);
        // Example: "com.*" becomes "com\..*", which matches "com.x" but not "comx".
        String regex = pattern.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
        return new ExcludePattern(negative, Pattern.compile(regex));
    }

}
