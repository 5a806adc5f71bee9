package com.renrevia.request.cca;

import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.navigate.impl.NavigationState;
import com.renrevia.request.AnswerQuestionStart;
import com.renrevia.request.HandlerException;
import com.renrevia.request.RequestContext;

/**
 *	Clears the CCA session values when an answer question request
 *	starts a new navigation.
 */
public class CCAAnswerQuestionStart extends AnswerQuestionStart {

	static {
		new String("$Id: CCAAnswerQuestionStart.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}

	@Override
	public RequestContext handle(RequestContext rc) throws HandlerException {
		rc = super.handle(rc);
		try {

			// Clear the CCA session values only on the very first page of the session,
			// so values accumulated across pages are kept.


			boolean resetValue = false;

			// No previous navigation state marks the first page of the session, and only then are
			// the values reset.
			NavigationState oldState = NavigationHistory.getLastState(rc);
			if (oldState == null) {
				resetValue = true;
			}

			if (resetValue) {
				Session session = SessionAccess.get();
				// Both keys are set to an empty string rather than removed, so later reads see an
				// empty value and not a missing one.
				session.setValue("CCATypes", "");
				session.setValue("CCAExtSolList", "");
			}

			return rc;

		} catch (Exception ex) {
			// Any failure, including one from getting the session, is reported under this single
			// code and the cause is dropped.
			throw new HandlerException("CCA_SESSION_CLEANUP_ERROR");
		}
	}
}
