package com.renrevia.match;

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLOpenClass;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches the regular part of IML against a short sentence with java.util.regex: every token
 * becomes one character of an encoded sentence (so a sentence may have no more tokens than the
 * private use area holds; SentenceMatcher uses this matcher only under 62 tokens), and the
 * expression becomes a pattern over those characters. A word, stem, label or synset turns into
 * the character class (or alternation, for labels and synsets spanning several tokens) of the
 * positions where it holds; sequence, OR, WORD/* /+ wildcards, (n-m) repeats, BEGIN and END map
 * onto the regex operators. The expression may sit anywhere in the sentence.
 * <p>
 * Expressions with other operators (IS, ISNT, NEAR, SENT, ...), and variables unless one result
 * is asked for, are left to the next matcher: matchAllowed() is then false for that call.
 */
public class RegexpSentenceMatcher implements Matcher {

	/** First code of the characters that stand for token positions. */
	private static final char BASE = '\uE000';

	private final Sentence sentence;
	private final int size;
	private final String encoded;
	private final List extraSynSets = new ArrayList();
	private final List extraOpenClasses = new ArrayList();
	private final List extraLabels = new ArrayList();

	private boolean allowed = true;

	/** Variable names in group order, while a pattern is built. */
	private List variables;

	public RegexpSentenceMatcher(Sentence s) throws MatchException {
		if (s == null)
			throw new MatchException("Cannot match null sentence");
		sentence = s;
		size = s.size();
		StringBuffer sb = new StringBuffer(size);
		for (int i = 0; i < size; i++)
			sb.append((char) (BASE + i));
		encoded = sb.toString();
	}

	public VariableInstantiation match(IMLExpression expr, int numberOfResults) throws MatchException {
		// Reset on every call, so matchAllowed() reports only the latest match call.
		allowed = true;
		if (expr == null)
			return null;
		// Group g + 1 of the pattern belongs to variables.get(g). toRegex adds a name before
		// building its sub-expressions, which follows the order of opening parentheses, and every
		// other group is non-capturing.
		variables = new ArrayList();
		String regex;
		try {
			regex = toRegex(expr);
		} catch (UnsupportedOperationException e) {
			allowed = false;
			return null;
		}
		if (!variables.isEmpty() && numberOfResults != ONE_RESULT) {
			// only one instantiation can be read off a regex match
			allowed = false;
			return null;
		}
		// find() lets the expression start at any token; only the first, leftmost match is read.
		java.util.regex.Matcher m = Pattern.compile(regex).matcher(encoded);
		if (!m.find())
			return null;
		VariableInstantiation root = new VariableInstantiation();
		VariableInstantiation leaf = root;
		for (int g = 0; g < variables.size(); g++) {
			int start = m.start(g + 1);
			// Regex ends are exclusive and token ranges inclusive: offsets 2 to 5 give tokens 2 to
			// 4.
			int end = m.end(g + 1) - 1;
			// A group that took no part (start -1) or matched nothing, as in a zero-count repeat,
			// binds no variable.
			if (start < 0 || start > end)
				continue;
			VariableInstantiation vi = new VariableInstantiation((String) variables.get(g), start, end);
			// Each bound variable becomes the child of the previous one, so the result is a single
			// chain under an empty root.
			leaf.addChild(vi);
			leaf = vi;
		}
		return root;
	}

	public boolean matchAllowed() {
		return allowed;
	}

	public int getRecurseCnt() {
		return 0;
	}

	/**
	 * Extra spans persist for every later match on this matcher and are searched alongside the
	 * sentence's own annotations.
	 */
	public void addSynSet(Concept concept, Range range) throws MatchException {
		extraSynSets.add(new Object[] { concept, range });
	}

	public void addOpenClass(Concept concept, Range range) throws MatchException {
		extraOpenClasses.add(new Object[] { concept, range });
	}

	/**
	 * Labels ("#NAME" variables) bound by a match become LABEL spans here too; SentenceMatcher also
	 * writes them into the sentence.
	 */
	public void addLabels(VariableInstantiation vi) throws MatchException {
		vi.forEach(new VariableInstantiation.Procedure() {
			public void execute(java.util.Map map) {
				java.util.Iterator i = map.keySet().iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					// Only "#"-prefixed keys are labels. They are stored without the '#' so they
					// compare with IMLLabel values.
					if (key.startsWith("#"))
						extraLabels.add(new Object[] { key.substring(1), map.get(key) });
				}
			}
		});
	}

	private String toRegex(IMLExpression expr) throws MatchException {
		String var = expr.getVariable();
		if (var != null)
			variables.add(var);
		// The name goes into variables before recursing, keeping group numbers in step with the
		// list.
		String regex = toRegexNoVar(expr);
		if (var != null)
			regex = "(" + regex + ")";
		return regex;
	}

	private String toRegexNoVar(IMLExpression expr) throws MatchException {
		switch (expr.getType()) {
		case IMLExpressionType.WORDFORM:
			return positions(wordFormPositions((IMLWordForm) expr));
		case IMLExpressionType.STEM:
			return positions(stemPositions((IMLStem) expr));
		case IMLExpressionType.SYNSET:
			return spans(annotationSpans("SYNSET", ((IMLSynSet) expr).getConcept(), extraSynSets));
		case IMLExpressionType.OPENCLASS: {
			IMLSynSet synset = ((IMLOpenClass) expr).getSynSet();
			return spans(annotationSpans("OPEN_CLASS_SYNSET", synset.getConcept(), extraOpenClasses));
		}
		case IMLExpressionType.LABEL:
			return spans(labelSpans(((IMLLabel) expr).getValue()));
		case IMLExpressionType.BEGIN:
			// The encoded string has no line terminators, so ^ and $ mark the sentence's first and
			// last token.
			return "^";
		case IMLExpressionType.END:
			return "$";
		case IMLExpressionType.BEFORE: {
			StringBuffer sb = new StringBuffer("(?:");
			List subs = ((IMLBefore) expr).getSubExpressions();
			for (int i = 0; i < subs.size(); i++)
				sb.append(toRegex((IMLExpression) subs.get(i)));
			return sb.append(")").toString();
		}
		case IMLExpressionType.WILDCARD: {
			IMLWildCard w = (IMLWildCard) expr;
			// '.' stands for any one token, so a 2-3 wildcard becomes (?:.{2,3}).
			return "(?:." + repeat(w.getMinOccurences(), w.getMaxOccurences()) + ")";
		}
		case IMLExpressionType.ENUMERATION: {
			IMLEnumeration e = (IMLEnumeration) expr;
			// The quantifier applies to the non-capturing group, so it repeats the whole
			// sub-pattern and not only its last character.
			return "(?:" + toRegex(e.getExpression()) + ")" + repeat(e.getMinOccurences(), e.getMaxOccurences());
		}
		case IMLExpressionType.OR: {
			StringBuffer sb = new StringBuffer("(?:");
			List subs = ((IMLCompoundExpression) expr).getSubExpressions();
			for (int i = 0; i < subs.size(); i++) {
				if (i > 0)
					sb.append('|');
				sb.append(toRegex((IMLExpression) subs.get(i)));
			}
			return sb.append(")").toString();
		}
		default:
			throw new UnsupportedOperationException(expr.toString());
		}
	}

	private static String repeat(int min, int max) {
		// Integer.MAX_VALUE means no upper bound: repeat(1, Integer.MAX_VALUE) gives "{1,}", while
		// repeat(2, 3) gives "{2,3}".
		if (max == Integer.MAX_VALUE)
			return "{" + min + ",}";
		return "{" + min + "," + max + "}";
	}

	private static String positions(List tokens) {
		if (tokens.isEmpty())
			return "(?!)";
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < tokens.size(); i++)
			sb.append((char) (BASE + ((Integer) tokens.get(i)).intValue()));
		return sb.append("]").toString();
	}

	/**
	 * Alternation of token spans, each an int[]{start, end}.
	 */
	private static String spans(List spans) {
		if (spans.isEmpty())
			return "(?!)";
		StringBuffer sb = new StringBuffer("(?:");
		for (int i = 0; i < spans.size(); i++) {
			int[] span = (int[]) spans.get(i);
			if (i > 0)
				sb.append('|');
			for (int t = span[0]; t <= span[1]; t++)
				sb.append((char) (BASE + t));
		}
		return sb.append(")").toString();
	}

	private List wordFormPositions(IMLWordForm wf) throws MatchException {
		List l = new ArrayList();
		String value = wf.getValue();
		for (int i = 0; i < size; i++) {
			String token = sentence.token(i);
			if (wf.isCaseSensitive() ? token.equals(value) : token.equalsIgnoreCase(value))
				l.add(Integer.valueOf(i));
		}
		return l;
	}

	private List stemPositions(IMLStem stem) throws MatchException {
		List l = new ArrayList();
		String value = stem.getValue();
		int type;
		try {
			type = sentence.type("STEM");
		} catch (Exception e) {
			return l;
		}
		for (int i = 0; i < size; i++) {
			List anns = null;
			try {
				anns = sentence.get(type, i);
			} catch (SentenceException e) {
			}
			// A position whose annotations cannot be read is passed over.
			if (anns == null)
				continue;
			for (int j = 0; j < anns.size(); j++) {
				if (value.equals(((Annotation) anns.get(j)).value)) {
					l.add(Integer.valueOf(i));
					break;
				}
			}
		}
		return l;
	}

	private List annotationSpans(String typeName, Object value, List extra) {
		List l = new ArrayList();
		// A null concept yields no spans and thus a pattern that never matches.
		if (value == null)
			return l;
		try {
			List anns = sentence.get(sentence.type(typeName));
			if (anns != null) {
				for (int i = 0; i < anns.size(); i++) {
					Annotation a = (Annotation) anns.get(i);
					// The span runs from the annotation's first token to its last.
					if (value.equals(a.value))
						l.add(new int[] { a.tokens[0], a.tokens[a.tokens.length - 1] });
				}
			}
		} catch (SentenceException e) {
		}
		// Spans added by addSynSet or addOpenClass count like the sentence's own annotations.
		for (int i = 0; i < extra.size(); i++) {
			Object[] e = (Object[]) extra.get(i);
			if (value.equals(e[0]))
				l.add(new int[] { ((Range) e[1]).start(), ((Range) e[1]).end() });
		}
		return l;
	}

	private List labelSpans(String label) {
		List l = new ArrayList();
		// Labels come from both annotation types; a type the sentence lacks is skipped.
		String[] types = { "LABEL", "CUSTOMLABEL" };
		for (int t = 0; t < types.length; t++) {
			try {
				List anns = sentence.get(sentence.type(types[t]));
				if (anns == null)
					continue;
				for (int i = 0; i < anns.size(); i++) {
					Annotation a = (Annotation) anns.get(i);
					if (label.equals(a.value))
						l.add(new int[] { a.tokens[0], a.tokens[a.tokens.length - 1] });
				}
			} catch (SentenceException e) {
			}
		}
		for (int i = 0; i < extraLabels.size(); i++) {
			Object[] e = (Object[]) extraLabels.get(i);
			if (label.equals(e[0]))
				l.add(new int[] { ((Range) e[1]).start(), ((Range) e[1]).end() });
		}
		return l;
	}
}
