/*
 * Owns one lazily opened JDBC connection with autocommit turned off. It also pools statements in a
 * map keyed by their SQL text, so each SQL string is prepared once per connection and then reused.
 * The constructors open the connection at once and pool a plain Statement under the key
 * "Explicit". The execute helpers pass any SQLException to the datasource's handleException. A
 * DBException raised from there becomes a RenreviaRuntimeException; otherwise the helper returns a
 * default value. commit commits only when the datasource allows it, and close closes every pooled
 * statement before the connection.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.util.sql.DBException;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.UniqueKeyViolationException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBHelper 
{
	private Connection						dbConn;
	/**
	 * Values are Statement, PreparedStatement or CallableStatement objects, all created from
	 * dbConn. They become invalid once the connection is closed, which is why close also clears
	 * the map.
	 */
	private HashMap						pool;
	private Datasource dataSource;
	private boolean inDebug;
	private String prefix="ODS_";
	/**
	 * Replaced by a new instance on every getConnection call. It is only used to record status
	 * messages when connecting fails.
	 */
	private InfoCollector    ic;
	
	public DBHelper( boolean inDebug )
	{
		this.pool = new HashMap( 20 );
		try 
		{
			// getConnection throws RenreviaRuntimeException when no datasource is configured or
			// the connect fails, and that is not caught here, so the constructor itself fails.
			Statement stmt =  getConnection().createStatement();
			pool.put( "Explicit",stmt);
		}
		catch (SQLException e)
		{
			// ignored; the explicit statement is then simply not pooled
		}
		
		
		this.inDebug = inDebug;
	}
	public DBHelper( boolean inDebug,Datasource ds,String prefix )
	{
		this.pool = new HashMap( 20 );
	
		this.inDebug = inDebug;
		this.dataSource = ds;
		try {
			// The datasource is set just before this line, so getConnection uses ds and skips the
			// config lookup. It reads config only when ds is null.
			Statement stmt =  getConnection().createStatement();
			pool.put( "Explicit",stmt);
		}
		catch (SQLException e)
		{
			// ignored; the explicit statement is then simply not pooled
		}
		
	}
	public Statement getExplicitStatement(){
		return (Statement)pool.get("Explicit");
	}

	public Datasource getDataSource(){
		return dataSource;
	}
	public void close() throws Exception
	{
		try 
		{
			
			Iterator itEntries = pool.entrySet().iterator();

			
			while(itEntries.hasNext()){
				Map.Entry entry = (Map.Entry) itEntries.next();
				try 
				{
					// A RuntimeException from one close is printed and the loop moves on, so the
					// remaining statements still get closed.
					Statement statement = (Statement)entry.getValue();
					statement.close();
				}catch(RuntimeException e){
					e.printStackTrace();
				}
			}
			pool.clear();
			
			if( dbConn != null )
			{
				dbConn.close();
				dbConn = null;
			}
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}
	
	public void commit()
	{
		long				start, end;
		// Opens the connection if needed, so a commit on a fresh helper commits an empty
		// transaction rather than skipping.
		getConnection();
		try 
		{
			if( dbConn != null )
			{
				if(dataSource.allowCommit()){
					start = System.currentTimeMillis();
					dbConn.commit();
					end = System.currentTimeMillis();
					
					printTime( "commit", start, end );
					Execution.context().log().event( 3, "COMMITED" );
				}else{
					Execution.context().log().event( 3, "COMMIT_NOT_ALLOWED" );
				}
				
			}
		}
		catch ( SQLException ex)
		{
			Execution.context().log().logStackTrace( ex );
			// If handleException returns normally, the failed commit is only logged and the method
			// returns as if it had succeeded.
			try {
				dataSource.handleException(ex);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException(ex);
			}
		}
	}
	
	public void rollback() throws SQLException
	{
		getConnection();
		
		Execution.context().log().event( 3, "ROLLBACK" );
		
		// Without a successful getConnection, dbConn is null here. getConnection throws rather
		// than returning null, though.
		dbConn.rollback();
	}
	
	/**
	 * Opens the connection on first use and turns off autocommit. A missing datasource, a bad
	 * config or a failed connect throws RenreviaRuntimeException with the prefix plus a code, for
	 * example "ODS_NO_DATASOURCE".
	 */
	public Connection getConnection()
	{
		ic = new InfoCollector();
		if( dbConn == null )
		{
			try 
			{
				if(dataSource == null)
					this.dataSource = (Datasource)Execution.context().config().get( new Key( "analytics.datasource" ) );
				if(dataSource == null){
					ic.updateInfoFile("Database", "No datasource connection.",
							"Please config it in the admin.jsp analytics item.");
					Execution.context().log().event(1,"SA_Database",
							"ODS datasource is not cofigured,please configure it in the admin.jsp analytics item.");
					System.out.println("ODS datasource is not cofigured,please configure it in the admin.jsp analytics item.");
					throw new RenreviaRuntimeException(prefix +"NO_DATASOURCE");
				}
				dbConn = dataSource.getConnection();
			}
			catch ( ConfigException ce )
			{
				Execution.context().log().event(1,"SA_Database",
				"ODS datasource is invalid,please configure it in the admin.jsp analytics item.");
				System.out.println("ODS datasource is invalid,please configure the valid datasource link in the admin.jsp analytics item.");
				ic.updateInfoFile("Database", "ODS datasource can not be connected",
						"Check the database network connection and ODS datasource valid configuration.");
				Execution.context().log().logStackTrace( ce );
				throw new RenreviaRuntimeException(prefix +"BAD_DATASOURCE",ce);
			}
			catch(SQLException se){
				System.out.println("ODS database can not be connected,please make sure the database server started and network works well.");
				ic.updateInfoFile("Database", "ODS database can not be connnected.",
						"Check the database network connection and ODS datasource configuration.");
				Execution.context().log().event(1,"SA_Database",
				"ODS datasource can not be connected,please make sure the database server started and network works well.");
				Execution.context().log().logStackTrace( se );
				throw new RenreviaRuntimeException(prefix +"CONNECT_FAILED",se);
			}
			try {
				dbConn.setAutoCommit( false );
			} catch (SQLException ex) {
				Execution.context().log().logStackTrace( ex );
				try {
					dataSource.handleException(ex);
				} catch (DBException e1) {
					throw new RenreviaRuntimeException(ex);
				}
			}
		}
		return dbConn;
	}
	
	public PreparedStatement getStatement( String sql ) throws SQLException
	{
		getConnection();
		// A pooled statement still has the parameters bound by its last use, so callers must set
		// every parameter again.
		PreparedStatement		statement = (PreparedStatement)pool.get( sql );
		if( statement == null )
		{
			statement = dbConn.prepareStatement( sql );
			pool.put( sql, statement );
		}
		return statement;
	}
	
    public CallableStatement getCallableStatement( String sql ) throws SQLException
	{
		getConnection();
		CallableStatement		statement = (CallableStatement)pool.get( sql );
		if( statement == null )
		{
			statement = dbConn.prepareCall( sql );
			pool.put( sql, statement );
		}
		return statement;
	}
	
	/**
	 * Returns null when the query failed and handleException absorbed the error without throwing.
	 */
	public ResultSet executeQuery( PreparedStatement stmt, String sql )
	{
		if ( dbConn == null )
			getConnection();
		
		ResultSet rs = null;
		
		try
		{
			rs = stmt.executeQuery();	
		}
		catch ( SQLException e )
		{
			try {
				dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, sql }, e1);
			}
		}
		 
		return rs;
	}
	
	/**
	 * Returns 0 when the update failed and handleException absorbed the error.
	 */
	public int executeUpdate( PreparedStatement stmt, String sql )
	{
		if ( dbConn == null )
			getConnection();
		
		int rc = 0;
		
		try
		{
			rc = stmt.executeUpdate();	
		}
		catch ( SQLException e )
		{
			try {
				dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, sql }, e1);
			}
		}
		 
		return rc;
	}
	
	/**
	 * Returns execute()'s own result: true only when the statement produced a result set. It also
	 * returns false after an absorbed failure.
	 */
	public boolean executeDelete( PreparedStatement stmt, String sql )
	{
		if ( dbConn == null )
			getConnection();
		
		try
		{
			return stmt.execute();	
		}
		catch ( SQLException e )
		{
			try {
				dataSource.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, sql }, e1);
			}
		}
		return false;
	}
	
	/**
	 * Returns the UniqueKeyViolationException only when OkToFailForDoubleInsert is set; otherwise
	 * it returns null. The commit runs after a success or after a failure that handleException
	 * absorbed, but not after a tolerated duplicate, which returns early.
	 */
	public UniqueKeyViolationException executeInsert( PreparedStatement stmt, String sql, boolean OkToFailForDoubleInsert, boolean commit  )
	{
		if ( dbConn == null )
			getConnection();

		try
		{
			stmt.execute();	
		}
		catch ( SQLException e )
		{
			try {
				dataSource.handleException(e);
			} catch(UniqueKeyViolationException e1){
				if (OkToFailForDoubleInsert)
					return e1;
				
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, sql }, e1);
			} catch (Exception e2){
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, sql }, e2);
			}
		}
		
		if (commit)
			commit();
		
		return null;
	}

	 
	 public void printTime( String query, long start, long end )
	 {
		 if( !inDebug )
			 return;
		 
		// keep the measured difference positive
		if( end < start )
		{
			long temp = end;
			end = start;
			start = temp;
		}
		long temp = end - start;
		 
		// ignore queries that took 3ms or less
		if( temp <= 3 )
			return;
		 
		AnalyticsEvents.logEtlQueryTime( query, "" + temp );
	 }	
}
