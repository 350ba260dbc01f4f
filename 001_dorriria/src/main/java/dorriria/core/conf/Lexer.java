/*
 * Reads characters one at a time, keeping one character and one token of lookahead: peek scans the
 * next token and caches it, and nextToken hands it over and publishes its name text in string. The
 * line counter advances on each newline read and is quoted in errors.
 */
package dorriria.core.conf;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a conf expression, set or mapping into tokens; blanks are skipped. A NAME is letters,
 * digits, '_', '.' and '-'.
 */
public class Lexer {
    private final Reader in;
    private int c;
    private Token peeked;
    private String peekedString;

    /** The text of the NAME last returned by nextToken. */
    protected String string;
    protected String sourceName = "<expr>";
    protected int parserLine = 1;

    public Lexer(Reader in) {
        this.in = in;
        // -2 means no character is held back; -1 stays free to mean end of input.
        this.c = -2;
    }

    private int read() throws IOException {
        // A held-back character is returned before the reader is read again, so the character that
        // ended a name is not lost.
        int r = c == -2 ? in.read() : c;
        c = -2;
        if (r == '\n') {
            parserLine++;
        }
        return r;
    }

    private static boolean isNameChar(int ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '-';
    }

    private Token scan() throws IOException, ConfExprException {
        int ch = read();
        while (ch != -1 && Character.isWhitespace(ch)) {
            ch = read();
        }
        switch (ch) {
        case -1: return Token.END;
        case '!': return Token.BANG;
        case '(': return Token.LP;
        case ')': return Token.RP;
        case ',': return Token.COMMA;
        case '|': return Token.OR;
        case ';': return Token.SEMI;
        case '=':
            // '=' must be followed by '>'; anything else, end of input included, falls through to
            // the error, which quotes the '='.
            if (read() == '>') {
                return Token.MAP;
            }
            break;
        default:
            if (isNameChar(ch)) {
                StringBuilder b = new StringBuilder();
                while (isNameChar(ch)) {
                    b.append((char) ch);
                    ch = read();
                }
                // Holds back the character after the name so the next scan starts with it.
                c = ch;
                // Kept apart from string until nextToken, so a peek does not overwrite the name of
                // the token already taken.
                peekedString = b.toString();
                return Token.NAME;
            }
        }
        throw new ConfExprException("[parsing error]Unexpected character '" + (char) ch + "' at " + sourceName + ":" + parserLine);
    }

    public Token peek() throws IOException, ConfExprException {
        if (peeked == null) {
            peeked = scan();
        }
        return peeked;
    }

    public Token nextToken() throws IOException, ConfExprException {
        Token t = peek();
        // Clearing the cache makes the next peek scan afresh.
        peeked = null;
        string = peekedString;
        return t;
    }
}
