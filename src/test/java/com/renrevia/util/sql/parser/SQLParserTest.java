/*
 * SQLLexer and SQLParser turn SQL text into an SQLStatement whose toString normalizes it:
 * upper-case keywords, parenthesized OR, BETWEEN rewritten as two comparisons, and LIMIT n given
 * an offset of 0. SQL.parseStatement also fits the statement to the example installation's schema,
 * renaming and dropping fields, and paraphrase turns it into English. The last test builds a
 * Schema directly from table maps.
 */
package com.renrevia.util.sql.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.retrieve.structured.Schema;

import org.junit.Test;

public class SQLParserTest
{
	private static SQLStatement parse(String sql) throws Exception
	{
		return new SQLParser(new SQLLexer(new StringReader(sql))).start();
	}

	@Test
	public void parsesStatement() throws Exception
	{
		assertEquals("SELECT symbol, dividend FROM stocks WHERE (symbol = 'dell' OR symbol = 'orcl')",
			parse("select symbol, dividend from stocks where symbol='dell' or symbol='orcl' ").toString());
		assertEquals("SELECT company, symbol, pe_ratio FROM stocks WHERE ((pe_ratio >= 0 AND pe_ratio <= 4))",
			parse("SELECT company, symbol, pe_ratio FROM stocks WHERE pe_ratio BETWEEN 0 AND 4").toString());
		// "limit 20" prints as "LIMIT 0, 20": an offset of 0 is added before the count.
		assertEquals("SELECT avg(eps) FROM stocks ORDER BY eps DESC LIMIT 0, 20",
			parse("select avg(eps) from stocks order by eps desc limit 20").toString());
	}

	@Test
	public void rejectsBadCharacter() throws Exception
	{
		try
		{
			parse("select a from t where a # 3");
			// The lexer rejects '#', which reaches the caller as antlr's TokenStreamException.
			fail("'#' is not SQL");
		}
		catch (antlr.TokenStreamException ex)
		{
			// expected
		}
	}

	/** SQL's own statements against the example installation's structured-service schema */
	@Test
	public void reducesToSchemaAndParaphrases() throws Exception
	{
		ExampleInstallation.use();
		// annual_div becomes dividend in both the select list and the condition, and foo, which
		// the schema lacks, is dropped.
		SQLStatement stmt = SQL.parseStatement("select symbol, annual_div, foo from stocks where annual_div < 4");
		assertEquals("SELECT symbol, dividend FROM stocks WHERE dividend < 4", stmt.toString());
		assertEquals("the stock symbol and dividend of real time stocks with the following conditions: dividend less than 4",
			SQL.paraphrase(stmt));
	}

	/** A nested composite whose fields are all missing from the schema leaves no empty "()" behind */
	@Test
	public void reducesAwayANestedCompositeOfMissingFields() throws Exception
	{
		ExampleInstallation.use();
		// Both foo and bar are missing, so the whole OR group is removed along with its AND, and
		// only the pe_ratio condition remains.
		assertEquals("SELECT symbol FROM stocks WHERE pe_ratio > 0",
			SQL.parseStatement("select symbol from stocks where pe_ratio > 0 and (foo < 4 or bar > 2)").toString());
	}

	/** The key field is left out of the order phrase; the other fields keep their own directions */
	@Test
	public void paraphrasesOrderFieldsBesideTheKeyField() throws Exception
	{
		Map table = new HashMap();
		table.put("description", "items");
		table.put("key", Arrays.asList(new String[] { "id" }));
		Map tables = new HashMap();
		tables.put("items", table);
		// The Map constructor is not public, so it is called through reflection after
		// setAccessible. Each table maps "description" and "key" to its values.
		Constructor c = Schema.class.getDeclaredConstructor(Map.class);
		c.setAccessible(true);
		Schema schema = (Schema) c.newInstance(tables);
		// id is the table's key, so "order by id desc" adds nothing to the phrase; price ascending
		// alone reads as "lowest price".
		assertEquals("items with the lowest price",
			parse("select price from items order by id desc, price asc").paraphrase(schema));
		// With two non-key order fields, the phrase lists each with its own direction; the
		// expected text is matched exactly, spaces included.
		assertEquals("items ordered by  priceascending and sizedescending",
			parse("select price, size from items order by id desc, price asc, size desc").paraphrase(schema));
	}
}
