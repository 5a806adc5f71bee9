package com.renrevia.request;

import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.response.IUIConstants;
import com.renrevia.response.ResultState;
import com.renrevia.util.xml.Node;

import java.util.Properties;

/**
 * ResponseContactHandler is a named handler that handles the two types of
 * ContactResponse (AnswerContact and RespondContact) messages. Its purpose is
 * to provide a way to determine the appropriate response given a user response
 * to a question. Thus the different type of messages handled by this handler
 * are:
 * <ul>
 * <li>If an AnswerContact comes in with no results, to produce an automatic
 * contact
 * <li>If a RespondContact comes in with a positive response, to produce a
 * satisfactory result
 * <li>If a RespondContact comes in with a negative response, to produce an
 * automatic contact
 * </ul>
 */
public class ResponseContactHandler implements NamedHandler, ILogConstants,
		IConfigConstants, IUIConstants, INameConstants {
	static {
		new String(
				"$Id: ResponseContactHandler.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	// Properties
	protected String escalationURL;
	protected boolean escalateNoAnswers;
	protected Properties props;

	/**
	 * Constructor.
	 * 
	 * @param escalationURL
	 *            The url to which a redirect should be sent for an escalation
	 * @param escalateNoAnswers
	 *            true if automatically escalate if there are no answers
	 * @param props
	 *            the props from the config
	 */
	public ResponseContactHandler(String escalationURL,
			Boolean escalateNoAnswers, Properties props) {
		this.escalationURL = escalationURL;
		// The Boolean must not be null; the controller always supplies a value.
		this.escalateNoAnswers = escalateNoAnswers.booleanValue();
		this.props = props;
	}

	/**
	 * Produce the response and set it on the request context
	 * 
	 * @see com.renrevia.request.Handler#handle(RequestContext)
	 */
	public RequestContext handle(RequestContext rc) throws HandlerException {
		int transactionId = rc.getTransactionId();
		int priorTransactionId = rc.getPriorTransactionId();
		String baseURL = rc.getBaseURL();
		String requestType = rc.getType();
		Node responseNode = null;
		QuestionHistory qh = null;
		QuestionEntry qe = null;
		// The session is read up front but is only used in the RespondContact branch, where its id
		// is logged.
		Session s = SessionAccess.get();

		// Request types other than AnswerContact and RespondContact pass through without a
		// response node.
		if (requestType.equals("AnswerContact")) {
			if (escalateNoAnswers) {
				qh = rc.getQuestionHistory();
				// AnswerContact looks up the current transaction, while RespondContact looks up
				// the prior one.
				qe = qh.getEntry(transactionId);

				if (qe == null) {
					throw new HandlerException(
							"NO_SUCH_TRANSACTION",
							new Object[] { new Integer(transactionId) },
							null,
							new ErrorResponse(
									"QuestionNoLongerAvailable",
									"The answers for this questions are no longer available! Please reask your question."));
				} else {
					ResultState rs = qe.getResultState();

					// A missing result state counts as zero results and triggers escalation.
					if ((rs == null) || (rs.resultCount() == 0)) {
						Execution.context().log().event(2,
								"CONTACT_ESCALATION_NO_ANSWERS", "1");
						responseNode = escalate(baseURL, transactionId, rc,
								"NO_ANSWERS");
					}
				}
			}
		} else if (requestType.equals("RespondContact")) {
			qh = rc.getQuestionHistory();
			qe = qh.getEntry(priorTransactionId);

			if (qe == null) {
				throw new HandlerException(
						"NO_SUCH_TRANSACTION",
						new Object[] { new Integer(priorTransactionId) },
						null,
						new ErrorResponse(
								"QuestionNoLongerAvailable",
								"The answers for this questions are no longer available! Please reask your question."));
			}

			Boolean response = rc.getResponseContact();
			// A null response here would throw; only TRUE counts as satisfied, and anything else
			// escalates.
			if (response.equals(Boolean.TRUE)) {
				Execution.context().log().event(2, "CONTACT_SATISFIED",
						s.getSessionId(), new Integer(priorTransactionId));
				responseNode = satisfied(baseURL, priorTransactionId, rc);
			} else {
				Execution.context().log().event(2, "CONTACT_ESCALATION",
						s.getSessionId(), new Integer(priorTransactionId));
				responseNode = escalate(baseURL, priorTransactionId, rc,
						"USER_UNSATISFIED");
			}
		}

		// When no node was built, any response node already on the context is left unchanged.
		if (responseNode != null) {
			rc.setResponseNode(responseNode);
		}

		return rc;
	}

	protected Node satisfied(String baseURL, int priorTransactionId,
			RequestContext rc) {
		return new Node("satisfied");
	}

	protected Node escalate(String baseURL, int priorTransactionId,
			RequestContext rc, String reason) {
		// For example, an escalation URL of contact.jsp with prior id 42 and reason NO_ANSWERS
		// becomes contact.jsp?prior_transaction_id=42&reason=NO_ANSWERS.
		StringBuffer url = new StringBuffer(escalationURL);
		url.append("?prior_transaction_id=").append(priorTransactionId);

		if ((reason != null) && (reason.length() > 0)) {
			url.append("&reason=").append(reason);
		}

		return buildRedirectPage(url.toString(), baseURL);
	}

	/**
	 * The base URL is accepted but not used by this method.
	 */
	protected Node buildRedirectPage(String url, String baseURL) {
		return new Redirect(url);
	}

	public String getHandlerName() {
		return "Deflection Response";
	}
}
