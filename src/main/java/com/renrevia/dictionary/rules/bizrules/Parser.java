/*
 * Turns condition text into a Condition tree in two passes. The constructor splits the whole text
 * into tokens. Then condition() descends recursively, with _pos as the cursor shared by next and
 * peek. parse rejects any tokens left over.
 */
package com.renrevia.dictionary.rules.bizrules;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses business conditions written as Lisp-like lists into {@link Condition} trees:
 * <pre>
 *   (and (or (= customer_level "gold") (&gt; order_count 10)) (&lt; date:today date:2012-06-18))
 * </pre>
 * "and" and "or" take conditions; any other operator is a comparison whose operands are quoted
 * strings, numbers, prefixed values (date:today, time:now, facet:selected, see
 * {@link ComparableValueFactory}) or bare names of preferences. Blank text parses to an empty
 * "and", which is true.
 */
public class Parser
{
    private final String _text;
    private final List _tokens = new ArrayList();
    private int _pos;

    /**
     * Marker tokens compared by identity, so they never match a String atom.
     */
    private static final Object OPEN = new Object();
    private static final Object CLOSE = new Object();

    private Parser(String text) throws BizRuleException {
        _text = text;
        tokenize();
    }

    public static Condition parse(String text) throws BizRuleException {
        if (text == null || text.trim().length() == 0) return new Condition();
        Parser p = new Parser(text);
        Condition c = p.condition();
        // Text after the first complete form, as in "(and) (or)", is rejected.
        if (p._pos < p._tokens.size())
            throw new BizRuleException("Unexpected text after the end of business condition: " + text);
        return c;
    }

    /** Splits the text into OPEN, CLOSE, quoted strings (as StringBuffer) and atoms (as String). */
    private void tokenize() throws BizRuleException {
        int n = _text.length();
        int i = 0;
        while (i < n) {
            char c = _text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                _tokens.add(OPEN);
                i++;
            } else if (c == ')') {
                _tokens.add(CLOSE);
                i++;
            } else if (c == '"') {
                StringBuffer sb = new StringBuffer();
                i++;
                while (i < n && _text.charAt(i) != '"') {
                    // A backslash takes the next character literally, so \" puts a quote into the
                    // string.
                    if (_text.charAt(i) == '\\' && i + 1 < n) i++;
                    sb.append(_text.charAt(i++));
                }
                if (i >= n) throw new BizRuleException("Unterminated string in business condition: " + _text);
                i++;
                // Quoted strings are kept as StringBuffer so operand() can tell them from atoms; a
                // quoted "10" stays a string.
                _tokens.add(sb);
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(_text.charAt(i)) && "()\"".indexOf(_text.charAt(i)) == -1) i++;
                _tokens.add(_text.substring(start, i));
            }
        }
    }

    private Object next() throws BizRuleException {
        if (_pos >= _tokens.size()) throw new BizRuleException("Unexpected end of business condition: " + _text);
        return _tokens.get(_pos++);
    }

    private Condition condition() throws BizRuleException {
        if (next() != OPEN) throw new BizRuleException("Business condition must start with '(': " + _text);
        Object op = next();
        if (!(op instanceof String)) throw new BizRuleException("Missing operator in business condition: " + _text);
        String name = (String) op;
        if (name.equals(Condition.AND) || name.equals(OrCondition.OR)) {
            Condition c = name.equals(Condition.AND) ? new Condition() : new OrCondition();
            // Children of and/or must be nested forms; a bare atom fails the '(' check in
            // condition(). peek throws at the end of the text, so a missing ')' is reported rather
            // than looped on.
            while (peek() != CLOSE) {
                c.add(condition());
            }
            // Consumes the closing parenthesis of the and/or form.
            next();
            return c;
        }
        ComparisonCondition c = new ComparisonCondition(name);
        for (Object t = next(); t != CLOSE; t = next()) {
            if (t == OPEN) throw new BizRuleException("Operator " + name + " takes values, not conditions: " + _text);
            c.add(operand(t));
        }
        // A comparison needs at least one typed operand, whose type checks the operator. For
        // example, (< a b) with two preference names fails here.
        ComparableValue type = c.getTypedOperand();
        if (type == null) throw new BizRuleException("Business condition " + c + " has no value to compare with");
        type.validateOperator(name);
        return c;
    }

    private Object peek() throws BizRuleException {
        if (_pos >= _tokens.size()) throw new BizRuleException("Unexpected end of business condition: " + _text);
        return _tokens.get(_pos);
    }

    private static Object operand(Object t) throws BizRuleException {
        if (t instanceof StringBuffer) {
            return new StringValue(t.toString());
        }
        String atom = (String) t;
        int colon = atom.indexOf(':');
        // colon > 0 so an atom starting with ':' has no prefix. An unregistered prefix, as in
        // "foo:bar", falls through and becomes a preference name.
        if (colon > 0 && ComparableValueFactory.isRegistered(atom.substring(0, colon))) {
            return ComparableValueFactory.create(atom.substring(0, colon), atom.substring(colon + 1));
        }
        char c = atom.charAt(0);
        // A leading '-' or '.' counts as numeric only with more characters after it, so "-" alone
        // is a name. "-x" goes to NumericValue and throws "Not a number".
        if (Character.isDigit(c) || ((c == '-' || c == '.') && atom.length() > 1)) {
            NumericValue nv = new NumericValue();
            nv.setValue(atom);
            return nv;
        }
        return atom;
    }
}
