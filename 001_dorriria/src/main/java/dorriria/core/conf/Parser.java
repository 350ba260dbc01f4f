package dorriria.core.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Parser for {@link ConfExpr} and {@link ConfMapping}.
 * 
 * 
 * <pre>
 * mapping ::=  mapping_item | mapping SEMI mapping_item
 * mapping_item ::= expr MAP set
 * 
 * set		::=		NAME | set COMMA NAME
 * 
 * expr		::=		NAME
 * 			| 		LP expr RP
 * 			|		BANG expr
 * 			|		expr OR expr
 * 			|		expr COMMA expr	  * conjunction
 * </pre>
 * 
 * <p>
 * Precedence, tightest first:
 * <ol>
 *  <li>BANG
 *  <li>OR
 *  <li>COMMA
 * </ol>
 * 
 */
public class Parser extends Lexer {
	ConfExprException pe(String msg) {
		return new ConfExprException("[parsing error]"+msg+" at "+sourceName+":"+parserLine);
	}
	
	/**
	 * Reaches the nested overload with the LP precedence of 0, the lowest, so every OR and COMMA
	 * is folded in before the end token is expected.
	 */
	final Stack<Object> stack = new Stack<Object>();
	
	final String source;

	public Parser(String source) {
		super(new StringReader(source));
		this.source = source;
	}
	
	public static ConfMapping parseConfMapping(String source) throws ConfExprException {
		try {
			return new Parser(source).expectMapping();
		} catch (IOException e) {
			throw new Error(e);	// impossible
		}
	}
	
	public static ConfExpr parseConfExpr(String source) throws ConfExprException {
		try {
			// A null source means no condition, so it matches everything.
			if (source==null)	return ConfExpr.TRUE;
			// and make sure we've used up all the characters.
			return new Parser(source).expectExpr(Token.END);
		} catch (IOException e) {
			throw new Error(e);	// impossible
		}
	}
	
	public static ConfSet parseConfSet(String source) throws ConfExprException {
		try {
			// A null source gives the empty set rather than an error.
			if (source==null)	return ConfSet.EMPTY;
			// and make sure we've used up all the characters.
			return new Parser(source).expectSet(Token.END);
		} catch (IOException e) {
			throw new Error(e);	// impossible
		}
	}	
	
	private ConfMapping expectMapping() throws IOException, ConfExprException {
		List<ConfMapping.Item> items = new LinkedList<ConfMapping.Item>();
		items.add(expectMappingItem());
		while (peek()==Token.SEMI) {
			nextToken(); // consume it
			items.add(expectMappingItem());
		}
		expectNext(Token.END);
		return new ConfMapping(items);
	}

	private ConfMapping.Item expectMappingItem() throws IOException, ConfExprException {
		ConfExpr expr = expectExpr(Token.MAP);
		ConfSet set = expectSet();
		return new ConfMapping.Item(expr, set);
	}

	private ConfExpr expectExpr(Token end) throws IOException, ConfExprException {
		// An expression that is empty up to the end token counts as TRUE; for a mapping item "=>x"
		// the item always applies.
		if (peek()==end) {
			nextToken();	// consume it
			return ConfExpr.TRUE;	// empty is always matched
		}
		ConfExpr r = expectExpr(precedence(Token.LP));
		expect(end, nextToken());
		return r;
	}

	private ConfExpr expectExpr(int precedence) throws IOException, ConfExprException {
		ConfExpr r = startExpr(precedence);
		while (true) {
			ConfExpr r2 = continueExpr(precedence, r);
			// continueExpr returns the same object when no operator follows, which ends the loop;
			// identity, not equality, is the stop test.
			if (r==r2)	return r;
			r = r2;
		}
	}

	private ConfExpr startExpr(int precedence) throws IOException, ConfExprException {
		Token t = nextToken();
		switch (t) {
		case BANG:
			// Only the operand at BANG precedence is negated, so "!a,b" reads as (!a),b.
			return new ConfExpr.Not(expectExpr(precedence(Token.BANG)));
		case LP:
			return expectExpr(Token.RP);
		case NAME: {
			ConfExpr.Conf conf = new ConfExpr.Conf(string);
			return continueExpr(precedence, conf);
		}
		default:
			throw pe("Unexpected token: "+t);
		}
	}

	private ConfExpr continueExpr(int precedence, ConfExpr a) throws IOException, ConfExprException {
		Token t = peek();
		int nextPrecedence = precedence(t);
		// An operator binding at least as tightly as the current level is taken here; weaker ones
		// are left for an outer call. With OR=2 above COMMA=1, "a|b,c" groups as (a|b),c.
		if (precedence<=nextPrecedence && isContinueExpr(t)) {
			nextToken();	// uses up the token
			ConfExpr b = expectExpr(nextPrecedence);
			if (t==Token.OR)
				return new ConfExpr.Or(a,b);
			else
				return new ConfExpr.And(a,b);
		}
		return a;
	}

	private ConfSet expectSet(Token end) throws IOException, ConfExprException {
		ConfSet r = expectSet();
		// The end argument is ignored; the set must always be followed by END.
		expectNext(Token.END);
		return r;
	}

	private ConfSet expectSet() throws IOException, ConfExprException {
		ConfSet.Builder b = new ConfSet.Builder();
		
		Token t;
		
		// The leading NAME is optional, so an empty set is accepted, but a leading ',' then still
		// demands a NAME after it.
		t = peek();
		if (t==Token.NAME) {
			nextToken();
			b.add(string);
		}
		
		while (true) {
			t = peek();
			if (t!=Token.COMMA)
				return b.build();

			nextToken();
			expectNext(Token.NAME);	// a trailing ',' is an error
			b.add(string);
		}
	}

	private void expectNext(Token expected) throws ConfExprException, IOException {
		expect(expected,nextToken());
	}

	private void expect(Token expected, Token actual) throws ConfExprException {
		if (expected!=actual)
			throw pe("Expected "+expected+", got "+actual);
	}

	static boolean isContinueExpr(Token t) {
		return t==Token.OR || t==Token.COMMA;
	}
	
	static int precedence(Token t) {
		switch (t) {
		case BANG:	return 3;
		// LP at 0 marks the outermost level; tokens that are not operators get -1 and so never
		// continue an expression.
		case LP:	return 0;	// end token
		case COMMA:	return 1;
		case OR:	return 2;
		default:
			return -1;
		}
	}
}
