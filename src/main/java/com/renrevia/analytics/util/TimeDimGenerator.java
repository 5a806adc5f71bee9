/*
 * Rebuilds the daily and hourly time dimension tables from scratch. The daily table is emptied and
 * refilled with one row per calendar day from a start year to an end year, both included. The
 * hourly table is then emptied and refilled by one dialect-specific INSERT ... SELECT that pairs
 * every day row with every row of a temporary hour table, so days must be filled before hours.
 * Callers pass either a Datasource, which opens and closes the connection and picks the dialect
 * from its resource prefix, or an open Connection.
 */
package com.renrevia.analytics.util;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.sql.Datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

/**
 * This class is a utility class that will help to repopulate the REP_GLBL_TIME/HOUR table.
 * 
 */
public class TimeDimGenerator implements ILogConstants {

	public static final String TIME_DIM = "REP_GLBL_TIME";
	public static final int START_YEAR = 2006;
	public static final int FUTURE_YEARS = 3;
	/**
	 * Hour ids are time_id * 100 + hour_id, so a day id gains two trailing hour digits. The three
	 * variants differ only in string concatenation syntax for Oracle, SQL Server and Derby.
	 */
	public static final String updateHourOracle = "INSERT INTO REP_GLBL_HOUR( hour_id, hour_desc, time_id ) " +
			"(SELECT a.time_id * 100 + b.hour_id, concat(concat(a.time_desc, ' '), b.hour_desc), a.time_id " +
			"FROM REP_GLBL_TIME a, REP_GLBL_TEMP_HOUR b)";
	public static final String updateHourMSSQL = "INSERT INTO REP_GLBL_HOUR( hour_id, hour_desc, time_id ) " +
			"(SELECT a.time_id * 100 + b.hour_id, a.time_desc + ' ' + b.hour_desc, a.time_id " +
			"FROM REP_GLBL_TIME a, REP_GLBL_TEMP_HOUR b)";
	public static final String updateHourDerby = "INSERT INTO REP_GLBL_HOUR( hour_id, hour_desc, time_id ) " +
			"(SELECT a.time_id * 100 + b.hour_id, a.time_desc || ' ' || b.hour_desc, a.time_id " +
			"FROM REP_GLBL_TIME a, REP_GLBL_TEMP_HOUR b)";

	private static final String dollarId_ = new String("$Id: TimeDimGenerator.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");

	/**
	 * This will be used to populate the data for the REP_GLBL_TIME and
	 * REP_GLBL_HOUR tables. By default the data will be from START_YEAR to
	 * FUTURE_YEARS years after the current system's date.
	 * 
	 */

	public static void main(String[] args) throws Exception {

		Datasource ds = null;

		int startYear = START_YEAR;
		// By default the end year is the current year plus FUTURE_YEARS.
		int endYear = new TimeHelper(new Date()).getNextYears(FUTURE_YEARS); // now
																				// plus
																				// x
																				// years
																				// by
																				// default

		if (args.length > 0) {
			// Arguments, when given, replace both year bounds; a non-numeric value throws
			// NumberFormatException.
			startYear = Integer.parseInt(args[0]);
			endYear = Integer.parseInt(args[2]);
		}

		try {

			// A configuration failure is only logged and leaves ds null, so the check below turns
			// it into a runtime exception.
			ds = (Datasource) Execution.context().config().get(new Key("analytics.datasource"));

		} catch (ConfigException ce) {
			Execution.context().log().logStackTrace(ce);
		}

		if (ds == null)
			throw new RenreviaRuntimeException("ANALYTICS_NO_DATASOURCE");

		repopulateTimeDim(ds, startYear, endYear);

	}

	/**
	 * Overload that applies the same default year range as main.
	 */
	public static void repopulateTimeDim(Datasource ds) throws SQLException {
		// now plus x years, starting from START_YEAR
		int endYear = new TimeHelper(new Date()).getNextYears(FUTURE_YEARS);
		repopulateTimeDim(ds, START_YEAR, endYear);
	}

	public static void repopulateTimeDim(Datasource ds, int startYear, int endYear) throws SQLException {

		if (ds == null)
			Execution.context().log().event(0, "SQL_INFO", "Unable to obtain connection info for " + ds);
		
		Connection conn = ds.getConnection();
		try {
		// The lower-cased resource prefix is the dialect key that repopulateHourDim matches
		// against oracle, mssql or derby.
		String DBType = ds.getResourcePrefix().toLowerCase();

		if (conn == null)
			Execution.context().log().event(0, "SQL_INFO", "Unable to obtain connection for " + ds);

		// Day rows go in first because the hour insert selects from REP_GLBL_TIME. The finally
		// block closes the connection even when either step throws, and close errors are swallowed
		// so they don't mask the first exception.
		repopulateTimeDim(conn, startYear, endYear);
		repopulateHourDim(conn, DBType);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					// ignore
				}
			}
		}

	}

	public static void repopulateHourDim(Connection conn, String DBType) throws SQLException { 
		
		PreparedStatement stmtInsert = null;
		String updateSQL = null;
		
		// Matching ignores case, and the three checks are separate ifs, of which at most one can
		// match a given string.
		if(DBType.equalsIgnoreCase("oracle"))
			updateSQL = updateHourOracle;
		
		if(DBType.equalsIgnoreCase("mssql"))
			updateSQL = updateHourMSSQL;

		if(DBType.equalsIgnoreCase("derby"))
			updateSQL = updateHourDerby;
		
		// the hours of an earlier run go with the days cleanTimeDim removed
		conn.createStatement().execute("delete from REP_GLBL_HOUR");
		stmtInsert = conn.prepareStatement(updateSQL); 

		 
		try {
			// Writes one hour row for every pairing of a day row with a temp hour row, so the row
			// count is days times temp hours.
			stmtInsert.execute();
			System.out.println(" Update for Table REP_GLBL_HOUR");
			// Commit is needed only in manual-commit mode; under auto-commit the delete and the
			// insert are already committed.
			if (!conn.getAutoCommit())
			  conn.commit();
		} finally {
			if (stmtInsert != null) {
				try {
					stmtInsert.close();
				} catch (SQLException ex) {
					// ignore
				}
			}
		}
	}

	public static void repopulateTimeDim(Connection conn, int startYear, int endYear) throws SQLException {

		cleanTimeDim(conn);

		// /////////////////////////
		// insert new data
		// /////////////////////////

		String sql = "insert into REP_GLBL_TIME (time_id, time_desc, time_day_id, "
				+ "time_month_id, time_month_desc, time_quarter_id, time_quarter_desc, time_year_id, "
				+ "time_week_id, time_week_desc, " +
				"time_day, day_of_week_id, day_of_week_desc, first_day_id, last_day_id, quarter, month) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ," + "?, ?, ?, ?, ?, ?)";

		// One prepared statement serves every day; each pass rebinds all 17 parameters before
		// executing.
		PreparedStatement pstmt = conn.prepareStatement(sql);

		int timeId = 0;
		String timeDesc = null;
		java.sql.Date timeDayId = null;
		int monthId = 0;
		String monthDesc = null;
		int quarterId = 0;
		String quarterDesc = null;
		int yearId = 0;
		int weekId = 0;
		String weekDesc = null;
		int timeDay = 0;
		int dayOfWeek = 0;
		String dayOfWeekDesc = null;
		java.sql.Date firstDayId = null;
		java.sql.Date lastDayId = null;
		String timeQuarter = null;
		String timeMonth = null;

		// browse the calendar from startYear to endYear
		for (int year = startYear; year <= endYear; year++) {
			yearId = year;
			for (int month = 1; month <= TimeHelper.MAX_MONTH; month++) {
				// Every month is tried with days 1 to 31, and days past the month's length are
				// skipped by the check below.
				for (int day = 1; day <= 31; day++) {
					// if it fits the Month
					if (day <= TimeHelper.getLastDayOfMonth(month, year)) {

						// retrieve the parameters for each field
						TimeHelper time = new TimeHelper(year, month, day);
						timeId = time.getTimeId();
						timeDesc = time.getTimeDesc();
						// get time day id
						Calendar c = Calendar.getInstance();
						// Calendar months are zero-based, hence month - 1. Only year, month and
						// day are set, so the hour, minute and second keep the current clock time.
						c.set(year, month - 1, day);
						timeDayId = new java.sql.Date(c.getTimeInMillis());
						// other fields
						timeDay = day;
						dayOfWeek = time.getDayOfWeek();
						dayOfWeekDesc = time.getDayOfWeekDesc(dayOfWeek);
						firstDayId = timeDayId;
						lastDayId = timeDayId;
						// Month and quarter ids append a two-digit number to the year. Month 3
						// appends 03, and its quarter 1 appends 01.
						monthId = Integer.parseInt(year + TimeHelper.get2BytesString(month));
						monthDesc = year + "-" + time.getAbvMonthName();
						timeMonth = time.getAbvMonthName();
						quarterId = Integer.parseInt(year + TimeHelper.get2BytesString(time.getQuarter()));
						timeQuarter = "Q" + time.getQuarter();
						quarterDesc = year + ", " + timeQuarter;
						yearId = year;
						// The week id is the time id of the Sunday that starts the week, which may
						// lie in the previous month or year.
						weekId = time.getWeekId();
						weekDesc = "Week " + time.getWeekId() + " (" + time.getWeekRange() + ")";

						// set parameter values for inserting

						pstmt.setInt(1, timeId);
						pstmt.setString(2, timeDesc);
						pstmt.setDate(3, timeDayId);
						pstmt.setInt(4, monthId);
						pstmt.setString(5, monthDesc);
						pstmt.setInt(6, quarterId);
						pstmt.setString(7, quarterDesc);
						pstmt.setInt(8, yearId);
						pstmt.setInt(9, weekId);
						pstmt.setString(10, weekDesc);
						pstmt.setInt(11, timeDay);
						pstmt.setInt(12, dayOfWeek);
						pstmt.setString(13, dayOfWeekDesc);
						pstmt.setDate(14, firstDayId);
						pstmt.setDate(15, lastDayId);
						pstmt.setString(16, timeQuarter);
						pstmt.setString(17, timeMonth);

						pstmt.execute();
					}
				}
			}
		}

		if (!conn.getAutoCommit())
		  conn.commit();
		    
		pstmt.close();
	}

	/**
	 * cleanTimeDim will delete all records in the REP_GLBL_TIME table.
	 */
	private static void cleanTimeDim(Connection conn) throws SQLException {
		// /////////////////////////
		// delete existing data
		// /////////////////////////
		Statement stmt = conn.createStatement();
		stmt.execute("delete from " + TIME_DIM);
	}

}
