/*
 * Expression that matches one character against a regular expression, so its minimum and maximum
 * sizes are both 1. Equality and hashing depend only on the pattern text. The pattern is compiled
 * lazily, and one Matcher is reused through reset. Serialization writes the pattern text
 * explicitly.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***************************
 * This class represents a single character matching expression
 */
public class IMLCharMatch extends IMLExpression {
    static {
        new String("$Id: IMLCharMatch.java 42649 2012-06-18 16:26:55Z dev@example.com $");
    }

    private static final long serialVersionUID = 8100L;
    /**
     * Transient, so after deserialization it is null and matches rebuilds it on first use. A
     * Matcher holds state, so calls to matches on one instance must not overlap.
     */
    transient Matcher matcher = null;
    String regexp;

    /******************************************
     * @param value the regular expression a character has to match
     */
    public IMLCharMatch(String value) {
        regexp = value;
    }

    public boolean matches(String s) {
        if (matcher == null) {
            // Compiled once per instance. An invalid pattern throws PatternSyntaxException here,
            // not in the constructor.
            Pattern p = Pattern.compile(regexp);
            matcher = p.matcher("");
        }
        matcher.reset(s);

        // The whole input must match, so the pattern [a-z] rejects "ab".
        return matcher.matches();
    }

    public int getType() {
        return IMLExpressionType.CHARMATCH;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        IMLCharMatch cm = new IMLCharMatch(regexp);
        cm.setVar(variable);
        return proc.execute(cm);
    }

    public String getValue() {
        return regexp;
    }

    public int getMinSize(int docLength) {
    	return 1;
    }
    
    public int getMaxSize(int docLength) {
    	return 1;
    }

    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof IMLCharMatch) {
            IMLCharMatch cm = (IMLCharMatch) o;
            // The bound variable is ignored here, consistent with rehash.
            return cm.regexp.equals(regexp);
        }
        return false;
    }

    public int rehash() {
        hashCode = regexp.hashCode();
        return hashCode;
    }

    // the stored expression has already been parsed once, so backslashes and quotes
    // are escaped again to restore the form they had in the rulebase.
     public String toString() {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < regexp.length(); i++) {
            char c = regexp.charAt(i);
            // For example, a stored a"b is written back as CHARMATCH("a\"b").
            if ((c == '\\') || (c == '"')) buff.append("\\");
            buff.append(c);
        }
        return "CHARMATCH(\"" + buff.toString() + "\")" + getSuffix();
    } 
    
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // readObject reads this value back at the same position, after the default fields.
        out.writeUTF(regexp);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        regexp = in.readUTF();
    }
}
