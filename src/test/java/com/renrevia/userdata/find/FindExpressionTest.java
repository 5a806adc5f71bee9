/*
 * Creates four domains with different layers as admin in an isolated instance, then evaluates find
 * expressions two ways. One way is each expression's matches on every DOMAIN object, the other is
 * the fast finder's query. The helper asserts that the two give the same set, then keeps only the
 * four test names, sorted and comma-joined, so that names from the example dictionary do not
 * affect the expected strings. The instance is removed after the class.
 */
package com.renrevia.userdata.find;

import static com.renrevia.userdata.IsolatedInstance.as;
import static org.junit.Assert.assertEquals;

import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Find expressions over dictionary objects of a user's domain data service: the find cache's
 * SQL (FastFinder, HSQLDB) and the expressions' own matching give the same objects (among them
 * those of the example dictionary the repository starts with).
 */
public class FindExpressionTest
{
	/**
	 * The layers make the expected sets: Support and Billing are COMPANY, Sales is INDUSTRY and
	 * Shipping is BASE.
	 */
	private static final List NAMES = Arrays.asList(new String[] { "Support", "Sales", "Billing", "Shipping" });

	@BeforeClass
	public static void boot() throws Exception
	{
		IsolatedInstance.boot();
		// The lambda runs as admin with that user's domain data service, and its return value is
		// what as returns.
		as("admin", "admin123", dds -> {
			domain(dds, "Support", Domain.COMPANY);
			domain(dds, "Sales", Domain.INDUSTRY);
			domain(dds, "Billing", Domain.COMPANY);
			domain(dds, "Shipping", Domain.BASE);
			return null;
		});
	}

	@AfterClass
	public static void remove()
	{
		IsolatedInstance.remove();
	}

	private static void domain(DomainDataService dds, String name, String layer) throws Exception
	{
		Domain d = (Domain)dds.create("DOMAIN", null, name);
		d.setLayer(layer);
		// Each domain is dated at creation, which the whole-day date test below depends on.
		d.setDate(new Date());
		dds.save(d);
	}

	/** the names found by the find cache, checked against the names the expression matches */
	private static String find(final FindExpression expr) throws Exception
	{
		return (String)as("admin", "admin123", dds -> {
			Set matched = new TreeSet();
			for (Iterator i = dds.getAll("DOMAIN"); i.hasNext();)
			{
				Domain d = (Domain)i.next();
				if (expr.matches(d))
					matched.add(d.getName());
			}
			// The fast finder returns paths of the form DOMAIN/name, and the prefix is cut off to
			// load each object by name.
			List paths = dds.getFastFinder().find("DOMAIN/*", expr);
			Set found = new TreeSet();
			for (Iterator i = paths.iterator(); i.hasNext();)
				found.add(dds.get("DOMAIN", ((String)i.next()).substring("DOMAIN/".length())).getName());
			// The sets are compared before filtering, so a disagreement on any domain, including
			// the example dictionary's, fails.
			assertEquals(matched, found);
			// the example dictionary's own domains aside
			found.retainAll(NAMES);
			// TreeSet keeps names sorted, and an empty set joins to the empty string.
			return String.join(",", found);
		});
	}

	private static FindExpression name(Operator op, String value) throws UserDataException
	{
		return FindFactory.atom(DomainAttributes.NAME, op, value);
	}

	private static FindExpression layer(String value) throws UserDataException
	{
		return FindFactory.atom(Domain.LAYER, Operator.EQUALS, value);
	}

	@Test
	public void equalsIgnoresCase() throws Exception
	{
		// "SALES" finds "Sales" only if EQUALS ignores case.
		assertEquals("Sales", find(name(Operator.EQUALS, "SALES")));
	}

	@Test
	public void andOrNot() throws Exception
	{
		// COMPANY gives Support and Billing, and of these only Support starts with S.
		assertEquals("Support", find(FindFactory.and(layer(Domain.COMPANY), name(Operator.STARTS_WITH, "S"))));
		assertEquals("Sales,Shipping", find(FindFactory.or(name(Operator.EQUALS, "Sales"), layer(Domain.BASE))));
		// The domains not in COMPANY are Sales, which is INDUSTRY, and Shipping, which is BASE.
		assertEquals("Sales,Shipping", find(new NotFindExpression(layer(Domain.COMPANY))));
	}

	@Test
	public void compoundBuiltByAdd() throws Exception
	{
		// Adding parts one at a time must give the same result as FindFactory.and above.
		AndFindExpression and = new AndFindExpression();
		and.add(layer(Domain.COMPANY));
		and.add(name(Operator.STARTS_WITH, "S"));
		assertEquals("Support", find(and));
	}

	@Test
	public void patterns() throws Exception
	{
		// "ing" is inside Billing and Shipping, and "lling" ends only Billing.
		assertEquals("Billing,Shipping", find(name(Operator.CONTAINS, "ing")));
		assertEquals("Billing", find(name(Operator.ENDS_WITH, "lling")));
	}

	/** the date operators compare whole days: the test date's time of day does not count */
	@Test
	public void dateOperatorsCompareWholeDays() throws Exception
	{
		// 23:59 today falls after the domains' creation time, so only a whole-day comparison finds
		// them on or after it.
		Calendar lateToday = Calendar.getInstance();
		lateToday.set(Calendar.HOUR_OF_DAY, 23);
		lateToday.set(Calendar.MINUTE, 59);
		Calendar lateYesterday = (Calendar)lateToday.clone();
		lateYesterday.add(Calendar.DATE, -1);
		assertEquals("Billing,Sales,Shipping,Support",
			find(FindFactory.atom(DomainAttributes.LAST_MODIFIED, Operator.DATE_AFTER_OR_ON, lateToday.getTime())));
		// The day before holds none of the domains, so the result is empty.
		assertEquals("", find(FindFactory.atom(DomainAttributes.LAST_MODIFIED, Operator.DATE_BEFORE_OR_ON, lateYesterday.getTime())));
	}

	@Test(expected = UserDataException.class)
	public void patternNeedsText() throws Exception
	{
		// A pattern operator given an Integer instead of text is rejected when the atom is built.
		FindFactory.atom(DomainAttributes.NAME, Operator.STARTS_WITH, Integer.valueOf(5));
	}
}
