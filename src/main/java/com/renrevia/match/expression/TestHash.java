/*
 * JUnit tests check how parsed IMLExpression objects behave under equals and hashCode. Operands of
 * OR, and the arguments of TITLE and SUBTITLE, must compare equal and hash alike in any order.
 * ISNT operands must keep their order. Setting different collection IDs on the same text must
 * change the hash.
 */
package com.renrevia.match.expression;

import junit.framework.TestCase;

public class TestHash extends TestCase {

	public TestHash(String test) {
		super(test);
	}

	/**
	 * The same text is parsed twice and only the collection IDs (10 and 27) differ, so the hashes
	 * can differ only if the ID is part of hashCode.
	 */
	public void testIMLExpressionHash_collection() throws IMLParseException {
		String expression = "(foo OR bar) IS (\"this\" OR 'that' OR the other thing)";
		
		IMLExpression e1 = IMLExpression.fromString(expression);
		IMLExpression e2 = IMLExpression.fromString(expression);

		e1.setCollectionID(10);
		e2.setCollectionID(27);

		assertTrue(e1.hashCode() != e2.hashCode());
	}
	
	/**
	 * Two parses of the same text set the baseline, then swapping the OR operands must leave both
	 * equals and hashCode unchanged.
	 */
	public void testIMLExpressionHash_Unordered() throws IMLParseException {
		String expression1 = "foo OR bar";
		String expression2 = "bar OR foo";
		
		IMLExpression parsed1 = IMLExpression.fromString(expression1);
		IMLExpression parsed2 = IMLExpression.fromString(expression1);
		
		assertTrue(parsed1.hashCode() == parsed2.hashCode());
		assertTrue(parsed1.equals(parsed2));
		
		parsed2 = IMLExpression.fromString(expression2);

		assertTrue(parsed1.hashCode() == parsed2.hashCode());
		assertTrue(parsed1.equals(parsed2));
	}
	
	/**
	 * Order is ignored at two levels here: the TITLE arguments are reordered, and the nested OR
	 * inside them is swapped as well.
	 */
	public void testIMLExpressionHash_Unordered2() throws IMLParseException {
		String expression1 = "TITLE(foo, bar, baz OR bar)";
		String expression2 = "TITLE(bar, bar OR baz, foo)";
		
		IMLExpression parsed1 = IMLExpression.fromString(expression1);
		IMLExpression parsed2 = IMLExpression.fromString(expression1);
		
		assertTrue(parsed1.hashCode() == parsed2.hashCode());
		assertTrue(parsed1.equals(parsed2));
		
		parsed2 = IMLExpression.fromString(expression2);

		assertTrue(parsed1.hashCode() == parsed2.hashCode());
		assertTrue(parsed1.equals(parsed2));
	}
	
	/**
	 * ISNT keeps operand order, so swapping a and b must give a different hash and unequal
	 * expressions.
	 */
	public void testIMLExpressionHash_Ordered() throws IMLParseException {
		String expression1 = "a ISNT b";
		String expression2 = "b ISNT a";
		
		IMLExpression e1 = IMLExpression.fromString(expression1);
		IMLExpression e2 = IMLExpression.fromString(expression2);
		
		assertTrue(e1.hashCode() != e2.hashCode()); 
		assertTrue(!e1.equals(e2));
	}
	
	public void testIMLExpressionHash_Equality () throws IMLParseException {
		// Each row is a pair that must be equal and share a hash; the rows cover bare words,
		// quoted strings, OR, and reordered TITLE and SUBTITLE arguments.
		String equalExpressions [][] = {{"foo", "foo"},
										{"foo OR bar", "bar OR foo"},
										{"\"foo\" OR \"bar\"", "\"bar\" OR \"foo\""},
										{"\"bar\"", "\"bar\""},
										{"TITLE(foo, bar, baz)", "TITLE(bar, baz, foo)"},
										{"SUBTITLE(foo OR bar, baz)", "SUBTITLE(baz, bar OR foo)"}};
		
		for(int i = 0; i < equalExpressions.length; i++) {
			IMLExpression e1 = IMLExpression.fromString(equalExpressions[i][0]);
			IMLExpression e2 = IMLExpression.fromString(equalExpressions[i][1]);
			
			assertTrue(e1.equals(e2));
			assertTrue(e1.hashCode() == e2.hashCode());
		}
	}
	
	public void testIMLExpressionHash_Inequality() throws IMLParseException {
		// Each row must differ in equals and also in hashCode.
		String unequalExpressions [][] = {{"foo", "bar"},
										  {"a ISNT b", "b ISNT a"}};
		
		for(int i = 0; i < unequalExpressions.length; i++) {
			IMLExpression e1 = IMLExpression.fromString(unequalExpressions[i][0]);
			IMLExpression e2 = IMLExpression.fromString(unequalExpressions[i][1]);
			
			assertTrue(!e1.equals(e2));
			assertTrue(e1.hashCode() != e2.hashCode());
		}
	}

	/**
	 * Runs one test directly without a JUnit runner; the name given to the constructor does not
	 * pick which test runs.
	 */
	public static void main(String args[]) throws Exception {
		new TestHash("foo").testIMLExpressionHash_Ordered();
	}
}
