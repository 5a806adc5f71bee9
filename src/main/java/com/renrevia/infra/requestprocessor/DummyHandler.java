/*
 * Handler that prints the request type to standard output and rewrites the given context with
 * fixed test values.
 */
package com.renrevia.infra.requestprocessor;

import com.renrevia.request.CookieWrapper;
import com.renrevia.request.Handler;
import com.renrevia.request.HandlerException;
import com.renrevia.request.RequestContext;

public class DummyHandler implements Handler 
{
	static
	{
		new String("$Id: DummyHandler.java 42649 2012-06-18 16:26:55Z svc.user@build.example $");		
	}

	/**
	 * @see com.renrevia.request.Handler#handle(com.renrevia.request.RequestContext)
	 */
	@Override
	public RequestContext handle(RequestContext rc) throws HandlerException
	{
		// The context is changed in place and the same object is returned, so the caller sees one
		// added parameter, no TransactionId parameter, a fixed question and two extra cookies.
		System.out.println("DummyHandler was called for " + rc.getType());
		rc.setParam("new key", "new value");
		rc.removeParam("TransactionId");
		rc.setQuestion("this is the paraphrased question");
		rc.addCookie(new CookieWrapper("mine", "value", "localdomain", "/path"));
		rc.addCookie(new CookieWrapper("mine2", "value2", "localdomain2"));
		return rc;
	}

}
