package com.renrevia.request.cca;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.config.IConfigConstants;
import com.renrevia.request.Handler;
import com.renrevia.request.HandlerException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * CCA Controller Implementation.
 *
 * This controller builds the CCA configuration and resolves the CCA solution
 * handlers for a system/producer id and handler type.
 *
 * Throws ConfigControllerException when the configuration value is missing;
 * the handler lookups throw HandlerException when no handler is found (NO_HANDLER).
 */
public class CCAController implements Controller, ILogConstants, IConfigConstants {

	static {
		new String("$Id: CCAController.java 3154 2007-07-26 00:36:16Z devuser $");
	}

	static Key ccaConfigKey = new Key("cca");
	/**
	 * This is the last configuration built by get(); the static lookups below read it, and it is
	 * set as a side effect of the configuration lookup.
	 */
	static CCAConfig _config = null;

	/**
	 * Builds the CCA configuration from the configuration map.
	 */
	@Override
	public Object get(Object _value) throws ConfigControllerException {
		try {
			if (_value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}
			CCAConfig rc = null;
			Map ccaConfig = (Map) _value;
			Map handlerImplMap = (Map) ccaConfig.get("handlerImpl");
			Map responseHandlerImplMap = (Map) ccaConfig.get("responseHandlerImplMap");

			Map definedHandlerMap = (Map) ccaConfig.get("definedHandler");
			CCASolutionHandlerConfig handlerConfig = (CCASolutionHandlerConfig) ccaConfig.get("defaultHandler");
			String ccaUrl = (String) ccaConfig.get("cca-url");
			Handler ccaRequesthandler = (Handler) ccaConfig.get("requestHandler");
			Handler ccaResponsehandler = (Handler) ccaConfig.get("responseHandler");
			String user = (String) ccaConfig.get("username");
			String password = (String) ccaConfig.get("password");
			rc = new CCAConfig(handlerImplMap, responseHandlerImplMap, definedHandlerMap, handlerConfig, ccaUrl, ccaRequesthandler, ccaResponsehandler, user, password);
			// The built configuration is cached statically so the static handler lookups can use
			// it without a configuration call.
			_config = rc;
			return rc;
		} catch (Exception ex) {
			throw new ConfigControllerException(_value, ex);
		}
	}

	/**
	 * Returns the Handler based on system/producer id and type.
	 */
	private static CCASolutionHandler getHandler(String system, String type) throws HandlerException {
		CCASolutionHandler handler = null;
		CCASolutionHandlerConfig handlerConfig = null;
		if (_config == null) {
			return null;
		}

		Map definedHandlerMap = _config.getDefinedHandlerMap();
		if (definedHandlerMap != null) {
			Set keys = definedHandlerMap.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				// System ids match without regard to case; the first key that matches decides,
				// even when its handler for the type is null.
				if (key.equalsIgnoreCase(system)) {
					handlerConfig = (CCASolutionHandlerConfig) definedHandlerMap.get(key);
					handler = handlerConfig.getHandler(type);
					break;
				}
			}
		}
		return handler;
	}

	private static CCASolutionHandler getPropertiesHandler(String system, String subType) throws HandlerException {
		CCASolutionHandler handler = null;
		CCASolutionHandlerConfig handlerConfig = null;
		if (_config == null) {
			return null;
		}

		Map definedHandlerMap = _config.getDefinedHandlerMap();
		if (definedHandlerMap != null) {
			Set keys = definedHandlerMap.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				// only match a defined handler when a system is given
				if ((system != null) && (system.length() > 0)) {
					if (key.equalsIgnoreCase(system)) {
						handlerConfig = (CCASolutionHandlerConfig) definedHandlerMap.get(key);
						break;
					}
				}
			}
		}

		// fall back to the default handler configuration
		if ((handlerConfig == null) ||
			((system == null) || (system.length() == 0))) {
			if (_config == null) {
				return null;
			}
			handlerConfig = _config.getDefaultHandlerConfig();
		}

		// If there is no default configuration either, this throws a NullPointerException,
		// which getSubHandler wraps in a HandlerException.
		handler = handlerConfig.getPropertiesHandler(subType);
		return handler;
	}

	/**
	 * Returns the default handler for the type.
	 */
	private static CCASolutionHandler getDefaultHandler(String type) throws HandlerException {
		CCASolutionHandler handler = null;
		if (_config == null) {
			return null;
		}
		CCASolutionHandlerConfig handlerConfig = _config.getDefaultHandlerConfig();
		if (handlerConfig != null) {
			handler = handlerConfig.getHandler(type);
		}
		return handler;

	}

	/**
	 * Instantiates the Legacy handler.
	 */
	private static CCASolutionHandler getLegacyHandler(String type) throws HandlerException {
		if (_config == null) {
			return null;
		}
		Handler ccaRequestHandler = _config.getCcaRequestHandler();
		Handler ccaResponseHanlder = _config.getCcaResponseHandler();

		try {
			CCASolutionHandler solutionHandler = null;
			// A fresh instance of the configured handler's class is made on each call, so its own
			// state is not shared.
			if (ccaRequestHandler != null && "ccaRequest".equals(type)) {
				solutionHandler = (CCASolutionHandler) ccaRequestHandler.getClass().newInstance();
			} else if (ccaResponseHanlder != null && "ccaResponse".equals(type)) {
				solutionHandler = (CCASolutionHandler) ccaResponseHanlder.getClass().newInstance();
			}

			// A type other than ccaRequest or ccaResponse leaves solutionHandler null, and the
			// resulting NullPointerException is wrapped in a HandlerException.
			solutionHandler.init(_config.getCCAUrl(),
								 _config.getUser(),
								 _config.getPassword(),
								 null);

			return solutionHandler;
		} catch (Exception e) {
			throw new HandlerException(e);
		}
	}

	/**
	 * Returns the appropriate CCA handler implementation, based on the following rules.
	 *
	 * - If the configuration defines a handler for the system/producer id it returns
	 * that handler implementation.
	 * - If non available then it returns the default handler implementation, if there are no
	 * default handler implements it returns the Legacy Handler.
	 */
	public static CCASolutionHandler getSoutionHandler(String system, String type) throws HandlerException {
		CCASolutionHandler ccaHandlerImpl = null;
		try {
			if (_config == null) {
				// This lookup is expected to fill _config through get(); its return value is not
				// used.
				Execution.context().config().get(ccaConfigKey);
			}

			// system can be null or an empty string
			if ((system != null) && (system.length() > 0)) {
				ccaHandlerImpl = getHandler(system, type);
			}

			// When a system was given but has no handler, the default is tried next; the legacy
			// handler is the last fallback.
			if ((ccaHandlerImpl == null) ||
				((system == null) || (system.length() == 0))) {
				ccaHandlerImpl = getDefaultHandler(type);
			}

			if (ccaHandlerImpl == null) {
				ccaHandlerImpl = getLegacyHandler(type);
			}
			if (ccaHandlerImpl == null) {
				throw new IncompleteConfigurationException("NO_HANDLER");
			}
			return ccaHandlerImpl;

		} catch (Exception e) {
			// Every failure, NO_HANDLER included, reaches the caller as a HandlerException
			// wrapping the cause.
			throw new HandlerException(e);
		}
	}

	/**
	 * Returns the sub handlers.
	 */
	public static CCASolutionHandler getSubHandler(String system, String subType) throws HandlerException {
		CCASolutionHandler ccaHandlerImpl = null;
		try {
			if (_config == null) {
				Execution.context().config().get(ccaConfigKey);
			}
			ccaHandlerImpl = getPropertiesHandler(system, subType);
			if (ccaHandlerImpl == null) {
				throw new IncompleteConfigurationException("NO_HANDLER");
			}
			return ccaHandlerImpl;
		} catch (Exception e) {
			throw new HandlerException(e);
		}
	}
}
