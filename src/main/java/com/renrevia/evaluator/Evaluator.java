package com.renrevia.evaluator;

import com.renrevia.nlp.Sentence;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The top level class in the evaluator.
 *
 *
 */
public class Evaluator implements NamedHandler {

	/**
	 * Constructor
	 */
	public Evaluator() {}

	public RequestContext handle(RequestContext request_context) {
		// Retrieve the results, create a new collection if necessary
		List results = request_context.getSearchResults();
		// Creates the list and stores it on the context so that actions and later handlers share
		// one list.
		if (results == null) {
			results = new ArrayList();
			request_context.setSearchResults(results);
		}
		// Get the parsed sentence
		Sentence s = request_context.getSentence();

		// Retrieve and execute all the actions
		boolean doing_deferred = request_context.isDeferredEvaluation();
		// This handler runs twice. The first pass runs immediate actions and queues deferred ones,
		// and the second pass runs the queue.
		List actions = doing_deferred ? request_context.getDeferredActions()
				: request_context.getActions();
		if (actions == null) {
			return request_context;
		}

		// Works on a copy so that the context's own list is not changed while actions run.
		List todo = new LinkedList(actions); // a copy of actions to do
		while (!todo.isEmpty()) {
			Action action = (Action) todo.remove(0);
			/**
			 * If we are doing deferred actions, then perform everything that is
			 * deferred. if we are doing non-deferred actions, then do all the
			 * actions that are immediate.
			 */
			if (doing_deferred == action.isDeferred()) {
				action.logAnalyticsInfo();
				action.execute(results, request_context, s, todo);
			}

			// Deferred actions are queued only in the first pass, so they are never queued twice.
			if (!doing_deferred && action.isDeferred()) {
				request_context.addDeferredAction(action);
			}
		}

		return request_context;
	}

	public String getHandlerName() {
		return "Rules Evaluator";
	}

	/**
	 * Runs one request with no parameters; with no actions the handler returns at once.
	 */
	public static void main(final String[] args) {
		final Evaluator evaluator1 = new Evaluator();
		final Request request = new Request("AnswerQuestion",
				new HashMap());
		RequestContext rc = new RequestContext(request);
		rc = evaluator1.handle(rc);
	}
}
