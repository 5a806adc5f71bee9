package com.renrevia.util.sql;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.config.Key;

import java.util.Map;
import java.util.Properties;

/**
 * this class constructs Datasource objects from config object.
 */
public class DatasourceController 
	extends AggregateIdAwareController
	implements IConfigConstants, ILogConstants
{

	/**
	 * Add RCS Info
	 */
	static{
		new String("$Id: DatasourceController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");  //$NON-NLS-1$
	}
	
	/**
	 * The config key of the exception handlers.
	 */
	private static Key driverExceptionMapKey = new Key(EXCEPTION_HANDLER_KEY); 

	/**
	 * The get() implementation. 
	 * It converts the <code>Map</code>s from the config tree
	 * into a <code>Datasource</code> object.
	 *
	 * @param name The name of the new data source.
	 * @param o The configuration values for this object. 
	 */
	public Object get(String name, Object o) throws ConfigControllerException {

		Datasource rc = null;

		try {
			Map m = (Map) o;

			String url = (String) m.get (URL);
			String user = (String) m.get (USER);
			String password = (String) m.get (PASSWORD);

			Map typeMap = (Map) m.get(DATASOURCE_TYPE);

			// A missing datasource type entry causes a NullPointerException here, which is
			// reported as a ConfigControllerException.
			String driverClass = (String) typeMap.get(DRIVER_CLASS);
			String resourcePrefix = (String) typeMap.get(RESOURCE_PREFIX);

			Properties props  = (Properties) m.get (PROPERTIES);

			String sessionIdQuery = (String) typeMap.get (SESSION_ID_QUERY);

			GeneratedIdInvocation generatedIdHandler = 
				(GeneratedIdInvocation) typeMap.get(GENERATED_ID_HANDLER);

			if (props == null) {
				props  = new Properties();
			}

			// The cast requires the config value to be a Long.
			Long traceFlags = (Long) m.get(TRACE_FLAGS);

			if (url == null || url.length() == 0) {
				throw new IncompleteConfigurationException("NO_CONNECTION_URL"); //$NON-NLS-1$
			}

			// Setting a null driver class throws from Properties, so a type entry without a driver
			// class fails configuration.
			props.setProperty(DRIVER_CLASS, driverClass);

			rc = new Datasource(name, url, user, password, props, sessionIdQuery);

			ExceptionHandler exceptionHandler = 
				(ExceptionHandler) typeMap.get(EXCEPTION_HANDLER);
			if (exceptionHandler != null) {
				rc.setExceptionHandler(exceptionHandler);
			}

			if (resourcePrefix != null) {
				rc.setResourcePrefix(resourcePrefix);
			}

			Properties nameMap = (Properties) typeMap.get(NAME_MAP);
			if (nameMap != null) {
				rc.setNameMap(nameMap);
			}

			// This runs before any connection exists, so the flags are applied rather than
			// rejected.
			if (traceFlags != null) {
				rc.setTraceFlags(traceFlags.longValue());
			}

			if (generatedIdHandler != null) {
				rc.setGeneratedIdHandler(generatedIdHandler);
			}

		} catch (Exception ex) {
			// Every failure, including casts and incomplete configuration, is reported as a
			// ConfigControllerException on the raw config value.
			throw new ConfigControllerException(o, ex);
		}

		return rc;
	}
}
