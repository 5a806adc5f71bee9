package com.renrevia.infra.security;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.request.Response;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;

import java.util.Collections;

public class LoginHandler implements NamedHandler, IAASLogConstants {

	static {
		new String("$Id: LoginHandler.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	/**
	 * Handle the request.
	 * <p>
	 * 
	 * This request delegates the authentication to the Renrevia AAS component. If the login succeeds, the user is stored in the session and the
	 * execution context, and either the prior request kept in the session or the configured next request is restarted.
	 * 
	 * @param rc
	 *            is a fully populated RequestContext for incoming requests.
	 * @return the RequestContext of the request to restart.
	 */
	public RequestContext handle(RequestContext rc) throws HandlerException {
		ArchExecution context = ArchExecution.context();
		IAAS aas = context.aas();
		IUser u = null;
		Session session = null;
		// The login call is kept apart from the session setup, so a failed login never touches or
		// creates a session.
		try {
			// Perform the login. If it's successful, the user is returned to this handler (and used below).
			u = aas.login(rc.getLoginValues());
		} catch (RenreviaAuthenticationResponseException ex) {
			// Additional response required, return to loginRequired screen again.
			Node loginSpec = ex.getLoginSpec();
			// Echoes the submitted request values back with the new login spec so the next screen
			// can keep what the user entered.
			Response r = new Response(rc.getRequest().values(), Collections.singletonList(loginSpec));
			throw new HandlerException("ADDITIONAL_LOGIN_SCREEN", r);
		} catch (RenreviaAuthenticationException ex) {
			// Login was unsuccessful; report the login fields if there are any.
			Node loginFieldsNode = ex.getLoginSpec();
			// A login spec means the user can retry with the given fields; without one the failure
			// is final.
			if (loginFieldsNode != null)
				throw new HandlerException("LOGIN_REQUIRED", new Response(loginFieldsNode));
			throw new HandlerException("LOGIN_FAILED", ex);
		} catch (RenreviaSecurityException ex) {
			throw new HandlerException("LOGIN_FAILED_INTERNAL", ex);
		}

		// Set up the session again
		try {
			// assure is called only after a successful login, and the user is set on both the
			// session and the context so later handlers see it either way.
			session = SessionAccess.assure();
			session.setUser(u);
			context.setUser(u);
		} catch (RenreviaSecurityException ex) {
			throw new HandlerException(ex);
		} catch (SessionException ex) {
			throw new HandlerException(ex);
		}
		// Determine if we are restarting a prior request, or beginning the navigation flowchart anew.
		Request priorRequest = session.removePriorRequest();
		if (priorRequest != null) {
			// Restart the prior session request.
			context.log().event(4, "LOGIN_RESTARTING_PRIOR_REQUEST", priorRequest.getType());
			rc = new RequestContext(priorRequest);
			rc.setRestart(priorRequest.getType());
		} else {
			// Used only when no prior request was saved; without a next request there is nowhere
			// to go, so the handler fails.
			String nextRequestParameter = rc.getNextRequestParameter();
			if (nextRequestParameter == null)
				throw new HandlerException("NO_NEXT_REQUEST_DEFINED");
			Request nextRequest = null;
			try {
				context.log().event(4, "LOGIN_STARTING_NEXT_REQUEST", nextRequestParameter);
				// The new request is built from the current one, and its encoding or decoding
				// errors are wrapped as handler errors.
				nextRequest = new Request(nextRequestParameter, rc.getRequest());
			} catch (NodeEncodingException ex) {
				throw new HandlerException(ex);
			} catch (NodeDecodingException ex) {
				throw new HandlerException(ex);
			}
			rc = new RequestContext(nextRequest);
			rc.setRestart(nextRequest.getType());
		}

		return rc;
	}

	public String getHandlerName() {
		return "Login";
	}

}
