package com.renrevia.util.sql;

import java.sql.SQLException;
import java.util.Map;

/**
 * An interface to represent an object that knows how to handle
 * a particular JDBC driver's exception.  Objects are generally
 * constructed by an instance of <code>ExceptionHandlerController</code>
 * which reads the config tree and then loops through added <code>Exception</code>s
 * to the handler. 
 *
 * @see DatasourceController
 * @see ExceptionHandlerController
 * @see com.renrevia.util.sql.DBException
 */
public interface ExceptionHandler {

	/**
	 * Creates a <code>DBException</code> object from a <code>SQLException</code>.
	 *
	 * @param ex The <code>SQLException</code> that was thrown by the JDBC driver. 
	 * @throws DBException The exception to be thrown.
	 */
	public void handle(SQLException ex) throws DBException;

	/**
	 * This method adds each exception, as configured in the config tree.
	 *
	 * @param dbe The <code>DBException</code> subclass that represents this.
	 * @param map The <code>Map</code> entry the configures this exception. 
	 * @throws DBException If unable to add this exception.
	 */
	public void addException(Class dbe, Map map) throws DBException;

	/**
	 * Use this map to find a set of error codes (or maybe just one)
	 * for this driver and map them to connection object
	 * which are known to be invalidated by the error condition
	 *
 	 * @param map The connection() element	of the config tree. 
	 */
	public void setConnectionResetSQLState(Map map) throws DBException;

}
