package com.renrevia.util.sql;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class represents a wrapper around a JDBC connection parameters.
 * Basically, it is a <code>JDBC</code> data source.
 */
public class Datasource implements ILogConstants, IConfigConstants {
	
	static {
		// The string is built and discarded; it keeps an identification string in the compiled
		// class and has no runtime effect.
		new String("$Id: Datasource.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); //$NON-NLS-1$
	}
	
	/**
	 * The key for this object in the database properties config tree. 
	 */
	private static Key key = new Key("database.datasource[]"); //$NON-NLS-1$
	
	/**
	 * The key for this object in the choices properties config tree. 
	 */
	private static Key secondkey = new Key("choices.datasource[]"); //$NON-NLS-1$

	/**
	 * An id for anonymous connections
	 */
	static private int anonymousCounter = 0;

	/**
	 * The name of the datasource. 
	 */
	private String name;

	/**
	 * The URL to use with DriverManager. 
	 */
	private String url;

	/**
	 * The JDBC user name to use. 
	 */
	private String user;

	/**
	 * The password for this user.
	 */
	private String password;

	/**
	 * The properties object. 
	 */
	private Properties properties;

	/**
	 * This is a flag that controls whether or not the
	 * connection obtained from this data source can be "committed". 
	 */
	private boolean allowCommit;

	/**
	 * The resource prefix to use with this data source. 
	 * A resource prefix is a prefix that must prepend to any file
	 * which is only applicable to this data source. 
	 * For instance, if the <code>LAYOUT</code> table is used for 
	 * a particular data source and a shared SQL query approach, 
	 * then a different query will be used for each data source. 
	 * For one data source, the file might be "<code>/scenarios/sql/LayoutDAO-find.sql</code>"
	 * and for another it may be "<code>/scenarios/mssql/sql/LayoutDAO-find.sql</code>". 
	 * In this case, <code>resourcePrefix</code> will be "<code>mssql/</code>". 
	 */
	private String resourcePrefix;

	/**
	 * The name map.
	 *
	 * To initialize a java.sql.Connection object,
	 * a Properties object is usually passed to
	 * java.sql.DriverManager.getConnection. Part of the
	 * motivation for the alias mechanism is to allow a
	 * standard key to be used.
	 *
	 * The name map maps keys to the values required
	 * by the various JDBC drivers.
	 */
	private Properties nameMap;

	/**
	 * This flag indicates, when <code>true</code>,  
	 * that this object has not obtained a connection yet. 
	 */
	private boolean firstTime = true;

	/**
	 * the trace flags. A value of zero means trace is not turned on. 
	 */
	private long traceFlags = 0;

	/**
	 * The query to be used to obtain a session id.
	 */
	private String sessionIdQuery;

	/**
	 * Generated Id handler.
	 */
	private GeneratedIdInvocation generatedIdHandler;

	/**
	 * Flag that indicates whether this datasource references a SQLServer database.
	 * In particular, the database product name includes 'Microsoft'.
	 */
	private boolean isSQLServer = false;

	/**
	 * The driver class to use
	 */
	private String driverClass;

	/** 
	 * This flag indicates whether the driver class has been loaded
	 */
	 private boolean isDriverClassLoaded = false;

	/**
	 * The exception handler to use when a <code>SQLException</code> is thrown. 
	 * By default, a handler is set which throws a <code>DBException</code>
	 * that wraps the <code>SQLException</code> object. 
	 */
	private ExceptionHandler exHandler = 
		new ExceptionHandler() {
			// Default translation: every SQLException becomes a plain DBException with no
			// vendor-specific mapping.
			public void handle(SQLException ex) throws DBException {
				throw new DBException(ex);
			}

			// The default handler ignores configured exception mappings and connection-reset
			// states.
			public void addException(Class c, Map m) throws DBException { }

			public void setConnectionResetSQLState(Map m) throws DBException { }
		};

	/**
	 * Constructor. 
	 * 
	 * Note that the resource prefix is set separately by the <i>controller<i>. 
	 * 
	 * @param name The name of this data source.
	 * @param url The JDBC URL to use when connecting to this data source. 
	 * @param user The user to use when accesing this data source.
	 * @param password The user's password to use.
	 * @param properties Additional JDBC properties.
	 * @param sessionIdQuery SQL query to obtain a session id.
	 */
	protected Datasource(
		String name,
		String url,
		String user,
		String password,
		Properties properties,
		String sessionIdQuery) 
	{

		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
		// The copy is both backed by the given properties as defaults and filled with them, so
		// lookups and keySet, size and equals see the entries; later changes to the caller's
		// object do not reach this copy's own entries.
		this.properties = new Properties(properties);
		this.properties.putAll(properties);
		this.sessionIdQuery = sessionIdQuery;

		// Any value other than "true", ignoring case, disables commit; a missing property allows
		// it.
		String tmp = this.properties.getProperty("allowCommit", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		this.allowCommit = Boolean.valueOf(tmp).booleanValue();

		// DatasourceController stores the driver class in the properties before constructing, so
		// this read is how it arrives here; it may be null.
		this.driverClass = this.properties.getProperty(DRIVER_CLASS);

	}

	/* package access for unit testing */
	Datasource(
		String name,
		String url,
		String user,
		String password,
		Properties properties) 
	{

		this(name, url, user, password, properties, null);	
	}

	/**
	 * Set the trace flags for this data source. 
	 *
	 * @param traceFlags The new value of trace flags.
	 * @see {@link Datasource#traceFlags}
	 */
	public void setTraceFlags(long traceFlags) {

		// Trace flags are fixed once a connection has been handed out; later calls only log an
		// event and are otherwise ignored.
		if (firstTime) {
			this.traceFlags = traceFlags;
		} else {
			Execution.context().log().event(
				1, 
				"DATASOURCE_UNABLE_TO_SET_TRACEFLAGS", //$NON-NLS-1$
				name);
		}
	}

	/**
	 * Tests if this data source allows <code>commit</code> or not. 
	 *
	 * @return <code>true</code> if commit is allowed by this data source.
	 * @see {@link Datasource#allowCommit}
	 */
	public boolean allowCommit() {
		
		return allowCommit;
	}

	/**
	 * Set the exception handler. 
	 *
	 * @param exHandler The exception handler.
	 * @see {@link Datasource#exHandler}
	 */
	protected void setExceptionHandler(ExceptionHandler exHandler) {

		this.exHandler = exHandler;
	}

	/**
	 * Set the name map.
	 * 
	 * @param nameMap A map of the keys to values.
	 * @see {@link Datasource#nameMap}
	 */
	protected void setNameMap(Properties nameMap) {

		this.nameMap = nameMap;
	}

	/**
	 * Sets the generated id handler.
	 *
	 * @param generatedIdHandler The object that can obtain the generated id.
	 */
	protected void setGeneratedIdHandler(
		GeneratedIdInvocation generatedIdHandler) 
	{

		this.generatedIdHandler = generatedIdHandler;
	}

	/**
	 * This method fetches a data source by its name. 
	 * It is implemented by reading configuration information 
	 * from the configuration tree. 
	 *
	 * @param name The name of the Datasource to get.
	 * @return A <code>Datasource</code> object.
	 */
	static public Datasource forName(String name) throws DatasourceException {

		Datasource ds = null;

		try {

			// The database tree is searched first, so a name present in both trees resolves to the
			// database entry; null is returned when neither has it.
			ds = (Datasource) Execution.context().config().get(key, name);
			if (ds != null) {
				return ds;
			}
			// else
			ds = (Datasource) Execution.context().config().get(secondkey, name);
			return ds;

		} catch (ConfigException ce) {
			ce.printStackTrace();
			throw new DatasourceException("DATASOURCE_FORNAME_FAILED", ce); //$NON-NLS-1$
		}
	}

	/**
	 * Get the URL we're using for a connection.
	 */
	public String getURL() {

		return this.url;
	}

	/**
	 * Get the protocol part of the URL, that is, the part of the URL
	 * that proceeds the first ":" in the URL. 
	 *
	 * @return The protocol such as jdbc, ocijdbc, mssql 
	 */
	public String getProtocol() {

		// Returns null when the URL has no colon; for "jdbc:odbc:x" the result is "jdbc".
		int colon = url.indexOf(':');
		if (colon == -1) {
			return null;
		} else {
			return url.substring(0, colon);
		}
	}

	/**
	 * Get the Name of this datasource.
	 */
	public String getName() {

		return this.name;
	}

	/**
	 * This is the meat of this class.   It uses the configuration information for 
	 * the datasource to obtain a JDBC connection object.
	 * 
	 * @return A JDBC connection to the database specified by this datasource.
	 * @throws SQLException If unable to obtain a connection.
	 */
	public Connection getConnection() throws SQLException {

		Connection rc = null;
		String sessionId = null;

		Execution.context().log().event(
			2,
			"DATASOURCE_CONN_INFO", //$NON-NLS-1$
			new Object[] {name, this.url, this.properties, this.user });

        try {
            // Loading the class registers the driver with DriverManager; a missing class is
            // ignored, leaving DriverManager to find a driver by URL or fail.
            if (!this.isDriverClassLoaded && this.driverClass != null) {
                Class d = Class.forName(this.driverClass);
                if (d != null) {
                    this.isDriverClassLoaded = true;
                }
            }
        }
        catch (ClassNotFoundException e) { }

		// With no extra properties, the three-argument DriverManager call is used and the name map
		// is not consulted.
		if (this.properties != null
			 && this.properties.size() > 0) 
		{

			// Create a temporary properties object (we will append
			// a user and password to it)
			Properties temp = new Properties();
			temp.putAll(this.properties);
			// User and password go under the driver-specific key names from the name map,
			// overriding any entries of the same key already in the properties.
			temp.setProperty(
				getPropertyKey("user"), //$NON-NLS-1$
				this.user);
			temp.setProperty(
				getPropertyKey("password"), //$NON-NLS-1$
				this.password);

			rc = DriverManager.getConnection(this.url, temp);

		} else {
			rc = DriverManager.getConnection(this.url, this.user, this.password);
		}

		// Every connection starts with auto-commit off, so callers must commit or roll back
		// explicitly.
		rc.setAutoCommit(false);

		// The following block is being synchronized on this
		// because firstTime can only be turned off once. 
		// Also, we only need to print the vendor info 
		// once.
		synchronized (this) {

			// Only the first connection ever obtained logs driver and database details and sets
			// isSQLServer; that flag stays false until then.
			if (firstTime) {

				firstTime = false;

				// tell the world what driver we're using
				DatabaseMetaData dmd = null;

				try {
					dmd = rc.getMetaData();
				} catch (ThreadDeath td) {
					// Never catch these
					throw td;
				} catch (Throwable t) {
					// ignore it
				}

				if (dmd != null) {
					String driverName = "N/A";
					String driverClassName = "N/A";
					String driverVersion = "N/A";
					String driverJDBCVersion = "N/A";

					try {
						driverName = dmd.getDriverName();
					} catch (ThreadDeath td) {
						// Never catch these
						throw td;
					} catch (Throwable t) {
						// ignore it
					}

					try {
						java.sql.Driver d = DriverManager.getDriver(this.url);
						if (d != null) {
							driverClassName = d.getClass().getName();
						}
					} catch (ThreadDeath td) {
						// Never catch these
						throw td;
					} catch (Throwable t) {
						// ignore it
					}

					try {
						driverVersion = dmd.getDriverVersion();
					} catch (ThreadDeath td) {
						// Never catch these
						throw td;
					} catch (Throwable t) {
						// ignore it
					}

					try {
						driverJDBCVersion = "" + dmd.getJDBCMajorVersion(); //$NON-NLS-1$
						driverJDBCVersion =
							driverJDBCVersion + "." + dmd.getJDBCMinorVersion(); //$NON-NLS-1$
					} catch (ThreadDeath td) {
						// Never catch these
						throw td;
					} catch (Throwable t) {
						// ignore it
					}
					
					Execution.context().log().event(
						2,
						"DATASOURCE_DRIVER_INFO", //$NON-NLS-1$
						new Object[] {name, driverName, driverVersion, driverClassName, driverJDBCVersion});

					String dbProductName = "N/A";
					String dbProductVersion = "N/A";

					try {
						dbProductName = dmd.getDatabaseProductName();
						// Detection is a case-sensitive substring match on the product name.
						if (dbProductName.indexOf("Microsoft") != -1) //$NON-NLS-1$
						{
							this.isSQLServer = true;
						}
					} catch (ThreadDeath td) {
						// Never catch these
						throw td;
					} catch (Throwable t) {
						// ignore it
					}

					try {
						dbProductVersion = dmd.getDatabaseProductVersion();
					} catch (ThreadDeath td) {
						// Never catch these
						throw td;
					} catch (Throwable t) {
						// ignore it
					}
					
					Execution.context().log().event(
						2,
						"DATASOURCE_DATABASE_INFO", //$NON-NLS-1$
						new Object[] {name, dbProductName, dbProductVersion});
				} else {

					Execution.context().log().event(
						2,
						"DATASOURCE_NO_DATABASE_INFO", //$NON-NLS-1$
						name);
				} // dmd != null

			} // if firstTime

		} // synchronized

		// Any positive trace flag wraps the connection; zero or negative leaves it unwrapped.
		if (traceFlags > 0) {

			if (sessionIdQuery != null) {
				// get the session id
				Statement st = null;
				ResultSet rs = null;

				try {
					st = rc.createStatement();
					rs = st.executeQuery(sessionIdQuery);
					// Only the first column of the first row is used as the session id; failures
					// are logged and fall through to an anonymous id.
					if (rs != null && rs.next()) {
						sessionId = rs.getString(1);
						Execution.context().log().event(
							2,
							"RDBMS_SESSION_ID", //$NON-NLS-1$
							getName(),
							sessionId);
					} 

				} catch (SQLException ex) {
					Execution.context().log().event(
						1,
						"UNABLE_TO_OBTAIN_RDBMS_SESSION_ID", //$NON-NLS-1$
						getName(), 
						sessionIdQuery, 
						ex);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException ex2) {
							Execution.context().log().event(
								1,
								"UNABLE_TO_OBTAIN_RDBMS_SESSION_ID", //$NON-NLS-1$
								getName(), 
								ex2);
						}
					}
					if (st != null) {
						try {
							st.close();	
						} catch (SQLException ex2) {
							Execution.context().log().event(
								1,
								"UNABLE_TO_OBTAIN_RDBMS_SESSION_ID", //$NON-NLS-1$
								getName(), ex2);
						}
					}
				}
			}

			if (sessionId == null) {
				sessionId = getAnonymousSessionId();
			}

			// Wrapping happens last so the session id query itself is not traced.
			rc = TraceConnection.wrap(rc, getName(), traceFlags, sessionId);
		}

		return rc;
	}

	/**
	 * Get the appropriate key into the properties object.
	 */
	private String getPropertyKey(String key) {

		String rc = key;
		if (this.nameMap != null) {
			// Keys missing from the name map are used unchanged.
			rc = this.nameMap.getProperty(key, key);
		}
		return rc;
	}

	/**
	 * Handle a SQLException.
	 * This method allows the data source to translate SQLExceptions
	 * which are vendor specific into our own DBExceptions.
	 *
	 * @param ex The SQLException that was thrown.
	 * @throws DBException The translated version of the exception.
	 */
	public void handleException(SQLException ex) throws DBException {

		// A replacement handler may translate the exception, but the method is declared to end by
		// throwing DBException.
		if (this.exHandler != null) {
			this.exHandler.handle(ex);
		} else {
			throw new DBException(ex);
		}
	}

	/**
	 * Test two data sources for equality: 
	 * <code>true</code> is returned iff the <code>url</code>s, 
	 * logins, passwords and properties are equivalent, and <code>allowCommit</code>
	 * is the same.  Other data source data is ignored: for instance the special
	 * behavior associated with an exception handler.
	 *
	 * @return <code>true</code> iff the two data sources are considered equivalent.
	 */
	public boolean equals(Object o) {

		if (o instanceof Datasource) {
			Datasource other = (Datasource) o;
			// Throws NullPointerException if either side has a null user or password. The name,
			// prefix and handlers are ignored, and hashCode is not overridden to match.
			return other.url.equals(this.url)
				&& other.user.equals(this.user)
				&& other.password.equals(this.password)
				&& other.properties.equals(this.properties)
				&& other.allowCommit == this.allowCommit;
		}
		// else
		return false;
	}

	/**
	 * Set the prefix to use for resources associated with this data source
	 *
	 * @param prefix The prefix part of the filename to append
	 * to resource files to make the associated with this data source.
	 */
	public void setResourcePrefix(String prefix) {

		this.resourcePrefix = prefix;
	}

	/**
	 * Fetch the prefix associated with this data source.
	 */
	public String getResourcePrefix() {

		return this.resourcePrefix;
	}

	/**
	 * Get a property.
	 *
	 * @param name The name of the property 
	 * @return The value of the property, or <code>null</code> if it
	 * does not exist.
	 */
	public String getProperty(String name) {

		return this.properties.getProperty(name);
	}

	/**
	 * Get the names of all the properties. 
	 * Note that this method does not give access to the standard
	 * JavaBean "getProperty" like properties, just to those properties
	 * which could be passed to DriverManager.
	 * 
	 * @return An unmodifiable set of the names of the properties, 
	 * 		represented as Strings.
	 */
	public Set getPropertyNames() {

		// The view reflects only the properties' own entries, not their defaults.
		return Collections.unmodifiableSet(this.properties.keySet());
	}

	/**
	 * Main test method for this class.  
	 * 
	 * @param args args[0] should be the name of a data source. 
	 */
	public static void main(String args[]) throws Exception {

		System.out.println(forName(args[0]).getConnection());
	}

	/**
	 * Is the datasource generated id aware?
	 * @return true if generated ids are supported.
	 */
	public boolean isGeneratedIdAware() {
		return this.generatedIdHandler != null;	
	}	

	/**
	 * Get a generated Id for the specified <code>Statement</code> object.
	 *
	 * @param conn The JDBC connection that the datasource was initialized with.
	 * @param statement The <code>Statement</code> that was executed
	 * @return The generated id as an integer, or -1 if none is found.
	 * @throws DBException If anything goes wrong AND the datasource is
	 * 	generated id aware.
	 * @see {@link Datasource#isGeneratedIdAware()}
	 */
	public int obtainGeneratedId(Connection conn, Statement statement) 
		throws DBException 
	{
		int rc = -1;
		if (this.generatedIdHandler != null) {
			try {
				// A DBException thrown by the handler method is rethrown unchanged by invoke;
				// other failures arrive wrapped as an InvocationTargetException.
				rc = this.generatedIdHandler.invoke(conn, statement, this);
				if (conn instanceof IDBTrace) {
					((IDBTrace) conn).log("generated Id: " + rc);
				}
				return rc;
			}
			catch (InvocationTargetException ex) {
				SQLException temp = new SQLException();
				temp.initCause(ex);
				throw new DBException(temp);
			}
		}
		// Reached only when no handler is set, so the -1 default is never returned.
		throw new DBException("DATASOURCE_NOT_GENERATED_ID_AWARE",
					new Object[] { this.name });
	}

	/**
	 * Answers the question as to whether the data source refers to a 
	 * SQLServer database
	 * @return true if the datasource refers to a SQLServer database.
	 */
	public boolean isSQLServer() {
		return this.isSQLServer;	
	}

	/**
	 * This method returns an anonymous session id to use
	 * in case a real session Id cannot be found.
	 * @return An (hopefully) unique id.
	 */
	private String getAnonymousSessionId() {

		// Ids take the form "name-N", where N is a counter shared by all data sources and guarded
		// by the class lock, for example "orders-0" and then "orders-1".
		String rc = getName() + "-";
		synchronized (Datasource.class) {
			rc += anonymousCounter;
			anonymousCounter++;
		}
		return rc;
	}

	/**
	 * Used by the controller for datasource collections to 
	 * set a suffix so the names remain unique.
	 */
	protected void addSuffix(String suffix) {

		// For example, the name "main" with suffix "2" becomes "main-2".
		this.name += "-" + suffix;
	}

	/**
	 * This is pretty much a method for testing
	 */
	public String getUser() {
		
		return this.user;
	}

}
