package com.renrevia.workbench.language.search;

import static org.junit.Assert.assertTrue;

import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.language.DisplayTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Dictionary Manager's Find with "All Types" and no criteria (as the roster's refresh runs it,
 * which asks nothing about concepts), on a new repository made from the example dictionary (data
 * of the test's own), which has no folder for some types (exception lists, spell check lists,
 * hierarchies, alias lists): every searchable type is searched, and the example's objects found.
 */
public class FindAllTypesTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		IsolatedInstance.boot();
	}

	@AfterClass
	public static void remove()
	{
		IsolatedInstance.remove();
	}

	@Test
	public void findAllTypesListsTheExampleObjects() throws Exception
	{
		// The search runs as admin inside the isolated instance, and the lambda's result is what
		// as returns.
		List found = (List)IsolatedInstance.as("admin", "admin123", dds -> {
			List list = new ArrayList();
			// GENERAL with no criteria is the All Types search with nothing to match.
			SearchFrame.runSearch(list, DisplayTypes.GENERAL, null, true, null);
			return list;
		});
		Set types = new HashSet();
		for (Iterator i = found.iterator(); i.hasNext();)
			types.add(((DomainDataObject)i.next()).getType());
		// The types that have no folder only add nothing, but they must not stop the other types
		// from being searched.
		assertTrue(types.toString(), types.contains("RULE") && types.contains("PROFILE") && types.contains("CLUSTER"));
	}
}
