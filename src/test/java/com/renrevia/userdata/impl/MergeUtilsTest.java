package com.renrevia.userdata.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Conflict detection of the three-way merge of user data values (local, latest, base): a value
 * changed on one side takes that side, the same change on both sides is no conflict, different
 * changes are.
 */
public class MergeUtilsTest
{
	@Test
	public void oneSideChangedTakesIt() throws Exception
	{
		// Arguments are local, latest and base: only local differs from base, so local is taken.
		assertEquals("local", MergeUtils.merge("local", "base", "base"));
		assertEquals("latest", MergeUtils.merge("base", "latest", "base"));
		// Both sides made the same change, so it is taken without a conflict.
		assertEquals("both", MergeUtils.merge("both", "both", "base"));
		// an empty text is read back as no text: no change
		assertEquals("latest", MergeUtils.merge("", "latest", null));
	}

	@Test(expected = MergeException.class)
	public void bothChangedDifferentlyConflict() throws Exception
	{
		// Local and latest each differ from base and from each other.
		MergeUtils.merge("local", "latest", "base");
	}

	@Test
	public void listsOfEqualLengthMergeByElement() throws Exception
	{
		// Element 0 changed only locally and element 1 only on latest, so each element takes its
		// changed side.
		assertEquals(Arrays.asList("a2", "b2"),
			MergeUtils.merge(Arrays.asList("a2", "b"), Arrays.asList("a", "b2"), Arrays.asList("a", "b")));
	}

	@Test
	public void arraysMergeByElementIntoTheirOwnType() throws Exception
	{
		Object[] merged = MergeUtils.merge(new String[] { "a2", "b" }, new String[] { "a", "b2" }, new String[] { "a", "b" });
		assertEquals(Arrays.asList("a2", "b2"), Arrays.asList(merged));
		// a concept's relations (Set[]) are cast back to Set[]
		Set[] relations = (Set[])MergeUtils.merge(new Set[] { Collections.singleton("x") }, new Set[] { Collections.EMPTY_SET }, new Set[] { Collections.EMPTY_SET });
		assertEquals(Collections.singleton("x"), relations[0]);
	}

	@Test
	public void mapsMergeByKey() throws Exception
	{
		Map base = map("k", "v", "gone", "x");
		// Latest drops "gone", which local left as in base, so it is removed; local's changed "k"
		// and its new key are kept.
		Map merged = MergeUtils.merge(map("k", "v2", "gone", "x", "new", "n"), map("k", "v"), base);
		assertEquals(map("k", "v2", "new", "n"), merged);
		try
		{
			// removed on one side, changed on the other
			MergeUtils.merge(map("k", "v", "gone", "changed"), map("k", "v"), base);
			fail("conflict not found");
		}
		catch (MergeException expected)
		{
		}
	}

	/**
	 * Builds a map from alternating keys and values; an odd count of strings would index past the
	 * end.
	 */
	private static Map map(String... kv)
	{
		Map m = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}
}
