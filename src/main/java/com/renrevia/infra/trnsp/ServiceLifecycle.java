/*
 * Declares shutting a service down with a Context and querying whether that has happened.
 */
package com.renrevia.infra.trnsp;

import com.renrevia.infra.Context;

public interface ServiceLifecycle {

	public void shutdown(Context context) throws TransportException;
	
	public boolean isShutdown();
}
