package com.renrevia.util.sql;

import com.renrevia.util.junit.RenreviaTestCase;
import com.renrevia.util.reflect.StaticMethodInvocation;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class represents a java method that knows how to obtain a generated
 * id from a variety of RDBMS connections/statements.
 *
 */
public class GeneratedIdInvocation extends StaticMethodInvocation {

	static {
		new String("$Id: GeneratedIdInvocation.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");  //$NON-NLS-1$
	}

	/**
	 * The array describing the arguments passed in to a
	 * generated Id handler.
	 */
	protected static final Class [] aParamTypes =
		new Class [] {
			java.sql.Connection.class,
			java.sql.Statement.class,
			Datasource.class
		};

	/**
	 * Result type.
	 * The return type, which is the generated Id.
	 */
	static final Class outputType = int.class;

	static {
		// It is not required for this static method to be in
		// this package.
		init(GeneratedIdInvocation.class.getPackage().getName());
	}

	/**
	 * Constructor.
	 * Takes the name of the class and of the static method to invoke.
	 *
	 * @throws Exception If the specified
	 * 	method cannot be resolved.
	 */
	public GeneratedIdInvocation(String sClassName, String sMethodName)
		throws Exception
	{
		super(	 sClassName,
				 sMethodName,
				 outputType,
				 aParamTypes
				 );
	}

	/**
	 * Invokes this  action.
	 *
	 * @param connection an open connection to the database. The connection will
	 * 			 generally have an open transaction. Callers
	 *			 can not assume that the underlying implementation will not use the connection
	 * @param statement the posted statement object. Note: the statement object does
	 * 		 not contain any information about values for parameters. This usually means 
     *		 that the implementation does not know what row was modified/deleted.
	 * @param datasource - the datasource
	 * @return the id
	 * @throws InvocationTargetException if unable to perform the action, 
	 * special handling of a DBException and its subclasses is done
	 * @throws DBException if the invoked method threw a DBException.
	 */
	public int invoke( Connection connection,
					   Statement statement,
					   Datasource datasource)
		throws InvocationTargetException, DBException
	{

		int rc = -1;
		try {

			Object [] arguments =
				new Object[] {
					connection,
					statement,
					datasource
				};
			// The resolved method is declared to return int, which arrives here boxed as an
			// Integer.
			rc = ((Integer) invoke(arguments)).intValue();
			return rc;

		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			// A DBException from the handler method is unwrapped so callers see the data source's
			// own exception type.
			if (cause != null && cause instanceof DBException) {
				throw (DBException) cause;
			}
			throw ex;
		}

	}

	/**************************************************************************
	 * Handler implementations
	 *************************************************************************/

	/**
	 * Obtain a generated id by using a query of the form
	 * "select @@IDENTITY". This is used by SQL Server.
	 */
	public static int atAtIdentity(
							   Connection connection,
					   		   Statement statement,
					   		   Datasource datasource)
	   throws DBException
	{

		int rc = -1;

		System.out.println ("atAtIdentity called");
		
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			// @@IDENTITY reports the last identity value on this connection, so it must run on the
			// same connection as the insert; the statement argument is not used.
			ps = connection.prepareStatement("select @@IDENTITY");

			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new DBException(
							  "UNABLE_TO_RETRIEVE_GENERATED_ID",//$NON-NLS-1$
					  		  new Object [] { datasource.getName() }
					  		  );
			}

			// When several rows come back, the last row's value is kept.
			do {
				rc = rs.getInt(1);
			} while (rs.next());

		} catch (SQLException ex) {

			// If the handler does not throw, rc is returned as -1.
			datasource.handleException(ex);

		} finally 	{

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex2) {
				// ignore
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex2) {
				// ignore
				}
			}
		}
		return rc;
	}

	/**
	 * Use Generated Keys functionality in the J2SE SDK.
	 */
	public static int jdbcGeneratedKeys(
							   Connection connection,
					   		   Statement statement,
					   		   Datasource datasource)
	   throws DBException
	{

		int rc = -1;

		System.out.println ("jdbcGeneratedKeys called");

		ResultSet rs = null;

		try {

			// The statement must have been executed with generated keys requested, or the driver
			// may return nothing or throw.
			rs = statement.getGeneratedKeys();
			if (!rs.next()) {
				throw new DBException(
								"UNABLE_TO_RETRIEVE_GENERATED_ID", //$NON-NLS-1$
					    		new Object [] { datasource.getName() }
				  				);
			}

			do {
				rc = rs.getInt(1);
			} while (rs.next());

		} catch (SQLException ex) {

			datasource.handleException(ex);

		} finally 	{

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex2) {
				// ignore
				}
			}
		}
		return rc;
	}

	/**************************************************************************
	 * Test cases.
	 *************************************************************************/
	public static class Test extends RenreviaTestCase {

		/**
		 * Default ctor (pass on the constructor of the base clss).
		 */
		public Test (String name) {
			super (name);
		}

		/**
		 * Command line entry point, so you can debug the test code
		 */
		public static void main(String [] args) throws Exception {
			new Test("command line").testInvoke();
			System.out.println("ok");
		}

		public static int testMethod(Connection conn, Statement statement,
			Datasource datasource) throws DBException
		{

			System.out.println("testMethod was called");

			return 10;
		}

		public void testInvoke() throws Exception {

			GeneratedIdInvocation gi =
				new GeneratedIdInvocation(
						getClass().getName(),
						"testMethod");

			// Null arguments are fine here because testMethod ignores them and returns 10.
			assertTrue(gi.invoke(null, null, null) == 10);
		}

	}
}
