package com.renrevia.response;

import com.renrevia.infra.Execution;
import com.renrevia.request.RequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A result offering a question head with a list of choices, reported with a fixed score of 1.0.
 */
public class RefinementResult extends SingletonResultList implements
		Serializable, ILogConstants {

	private static final long serialVersionUID = 8100L;

	public static final String RESULT_TYPE = "Refinement"; 

	private String _head = null;

	private List _choices = null;

	static {
		// The version string is created only for its presence in the class and the value is
		// discarded.
		new String("$Id: RefinementResult.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); 
	}

	public RefinementResult(String head, List choices) {
		super();
		_head = head;
		_choices = choices;
		_score = 1.0;
	}

	@Override
	public String getResultType() {
		return RESULT_TYPE;
	}

	@Override
	public String getResultText() {
		// The choices are rendered with the list's own toString, for example "Colour: [red,
		// blue]".
		return getHead() + ": " + getChoices(); 
	}

	@Override
	public void logAnswerInfo(String responsePurpose) {
		Execution
				.context()
				.log()
				.event(2, "RESPONSE_ALL",
						new Object[] { responsePurpose, getResultType(),
								"" + _id, new Double(getScore()), null, null, 
								null, null });
	}

	public String getHead() {
		return _head;
	}

	public List getChoices() {
		return _choices;
	}


	// a simple text rendering of the choices
	public String tempHTML(List choices) {
		// Each choice is written as "  [ ]  " followed by its text, with no separator between
		// choices, and the whole block is wrapped in whitespace and newlines.
		StringBuffer buf = new StringBuffer();
		buf.append("    \n\t"); 
		for (Iterator it = choices.iterator(); it.hasNext();) {
			buf.append("  [ ]  " + it.next()); 
		}
		buf.append("\n"); 
		return buf.toString();
	}

	/** Adds the refinement header to the result */
	@Override
	public Element generateGIML(RequestContext rc) {

		/*
		 * Generate GIML for the refinement query that looks like this:
		 * 
		 * <answer type="dictionary" ...> <summary> <title type="text">question</title> <excerpt
		 * type="text">possible answers</excerpt> </summary> </answer>
		 */
		List sumchildren = new ArrayList(2);

		// Title
		Element titleElement = Element.getSingleElement("title", //$NON-NLS-1$
				"type", "text", getHead() + " " + tempHTML(getChoices())); //$NON-NLS-2$ //$NON-NLS-3$

		// Add an excerpt for HTML display
		Element excerptElement = Element.getSingleElement("excerpt", //$NON-NLS-1$
				"type", "text", getChoices().toString()); //$NON-NLS-2$ //$NON-NLS-3$

		sumchildren.add(titleElement);
		sumchildren.add(excerptElement);

		// <summary>
		Element summaryElement = new Element("summary", null, sumchildren); //$NON-NLS-1$
		List children = Element.getSingleList(summaryElement);

		// now we wrap around the children
		Map attrMap = new HashMap();
		// The answer type is "dictionary", not the "Refinement" result type, and no collection or
		// document attributes are given.
		attrMap.put("type", "dictionary"); //$NON-NLS-1$ //$NON-NLS-2$
		attrMap.put("score", new Double(getScore())); //$NON-NLS-1$
		attrMap.put("answer_id", "" + _id); //$NON-NLS-1$ //$NON-NLS-2$
		Element answerElement = new Element("answer", attrMap, children); //$NON-NLS-1$

		return answerElement;
	}

}
