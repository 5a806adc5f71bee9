package com.renrevia.workbench.navigation.easy;

import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.workbench.navigation.FacetPanel;

import java.awt.Color;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database options of the easy facet setup, headless, on the example installation: loading a
 * facet's settings again shows the option the user chose last.
 */
public class AutoDatabaseOptionsPanelTest
{
	private static FacetPanel sFacetPanel;

	@BeforeClass
	public static void example() throws Exception
	{
		ExampleInstallation.use();
		sFacetPanel = new FacetPanel();
		// the setup panel the option panel takes its table's columns from
		new EasyFacetSetupPanel(sFacetPanel);
	}

	private static Object field(Object pPanel, String pName) throws Exception
	{
		Field f = pPanel.getClass().getDeclaredField(pName);
		f.setAccessible(true);
		return f.get(pPanel);
	}

	/** as the user does: the option's button, then a column of its combo */
	private static void choose(AutoDatabaseOptionsPanel pPanel, String pButton, String pCombo, String pColumn)
		throws Exception
	{
		JRadioButton button = (JRadioButton) field(pPanel, pButton);
		button.setEnabled(true);
		button.doClick();
		JComboBox combo = (JComboBox) field(pPanel, pCombo);
		combo.addItem(pColumn);
		combo.setSelectedItem(pColumn);
	}

	@Test
	public void theSingleColumnOptionChosenAfterADateColumnIsShownAgain() throws Exception
	{
		AutoDatabaseOptionsPanel panel = new AutoDatabaseOptionsPanel(null, Color.white);
		FacetSettings settings = new FacetSettings(sFacetPanel);
		panel.setSettings(settings);
		choose(panel, "mDateTaxonomyButton", "mDateColumnComboBox", "created");
		choose(panel, "mColumnTaxonomyButton", "mTableColumnComboBox", "product");
		panel.setSettings(settings);
		assertTrue("the single-column option is shown", ((JRadioButton) field(panel, "mColumnTaxonomyButton")).isSelected());
	}
}
