/*
 * Parses a nested AND, OR and NOT expression of quoted regexes into a matcher. Worked through:
 * "abcd" fails on NOT d, and "c" fails because it has neither a nor b. The unknown operator XOR
 * makes parsing throw BoolRegexException.
 */
package com.renrevia.util.regex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BoolRegexTest
{
	@Test
	public void parsesAndMatches() throws Exception
	{
		BoolRegex b = BoolRegex.fromString("((\".*a.*\" OR \".*b.*\") AND \".*c.*\" AND (NOT \".*d.*\"))", false);
		assertTrue(b.matches("abc"));
		assertTrue(b.matches("bc"));
		assertFalse(b.matches("abcd"));
		assertFalse(b.matches("c"));
	}

	@Test
	public void rejectsBadInput()
	{
		try
		{
			BoolRegex.fromString("(\"a\" XOR \"b\")", false);
			fail("XOR is not an operator");
		}
		catch (BoolRegexException ex)
		{
			// expected
		}
	}
}
