package com.renrevia.infra.requestprocessor;

import com.renrevia.request.Request;

/**
 * RequestModifier Interface.
 * Provide temporary implementation for application specific processing to 
 * occur before any handlers are called.
 */
public interface IRequestModifier
{
	/** Process the request. */
	public void process(Request request);
}
