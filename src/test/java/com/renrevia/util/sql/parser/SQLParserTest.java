package com.renrevia.util.sql.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import com.renrevia.infra.ExampleInstallation;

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
		assertEquals("SELECT avg(eps) FROM stocks ORDER BY eps DESC LIMIT 0, 20",
			parse("select avg(eps) from stocks order by eps desc limit 20").toString());
	}

	@Test
	public void rejectsBadCharacter() throws Exception
	{
		try
		{
			parse("select a from t where a # 3");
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
		SQLStatement stmt = SQL.parseStatement("select symbol, annual_div, foo from stocks where annual_div < 4");
		assertEquals("SELECT symbol, dividend FROM stocks WHERE dividend < 4", stmt.toString());
		assertEquals("the stock symbol and dividend of real time stocks with the following conditions: dividend less than 4",
			SQL.paraphrase(stmt));
	}
}
