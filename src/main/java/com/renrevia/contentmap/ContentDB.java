package com.renrevia.contentmap;

import com.renrevia.infra.Execution;
import com.renrevia.util.sql.Datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class ContentDB {

	/**
	 * Kept as a fixed literal; nothing here compares it against the database.
	 */
	private static final String CURRENT_VERSION = "7.2";

	private static final String VERIFY_CONNECTION_COMMAND = "select * from DOC_TYPE";

	private static final String DATABASE_CONFIG_KEY = "contentStore.datasource"; 

	private static final int TYPE_INTEGER = 0;
	private static final int TYPE_STRING = 1;

	/**
	 * Holds one shared instance; the constructor also assigns it, but only when a datasource is
	 * found.
	 */
	private static ContentDB sContentDB = null;

	private Connection mConnection = null;
	private Datasource mDataSource;
	private ResultSet mResultSet;
	private PreparedStatement mPsVerifyConnection;

	private boolean mIsDB2 = false;
	private boolean mIsMSSQL = false;
	private boolean mIsMySQL = false;
	private boolean mIsOracle = false;
	

	/**
	 * Return the singleton object
	 * @return the relationship database object
	 */
	public static ContentDB getInstance() {
		// Not synchronized, so two threads arriving first could each open a connection.
		if (sContentDB == null) {
			// Create the singleton object, now
			ContentDB.sContentDB = new ContentDB();
		}
		// Return the singleton object
		return sContentDB;
	}

	/**
	 * Correct any single quotes in a string by replacing a single quote with two single quotes.
	 * DB2 expects two single quotes if the string itself has a single quote, so this will still
	 * work to escape EACH single quote in the string.
	 * @param pString the string with the embedded single quotes
	 * @return a string with the single quotes corrected.
	 */
	public static String fixQuotes(String pString) {
		// Null input returns "" rather than null, so callers can concatenate the result directly.
		String fixedString = pString;
		if (pString != null) {
			// If there are no single quotes, there is nothing to do
			int quoteIndex = pString.indexOf('\'');
			if (quoteIndex >= 0) {
				int startIndex = 0;
				// Max index is into the OLD string
				int maxIndex = pString.length();
				// Save the size of the string + a few more quotes
				StringBuffer workArea = new StringBuffer(maxIndex + 5);
				// Each pass copies up to and including the next quote, then adds one more quote.
				// Example: "it's" becomes "it''s".
				do {
					quoteIndex = pString.indexOf('\'', startIndex);
					if (quoteIndex >= 0) {
						// Move the index BEYOND the one that was singled
						quoteIndex++;
						workArea.append(pString.substring(startIndex, quoteIndex));
						// This adds one additional character
						workArea.append('\'');
						startIndex = quoteIndex;
					} else {
						// No more quotes, so append through the end of the string
						workArea.append(pString.substring(startIndex, maxIndex));
						// Setting startIndex to the end stops the loop after the tail is copied.
						startIndex = maxIndex;
					}
				} while (startIndex < maxIndex);
				// Extract the string 
				fixedString = workArea.toString();
			}
		} else {
			// Null string is equivalent to empty string
			fixedString = "";
		}
		return fixedString;
	}

	/**
	 * Reverse fixQuotes by replacing each pair of single quotes with one single quote.
	 * @param pString the string that may have embedded pairs of single quotes
	 * @return a string with the pairs of single quotes reduced to one.
	 */
	public static String unfixQuotes(String pString) {
		// Null input also returns "" here, so unfixQuotes(fixQuotes(null)) gives "".
		String fixedString = pString;
		if (pString != null) {
			// If there are no double quotes, there is nothing to do
			int quoteIndex = pString.indexOf("''");
			if (quoteIndex >= 0) {
				int startIndex = 0;
				// Max index is into the OLD string
				int maxIndex = pString.length();
				// The result is never longer than the original
				StringBuffer workArea = new StringBuffer(maxIndex);
				// Each pass keeps the first quote of a pair and skips the second. Example: "it''s"
				// becomes "it's"; a lone quote is copied unchanged.
				do {
					quoteIndex = pString.indexOf("''", startIndex);
					if (quoteIndex >= 0) {
						// Move the index BEYOND the first quote of the pair
						quoteIndex++;
						workArea.append(pString.substring(startIndex, quoteIndex));
						// Now skip over the second quote
						quoteIndex++;
						startIndex = quoteIndex;
					} else {
						// No more quotes, so append through the end of the string
						workArea.append(pString.substring(startIndex, maxIndex));
						// A string ending in "''" also ends the loop here, since startIndex
						// reaches maxIndex after the skip.
						startIndex = maxIndex;
					}
				} while (startIndex < maxIndex);
				// Extract the string 
				fixedString = workArea.toString();
			}
		} else {
			// Null string is equivalent to empty string
			fixedString = "";
		}
		return fixedString;
	}

	/** Creates new ContentDB
	 */
	public ContentDB() {
		try {
			// The datasource comes from the execution context, so this constructor depends on that
			// context being set up first.
			mDataSource = Execution.context().content().getDatasource();    	//TODO: can we ensure this is a DBDatasource ??
			if (mDataSource != null) {
				mConnection = mDataSource.getConnection();
				// Auto-commit is on, so every update takes effect immediately; no method here
				// commits or rolls back.
				mConnection.setAutoCommit(true);
				// At most one of the four database-type flags is set; an unrecognized prefix
				// leaves all of them false.
				String dbTypePrefix = mDataSource.getResourcePrefix();
				mIsDB2 = dbTypePrefix.equalsIgnoreCase("db2");
				mIsMSSQL = dbTypePrefix.equalsIgnoreCase("mssql");
				mIsMySQL =  dbTypePrefix.equalsIgnoreCase("mysql");
				mIsOracle = dbTypePrefix.equalsIgnoreCase("oracle");
				sContentDB = this;
			}
			else {
				ContentFrame.fatalExit("Can't connect to database -- \"" + DATABASE_CONFIG_KEY + "\" is not defined in config!");
			}   
		}
		catch (Exception ex) {
			System.err.println("ERROR: " + ex.getMessage());
			// Any failure while connecting, including a missing context, ends in fatalExit.
			ContentFrame.fatalExit("Failed to connect to Database!");
		}
	}

	/**
	 * Determine if this database is an MSSQL database
	 * @return true for MSSQL, false other wise
	 */
	public boolean isMSSQL() {
		return mIsMSSQL;
	}

	/**
	 * Determine if this database is an MySQL database
	 * @return true for MySQL, false other wise
	 */
	public boolean isMySQL() {
		return mIsMySQL;
	}

	/**
	 * Determine if this database is an Oracle database
	 * @return true for Oracle, false other wise
	 */
	public boolean isOracle() {
		return mIsOracle;
	}

	/**
	 * Determine if this database is an DB2 database
	 * @return true for DB2, false other wise
	 */
	public boolean isDB2() {
		return mIsDB2;
	}



	/**
	 * Check the database connection and reconnect if it was lost
	 * @return true if the connection had to be re-established
	 */
	public boolean checkConnection() {

		boolean reconnected = false;
		if (mDataSource != null) {
			try {
				// A null or closed connection is replaced without running the probe query.
				if (mConnection == null || mConnection.isClosed()) {
					mConnection = mDataSource.getConnection();
					mConnection.setAutoCommit(true);
					reconnected = true;
				} else {
					// Try to run a simple query -- if this fails, try to reconnect
					if (mPsVerifyConnection == null) {
						mPsVerifyConnection = getPS(VERIFY_CONNECTION_COMMAND);
					}
					// The probe's result set is never read or closed; only a thrown exception
					// matters.
					mPsVerifyConnection.executeQuery();
				}
			} catch (Exception ex) {
				// The cached probe belongs to the old connection, so it is dropped and will be
				// prepared again on the new one.
				mPsVerifyConnection = null;
				try {
					mConnection = mDataSource.getConnection();
					mConnection.setAutoCommit(true);
					reconnected = true;
				} catch (SQLException sex) {
					// Only SQLException is caught here; a different exception from getConnection
					// propagates to the caller.
					ContentFrame.fatalExit("The connection to the Content database was lost and could not reconnect!");
				}
			}
			if (reconnected) {
				System.err.println("\n*** Content database connection was lost -- successfully reconnected ***\n");
			}
		} else {
			ContentFrame.fatalExit("Invalid Content Datasource configuration!");
		}

		return reconnected;
	}

	/**
	 * Close the connection to the database
	 */
	public void closeConnection() {
		if (mConnection != null) {
			try {
				mConnection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Return the database connection
	 * @return the connection object
	 */
	public Connection getConnection() {
		return mConnection;
	}

	/**
	 * Return the database result set
	 * @return the result set object
	 */
	public ResultSet getResultSet() {
		return mResultSet;
	}

	/**
	 * Open a prepared statement
	 *
	 * @param pSql SQL command
	 *
	 * @return prepared statement
	 */
	public PreparedStatement getPS(String pSql) {
		// Returns null when there is no connection or preparing fails, so callers must check for
		// null.
		PreparedStatement ps = null;

		if(mConnection != null) {
			try {
				ps = mConnection.prepareStatement(pSql);
			} catch (SQLException pEx) {
				System.err.println("ERROR preparing statement for " + pSql);
				pEx.getMessage();

				try{if (ps != null) ps.close();}catch(SQLException se2){}
			}
		}

		return ps;
	}

	/**
	 * Clean up a prepared statement
	 *
	 * @param pPS the prepared SQL statement object
	 */
	public void closePS(PreparedStatement pPS) {
		// Throws NullPointerException if pPS is null, because the catch handles only SQLException.
		try{pPS.close();}catch(SQLException se){se.printStackTrace();};
	}


	/**
	 * Perform a select on a database. Access the result via getResultSet().
	 * @param pSql the SQL statement to be executed.
	 */
	public void select(String pSql) {
		PreparedStatement ps = getPS(pSql);
		if (ps == null) {
			mResultSet = null;
			return;
		}
		// On failure this closes ps in its finally block; on success ps stays open so the result
		// set can be read, and it is closed at the next select.
		preparedSelect(ps, TYPE_STRING, null);
		if (mResultSet == null) closePS(ps);
	}

	/**
	 * Perform an update on a database.
	 * @param pSql the SQL statement to be executed.
	 * @return an integer indicating the status of the update.
	 */
	public int update(String pSql) {
		PreparedStatement ps = getPS(pSql);
		if (ps == null) {
			return 0;
		}
		int result = preparedUpdate(ps, TYPE_STRING, null);
		closePS(ps);
		return result;
	}

	/**
	 * Perform a select on a database. Access the result via getResultSet().
	 * @param pPS the prepared statement to be executed.
	 * @param pType type for the parameter -- either TYPE_STRING or TYPE_INTEGER
	 * @param pValue the value for the parameterized parameter
	 */
	private void preparedSelect(PreparedStatement pPS, int pType, String pValue) {

		// Cleared first so that a failed query leaves getResultSet() returning null, not a stale
		// result.
		if (mResultSet != null) {
			try{mResultSet.getStatement().close();}catch(SQLException se){}
		}
		mResultSet = null;
		try {
			// An empty or null value binds nothing, so the SQL must then have no '?' markers.
			if (pValue != null && pValue.length() > 0) {
				if (pType == TYPE_STRING) {
					pPS.setString(1, pValue);
				} else if (pType == TYPE_INTEGER) {
					// A non-numeric value throws NumberFormatException, which the SQLException
					// catch does not handle.
					int newInt = Integer.parseInt(pValue);
					pPS.setInt(1, newInt);
				}
			}
			mResultSet = pPS.executeQuery();

		} catch(SQLException se){se.printStackTrace();} finally {
			// The statement is closed only when no result set was stored, so a stored result set
			// stays readable.
			try{if (pPS != null && mResultSet == null) pPS.close();}catch(SQLException se){se.printStackTrace();}
		}//end finally
	}

	/**
	 * Perform an update to the database.
	 * @param pPS the prepared statement object
	 * @param pType type for the parameter -- either TYPE_STRING or TYPE_INTEGER
	 * @param pValue the value for the parameterized parameter
	 * @return an integer indicating the status of the update.
	 */
	private int preparedUpdate(PreparedStatement pPS, int pType, String pValue) {
		int result = 0;
		try {
			if (pValue != null && pValue.length() > 0) {
				if (pType == TYPE_STRING) {
					pPS.setString(1, pValue);
				} else if (pType == TYPE_INTEGER) {
					int newInt = Integer.parseInt(pValue);
					pPS.setInt(1, newInt);
				}
			}
			result = pPS.executeUpdate();
		} catch (SQLException se) {
			se.printStackTrace();
		} finally {
			try{if (pPS != null) pPS.close();}catch(SQLException se){se.printStackTrace();}
		}//end finally
		// Returns 0 both when no rows change and when the update fails.
		return result;
	}

	/**
	 * Performs an SQL query directly to the connection, and returns the first column of
	 * each row as a String in a Vector.
	 *
	 * @param pSql the SQL statement to run
	 *
	 * @return Vector of the List of results from the query
	 */
	public Vector runSelectQuery(String pSql) {
		Vector vector = new Vector();

		// Only this method calls checkConnection first; runUpdateQuery uses the connection as it
		// is.
		this.checkConnection();
		if (mConnection != null) {
			ResultSet rs = null;
			PreparedStatement ps = null;
			try {
				ps = mConnection.prepareStatement(pSql);
				rs = ps.executeQuery();
				String entry;
				if (rs != null) {
					while(rs.next()) {
						// Each row contributes only its first column, and SQL NULL values are
						// added as null entries.
						entry = rs.getString(1);
						vector.add(entry);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (rs != null) rs.close();
					if (ps != null) ps.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return vector;
	}


	/**
	 * Runs an update query directly to the connection.
	 *
	 * @param pSql the SQL statement to run
	 *
	 * @return integer (0 - there is nothing to return, or an unexpected error occurred)
	 */
	public int runUpdateQuery(String pSql) {
		return runUpdateQuery(pSql, false);
	}

	/**
	 * Runs an update query directly to the connection.
	 *
	 * @param pSql the SQL statement to run
	 * @param pExceptionOK set true to disable the exception (in contexts where an error can be expected)
	 *
	 * @return integer (0 - there is nothing to return, or an unexpected error occurred)
	 */
	public int runUpdateQuery(String pSql, boolean pExceptionOK) {

		int result = 0;
		if (mConnection != null) {
			PreparedStatement ps = null;
			try {
				ps = mConnection.prepareStatement(pSql);
				result = ps.executeUpdate();
			} catch (Exception ex) {
				// pExceptionOK only suppresses the stack trace; the result is still 0 on failure.
				if (!pExceptionOK) {
					ex.printStackTrace();
				}
			} finally {
				try {
					if (ps != null) ps.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return result;
	}

}
