/*
 * Runs catalog SQL on one JDBC connection per thread with autocommit off, and caches prepared
 * statements per thread under integer codes. Callers fetch a statement with getStatement, bind it,
 * run it through an execute method, then finish with commit, rollback or close. Most SQLExceptions
 * go to the data source's handleException: when that throws, the error is rethrown unchecked with
 * the statement and code; when it returns, the method falls back to a default such as null, 0 or
 * false. The connection and caches live in static ThreadLocals, so all helpers on one thread share
 * them.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.util.sql.DBException;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.UniqueKeyViolationException;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CatalogDBHelper {
	static {
		String rev = "$Id: CatalogDBHelper.java 42649 2012-06-18 16:26:55Z dev@vendor.example $";
	}
	private Datasource dataSource;
	private boolean inDebug;
	private String prefix = "LOG_";
	boolean isETL = false;
	private int logSetType;
	/**
	 * Holds the thread's connection; a closed one is left here and replaced by the next
	 * getConnection.
	 */
	private static ThreadLocal dbConn = new ThreadLocal<Connection>();

    private static ThreadLocal typeToSQLLocal = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new TObjectIntHashMap();
        }
    };

    /**
     * Last number handed out by getType on this thread, starting from 0.
     */
    private static ThreadLocal typeCount = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new Integer(0);
        }
    };


	/**
	 * Replaced with an empty map whenever a new connection opens or close runs, so no statement
	 * from an earlier connection is reused.
	 */
	private static ThreadLocal typeToStatement = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new TIntObjectHashMap();
		}
	};
	 

	protected CatalogDBHelper(){
	}

	public CatalogDBHelper(int logSetType) {
		this();
		this.logSetType = logSetType;
	}
	 
	public CatalogDBHelper(boolean inDebug) {
		this();
		this.inDebug = inDebug;

	}
	
	public CatalogDBHelper(boolean inDebug, Datasource ds) {
		this(inDebug);
		this.dataSource = ds;
	}

	public Datasource getDataSource() {
        return dataSource;
    }
    
    /**
     * A Trove map returns 0 for a missing key and stored numbers start at 1, so 0 or less means
     * unseen: the first new SQL on a thread gets 1, the next 2, and a repeated SQL text returns
     * its old number. Numbers are per thread, so one text can get different numbers on different
     * threads.
     */
    public int getType(String sql){
    	synchronized(typeToSQLLocal){
	    	TObjectIntHashMap map = (TObjectIntHashMap) typeToSQLLocal.get();
	    	int type = map.get(sql);
	    	if (type <= 0){
				Integer count = (Integer) typeCount.get();
				type = count.intValue();
				type++;
				typeCount.set(new Integer(type));
				map.put(sql, type);
	    	}
	    	return type;
    	}
    }
	/**
	 * Rolls back anything uncommitted before closing; since getConnection opens a connection when
	 * the thread has none, close on an idle thread opens one just to close it.
	 */
	public synchronized void close() {
		Connection conn = null;
		try {
			// Cleared first so later getStatement calls prepare against the next connection
			// instead of returning statements tied to this one.
			typeToStatement.set(new TIntObjectHashMap());
			conn = getConnection();
			if (conn != null) {
				conn.rollback();
				conn.close();
				conn = null;
			}
		} catch (SQLException ex) {
			try {
				this.dataSource.handleException(ex);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException(this.prefix
						+ "CLOSE_CONNECT_FAILED", ex);
			}
		}
	}

	public synchronized void commit() {
		Connection conn = null;
		try {
			conn = getConnection();
			if (conn != null) {
				// When the data source refuses commits, the work stays pending in the open
				// transaction and only a level-3 event is logged.
				if (this.dataSource.allowCommit()) {
					conn.commit();
				} else {
					Execution.context().log().event(3, "COMMIT_NOT_ALLOWED");
				}
			}
		} catch (SQLException ex) {
			try {
				this.dataSource.handleException(ex);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						dbConn }, ex);
			}
		}
	}

	public synchronized void rollback() {
		Connection conn = null;
		try {
			conn = getConnection();
			if (conn != null) {
				Execution.context().log().event(3,
						"ROLLBACK");
				conn.rollback();
			}
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						dbConn }, e);
			}
		}
	}

	private synchronized Connection getConnection() {
		Connection conn = null;
		// A closed connection, or one whose isClosed check throws, falls through to opening a new
		// one.
		Object connLocal = dbConn.get();
		if (connLocal != null) {
			conn = (Connection) connLocal;
			try {
				if (!conn.isClosed())
					return conn;
			} catch (Exception e) {

			}
		}

		try {
			// Looked up once by logSetType when none was passed in, then kept for later calls.
			if (this.dataSource == null) {
				dataSource = Execution.context().log().getLogStore().getDatasource(logSetType);
			}
			if (this.dataSource == null)
				throw new RenreviaRuntimeException(this.prefix + "NO_DATASOURCE");

			conn = this.dataSource.getConnection();
			dbConn.set(conn);
			typeToStatement.set(new TIntObjectHashMap());
		} catch (SQLException se) {
			try {
				this.dataSource.handleException(se);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException(this.prefix + "CONNECT_FAILED", se);
			}
		}
		try {
			// Autocommit is turned off only on newly opened connections, so nothing is saved until
			// commit.
			conn.setAutoCommit(false);
		} catch (SQLException ex) {
			try {
				this.dataSource.handleException(ex);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException(ex);
			}
		}

		return conn;
	}

	/**
	 * Cached by type alone: if type 6 was first prepared with one SQL text, later calls with type
	 * 6 get that statement back whatever sql holds. Returns null when handleException absorbs the
	 * error.
	 */
	public synchronized PreparedStatement getStatement(int type, String sql) {
		Connection conn;

		try {
			conn = getConnection();
			TIntObjectHashMap sqlMap = (TIntObjectHashMap) typeToStatement.get();
			PreparedStatement stmt = (PreparedStatement) sqlMap.get(type);
			if (stmt == null) {
				stmt = conn.prepareStatement(sql);
				sqlMap.put(type, stmt);
			}
			return stmt;
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						dbConn, sql }, e);
			}
		}
		return null;
	}

	public synchronized CallableStatement getCallableStatement(int type,
			String sql) {
		Connection conn;

		try {
			conn = getConnection();
			// Each call prepares a new CallableStatement; nothing goes into the cache.
			return conn.prepareCall(sql);

		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						dbConn, sql }, e);
			}
		}
		return null;
	}

	/**
	 * Returns true when the statement ran or the error was absorbed, false on a unique-key
	 * violation, and throws for other failures reported by handleException.
	 */
	public boolean exceuteCallProcedure(PreparedStatement stmt, int code) {
		Connection conn = getConnection();
		long start = 0;
		ResultSet rs = null;

		if (this.inDebug)
			start = System.currentTimeMillis();

		try {
			stmt.execute();

			return true;
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (UniqueKeyViolationException e1) {
				return false;
			} catch (Exception e2) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						stmt, CatalogConstants.PREFIX + code }, e2);
			}
		}
		return true;
	}

	/**
	 * A duplicate key returns false only when OkToFailForDoubleInsert is set; otherwise the
	 * violation is passed over and true is returned. With commit set, the commit also runs after
	 * an absorbed error and still depends on allowCommit.
	 */
	public boolean exceuteInsert(PreparedStatement stmt, int code,
			boolean OkToFailForDoubleInsert, boolean commit) {
		Connection conn = getConnection();

		try {
			stmt.execute();
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (UniqueKeyViolationException e1) {
				if (OkToFailForDoubleInsert)
					return false;
			} catch (Exception e2) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						stmt,  CatalogConstants.PREFIX + code }, e2);
			}
		}
		if (commit) {
			this.commit();			
        }

		return true;
	}

	/**
	 * Returns null when handleException absorbs the error, so callers must check before reading
	 * rows.
	 */
	public ResultSet exceuteQuery(PreparedStatement stmt, int code) {
		Connection conn = getConnection();
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						stmt,  CatalogConstants.PREFIX + code }, e1);
			}
		}

		return rs;
	}

	/**
	 * Returns the affected row count, or 0 when the error was absorbed.
	 */
	public int exceuteUpdate(PreparedStatement stmt, int code) {
		Connection conn = getConnection();
		int rc = 0;

		try {
			rc = stmt.executeUpdate();
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						stmt,  CatalogConstants.PREFIX + code }, e1);
			}
		}

		return rc;
	}

	/**
	 * Returns what execute reports, which under JDBC is true only when the first result is a
	 * ResultSet, so a plain DELETE normally gives false even when rows were removed.
	 */
	public boolean exceuteDelete(PreparedStatement stmt, int code) {
		Connection conn = getConnection();

		try {
			return stmt.execute();
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						stmt,  CatalogConstants.PREFIX + code }, e1);
			}
		}
		return false;
	}

	/**
	 * The sql text is used only in the error details.
	 */
	public void exceuteUpdate(PreparedStatement stmt, String sql) {
		Connection conn = getConnection();
		try {
			stmt.executeUpdate();
		} catch (SQLException e) {
			try {
				this.dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						stmt,  sql }, e1);
			}
		}
	}

	/**
	 * Runs on the finalizer thread, so close acts on that thread's entry in the ThreadLocals
	 * rather than the entry of the thread that used this helper.
	 */
	protected void finalize() throws Throwable {
		super.finalize();

		this.close();
	}

	public static void main(String[] args) {
		CatalogDBHelper dbHelper = new CatalogDBHelper(1);

		try {
			PreparedStatement stmt = dbHelper
					.getStatement(
							CatalogConstants.LOGSET_SELECT_MAX,
							"SELECT MAX(set_id) FROM  LOG_SET");

			dbHelper.exceuteDelete(stmt, CatalogConstants.LOGSET_SELECT_MAX);
			// Same code as before, so the cache hands back the statement object already held in
			// stmt.
			PreparedStatement stmt2 = dbHelper
					.getStatement(
							CatalogConstants.LOGSET_SELECT_MAX,
							"SELECT MAX(set_id) FROM  LOG_SET");
			dbHelper
					.exceuteDelete(stmt2, CatalogConstants.LOGSET_SELECT_MAX);

		} catch (Exception e) {
		}
	}
}
