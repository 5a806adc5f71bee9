package com.renrevia.util.sql;

/**
 * These keys name entries in the configuration maps; renaming one requires matching configuration
 * data.
 */
public interface IConfigConstants {

	/**
	 * The config value for the name of the class to 
	 * use for an action. 
	 */
	public static final String CLASS = "class"; //$NON-NLS-1$

	/**
	 * The config value for the name of the class that a DBException subclasses to 
	 * throw when a particular SQLException occurs. 
	 */
	public static final String CLASS_NAME = "className"; //$NON-NLS-1$

	/**
	 * The config value for the name of the driver class to 
	 * use for an action. 
	 */
	public static final String DRIVER_CLASS = "driverClass"; //$NON-NLS-1$

	/**
	 * The config value for the name of the exception tag.
	 */
	public static final String EXCEPTION = "exception"; //$NON-NLS-1$

	/**
	 * The config value for the SQL native code (if an exception). 
	 */
	public static final String NATIVE_CODE = "nativeCode"; //$NON-NLS-1$

	/**
	 * The config value for the SQL state
	 */
	public static final String SQL_STATE = "sqlState"; //$NON-NLS-1$

	/**
	 * The config value for the SQL url
	 */
	public static final String URL = "url"; //$NON-NLS-1$

	/**
	 * The config value for the SQL properties
	 */
	public static final String PROPERTIES = "properties"; //$NON-NLS-1$

	/**
	 * The config value for the exception handler
	 */
	public static final String EXCEPTION_HANDLER = "exceptionHandler"; //$NON-NLS-1$

	/**
	 * The config value for the exception node. 
	 */
	public static final String START = "start"; //$NON-NLS-1$

	/**
	 * The config value for the exception node. 
	 */
	public static final String END = "end"; //$NON-NLS-1$

	/**
	 * The config value for the connection reset node
	 */
	public static final String CONNECTION_RESET_ENTRY = "connectionReset"; //$NON-NLS-1$

	/**
	 * The config value for the resource prefix 
	 */
	public static final String RESOURCE_PREFIX = "resourcePrefix"; //$NON-NLS-1$

	/**
	 * The config value for the user
	 */
	public static final String USER = "user"; //$NON-NLS-1$

	/**
	 * The config value for the password
	 */
	public static final String PASSWORD = "password"; //$NON-NLS-1$

	/**
	 * The config value for the type of datasource. 
	 */
	public static final String DATASOURCE_TYPE = "datasourceType"; //$NON-NLS-1$

	/**
	 * The config value for the property name map. 
	 */
	public static final String NAME_MAP = "nameMap"; //$NON-NLS-1$

	/**
	 * The config value for the trace flags. 
	 */
	public static final String TRACE_FLAGS = "traceFlags"; //$NON-NLS-1$

	/**
	 * The config value for the session id query. 
	 */
	public static final String SESSION_ID_QUERY = "sessionIdQuery"; //$NON-NLS-1$

	/**
	 * The config value for the method within a class to
	 * invoke.
	 */
	public static final String METHOD = "method"; //$NON-NLS-1$

	/**
	 * The config value for the handler to obtain a generated id.
	 */
	public static final String GENERATED_ID_HANDLER = "generatedIdHandler"; //$NON-NLS-1$

	/**
	 * The config key for top level exception tag.
	 */
	public final static String EXCEPTION_HANDLER_KEY = "database.exceptionHandler[]"; //$NON-NLS-1$

}
