package com.renrevia.workbench.language.ontology;

import static org.junit.Assert.assertEquals;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.userdata.IsolatedInstance;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The concept tree over the example dictionary, on a repository of the test's own.
 */
public class ConceptTreeModelTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		IsolatedInstance.boot();
	}

	@AfterClass
	public static void remove() throws Exception
	{
		IsolatedInstance.remove();
	}

	@Test
	public void aHasTypeNotInTheDictionaryIsNotCounted() throws Exception
	{
		// a concept whose has-types name one that is not in the dictionary
		ConceptData concept = new ConceptData("printer") {
			public Collection getHasTypes()
			{
				return Arrays.asList("laser printer");
			}
		};
		ConceptTreeModel model = new ConceptTreeModel(new TreePath(new ConceptNode(new NodeInfo(concept))), true);

		assertEquals(0, model.getChildCount(model.getRoot()));
	}
}
