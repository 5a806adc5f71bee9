package com.renrevia.workbench.language.rule.conditions.bus;

import static org.junit.Assert.assertEquals;

import com.renrevia.dictionary.rules.bizrules.NumericValue;
import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.workbench.language.rule.conditions.ConditionForm;
import com.renrevia.workbench.language.rule.conditions.Criterion;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The business condition of the example rules "Documents" and "Contact" reads into the rule
 * frame's Business tab and writes back unchanged: its criterion date:today is one the config
 * offers (headless, a missing criterion's warning dialog would throw).
 */
public class BusinessCondPanelTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		// Each test class gets an instance of its own, which remove discards afterwards.
		IsolatedInstance.boot();
	}

	@AfterClass
	public static void remove()
	{
		IsolatedInstance.remove();
	}

	@Test
	public void exampleRulesConditionRoundTrips() throws Exception
	{
		// There is no parent window, because the test runs headless.
		BusinessCondPanel panel = new BusinessCondPanel(null, false);
		// getBCString must give back the same condition character for character.
		panel.setBCString("(< date:today date:2999-12-31)");
		assertEquals("(< date:today date:2999-12-31)", panel.getBCString());
	}

	/** A set-attribute action loads its stored number into the form, which must then hold it. */
	@Test
	public void numberLoadedFromStringIsTheFormsValue() throws Exception
	{
		ConditionForm form = new ConditionForm(true)
		{
			public void fillCriteria()
			{
				// A numeric criterion, so setValueFromString has to parse "42" into the form's
				// value.
				addCriterion(new Criterion("quantity", new NumericValue()));
			}
		};
		form.setValueFromString("42");
		assertEquals("42", form.getValueAsString());
	}
}
