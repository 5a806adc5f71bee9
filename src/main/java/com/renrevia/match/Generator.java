/*
 * Renders a parsed match-expression tree as English prose. toEnglish can first collect each
 * expression that carries a variable assignment and print one Let line per variable, then it
 * describes the root. toString dispatches on node type to the compound, enumeration, wildcard or
 * simple renderer, and these call back into toString for children. Compound nodes fill text
 * templates keyed by operator name, and while a variable map is in use any assigned node other
 * than the one being defined is shown by its variable name.
 */
package com.renrevia.match;

import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLNear;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.parser.IMLLexer;
import com.renrevia.match.parser.IMLParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This converts IML expressions into English text descriptions.
 * 
 */
public class Generator {
	/**
	 * Maps operator name to phrase: prefix templates use %1 for the joined operands and %2 for a
	 * NEAR proximity. The empty key is the name checked for simply adjacent operands.
	 */
	Map _templates;
	/**
	 * Maps literal token text of a simple expression to the words shown instead; for example
	 * #NUMBER prints as NUMBER.
	 */
	Map _tokens;

	private void initTemplates() {
		_templates = new HashMap();
		_templates.put("", "followed by");
		_templates.put("DOC", "%1 in the same document");
		_templates.put("SENT", "%1 in the same sentence");
		_templates.put("PHRASE", "%1 in the same phrase");
		_templates.put("NEAR", "%1 within %2 words of each other");
		_templates.put("OR", "or");
		_templates.put("AND", "and");
		_templates.put("ISNT", "isn't");
		_templates.put("NOT", "isn't");
		_templates.put("IS", "is");
		_templates.put("TITLE", "has a title of %1");
		_templates.put("SUBTITLE", "has a subtitle of %1");
		_templates.put("WORD", "%1 and %2 are within %3 words of each other");
		_templates.put("BEGIN", "start of sentence");
		_templates.put("END", "end of sentence");
		_templates.put("WITHOUT", "without");
		_templates.put("OVERLAP", "overlap");
		_templates.put("REFERENCE", "references");
		_tokens = new HashMap();
		_tokens.put("#NUMBER", "NUMBER");
		_tokens.put("#ALLCAPS", "in all caps");
		_tokens.put("#CAPITALIZED", "capitalized");
		_tokens.put("#PUNCTUATION", "punctuation");
		_tokens.put("\"\"\"", "'\"'");
	}

	public Generator() {
		initTemplates();
	}

	/**
	 * With two operands this gives an Either: ..., or ... sentence. With more it writes a count
	 * header and puts any alternative longer than ten characters on its own tab-indented line. The
	 * result always ends in a newline.
	 */
	public String toNiceOrString(IMLCompoundExpression exp, Map map, String parentvariable) {
		StringBuffer sb = new StringBuffer();
		int size = exp.size();
		if (size == 2) {
			sb.append("One of the following two conditions must match.  \nEither: ");
		} else {
			sb.append("One of the following " + size + " conditions matches: \n\t");
		}
		for (int i = 0; i < size; i++) {
			IMLExpression subexp = exp.getSubExpression(i);
			if (i > 0) {
				sb.append(", or ");
			}
			String text = toString(subexp, map, parentvariable);
			if (size > 2 && text.length() > 10) {
				sb.append("\n\t");
			}
			sb.append(text);
		}
		sb.append("\n");
		return sb.toString();
	}

	public Map getVariableMap(IMLExpression exp) {
		Map map = new HashMap();
		getVariableMap(map, exp);
		return map;
	}

	/**
	 * Emits Let lines for simple assigned expressions before compound ones. Each expression is
	 * rendered with its own variable as parentvariable, so it is expanded rather than printed as
	 * its name, while nested assigned expressions still appear as names. Order within each group
	 * follows the HashMap.
	 */
	public String mapText(Map map) {
		StringBuffer buf = new StringBuffer();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			IMLExpression subexp = (IMLExpression) it.next();
			if (!(subexp instanceof IMLCompoundExpression)) {
				String variable = (String) map.get(subexp);
				String text = toString(subexp, map, variable);
				buf.append("Let " + variable + " = " + text + "\n");
			}
		}
		Iterator it1 = map.keySet().iterator();
		while (it1.hasNext()) {
			IMLExpression subexp = (IMLExpression) it1.next();
			if (subexp instanceof IMLCompoundExpression) {
				String variable = (String) map.get(subexp);
				String text = toString(subexp, map, variable);
				if (isWrapped(text)) {
					text = text.substring(1, text.length() - 1);
				}
				buf.append("Let " + variable + " = " + text + "\n");
			}
		}
		return buf.toString();
	}

	/**
	 * True only when the first parenthesis closes at the very last character. (a (b)) passes,
	 * while (a)(b) fails because depth returns to zero at index 2.
	 */
	private static boolean isWrapped(String text) {
		if (!text.startsWith("(") || !text.endsWith(")")) {
			return false;
		}
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0 && i < text.length() - 1) {
					return false;
				}
			}
		}
		return depth == 0;
	}

	/**
	 * Depth-first walk that maps each expression having an assignment and a non-null variable to
	 * that variable. Children are visited even when the parent is mapped.
	 */
	private void getVariableMap(Map map, IMLExpression exp) {
		String var = exp.getVariable();
		if (exp.containsAssignment() && var != null) {
			map.put(exp, var);
		}
		if (exp instanceof IMLCompoundExpression) {
			IMLCompoundExpression cexp = (IMLCompoundExpression) exp;
			int size = cexp.size();
			for (int i = 0; i < size; i++) {
				IMLExpression subexp = cexp.getSubExpression(i);
				getVariableMap(map, subexp);
			}
		}
	}

	public String toString(IMLExpression exp, Map map, String variable) {
		if (exp instanceof IMLCompoundExpression) {
			return toComplexString((IMLCompoundExpression) exp, map, variable);
		} else if (exp instanceof IMLEnumeration) {
			return toEnumeratedString((IMLEnumeration) exp, map, variable);
		} else if (exp instanceof IMLWildCard) {
			return toWildCardString((IMLWildCard) exp, map, variable);
		}
		return toSimpleString(exp, map, variable);
	}

	/**
	 * With a map, parentvariable must be non-null. Text from the first = on is dropped, so cow=C
	 * becomes cow, and without a map appendVar spells the assignment out instead. An = at index 0
	 * is kept.
	 */
	public String toSimpleString(IMLExpression exp, Map map, String parentvariable) {
		if (map != null) {
			String variable = (String) map.get(exp);
			if (variable != null && !parentvariable.equals(variable)) {
				return variable;
			}
		}
		String base = exp.toString();
		int eq = base.indexOf('=');
		if (eq > 0) {
			base = base.substring(0, eq);
			if (map == null) {
				base = base + appendVar(exp);
			}
		}
		String replacement = (String) _tokens.get(base);
		if (replacement != null) {
			base = replacement;
		}
		return base;
	}

	/**
	 * Chooses the wording from the bounds, with Integer.MAX_VALUE meaning unbounded. Min 1 with
	 * max MAX_VALUE gives "at least 1 occurrence of", min 0 with max 4 gives "at most 4
	 * occurrences of", and equal bounds give "exactly n".
	 */
	public String toEnumeratedString(IMLEnumeration exp, Map map, String parentvariable) {
		IMLExpression subexp = exp.getExpression();
		int max = exp.getMaxOccurences();
		int min = exp.getMinOccurences();
		String maxS = max == 1 ? "" : "s";
		String minS = min == 1 ? "" : "s";
		String template = "";
		if (min == max) {
			template = "exactly " + min + " occurrence" + minS + " of ";
		} else if (max == Integer.MAX_VALUE) {
			if (min == 0) {
				template = "any number of ";
			} else {
				template = "at least " + min + " occurrence" + minS + " of ";
			}
		} else if (min == 0) {
			template = "at most " + max + " occurrence" + maxS + " of ";
		} else {
			template = "between " + min + " and " + max + " occurrences of ";
		}
		String exptext = toString(subexp, map, parentvariable);
		return template + exptext;
	}

	/**
	 * Follows the same bound rules as toEnumeratedString but counts words and has no operand; min
	 * 0 with max MAX_VALUE gives "some words".
	 */
	public String toWildCardString(IMLWildCard exp, Map map, String parentvariable) {
		int max = exp.getMaxOccurences();
		int min = exp.getMinOccurences();
		String maxS = max == 1 ? "" : "s";
		String minS = min == 1 ? "" : "s";
		String template = "";
		if (min == max) {
			template = "exactly " + min + " word" + minS;
		} else if (max == Integer.MAX_VALUE) {
			if (min == 0) {
				template = "some words";
			} else {
				template = "at least " + min + " word" + minS;
			}
		} else if (min == 0) {
			template = "at most " + max + " word" + maxS;
		} else {
			template = "between " + min + " and " + max + " words";
		}
		return template;
	}

	private String appendVar(IMLExpression exp) {
		String var = exp.getVariable();
		if (exp.containsAssignment() && var != null) {
			return ", which is assigned to " + var + ",";
		}
		return "";
	}

	/**
	 * Renders in one of three ways: an OR with several operands goes to toNiceOrString, a prefix
	 * operator fills its template, and otherwise operands are joined infix. Text produced through
	 * a template or a then join is wrapped in parentheses.
	 */
	public String toComplexString(IMLCompoundExpression exp, Map map, String parentvariable) {
		if (map != null) {
			String variable = (String) map.get(exp);
			if (variable != null && !parentvariable.equals(variable)) {
				return variable;
			}
		}
		StringBuffer sb = new StringBuffer();
		int size = exp.size();
		String operator = exp.getOperator().getName();
		if (size > 1 && (exp instanceof IMLOr)) {
			return toNiceOrString(exp, map, parentvariable);
		}
		String template = (String) _templates.get(operator);
		boolean needsParens = false;
		if (exp.prefix()) {
			needsParens = true;
			Object[] args = null;
			if (size > 0) {
				if (exp instanceof IMLNear) {
					args = new Object[2];
				} else {
					args = new Object[1];
				}
				StringBuffer buf = new StringBuffer();
				// Two operands give "a and b". Three give "a, b,  and c", because both the comma
				// and the and separator are appended before the last item.
				for (int i = 0; i < size; i++) {
					if (size > 2 && i > 0) {
						buf.append(", ");
					}
					if (size > 1 && i == size - 1) {
						buf.append(" and ");
					}
					buf.append(toString(exp.getSubExpression(i), map, parentvariable));
				}
				args[0] = buf.toString();
				if (exp instanceof IMLNear) {
					args[1] = new Integer(((IMLNear) exp).getProximity());
				}
			}
			String msg = Generator.fillInMessage(template, args);
			sb.append(msg);
		} else if (size > 0) {
			// With the empty operator, a non-stem, non-compound operand is joined by then, and a
			// stem or compound that is neither an enumeration nor a wildcard by a plain space.
			// Every other case places the operator's template between operands.
			for (int i = 0; i < size; i++) {
				IMLExpression subexp = exp.getSubExpression(i);
				if (i > 0) {
					if (operator.equals("") && !(subexp instanceof IMLStem)
							&& !(subexp instanceof IMLCompoundExpression)) {
						sb.append(" then ");
						needsParens = true;
					} else if (operator.equals("") && !(subexp instanceof IMLEnumeration)
							&& !(subexp instanceof IMLWildCard)) {
						sb.append(" ");
					} else {
						sb.append(" ");
						sb.append(template);
						sb.append(" ");
						needsParens = true;
					}
				}
				String subexpText = toString(subexp, map, parentvariable);
				sb.append(subexpText);
			}
		}
		String text = sb.toString();
		// Collapses a quoted single-space literal back into a plain space.
		text = replaceString(text, "' '", " ");
		if (needsParens) {
			text = "(" + text + ")";
		}
		// Runs after wrapping so a child's trailing comma from appendVar just before the closing
		// parenthesis is removed. The comma this node's own appendVar adds next is kept.
		text = replaceString(text, ",)", ")");
		if (map == null) {
			text = text + appendVar(exp);
		}
		return text;
	}

	/**
	 * Fills in the given message text, replacing each %n with its matching
	 * argument from the args[] array. The %n tokens start at 1 and proceed
	 * sequentially until a %n token is not found in the message, up to %10.
	 */
	public static String fillInMessage(String msg, Object[] args) {
		// args must hold an entry for each placeholder found. For example, the template "%1 within
		// %2 words of each other" with args {foo and bar, 3} gives "foo and bar within 3 words of
		// each other".
		for (int i = 0; i < 10; i++) {
			String key = "%" + (i + 1);
			int index = msg.indexOf(key);
			if (index < 0) {
				break;
			}
			msg = replaceString(msg, key, args[i].toString());
		}
		return msg;
	}

	/**
	 * Replaces each non-overlapping occurrence from left to right into a new string. A null source
	 * gives null, a null from returns the source unchanged, and a null to deletes the matches.
	 */
	public static String replaceString(String source, String from, String to) {
		if (source == null) {
			return null;
		}
		if (from == null) {
			return source;
		}
		if (to == null) {
			to = "";
		}
		int start = 0;
		int index = -1;
		int len = from.length();
		StringBuffer buf = new StringBuffer();
		while ((index = source.indexOf(from, start)) >= 0) {
			buf.append(source.substring(start, index));
			buf.append(to);
			start = index + len;
		}
		buf.append(source.substring(start));
		return buf.toString();
	}

	/**
	 * Any failure from lexing or parsing comes back as an IMLParseException wrapping it.
	 */
	private static IMLExpression fromString(String s) throws IMLParseException {
		IMLLexer lexer = new IMLLexer(new StringReader(s));
		IMLParser parser = new IMLParser(lexer);
		try {
			return parser.start(null, true, null);
		} catch (Exception E) {
			throw new IMLParseException(E);
		}
	}

	/**
	 * Never throws: any exception is printed with its stack trace and its message is returned as
	 * the text. The root is rendered with an empty parentvariable, so an assigned root shows as
	 * its variable name, defined in the Let lines.
	 */
	public String toEnglish(IMLExpression exp, boolean mapVariables) {
		String text = "";
		try {
			Map map = null;
			String mapText = "";
			if (mapVariables) {
				map = getVariableMap(exp);
				mapText = mapText(map);
			}
			text = toString(exp, map, "");
			// Strips a pair of parentheses only when it encloses the whole text.
			if (isWrapped(text)) {
				text = text.substring(1, text.length() - 1);
			}
			text = mapText + "Match if: " + text;
		} catch (Exception E) {
			System.out.println("ERROR: " + E.getMessage());
			E.printStackTrace();
			text = E.getMessage();
		}
		return text;
	}

	/**
	 * Parses each sample query, prints its English rendering, and prints any error before going on
	 * to the next.
	 */
	public static void main(String[] args) {
		String[] queries = {
				"hot dog",
				"* \"\\\"\" WORD(1-) \"\\\"\" *",
				"(#NUMBER ('.' #NUMBER)(0-1))",
				"(dog(1-4) IS cat(3-))(-4)",
				"dog(-4)",
				"dog(2-)",
				"dog(-1)",
				"dog(1-)",
				"cat OR dog SENT (car, SENT(boat, house))",
				"cat ISNT cow=C",
				"(cat=B ISNT cow)=C",
				"dog=A IS (cat=B ISNT cow)=C",
				"TITLE(foo)=T OR DOC(hot dog, white house) OR foo IS bar IS baz SENT(foo, bar, baz) OR PHRASE(foo, bar, baz)",
				"TITLE(foo) OR DOC(hot dog, white house)", "foo IS bar IS baz", "baz SENT(foo, bar, baz)",
				"PHRASE(foo, bar, baz)", "NEAR_33(foo, bar)", "* \"\\\"\" WORD(1-) \"\\\"\" *", "SUBTITLE(foo, bar)",
				"DOC(foo, bar)", "DOC(foo AND bar)", "DOC(foo WITHOUT bar IS baz)", "dog IS cat",
				"dog OR cat IS cow IS donkey", "dog \"cat1-2-3!!\"",
				"dog cat IS bird OR pig hog ISNT cow OR horse IS hen", "dog * cat +", "WORD ISNT <animal>",
				"cat ISNT (dog ISNT pig)", "(#NUMBER ('.' #NUMBER)(0-1) <noun.quantity.pound9>)=OC", "<quantity.pound9>",
				"<noun.pound9>", "<pound9>", "<noun.quantity.pound9>",
				"x y IS z OR (a {\"test\"->ONTOLOGY(traversal=\"sense\")})" };
		Generator gen = new Generator();
		for (int i = 0; i < queries.length; i++) {
			try {
				String query = queries[i];
				System.out.print("\n\n" + query + " \n=> \n");
				IMLExpression exp = fromString(query);
				String text = gen.toEnglish(exp, true);
				System.out.println(text);
			} catch (Exception E) {
				System.out.println("ERROR: " + E.getMessage());
				E.printStackTrace();
			}
		}
	}
}
