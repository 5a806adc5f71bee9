package com.renrevia.util.sql;

import com.renrevia.infra.Execution;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISql
{

	// ------------- Variables -------------------------------------------------

	Datasource ds = null;

	boolean verbose = false;
	boolean quiet   = false;
	boolean ignore  = false;

	String propertyName = null;
	String mScriptName  = null;
	
	private static Pattern commitPattern;
	private static Pattern rollbackPattern;
	static
	{
		new String("$Id: ISql.java 42649 2012-06-18 16:26:55Z build.user@example.com $");
		commitPattern = Pattern.compile("^\\s*commit\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		rollbackPattern = Pattern.compile("^\\s*rollback\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	}

	/**
	 * main Application entry/exit point
	 *
	 * @param pArgs String[] passed into main
	 *
	 * @throws Exception
	 */
	public static void main(String[] pArgs)
			throws Exception
	{
		new ISql(pArgs).run();
	}

	ISql(String[] pArgs)
			throws DatasourceException
	{
		// validate number of command line arguments
		if (pArgs.length < 1)
		{
			System.out.println("Usage: " + getClass().getName() + " <datasource-name> [script-path]");
			System.exit(1);
		}

		for (int i = 0; i < pArgs.length; i++)
		{
			// get ANSI C quoted argument since the command-line args may be
			// unquoted...
			String realArg = getQuotedString(pArgs[i]);

			if (realArg.compareTo("-i") == 0)
			{
				ignore = true;
			} // if
			else if (realArg.compareTo("-q") == 0)
			{
				quiet = true;
			} // else if
			else if (realArg.compareTo("-v") == 0)
			{
				verbose = true;
				quiet = false;
			} // else if
			else if (propertyName == null)
			{
				propertyName = realArg;
			} // else if
			else
			{
				mScriptName = realArg;
			} // else

		} // for

		if (mScriptName == null)
			ignore = true;

		ds = Datasource.forName(propertyName);

		if (ds == null)
		{
			System.err.println("No datasource with name \"" + propertyName + "\" was found." + "Stop!");
			System.exit(1);
		}
	}

	/**
	 * Construct a new ISql instance that uses a specific Datasource, also include
	 * ignore error flag
	 *
	 * @param ds DatasourceObject to use for database access
	 */
	public ISql(Datasource ds)
	{
		this(ds, false, false, true);
	} // ISql()

	/**
	 * Construct a new ISql instance that uses a specific Datasource, also include
	 * flags to make sql print out more stuff
	 *
	 * @param ds Datasource object to use for database access
	 * @param verbose flag to print more stuff
	 * @param quiet flag to be quiet
	 * @param ignore flag to ignore inline errors
	 */
	public ISql(Datasource ds, boolean verbose, boolean quiet, boolean ignore)
	{
		super();

		this.ds = ds;
		this.verbose = verbose;
		this.quiet = quiet;
		this.ignore = ignore;
	}

	/**
	 * Runs the script named on the command line, or reads from standard input
	 * if none was given.
	 */
	protected void run()
	{
		run(mScriptName);
		mScriptName = null;
	}

	/**
	 * Actual runtime engine
	 */
	public void run(String pScriptName)
	{
		BufferedReader br = null;
		String accum = "";
		String line = null;
		Connection dbConn = null;

		try
		{
			System.out.println("Attempting to connect to database " + ds.getURL() + " ...");
			dbConn = ds.getConnection();
			Execution.context().log().rundown(); // Write out deferred log
			// messages.
		} // try
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(5);
		} // catch

		System.out.println("connected to " + ds.getURL());

		InputStreamReader sIn = new InputStreamReader(System.in);
		br = null;
		try
		{
			if (pScriptName != null)
				sIn = new InputStreamReader(new FileInputStream(pScriptName));
			br = new BufferedReader(sIn);
		} // try
		catch (Exception e)
		{
			System.err.println("Unable to read script file " + pScriptName + ". Stop!");
			System.exit(3);
		} // catch

		int lineNo = 1;
		int cmdLine = 1;
		int level = 0;
		String priorLine = null;
		//Executes as much as possible but ensures no commit is issued if there is any issue
		int errorCount = 0;
		try
		{
			if (pScriptName == null)
			{
				System.out.print("> ");
			} // if
			while ((priorLine != null) || ((line = br.readLine()) != null))
			{
				if (priorLine != null)
				{
					line = priorLine;
					priorLine = null;
				}

				lineNo++;

				// ignore anything after a -- (comments)
				int commentStart = line.indexOf("--");
				if (commentStart != -1)
				{
					line = line.substring(0, commentStart);
				}
				line = line.trim();

				if (line.startsWith("PROMPT") || (line.startsWith("prompt") && (line.length() > 7)))
				{
					System.out.println(line.length() > 7 ? line.substring(7) : "");
				} // if
				else if (line.length() == 0)
				{
					if (accum.length() == 0)
					{
						cmdLine++;
					} // if
				} // if
				else
				{

					if (line.startsWith("BEGIN") || line.startsWith("begin") || line.startsWith("IF")
							|| line.startsWith("if"))
					{
						level++;
					} // if
					else if (line.startsWith("END IF") || line.startsWith("end if") || line.startsWith("END")
							|| line.startsWith("end"))
					{
						level--;
					} // else if

					if (accum.length() == 0)
					{
						accum = line;
					} // if
					else
					{
						accum = accum + "\n" + line;
					} // else

					if ((level == 0) && line.endsWith(";"))
					{
						if (pScriptName == null)
						{
							System.out.print("Press Enter to execute or '/' Enter to compile PL/SQL ");
						} // if
						priorLine = br.readLine();
						if (priorLine != null)
						{
							priorLine = priorLine.trim();
							if (priorLine.equals("/"))
							{
								accum += ";"; // add the semi-colon back onto the statement
								priorLine = null;
							} // if
						} // if
						accum = accum.substring(0, accum.lastIndexOf(";"));

						if (pScriptName != null)
						{
							if (accum.length() > 45)
								System.out.println(
										"executing line " + cmdLine + ": " + accum.substring(0, 45) + "...");
							else
								System.out.println("executing line " + cmdLine + ": " + accum);
						}

						if (verbose)
						{
							if (pScriptName != null)
								System.out.println("query = <" + accum + ">");
						}

						if (doQuery(dbConn, accum,ignore))
							errorCount++;
						accum = "";

						if (pScriptName == null)
						{
							System.out.print("> ");
						} // if
						cmdLine = lineNo;
					} // if
					else
					{
						if (pScriptName == null)
						{
							System.out.print(">> ");
						} // if
					} // else
				} // else
			} // while

			if (!accum.equals(""))
			{
				System.err.println("non-terminated query (" + accum + ") found at line " + cmdLine);
				errorCount++;
			}
			if (pScriptName != null && errorCount == 0)
			{
				System.err.println("Commiting Changes");
				dbConn.commit();
				System.err.println("Changes Commited");
			}
		} // try

		catch (Exception e)
		{
			if (pScriptName != null)
				System.err.println("Unable to execute statement at line " + lineNo + ": " + accum);
			else
				System.err.println("Unable to execute statement");
			e.printStackTrace();
			errorCount++;
		} // catch
		finally
		{
			if (br != null)
				try
				{
					br.close();
				} // try
				catch (IOException e1)
				{
					// ignore...
				} // catch
			if (errorCount > 0)
				System.exit(4);
		} // finally
	} // run()

	/**
	 * do the actual SQL query
	 */
	private boolean doQuery(Connection c, String query, boolean ignoreErrors)
	{
		boolean errorDetected = false;
		if (query.toLowerCase().startsWith("exit"))
		{
			try
			{
				c.close();
			} // try
			catch (Exception e)
			{
				e.printStackTrace();
			} // catch
			finally
			{
				System.exit(0);
			} // finally
		} // if
		try
		{
			Matcher m = commitPattern.matcher(query);
			if (m.matches())
			{
				c.commit();
				System.out.println("Commited!");
			}
			else
			{
				m = rollbackPattern.matcher(query);
				if (m.matches())
				{
					c.rollback();
					System.out.println("Rolled back!");
				}
				else
				{
					Statement s = c.createStatement();

					try
					{
						boolean rc = s.execute(query);

						// Returns true if the next result is a ResultSet object;
						// false if it is an update count or there are no more results.
						if (rc)
						{
							// We retrieved some data, use a ResultSet to access it.
							ResultSet rs = s.getResultSet();
							ResultSetMetaData md = rs.getMetaData();
							int count = md.getColumnCount();

							// print the metadata if we are being verbose
							if (verbose)
							{
								String columnNames = "\t";
								String columnTypes = "\t";
								for (int i = 0; i < count; i++)
								{
									if (i != 0)
									{
										columnNames += "\t";
										columnTypes += "\t";
									} // if
									columnNames += md.getColumnName(i + 1);
									columnTypes += md.getColumnTypeName(i + 1);
								} // for

								System.out.println(columnNames);
								System.out.println(columnTypes);
							} // if

							// print the requested data.
							int k = 1;
							while (rs.next())
							{
								System.out.print((k++) + ":\t");

								for (int i = 0; i < count; i++)
								{
									if (i != 0)
									{
										System.out.print("\t");
									} // if
									System.out.print(rs.getString(i + 1));
								} // for
								System.out.println();
							} // while

							System.out.println("Retrieved " + (k - 1) + " rows.");

							rs.close();
						} // if
						else
						{
							// We retrieved a non-data result, but an update count
							// of the number of rows affected.
							int updateCount = s.getUpdateCount();
							System.out.println("Affected row count: " + updateCount);
						} // else
					} // try
					catch (SQLException e)
					{
						System.err.println("Unable to execute query. Continuing!");
						System.err.println("query: " + query);
						System.err.println("cause: " + e.toString());
						errorDetected = true;
					} // catch

					s.close(); // release statement resources
				} // else
			} // else
		} // try
		catch (SQLException e)
		{
			System.err.println("Unable to execute query. Stop!");
			System.err.println("query: " + query);
			System.err.println("cause: " + e.toString());
			errorDetected = true;
			if (!ignoreErrors)
				System.exit(1);
		}
		return errorDetected;
	} // doQuery()

	protected final static String getQuotedString(String quotedString)
	{
		String tmp;
		if ((quotedString.startsWith("\"")) || (quotedString.startsWith("'")))
		{
			tmp = quotedString.substring(1);
			if (tmp.endsWith("\"") || tmp.endsWith("'"))
			{
				tmp = tmp.substring(0, tmp.length() - 1);
			}
			quotedString = tmp;
		}
		return quotedString;
	} // getQuotedString()

} // class ISql
