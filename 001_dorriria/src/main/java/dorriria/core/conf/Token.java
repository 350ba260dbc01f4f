/*
 * The token kinds of conf expressions; each prints as its text, e.g. MAP as "=>".
 */
package dorriria.core.conf;

public enum Token {
    BANG("!"), LP("("), RP(")"), COMMA(","), OR("|"), SEMI(";"), MAP("=>"), NAME("name"), END("end");

    final String text;

    Token(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
