/*
 * Pairs an IML expression with a start and end position, with equality and hashing over all three.
 */
package com.renrevia.match;

import com.renrevia.match.expression.IMLExpression;

public class Result {
    static {
        String version = "$Id: Result.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $";
    }

    IMLExpression qml;

    int start, end, hashCode;

    public Result() {
    }

    Result(IMLExpression q, int s, int e) {
        init(q, s, e);
    }

    public void init(IMLExpression q, int s, int e) {
        qml = q;
        start = s;
        end = e;
    }

    public int hashCode() {
        // Packs the expression hash from bit 20 up, start from bit 10 and end in the low bits;
        // start 3 and end 5 give 3077 below the expression's bits.
        return (qml.hashCode() << 20) | (start << 10) | end;
    }

    public boolean equals(java.lang.Object o) {
        if (o instanceof Result) {
            Result r = (Result) o;
            // The expression is compared by identity, so distinct but equal expression objects
            // give unequal results.
            return (start == r.start && end == r.end && qml == r.qml);
        }
        return false;
    }

    Result copy() {
        return new Result(qml, start, end);
    }

    public String toString() {
        return qml + " " + start + " " + end;
    }
}
