/*
 * Wraps one JDBC connection to an HSQLDB database with helpers for metadata, statements and
 * row-by-row queries. Inserts reuse prepared statements cached per table and per column list.
 * Query rows go one at a time to an SQLProcedure, which can stop the scan early by returning
 * false.
 */
package com.renrevia.userdata.find.dbcache;

import com.renrevia.userdata.UserDataException;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HSQLDB {
	protected static final String USERDATA_PATH = "userdata";

	Connection _connection;

	static {
		new String("$Id: HSQLDB.java 42649 2012-06-18 16:26:55Z dev@host.example $");
	}

	// can be called multiple times, each on a different db
	public HSQLDB(String dir, String name) throws UserDataException {
		try {
			StringBuffer dbId = new StringBuffer("jdbc:hsqldb:");

			int idx = dir.lastIndexOf(USERDATA_PATH);
			if (idx > 0) {
				dbId.append("mem:").append(dir.substring(idx)).append("/").append(name);
			} else {
				dbId.append(dir).append("/").append(name);
			}

			System.out.println("Created FindDB with dbId: " + dbId);
			// Loading the driver class registers it with DriverManager before the connection is
			// requested.
			Class.forName("org.hsqldb.jdbcDriver");
			long start = System.currentTimeMillis();
			_connection = DriverManager.getConnection(dbId.toString());
			long end = System.currentTimeMillis();
			System.out.println("Loaded " + name + " DB in " + (end - start) / (1.0 * 1000) + " sec");

			_preparedStmts = new THashMap();
		} catch (Exception e) {
			throw new UserDataException(e);
		}
	}

	public void addTable(String table, String fields) throws Exception {
		execute("CREATE TABLE " + table + " (" + fields + ")");
	}

	/**
	 * Shared by every getID call; each call overwrites the value it holds.
	 */
	GetOneRowAndFieldProcedure _getIdProc = new GetOneRowAndFieldProcedure();

	public int getID() throws SQLException {
		// IDENTITY() returns the last identity generated on this connection, so this call must
		// directly follow the insert it belongs to.
		query("CALL IDENTITY()", _getIdProc);
		return _getIdProc.getInt();
	}

	/**
	 * pattern uses JDBC metadata wildcards, such as % for any run of characters.
	 */
	public Set getTables(String pattern) throws SQLException {
		Set tables = new THashSet();

		DatabaseMetaData metaData = _connection.getMetaData();
		ResultSet rs = metaData.getTables(null, null, pattern, null);
		while (rs.next())
			tables.add(rs.getString("TABLE_NAME"));

		rs.close();

		return tables;
	}

	public Set getColumns(String table) throws SQLException {
		Set columns = new THashSet();

		DatabaseMetaData metaData = _connection.getMetaData();
		ResultSet rs = metaData.getColumns(null, null, table, "%");
		while (rs.next())
			columns.add(rs.getString("COLUMN_NAME"));

		rs.close();

		return columns;
	}

	/**
	 * Statements here are keyed by the bare field name, e.g. path. List inserts use keys such as
	 * [path], so the two kinds never share an entry.
	 */
	public void insert(String table, String field, String value) throws SQLException {
		Map tableStmts = getTableStmts(table);
		PreparedStatement ps = (PreparedStatement) (tableStmts.get(field));
		if (ps == null) {
			ps = _connection.prepareStatement("INSERT INTO " + table + "(" + field + ") VALUES(?)");
			tableStmts.put(field, ps);
		}
		ps.setObject(1, value);
		ps.execute();
	}

	/**
	 * The cache key is the list's toString, e.g. [path, SIZE_INT], so the same columns in another
	 * order prepare a separate statement.
	 */
	public void insert(String table, List fields, List values) throws SQLException {
		Map tableStmts = getTableStmts(table);
		String fieldsKey = fields.toString();
		PreparedStatement ps = (PreparedStatement) (tableStmts.get(fieldsKey));
		if (ps == null) {
			StringBuffer fieldList = new StringBuffer(), valueList = new StringBuffer();
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) {
					fieldList.append(",");
					valueList.append(",");
				}
				fieldList.append(fields.get(i));
				valueList.append("?");
			}

			ps = _connection.prepareStatement("INSERT INTO " + table + "(" + fieldList + ") VALUES(" + valueList + ")");
			tableStmts.put(fieldsKey, ps);
		}

		// values must match fields in count and order, since they bind to the ? marks by position.
		for (int i = 0; i < values.size(); i++)
			ps.setObject(i + 1, values.get(i));
		ps.execute();
	}

	public void execute(String sql) throws SQLException {
		Statement stmt = null;

		try {
			stmt = _connection.createStatement();
			stmt.execute(sql);
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * The loop ends at the last row or at the first false from proc; the result set and statement
	 * are closed even when proc throws.
	 */
	public void query(String query, SQLProcedure proc) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = _connection.createStatement();
			rs = stmt.executeQuery(query);

			while (rs.next() && proc.execute(rs))
				;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Maps each table name to its own map from column key to PreparedStatement; it is created in
	 * the constructor.
	 */
	Map _preparedStmts;

	private Map getTableStmts(String table) {
		Map tableStmts = (Map) _preparedStmts.get(table);
		if (tableStmts == null) {
			tableStmts = new THashMap();
			_preparedStmts.put(table, tableStmts);
		}

		return tableStmts;
	}

	/**
	 * Nulls the field after closing, so a later finalize sends no SHUTDOWN.
	 */
	public void closeDBConnection() throws Throwable {
		if (_connection != null) {
			_connection.close();
			_connection = null;
		}
	}

	/**
	 * If the connection is still open at collection time, the database is shut down.
	 */
	public void finalize() throws Throwable {
		if (_connection != null) {
			execute("SHUTDOWN");
			_connection = null;
		}
	}

	/**
	 * Runs the SQL given as args[0] against a fixed findDB location and prints each row
	 * tab-separated.
	 */
	public static final void main(String args[]) throws Exception {
		HSQLDB db = new HSQLDB(
				"/home/someuser/work/workdir/data/development/content/applications/default/userdata/users/someuser/_FIND",
				"findDB");

		db.query(args[0], new SQLProcedure() {
			public boolean execute(ResultSet rs) throws SQLException {
				int cols = rs.getMetaData().getColumnCount();
				for (int i = 0; i < cols; i++) {
					System.out.print(rs.getObject(i + 1));
					System.out.print("\t");
				}
				System.out.println();
				return true;
			}
		});
	}
}
