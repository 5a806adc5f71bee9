package com.renrevia.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;

/**
 * The Administration Tool's rollback stack: rolling back a setting returns its earlier value and
 * drops the changes made after it; an unknown setting is reported with the text of the error
 * bundle.
 */
public class RollbackTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		Execution.context();
	}

	@Test
	public void rollingBackASettingDropsTheLaterChanges() throws Exception
	{
		Rollback r = new Rollback();
		r.push("content.collection[docs].depth", "3");
		r.push("content.collection[docs].maxDocs", "100");
		r.push("content.collection[docs].maxDocs", "200"); // same key again replaces the top entry
		r.push("content.collection[docs].language", "en");

		// Rolling back depth, the oldest entry, returns its value and drops it with everything
		// above it, leaving the stack empty.
		assertEquals("3", r.pop("content.collection[docs].depth"));
		try
		{
			r.peek();
			fail("everything pushed after the rolled back setting is dropped");
		}
		catch (RollbackEmptyException expected)
		{
		}

		r.push("a", "1");
		r.push("b", "2");
		// pop() without a key removes and returns the top entry as {key, value}; peek returns it
		// and leaves it.
		assertArrayEquals(new String[] {"b", "2"}, r.pop());
		assertArrayEquals(new String[] {"a", "1"}, r.peek());
	}

	@Test
	public void unknownSettingIsReportedWithTheErrorText()
	{
		Rollback r = new Rollback();
		try
		{
			// The stack is empty, so the key has no earlier value; the formatter turns the
			// exception into the bundle's text.
			r.pop("content.collection[docs].depth");
			fail();
		}
		catch (Exception ex)
		{
			String text = new PrettyErrorFormatter().translate(ex);
			assertTrue(text, text.indexOf("has no earlier value to roll back to") >= 0);
		}
	}
}
