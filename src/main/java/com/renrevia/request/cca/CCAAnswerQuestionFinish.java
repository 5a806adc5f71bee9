package com.renrevia.request.cca;

import com.renrevia.infra.Execution;
import com.renrevia.request.AnswerQuestionFinish;
import com.renrevia.request.HandlerException;
import com.renrevia.request.RequestContext;
import com.renrevia.response.Element;
import com.renrevia.util.xml.Node;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Checks the URL of each answer section against the CCA solutions and, if it matches,
 * adds a <cca><solution>true</solution></cca> element to that answer.
 */
public class CCAAnswerQuestionFinish extends AnswerQuestionFinish
	implements com.renrevia.log.ILogConstants {

	static {
		new String("$Id: CCAAnswerQuestionFinish.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}

	@Override
	public RequestContext handle(RequestContext rc) throws HandlerException {

		// Call our super implementation to do the default handling
		rc = super.handle(rc);

		// The solution sets are read once per request and reused for every answer checked below.
		HashSet internalSolutions = CCAHandler.getInternalSolutions(rc);
		HashSet externalSolutions = CCAHandler.getExternalSolutions(rc);

		List allAnswerResults = rc.getResponseNodes();

		Iterator iAllResults = allAnswerResults.iterator();
		while (iAllResults.hasNext()) {
			Node responses = (Node) iAllResults.next();
			// Only top-level "responses" nodes are searched, and within them only the ANSWER
			// purpose, so other purposes never receive a cca element.
			if (responses.getName().equals("responses")) {
				List responsesChildren = responses.getChildren();
				Iterator iResponses = responsesChildren.iterator();
				while (iResponses.hasNext()) {
					Node purpose = (Node) iResponses.next();
					if (purpose.getName().equals("purpose") && purpose.getAttribute("name").equals("ANSWER")) {
						List purposesChildren = purpose.getChildren();
						Iterator itPurposes = purposesChildren.iterator();
						while (itPurposes.hasNext()) {
							Node answer = (Node) itPurposes.next();
							if (answer.getName().equals("answer")) {
								// An answer with no section is skipped, so it is never checked as
								// a solution.
								String url = "";
								Node section = answer.child("section");
								if (section != null) {
									// use the URL of the first title or text node, searching nested sections
									url = getTitleOrTextNodeURL(section.getChildren());
									if (url != null && checkSolution(url, internalSolutions, externalSolutions)) {
										// add answers identified as a solution as child to its answer element so the UI sees it
										List ccaElements = new ArrayList();
										ccaElements.add(Element.getSingleElement("solution", "true"));
										Element ccaElement = new Element("cca", ccaElements);
										// The element is appended in place to the live response
										// tree, so it is returned with rc and needs no rebuild.
										answer.getChildren().add(ccaElement);
										// log match
										Execution.context().log().event(4, "DEBUG_MESSAGE", "answer is selected as a solution for url: " + url);
										Execution.context().log().event(4, "DEBUG_MESSAGE", "answer node: " + answer);
									}
								}
							}
						}
					}
				}
			}
		}

		return rc;
	}

	/**
	 * Finds the URL of the first title or text node, descending into nested sections.
	 *
	 * @param children List a list of title or text nodes 
	 * @return String the URL or null of the first one in the list
	 */
	private String getTitleOrTextNodeURL(List children) {
		// The first title or text node with a non-empty url wins, in document order, and a nested
		// section is searched fully before any later sibling.
		String url = "";
		for (int i = 0; i < children.size(); i++) {
			Node titleOrTextNode = (Node) children.get(i);
			if (titleOrTextNode.getName().equals("text") || titleOrTextNode.getName().equals("title")) {
				url = titleOrTextNode.getAttribute("url");
				if (url != null && url.length() > 0)
					return url;
			} else if (titleOrTextNode.getName().equals("section")) {
				url = getTitleOrTextNodeURL(titleOrTextNode.getChildren());
				if (url != null && url.length() > 0)
					return url;
			}
		}
		// With no non-empty url anywhere in the tree the result is null, not the empty string.
		return null;
	}

	/**
	 * Checks the URL against the external solution checksums and, by CCA type and id,
	 * against the internal solutions.
	 *
	 * 	@return true if the url matches a internal or external CCA
	 */
	private boolean checkSolution(String url, HashSet internal, HashSet external) {
		// The external set holds checksums, so the url is compared by its checksum and not as
		// text.
		String strCRC = CCAHandler.urlChecksum(url);
		Execution.context().log().event(4, "DEBUG_MESSAGE", "checkSolution called for " + url + " strCRC = " + strCRC + " internal = " + internal + " external = " + external);

		if (external.contains(strCRC)) {
			return true;
		}

		// only CCA URLs carry a CCA type and id
		if (url.indexOf("cca_type") > 0) {
			String ccaType = "";
			String ccaId = "";
			try {
				// If decoding fails the url is kept as it was and parsing goes on.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (Exception ex) {
			}

			int index = url.indexOf("url=");
			if (index > 0) {
				url = url.substring(index + 4);
			}

			index = url.indexOf("?");
			if (index > 0) {
				url = url.substring(index + 1);

				// Escaped ampersands are turned back into separators so the parameters split
				// correctly.
				url = url.replaceAll("&amp;", "&");
				// find the ID and the CCA type
				StringTokenizer paramsTokenizer = new StringTokenizer(url, "&");
				while (paramsTokenizer.hasMoreTokens()) {
					String temp = paramsTokenizer.nextToken();
					// When a parameter repeats, the last non-empty value wins.
					if (temp.startsWith("id="))
					{
						index = temp.indexOf("=");
						temp = temp.substring(index + 1);
						if (temp.length() > 0) {
							ccaId = temp;
						}
					} else if (temp.startsWith("cca_type=")) {
						index = temp.indexOf("=");
						temp = temp.substring(index + 1);
						if (temp.length() > 0) {
							ccaType = temp;
						}
					}
				}

				Execution.context().log().event(4, "DEBUG_MESSAGE", "checkSolution: ccaId = " + ccaId + " ccaType = " + ccaType);
				// check if Solution set contains this solution
				Execution.context().log().event(4, "DEBUG_MESSAGE", "checkSolution: contains " + ccaType + "||" + ccaId);
				// Internal keys have the form "<lower-case type>||<id>", for example "faq||7";
				// only the type is lower-cased, so the id must match exactly.
				if (ccaId.length() > 0 && ccaType.length() > 0 && internal.contains(ccaType.toLowerCase() + "||" + ccaId)) {
					return true;
				}
			}
		}
		return false;


	}
        
        


}
