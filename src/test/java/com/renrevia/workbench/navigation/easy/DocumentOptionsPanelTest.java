/*
 * Checks that the document option panels of the easy facet setup, loaded with one facet's settings
 * and then another's, show and keep the second facet's values. Both panels are read through
 * reflection on their private fields. The settings share a FacetPanel built once on the example
 * installation.
 */
package com.renrevia.workbench.navigation.easy;

import static org.junit.Assert.assertEquals;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.workbench.gui.ListEditorPanel;
import com.renrevia.workbench.navigation.FacetPanel;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document options of the easy facet setup, headless, on the example installation: a facet
 * loaded after another shows its own values under every option.
 */
public class DocumentOptionsPanelTest
{
	/**
	 * Built once for the whole class after the example installation is in use, and shared by every
	 * FacetSettings.
	 */
	private static FacetPanel sFacetPanel;

	@BeforeClass
	public static void example() throws Exception
	{
		ExampleInstallation.use();
		sFacetPanel = new FacetPanel();
	}

	/**
	 * getDeclaredField looks only at the panel's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object pPanel, String pName) throws Exception
	{
		Field f = pPanel.getClass().getDeclaredField(pName);
		f.setAccessible(true);
		return f.get(pPanel);
	}

	@Test
	public void autoOptionsShowTheLoadedFacetsMetaTags() throws Exception
	{
		AutoDocumentOptionsPanel panel = new AutoDocumentOptionsPanel(null, Color.white);
		FacetSettings first = new FacetSettings(sFacetPanel);
		// The first facet uses automatic option 3 with the tag product, and the second uses option
		// 1 with author.
		first.setAutoDocumentOption(3);
		first.setMetaTagsList(new ArrayList(Arrays.asList("product")));
		FacetSettings second = new FacetSettings(sFacetPanel);
		second.setAutoDocumentOption(1);
		second.setMetaTagsList(new ArrayList(Arrays.asList("author")));
		panel.setSettings(first);
		panel.setSettings(second);
		// After both loads, the editor must list only author and must not keep the first facet's
		// product.
		assertEquals(Arrays.asList("author"), ((ListEditorPanel) field(panel, "mMetaTagsListEditor")).getValues());
	}

	@Test
	public void leavingTheManualImlFieldKeepsTheLoadedFacetsExpression() throws Exception
	{
		ManualDocumentOptionsPanel panel = new ManualDocumentOptionsPanel(null, Color.white);
		FacetSettings first = new FacetSettings(sFacetPanel);
		// The first facet uses manual option 4 with the expression printer, and the second uses
		// option 1 with router.
		first.setManualDocumentOption(4);
		first.setImlExpression("printer");
		FacetSettings second = new FacetSettings(sFacetPanel);
		second.setManualDocumentOption(1);
		second.setImlExpression("router");
		panel.setSettings(first);
		panel.setSettings(second);
		// as leaving the field does, once the user switched the second facet to its content
		((JTextField) field(panel, "mImlField")).postActionEvent();
		// Firing the field's action must leave the second facet's expression as router and must
		// not write printer into it.
		assertEquals("router", second.getImlExpression());
	}
}
