/*
 * Satisfies the ServiceManager contract with empty bodies: getInstance and reload always return
 * null, while setService, shutdownInstance and dump do nothing and never throw TransportException.
 */
package com.renrevia.search;

import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;

public class SearchServiceManager implements ServiceManager {

	@Override
	public void setService(ContextService service) {
	}

	@Override
	public Object getInstance(ContextService service, Application app,
			ExecutionMode mode) throws TransportException {
		// The service, app and mode arguments are ignored, so every caller gets null.
		return null;
	}

	@Override
	public void shutdownInstance(Object service, Application app)
			throws TransportException {
	}

	@Override
	public Object reload(final Application app, final ExecutionMode mode) throws TransportException {
		return null;
	}

	@Override
	public void dump() throws TransportException {
	}

}
