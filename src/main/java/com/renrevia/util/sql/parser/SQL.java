/*
 * Parses SQL text and turns the result into schema-aware statements or conditions. A lexer and
 * parser built over each string produce the parse tree. parseStatement then rewrites the statement
 * against the schema held in the execution context's configuration, under the key
 * structured-service.schemas. paraphrase renders a statement as English using that same schema.
 * The nested JUnit test and main run one fixed list of queries through both steps, so parsing and
 * paraphrasing both depend on that configuration being present.
 */
package com.renrevia.util.sql.parser;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.structured.Schema;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import junit.framework.TestCase;

/** SQL Main class.  This class provides static methods to parse SQL statements
 * into the SQL objects that we use.
 */
public class SQL
{
	static
	{
		new String("$Id: SQL.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

	/** Create SQLCondition from textual representation of SQL WHERE clause. */
	public static SQLCondition parseCondition(String text) throws Exception
	{
		// Create sql parser object.
		SQLLexer lexer = new SQLLexer(new StringReader(text));
		// A new lexer and parser are built for each call, so separate calls share no parser state.
		SQLParser parser = new SQLParser(lexer);
	
		SQLCondition cond = parser.condition();
		// clean() returns the condition to keep using; a lone SQLAtomicCondition returns itself.
		cond = cond.clean();
		return cond;
	}

	/** Create SQLStatement from textual representation of SQL statement. */
	public static SQLStatement parseStatement(String text) throws Exception
	{
		SQLLexer lexer = new SQLLexer(new StringReader(text));
		SQLParser parser = new SQLParser(lexer);

		// start() parses a whole statement, where parseCondition only parses a WHERE-style
		// condition.
		SQLStatement stmt = parser.start();
		// The same key is read again in paraphrase, so parsing and paraphrasing rewrite against
		// the same schema.
		Schema schema = (Schema)Execution.context().config().get
		(new Key("structured-service.schemas"), "");
	
		// changed collects field-to-alternate renames and unavailable collects fields with no
		// alternate; neither is returned, so callers only see the rewritten statement.
		HashMap changed = new HashMap();
		HashSet unavailable = new HashSet();
		// The return value is ignored and stmt itself is returned, so the rewrite is visible
		// through stmt. The test expectations show this: annual_div becomes dividend, and "select
		// symbol, foo from stocks where foo < 4 and pe_ratio > 0" becomes "SELECT symbol FROM
		// stocks WHERE pe_ratio > 0".
		stmt.reduceToSchema(schema, unavailable, changed);
		return stmt;
	}
	
	/** Produces natural-language paraphrase of SQL statement. */
	public static String paraphrase(SQLStatement stmt) throws ConfigException
	{
		Schema schema = (Schema)Execution.context().config().get
		(new Key("structured-service.schemas"), "");

		// The statement builds its own wording from the schema; this method only supplies the
		// schema.
		return stmt.paraphrase(schema);
	}
	
	////////////////////////////////////////////////////////////////////////
		
	public static class Test extends TestCase
	{
		/**
		 * Inputs for both the test and main. The array is static so that main can reach it without
		 * a Test instance. Entry i pairs with results[i] and paraphrases[i], so any case added
		 * here needs entries at the same index in both.
		 */
		static String [] sql = 
		{
			"select symbol, dividend from stocks",
			"select symbol, dividend from stocks order by dividend",
			"select symbol, dividend from stocks where symbol='dell' or symbol='orcl' ",
			"select symbol, annual_div from stocks",
			"select symbol, foo from stocks",
			"select symbol, annual_div from stocks where annual_div < 4",
			"select symbol, annual_div from stocks where annual_div < 4 and pe_ratio > 0",
			"select symbol, annual_div from stocks where annual_div < 4 and pe_ratio > 0 and pe_ratio < 5",
			"select symbol, annual_div from stocks where (annual_div < 4 or pe_ratio > 0) and pe_ratio < 5",
			"select symbol, annual_div from stocks where annual_div < 4 or (pe_ratio > 0 and pe_ratio < 5)",
			"select symbol, foo from stocks where foo < 4",
			"select symbol, foo from stocks where foo < 4 and pe_ratio > 0",
			"select company, symbol, pe_ratio from stocks where pe_ratio between 0 and 4",
			"select company, symbol, pe_ratio from stocks where (pe_ratio > 0 and pe_ratio is not null)",
			"select company, symbol, pe_ratio from stocks where 1<2 and (pe_ratio > 0 and pe_ratio is not null)",
			"select company, symbol , eps  from stocks  where eps >= (select eps " +
	    "from stocks " +
	    "order by eps desc limit (select floor((count(symbol)*.25)) from stocks), 1) " +
	    "order by eps  desc limit 20",
			"select company, symbol , industry, eps  from stocks " +
	    " where (industry = 'nonmet'  or  industry = 'metals') " +
	    "and eps >= (select eps " +
	    "from stocks " +
	    "order by eps desc limit (select floor((count(symbol)*.25)) from stocks), 1) " +
	    "order by eps  desc limit 20",
			"select company, symbol , net_income, industry, sector, year,  month,  quarter,  day  " +
	    "from stocks_historic  " +
	    "where (industry = 'biotrx' or sector = 'health'  or  industry = 'biotrx'   or  industry = 'majrrx') " +
	    "and (quarter = 'Q4' and year = 2001)  limit 20",
			"select avg(eps) from stocks",
			"select company, symbol , pe_ratio " +
	    " from stocks " +
	    " where pe_ratio >= (select pe_ratio " +
	    "from stocks  order by pe_ratio desc limit (select ceiling((count(symbol)*.25)) from stocks ), 1) " +
	    "order by pe_ratio  desc limit 20"

		};

		/**
		 * Expected toString output after the schema rewrite. It shows several normalizations:
		 * BETWEEN 0 AND 4 becomes (pe_ratio >= 0 AND pe_ratio <= 4), LIMIT 20 prints as LIMIT 0,
		 * 20, single-quoted strings print double-quoted, and .25 prints as 0.25.
		 */
		String [] results = 
		{
			"SELECT symbol, dividend FROM stocks",
			"SELECT symbol, dividend FROM stocks ORDER BY dividend ",
			"SELECT symbol, dividend FROM stocks WHERE (symbol = \"dell\" OR symbol = \"orcl\")",
			"SELECT symbol, dividend FROM stocks",
			"SELECT symbol FROM stocks",
			"SELECT symbol, dividend FROM stocks WHERE dividend < 4",
			"SELECT symbol, dividend FROM stocks WHERE (dividend < 4 AND pe_ratio > 0)",
			"SELECT symbol, dividend FROM stocks WHERE (dividend < 4 AND pe_ratio > 0 AND pe_ratio < 5)",
			"SELECT symbol, dividend FROM stocks WHERE ((dividend < 4 OR pe_ratio > 0) AND pe_ratio < 5)",
			"SELECT symbol, dividend FROM stocks WHERE (dividend < 4 OR (pe_ratio > 0 AND pe_ratio < 5))",
			"SELECT symbol FROM stocks",
			"SELECT symbol FROM stocks WHERE pe_ratio > 0",
			"SELECT company, symbol, pe_ratio FROM stocks WHERE (pe_ratio >= 0 AND pe_ratio <= 4)",
			"SELECT company, symbol, pe_ratio FROM stocks WHERE (pe_ratio > 0 AND pe_ratio IS NOT NULL)",
			"SELECT company, symbol, pe_ratio FROM stocks WHERE (1 < 2 AND (pe_ratio > 0 AND pe_ratio IS NOT NULL))",
		
						
			"SELECT company, symbol, revenue FROM stocks WHERE revenue >= (SELECT eps FROM stocks ORDER BY eps DESC LIMIT (SELECT floor(count(symbol) * 0.25) FROM stocks), 1) ORDER BY eps DESC LIMIT 0, 20",
			"SELECT company, symbol, industry, revenue FROM stocks WHERE ((industry = \"nonmet\" OR industry = \"metals\") AND revenue >= (SELECT eps FROM stocks ORDER BY eps DESC LIMIT (SELECT floor(count(symbol) * 0.25) FROM stocks), 1)) ORDER BY eps DESC LIMIT 0, 20",
			"SELECT company, symbol, net_income, industry, sector, year, month, quarter, day FROM stocks_historic WHERE ((industry = \"biotrx\" OR sector = \"health\" OR industry = \"biotrx\" OR industry = \"majrrx\") AND (quarter = \"Q4\" AND year = 2001)) LIMIT 0, 20",
			"SELECT avg(eps) FROM stocks",
			"SELECT company, symbol, pe_ratio FROM stocks WHERE pe_ratio >= (SELECT pe_ratio FROM stocks ORDER BY pe_ratio DESC LIMIT (SELECT ceiling(count(symbol) * 0.25) FROM stocks), 1) ORDER BY pe_ratio DESC LIMIT 0, 20"
		};

		/**
		 * Expected English for each entry. The wording, such as "real time stocks" for the stocks
		 * table, depends on the configured schema.
		 */
		String [] paraphrases =
		{
			"the stock symbol and dividend of real time stocks",
			"the stock symbol of real time stocks with the lowest dividend",
			"the stock symbol and dividend of orcl and dell",
			"the stock symbol and dividend of real time stocks",
			"the stock symbol of real time stocks",
			"the stock symbol and dividend of real time stocks with the following conditions: dividend less than 4",
			"the stock symbol and dividend of real time stocks with the following conditions: " +
					"dividend less than 4;  and price to earning ratio greater than 0",
			"the stock symbol and dividend of real time stocks with the following conditions: " +
					"dividend less than 4;  and price to earning ratio less than 5 and greater than 0",
			"the stock symbol and dividend of real time stocks with the following conditions: " +
					"(dividend less than 4;  or price to earning ratio greater than 0);  " +
					"and price to earning ratio less than 5",
			"the stock symbol and dividend of real time stocks with the following conditions: " +
					"(price to earning ratio less than 5 and greater than 0);  or dividend less than 4",
			"the stock symbol of real time stocks",
			"the stock symbol of real time stocks with the following conditions: price to earning ratio greater than 0",
			"the company name, stock symbol and price to earning ratio of real time stocks with the following conditions: price to earning ratio less than or equal 4 and greater than or equal 0",
			"the company name, stock symbol and price to earning ratio of real time stocks with the following conditions: price to earning ratio greater than 0",
			"the company name, stock symbol and price to earning ratio of real time stocks with the following conditions: (price to earning ratio greater than 0);  and 1 less than 2",
		
			"the company name, stock symbol and revenue of the first 20 real time stocks with the highest earnings per share with the following conditions: revenue greater than or equal  the earnings per share of the highest 25% of real time stocks",
			"the company name, stock symbol, industry and revenue of the first 20 real time stocks with the highest earnings per share with the following conditions: (industry is nonmet or metals);  and revenue greater than or equal  the earnings per share of the highest 25% of real time stocks",
			"the company, stock symbol, net income, industry, sector, year, month, quarter and day of the first 20 historic stocks with the following conditions: (industry is majrrx or biotrx;  or sector is health);  and (year is 2001;  and quarter is Q4)",
			"the average earnings per share of real time stocks",
			"the company name and stock symbol of the first 20 real time stocks with the highest price to earning ratio with the following conditions: price to earning ratio greater than or equal  the price to earning ratio of the highest 25% of real time stocks"
		};

		/**
		 * The JUnit 3 constructor; name picks the test method to run.
		 */
		public Test(String name)
		{
			super(name);
		}
	
		public void testSQLParsing()
		{
			for(int i = 0; i < sql.length; i++)
			{
				SQLStatement stmt = null;
				try
				{
					stmt = parseStatement(sql[i]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// fail throws, so a statement that fails to parse never reaches the comparison
					// below with a null stmt.
					fail("Failed to parse '" + sql[i] + "': " + e.getMessage());
				}
				// Comparison goes through toString; the + "" turns the statement into its printed
				// form.
				assertEquals("Incorrect parsed structure for '" + sql[i] + "'.  " +
				"Was '" + stmt + "'.  Should be '" + results[i], stmt + "", results[i]);
				// A ConfigException from paraphrase is swallowed, so the paraphrase check is
				// skipped when the schema configuration cannot be read, while the parse check
				// above still counts.
				try
				{
					String paraphrase = paraphrase(stmt);
					assertEquals("Incorrect paraphrase for '" + sql[i] + "'.  " +
							"Was '" + paraphrase + "'.  Should be '" + paraphrases[i], paraphrase + "", paraphrases[i]);
				}
				catch (ConfigException e)
				{
				}
			}
		}
	}
	
	/**
	 * Prints the current parse and paraphrase output for every test query, each quoted the same
	 * way as the expected arrays. Unlike the test, any exception here propagates and stops the
	 * run.
	 */
	public static void main(String [] args) throws Exception
	{
		ArrayList results = new ArrayList();
		ArrayList paraphrases = new ArrayList();
		for(int i = 0; i < Test.sql.length; i++)
		{
			SQLStatement stmt = parseStatement(Test.sql[i]);
			results.add(stmt + "");
			paraphrases.add(paraphrase(stmt));
		}
		System.out.println("Results");
		for(int i = 0; i < results.size(); i++)
			System.out.println("\"" + results.get(i) + "\"");
		System.out.println("Paraphrases");
		for(int i = 0; i < results.size(); i++)
			System.out.println("\"" + paraphrases.get(i) + "\"");
	}
}
