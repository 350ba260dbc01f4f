/*
 * Parses a pattern once into a list of pieces, each literal text or a variable with its prefix,
 * then builds names by asking a Model for each variable's value. removeVar drops a variable's
 * pieces, so that part never appears in a name built later.
 */
package dorriria.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A file name pattern of literal text and "{prefix|var}" pieces, e.g.
 * "core{-|confs}{-|version}.zip". A piece gives prefix and value, or nothing when the value is
 * null or empty.
 */
public class NameTemplate {

    public interface Model {
        String getValue(String varname);
    }

    /** A literal when var is null. */
    private static class Piece {
        final String text;
        final String var;

        Piece(String text, String var) {
            this.text = text;
            this.var = var;
        }
    }

    private final List<Piece> pieces = new ArrayList<Piece>();

    /**
     * E.g. "core{-|confs}.zip" gives literal "core", variable confs with prefix "-", and literal
     * ".zip"; apply then makes "core-debug.zip" for confs "debug" and "core.zip" for an empty
     * value.
     */
    public static NameTemplate parse(String pattern) {
        NameTemplate r = new NameTemplate();
        int i = 0;
        while (i < pattern.length()) {
            int open = pattern.indexOf('{', i);
            if (open == -1) {
                r.pieces.add(new Piece(pattern.substring(i), null));
                break;
            }
            int close = pattern.indexOf('}', open);
            if (close == -1) {
                throw new IllegalArgumentException("Unclosed '{' in name pattern: " + pattern);
            }
            // Adds an empty literal when a piece opens the pattern or follows another; apply
            // appends it as nothing.
            r.pieces.add(new Piece(pattern.substring(i, open), null));
            String piece = pattern.substring(open + 1, close);
            int bar = piece.indexOf('|');
            // Without '|', bar is -1, so the prefix is empty and substring(bar + 1) takes the
            // whole piece as the variable, e.g. "{version}".
            r.pieces.add(new Piece(bar == -1 ? "" : piece.substring(0, bar), piece.substring(bar + 1)));
            i = close + 1;
        }
        return r;
    }

    public void removeVar(String name) {
        for (Iterator<Piece> i = pieces.iterator(); i.hasNext();) {
            // Literal pieces have a null var, which equals never matches, so only this variable's
            // pieces go, every one of them.
            if (name.equals(i.next().var)) {
                i.remove();
            }
        }
    }

    public String apply(Model model) {
        StringBuilder r = new StringBuilder();
        for (Piece p : pieces) {
            if (p.var == null) {
                r.append(p.text);
            } else {
                String v = model.getValue(p.var);
                if (v != null && !v.isEmpty()) {
                    r.append(p.text).append(v);
                }
            }
        }
        return r.toString();
    }
}
