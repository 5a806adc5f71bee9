/*
 * Feeds VIL strings to VILParser.parse, which returns an array holding the subject and then the
 * first VILExpression of a chain linked through getNext. The tests check function names and
 * arguments, and that bad input is rejected with VILParseException.
 */
package com.renrevia.match.vil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VIL text through the VIL lexer and the generated VIL parser into a chain of VIL functions.
 * Boots the instance on the example installation.
 */
public class VILParserTest {

    @BeforeClass
    public static void useExampleInstallation() throws Exception {
        ExampleInstallation.use();
    }

    @Test
    public void parsesAChainOfFunctions() throws Exception {
        // Function names come back in lower case, while argument values keep their text as
        // written, spaces in SEP included.
        Object[] parsed = VILParser.parse("A->TROP(EXT=0-99,DIR=UP)||STRING(BEGIN=\"(\", SEP=\" OR \")");
        assertEquals("A", parsed[0]);
        VILExpression first = (VILExpression) parsed[1];
        assertEquals("trop", first.getName());
        assertEquals("0-99", first.getArgument("EXT"));
        assertEquals("UP", first.getArgument("DIR"));
        VILExpression second = first.getNext();
        assertEquals("string", second.getName());
        assertEquals(" OR ", second.getArgument("SEP"));
        // The two functions here are joined with ||, and for this chain nextIsOnlyAdditive is
        // true.
        assertTrue(first.nextIsOnlyAdditive());
    }

    @Test
    public void aBareVariableGetsTheStringFunction() throws Exception {
        Object[] parsed = VILParser.parse("#COLOR");
        assertEquals("#COLOR", parsed[0]);
        assertEquals("string", ((VILExpression) parsed[1]).getName());
        // A bare subject with no function gets a single string function and no next link.
        assertFalse(((VILExpression) parsed[1]).getNext() != null);
    }

    @Test
    public void badValuesAndUnknownFunctionsAreRejected() throws Exception {
        // The inputs are an invalid boolean value, an unknown function, an unclosed argument list
        // and a missing -> between the subject and the function.
        String[] bad = { "A->STRING(REMRED=TRU)", "A->NOSUCHFUNCTION()", "A->STRING(", "A STRING()" };
        for (int i = 0; i < bad.length; i++) {
            try {
                VILParser.parse(bad[i]);
                fail("parsed " + bad[i]);
            } catch (VILParseException e) {
                // expected
            }
        }
    }
}
