/*
 * String helpers: an emptiness check, right padding, and conversion from camel case to dashed
 * names.
 */
package dorriria.util;

public class StringUtil {

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * s padded with blanks on the right to width characters.
     */
    public static String rpad(int width, String s) {
        StringBuilder r = new StringBuilder(s);
        // Never truncates: an s of width or more characters is returned unchanged.
        while (r.length() < width) {
            r.append(' ');
        }
        return r.toString();
    }

    /**
     * "AssemblyGroup" gives "assembly-group".
     */
    public static String camelCaseToDashed(String s) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each uppercase letter becomes a dash plus its lowercase form, except at position 0;
            // consecutive capitals each get a dash, so "URLPath" gives "u-r-l-path".
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    r.append('-');
                }
                c = Character.toLowerCase(c);
            }
            r.append(c);
        }
        return r.toString();
    }
}
