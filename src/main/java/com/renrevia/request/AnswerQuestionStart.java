/*
 * Setup handler for question requests. It first strips a bracketed block of user parameters off
 * the end of the question, when the instance allows it. Then, for navigation requests that carry
 * no question, it recovers the question from the prior history entry or from that entry's
 * reference entry. A question that is still null fails the request with NULL_QUESTION. Otherwise
 * the question is recorded as the original question, flagged for SearchWithinQuestion and
 * search-within AnswerQuestion requests, and logged together with its language name.
 */
package com.renrevia.request;

import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.requestprocessor.RPLogEvents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnswerQuestionStart implements NamedHandler, com.renrevia.log.ILogConstants {
	static

	{

		new String("$Id: AnswerQuestionStart.java 56124 2013-12-13 00:41:23Z author2@corp.example $");

	}



	/**
	 * Matches a trailing block of the form [[name,value][name,value]], optionally followed by
	 * whitespace. Group 1 holds the inner pairs with their own brackets, e.g. "[lang,en][os,win]"
	 * for "reset [[lang,en][os,win]]".
	 */
	private static Pattern PARAMS = Pattern.compile("\\[(\\[.*\\])\\]\\s*$");



	/**
	 * Matches one [name,value] pair: the name runs lazily up to the first comma, and the value
	 * must end in a non-backslash character before the closing bracket. An escaped \] therefore
	 * stays inside the value, e.g. "[q,a\]b]" gives the value "a\]b".
	 */
	private static Pattern PARAM = Pattern.compile("\\[(.+?),(.*?[^\\\\])\\]");



	public RequestContext handle(RequestContext rc) throws HandlerException {

		checkForParametersInQuestion(rc);



		int transactionId = rc.getTransactionId();

		int priorTransactionId = rc.getPriorTransactionId();

		String question = rc.getQuestion();

		// if the question is null and it's a navigation

		// need to use the question from the prior transaction as the

		// question

		if (question == null

				&& (rc.getType().equals("Navigate")

						|| (rc.getBaseType() != null && rc.getBaseType()

								.equals("Navigate")))) {

			// The history may be absent, in which case no question can be recovered.
			QuestionHistory qh = rc.getQuestionHistory();

			QuestionEntry qe = null;

			if (qh != null)

				qe = qh.getEntry(priorTransactionId);

			if (qe != null) {

				question = qe.getQuestion();

				// no question in the prior entry: fall back to the

				// question of the reference transaction

				if (question == null || question.length() == 0) {

					int referenceTransactionId = qe.getReferenceId();

					// Only a non-negative reference id is followed to another history entry.
					if (referenceTransactionId >= 0) {

						qe = qh.getEntry(referenceTransactionId);

						if (qe != null)

							question = qe.getQuestion();

					}

				}

			}

			// Only a non-empty recovered question is written back to the context.
			if (question != null && question.length() > 0)

				rc.setQuestion(question);

		}



		// A question still null here, whether never given or not found in the history, ends the
		// request.
		if (question == null)

			throw new HandlerException("NULL_QUESTION");



		// Recording original question

		if (rc.getType().equals("SearchWithinQuestion")

				|| (rc.getType().equals("AnswerQuestion") && rc

						.isSearchWithin())) {

			// The overload with the extra true flag is used only for search-within requests.
			rc.setOriginalQuestion(priorTransactionId, transactionId, question,

					rc.getLanguage(), true, rc.getRequest().getQuerySource());

		} else {

			rc.setOriginalQuestion(priorTransactionId, transactionId, question,

					rc.getLanguage(), rc.getRequest().getQuerySource());

		}

		RPLogEvents.recordRuntimeQuestion(question, rc.getLanguage().getName());

		Execution.context().log().event(

				2,

				"REQUEST_QUESTION_LANGUAGE", rc.getLanguage().getName());



		Execution.context().log().event(

				2,

				"REQUEST_QUESTION_ORIGINAL", question);



		return rc;

	}



	public void checkForParametersInQuestion(RequestContext rc)

			throws HandlerException {



		// Extraction runs only when the instance permits this operation; otherwise the question is
		// used unchanged.
		if (Execution.context().isOperationAllowed(

				Instance.EXTRACT_USER_PARAMTERS_FROM_QUESTION)) {



			String question = rc.getQuestion();

			if (question == null)

				return;

			Matcher m = PARAMS.matcher(question);

			if (m.find()) {

				// The question keeps only the text before the block, so any space before it
				// remains, e.g. "reset ".
				rc.setQuestion(question.substring(0, m.start()));

				String params = m.group(1);



				m = PARAM.matcher(params);

				while (m.find()) {

					// After trimming, each backslash escape is replaced by the escaped character,
					// so the value "a\]b" is stored as "a]b".
					String param = m.group(1).trim().replaceAll("\\\\(.)",

							"$1");

					String value = m.group(2).trim().replaceAll("\\\\(.)",

							"$1");



					rc.setUserAgentRequestParameter(param, value);

				}

			}

		}



	}



	public String getHandlerName() {

		return "Question Setup";

	}

}
