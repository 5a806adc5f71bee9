/*
 * Final handler for a question request. It sets the question history as the response node, clears
 * cached result data held by the history entry for this transaction pair, and appends a small
 * config node that tells the client whether search within a document is enabled. Errors while
 * parsing the config XML are logged and give no config node. Any other exception raised while
 * building it becomes a HandlerException.
 */
package com.renrevia.request;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.Reader;
import java.io.StringReader;

public class AnswerQuestionFinish implements NamedHandler, com.renrevia.log.ILogConstants {

	static

	{

		new String("$Id: AnswerQuestionFinish.java 42649 2012-06-18 16:26:55Z author1@corp.example $");

	}



	public RequestContext handle(RequestContext rc) throws HandlerException {

		QuestionHistory qh = rc.getQuestionHistory();

		// The history becomes the base response node; the config node, if any, is added after it.
		rc.setResponseNode(qh);

		// clear the cache data for AnswerQuestion
		clearCachedData(rc);

		try {

			// A null node means the config XML failed to parse and was logged, so the response
			// carries only the history.
			Node configNode = buildConfigNode();

			if (configNode!=null)

				rc.addResponseNode(configNode);

		} catch (Exception ex) {

			throw new HandlerException(ex);

		}



		return rc;

	}



	private Node buildConfigNode() throws Exception {

		StringBuffer configGiml = new StringBuffer();

		Node configNode = null;

		NodeBuilder nb = new NodeBuilder();

		UIConfig uiConf= (UIConfig) Execution.context().config().get(new Key("ui"));



		configGiml.append("<config>");



		// The if/else below always overwrites this initial value from the ui config flag.
		String searchWithin = "false";

		if (!uiConf.performSearchWithinDocument())

			searchWithin = "false";

		else

			searchWithin = "true";



		// With search within enabled the finished text is <config>    <param
		// name="searchWithin">true</param></config>.
		configGiml.append("    <param name=\"searchWithin\">" + searchWithin + "</param>");



		configGiml.append("</config>");

		Reader reader = new StringReader( configGiml.toString() );



		try {

			 configNode= (Node) nb.process(reader);

		} catch (Exception nbex) {

			Execution.context().log().event(0, "GIML_CONFIG_ERROR", nbex);

		}



		return configNode;

	}



	/** Clear cache data for AnswerQuestion.



	 * @param rc A request context.



	 * @throws HandlerException When an unexpected error condition occurs

	 */

	private void clearCachedData(RequestContext rc) throws HandlerException

	{

		// get prior transaction ID

		int priorTransactionId = rc.getPriorTransactionId() ;

		// get transaction ID

		int transactionId = rc.getTransactionId() ;

		// get the question history

		QuestionHistory qh = rc.getQuestionHistory() ;

		// The entry is keyed by both the prior and the current transaction id; when no such entry
		// exists there is nothing to clear.
		QuestionEntry qe = qh.getEntry ( priorTransactionId, transactionId ) ;

		if  ( qe != null  )

		{

			qe.getResultState().clearCachedData() ;

		}

	}



	public String getHandlerName() {

		return "Question Finalizer";

	}



}
