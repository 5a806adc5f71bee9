package com.renrevia.util.sql;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Iterator;
import java.util.Map;

/**
 * A controller that implements the creation of an 
 * <code>ExceptionHandler</code> object from the configuration tree.
 *
 * @see {@link ExceptionHandler}
 */
public class ExceptionHandlerController implements Controller, IConfigConstants {

	/**
	 * Add RCS info
	 */
	static{
		new String("$Id: ExceptionHandlerController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");  //$NON-NLS-1$
	}
	
	/**
	 * The implementation of the Controller.get method. 
	 *
	 * @param o The configuration values of the exception handler 
	 */
	public Object get(Object o) throws ConfigControllerException {

		Map m = (Map) o;
		ExceptionHandler rc = null;
		try {
			// The config value under "class" is expected to be a handler instance, not a class
			// name.
			rc = (ExceptionHandler) m.get(CLASS);
		} catch (ClassCastException ex) {
			throw new ConfigControllerException("BAD_EXCEPTION_HANDLER_CLASS", ex); //$NON-NLS-1$
		}

		try {

			if (rc != null) {
				
				// Locking the handler keeps concurrent configuration of the same instance from
				// interleaving additions.
				synchronized(rc) {

					Map exceptionMap  = (Map) m.get(EXCEPTION);
					if (exceptionMap == null
						|| exceptionMap.size() <= 0) 
					{
						// A configured handler with no exception entries is rejected.
						throw new ConfigControllerException("NO_DB_EXCEPTIONS", null); //$NON-NLS-1$
					}

					Iterator it = exceptionMap.values().iterator();
					while (it.hasNext()) {

						Map em = (Map) it.next();
						Class dbe = (Class) em.get(CLASS_NAME);
						if (dbe == null) {
							throw new ConfigControllerException("BAD_DB_EXCEPTION", null); //$NON-NLS-1$
						}

						rc.addException(dbe, em);

					} // while

					Map connResetMap = (Map) m.get(CONNECTION_RESET_ENTRY);
					if (connResetMap != null) {
						rc.setConnectionResetSQLState(connResetMap);
					}
				}
			} // if rc != null
			else {
				// A null handler is returned as-is, which leaves the data source's default handler
				// in place.
				System.err.println("using default exception handler");
			}

		} catch (Exception ex) {
			// This also re-wraps the ConfigControllerExceptions thrown above, so they arrive under
			// "UNKNOWN_EXCEPTION".
			throw new ConfigControllerException("UNKNOWN_EXCEPTION", ex);
		}

		return rc;
	}
}
