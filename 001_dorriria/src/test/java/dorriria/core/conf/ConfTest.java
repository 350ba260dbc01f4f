/*
 * Tests the conf language through Parser: operator precedence, conf mappings, syntax error
 * messages, and how a ConfSet is named and sent to and from JSON. The helper set parses a
 * comma-separated set, and eval evaluates an expression against such a set.
 */
package dorriria.core.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;

import java.util.Arrays;

import org.junit.Test;

public class ConfTest {

    private static ConfSet set(String s) throws Exception {
        return Parser.parseConfSet(s);
    }

    private static boolean eval(String expr, String confs) throws Exception {
        return Parser.parseConfExpr(expr).evaluate(set(confs));
    }

    @Test
    public void expressionsBindBangThenOrThenComma() throws Exception {
        // a|b,c is (a|b),c
        assertFalse(eval("a|b,c", "a"));
        // Comma acts as and and bar as or: {a} lacks c, so the assertion above is false, while
        // {a,c} satisfies both sides.
        assertTrue(eval("a|b,c", "a,c"));
        // a,b|c is a,(b|c)
        assertTrue(eval("a,b|c", "a,c"));
        // {b,c} lacks a, so the whole expression is false although b|c holds.
        assertFalse(eval("a,b|c", "b,c"));
        // !a,b is (!a),b
        assertTrue(eval("!a,b", "b"));
        // !a fails for {a,b}.
        assertFalse(eval("!a,b", "a,b"));
        // {a} lacks b, so a,b is false and its negation is true.
        assertTrue(eval("!(a,b)", "a"));
        // A null expression holds for the empty set; the next line shows that spaces around a name
        // are accepted and that names may contain dots, dashes, underscores and digits.
        assertTrue(eval(null, ""));
        assertTrue(eval(" debug ", "debug,x.y-z_1"));
    }

    @Test
    public void mappingsUniteTheSetsOfTheItemsThatHold() throws Exception {
        // Items are separated by ';', each being condition=>confs, and an empty condition always
        // holds. For {debug}, the first and third items hold and give all,dbg,trace; for the empty
        // set, the second and third give all,opt.
        ConfMapping m = Parser.parseConfMapping("debug=>dbg,trace; !debug=>opt; =>all");
        assertEquals(set("all,dbg,trace"), m.select(set("debug")));
        assertEquals(set("all,opt"), m.select(ConfSet.EMPTY));
        assertEquals(ConfSet.EMPTY, ConfMapping.EMPTY.select(set("debug")));
    }

    @Test
    public void syntaxErrorsAreReportedAsProblems() throws Exception {
        // Each is rejected: a trailing comma or bar, an unclosed or stray parenthesis, two names
        // with no operator, and '='.
        for (String bad : new String[] { "a,", "a|", "(a", "a b", "a=b", "a)" }) {
            try {
                Parser.parseConfExpr(bad);
                fail(bad);
            } catch (ConfExprException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("[parsing error]"));
            }
        }
        try {
            // DorriRiaUtil wraps the parser's message after the prefix "Invalid conf set 'a,,b' -
            // ".
            DorriRiaUtil.parseConfSet("a,,b");
            fail();
        } catch (DorriRiaException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid conf set 'a,,b' - [parsing error]Expected name, got ,"));
        }
    }

    @Test
    public void setsNameDirectoriesAndFiles() throws Exception {
        // The empty set's directory is "default", so the next assertions check that neither order
        // nor a conf named "default" causes a clash.
        assertEquals("default", ConfSet.EMPTY.asDirectoryName());
        assertEquals(set("b,a"), set("a,b"));
        // Order does not matter: the names are sorted and joined with "+".
        assertEquals("a+b", set("b,a").asDirectoryName());
        // The single name "a-b" must not be named like the set {a,b}.
        assertNotEquals(set("a-b").asDirectoryName(), set("a,b").asDirectoryName());
        assertNotEquals(set("default").asDirectoryName(), ConfSet.EMPTY.asDirectoryName());
        // The listed confs are dropped and the rest joined with "-": {a,b,c} without b gives
        // "a-c", and removing every conf gives "".
        assertEquals("a-c", set("c,b,a").asFileTrailingPart(Arrays.asList("b")));
        assertEquals("", set("b").asFileTrailingPart(Arrays.asList("b")));
        // A JSON round trip gives back an equal set.
        assertEquals(set("x,y"), ConfSet.fromJson(set("y,x").asJson()));
    }
}
