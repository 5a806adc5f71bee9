package com.renrevia.util.sql;

/**
 * These values are message identifiers; changing one breaks lookups under the old name.
 */
interface ILogConstants extends com.renrevia.log.ILogConstants {
	
	/**
	 * The internal error if a table is mis-defined.
	 */
	public static final String BAD_TABLE_DEFINITION = "BAD_TABLE_DEFINITION"; //$NON-NLS-1$

	/**
	 * The internal error if a column is mis-defined. 
	 */
	public static final String BAD_COLUMN_DEFINITION = "BAD_COLUMN_DEFINITION"; //$NON-NLS-1$

	/**
	 * The execution status message if something throws an exception. 
	 */
	public static final String CONFIG_ERROR = "CONFIG_ERROR"; //$NON-NLS-1$

	/**
	 * The event name message if something throws an exception. 
	 */
	public static final String DB_EXCEPTION = "DB_EXCEPTION"; //$NON-NLS-1$

	/**
	 * The non-log statement for a thrown SQLexception. 
	 */
	public static final String DB_EXCEPTION_PLAIN = "DB_EXCEPTION_PLAIN"; //$NON-NLS-1$

	/**
	 * The fine trace message that a connection has been reset. 
	 */
	public static final String CONNECTION_RESET = "CONNECTION_RESET"; //$NON-NLS-1$

	/**
	 * The internal error when a datasource is initialized 
	 * without a connection URL.
	 */
	public static final String NO_CONNECTION_URL = "NO_CONNECTION_URL"; //$NON-NLS-1$

	/**
	 * The error message when a  class name is needed but is null.
	 */
	public static final String NO_CLASS_NAME = "NO_CLASS_NAME"; //$NON-NLS-1$

	/**
	 * The  error message when a method name null.
	 */
	public static final String NO_METHOD_NAME = "NO_METHOD_NAME"; //$NON-NLS-1$

}
