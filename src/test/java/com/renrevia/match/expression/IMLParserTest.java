/*
 * Parses IML strings with IMLExpression.fromString and inspects the tree that results. It checks
 * the node class at the root and of sub-expressions reached through getSubExpression, compound
 * sizes, proximity and occurrence bounds, and variable names. It also checks that broken input
 * raises IMLParseException.
 */
package com.renrevia.match.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IML text through the lexer and the generated parser: operator precedence, keyword literals,
 * and the code's own error for malformed IML. Boots the instance on the example installation
 * (java.io.tmpdir must be a folder of the test's own).
 */
public class IMLParserTest {

    @BeforeClass
    public static void useExampleInstallation() throws Exception {
        ExampleInstallation.use();
    }

    private static IMLExpression parse(String iml) throws Exception {
        return IMLExpression.fromString(iml);
    }

    /**
     * Throws ClassCastException when e is not compound, so a wrong tree shape fails the test at
     * once.
     */
    private static IMLExpression sub(IMLExpression e, int i) {
        return ((IMLCompoundExpression) e).getSubExpression(i);
    }

    @Test
    public void orBindsLoosestThenIsThenIsnt() throws Exception {
        // The root is an IMLOr of two parts, the stem dog and an IMLIs whose second operand is the
        // IMLNot of cow ISNT horse, so ISNT groups first, then IS, then OR.
        IMLExpression e = parse("dog OR cat IS cow ISNT horse");
        assertTrue(e instanceof IMLOr);
        assertEquals(2, ((IMLCompoundExpression) e).size());
        assertTrue(sub(e, 0) instanceof IMLStem);
        IMLExpression is = sub(e, 1);
        assertTrue(is instanceof IMLIs);
        assertTrue(sub(is, 1) instanceof IMLNot);
    }

    @Test
    public void juxtapositionBindsTighterThanIsnt() throws Exception {
        // hot dog becomes one two-member IMLBefore under the IMLNot, so the whole word sequence is
        // the left side of ISNT.
        IMLExpression e = parse("hot dog ISNT cat");
        assertTrue(e instanceof IMLNot);
        assertTrue(sub(e, 0) instanceof IMLBefore);
        assertEquals(2, ((IMLCompoundExpression) sub(e, 0)).size());
    }

    @Test
    public void keywordLiteralsBuildTheirNodes() throws Exception {
        IMLExpression near = parse("NEAR_3(foo, bar)");
        assertTrue(near instanceof IMLNear);
        assertEquals(3, ((IMLNear) near).getProximity());
        // An open upper bound is stored as Integer.MAX_VALUE, and the lower bound 2 is kept as
        // written.
        IMLExpression word = parse("WORD(2-)");
        assertTrue(word instanceof IMLWildCard);
        assertEquals(2, ((IMLWildCard) word).getMinOccurences());
        assertEquals(Integer.MAX_VALUE, ((IMLWildCard) word).getMaxOccurences());
        assertTrue(parse("DOC(foo AND bar)") instanceof IMLDoc);
        assertTrue(parse("SENT(foo, bar)") instanceof IMLSent);
        assertTrue(parse("TITLE(foo)") instanceof IMLTitle);
        assertTrue(parse("a NOOVERLAP b") instanceof IMLNoOverlap);
        assertTrue(parse("a WITHOUT b") instanceof IMLWithout);
        assertTrue(parse("a OVERLAP b") instanceof IMLOverlap);
        assertTrue(parse("dog(1-4)") instanceof IMLEnumeration);
        assertTrue(parse("<noun.quantity.pound9>") instanceof IMLSynSet);
        // lower-case keywords are plain words
        assertEquals(3, ((IMLCompoundExpression) parse("dog or cat")).size());
    }

    @Test
    public void variablesAndLabels() throws Exception {
        assertEquals("A", parse("dog=A").getVariable());
        // The variable name keeps its # when the binding target is a label, here #OC.
        assertEquals("#OC", parse("(#NUMBER (point #NUMBER)(0-1))=#OC").getVariable());
        assertTrue(sub(parse("#NUMBER dog"), 0) instanceof IMLLabel);
    }

    @Test
    public void malformedIMLIsReported() throws Exception {
        // Each input breaks in its own way: a dangling operator, an unbalanced parenthesis on
        // either side, NEAR_ with no number, and an unclosed quote. Every one must surface as
        // IMLParseException rather than as a lexer or runtime exception.
        String[] bad = { "dog OR", "(dog", "dog )", "NEAR_(a, b)", "\"open" };
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail("parsed " + bad[i]);
            } catch (IMLParseException e) {
                // expected
            }
        }
    }
}
