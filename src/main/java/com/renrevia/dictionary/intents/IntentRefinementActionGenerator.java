/*
 * Builds a refinement answer for a query. It picks the best intent from the sentence's LABEL
 * annotations, leaving out the names in the comma-separated "Ignore" parameter, though an intent
 * named in the request's intent parameter takes precedence. It then walks every intent hierarchy
 * to collect that intent's children, parent and siblings, and renders them as HTML links under
 * headings in a single AddManagedAnswerAction. Each link's text is the intent's notes expanded
 * over the sentence, and its URL asks that question again with the intent name and the current
 * transaction id.
 */
package com.renrevia.dictionary.intents;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.evaluator.Action;
import com.renrevia.evaluator.ActionGenerator;
import com.renrevia.evaluator.AddManagedAnswerAction;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.SimpleRange;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.vil.VILParser;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class IntentRefinementActionGenerator implements ActionGenerator {

	/**
	 * Always returns a one-element array, whose element is null when no related intents were
	 * found. "Ignore" is split on commas without trimming, so "Billing, Sales" yields "Billing"
	 * and " Sales".
	 */
	@Override
	public final Action[] generate(RequestContext requestContext,
			AnswerPart answerPart, Sentence sentence, VariableInstantiation binding,
			Map params, double score) throws RenreviaException {
		
		//get the list of ignore intents
		String[] ignore = ((String) params.get("Ignore")).split(",");
		HashSet ignoreSet = new HashSet();
		for (int i = 0; i < ignore.length; i++) {
			ignoreSet.add(ignore[i]);
		}
		
		//find the best matching intent
		int labelType = sentence.type("LABEL");
		List labels = sentence.get(labelType);
		Intent intent = this.getIntent(labels, ignoreSet, requestContext);
		
		return new Action[]{getAction(intent, requestContext, sentence, answerPart, ignoreSet)};
	}
	
	/**
	 * Only a strictly higher score replaces the current best, so on a tie the earlier label wins,
	 * and intents scoring 0 or less are never picked by score. Example: with labels A (0.4) and B
	 * (0.7), B wins. If A is the requested intent, A is set to 1.1 and B's 0.7 no longer beats it.
	 * The requested-intent branch does not check the ignore set.
	 */
	private Intent getIntent(
			List labels, 
			Set ignoreSet,
			RequestContext requestContext) throws RenreviaException {
		
		String intentParam = requestContext.getParam("user-agent.parameters.intent");
		
		requestContext.getLanguage();
		double score = 0.0d;
		Intent bestIntent = null;
		for (int i = 0; i < labels.size(); i++) {
			Annotation a = (Annotation) labels.get(i);
			// Label values that do not start with "INTENT_" give null here and are skipped by both
			// checks below.
			Intent intent = IntentUtil.getIntentFromVariable((String) a.value);
			if (intent != null && !ignoreSet.contains(intent.getName()) && intent.getScore() > score) {
				score = intent.getScore();
				bestIntent = intent;
			}
			
			//an explicitly requested intent wins over any scored match
			if (intent != null && intentParam != null && intentParam.equals(intent.getName())) {
				System.out.println("Found requested intent: " + intentParam);
				score = 1.1d;
				bestIntent = intent;
			}
		}
		
		return bestIntent;
	}
	
	private Action getAction(
			Intent intent, 
			RequestContext requestContext,
			Sentence sentence,
			AnswerPart answerPart,
			Set ignoreSet) throws RenreviaException {
		
		requestContext.getLanguage();
		
		// An intent found in several hierarchies adds its neighbours once per hierarchy, so the
		// three lists can hold duplicates.
		Iterator hierarchies = Execution.context().intents().getIntentHierarchies();
		List subintents = new ArrayList();
		List upIntents = new ArrayList();
		List relatedIntents = new ArrayList();
		
		while (hierarchies.hasNext()) {
			//get a hierarchy
			Hierarchy hierarchy = (Hierarchy) hierarchies.next();
			
			//find the node with this intent
			Hierarchy.Node node = hierarchy.find(intent);
			if (node == null) {continue;}
			
			//get the child nodes/intents for this node
			List children = node.getChildren();
			if (children != null) {
				for (int j = 0; j < children.size(); j++) {
					Hierarchy.Node subnode = (Hierarchy.Node) children.get(j);
					Intent subintent = subnode.getIntent();
					subintents.add(subintent);
				}
			}
			
			//get the parent node/intent
			Hierarchy.Node parentNode = node.getParent();
			if (parentNode != null) {
				Intent parent = parentNode.getIntent();
				// An ignored parent drops both the parent and its siblings for this hierarchy, but
				// children gathered above are kept.
				if (ignoreSet.contains(parent.getName())) continue;
				upIntents.add(parent);
				
				//get the related intents
				List related = parentNode.getChildren();
				for (int j = 0; j < related.size(); j++) {
					Hierarchy.Node subnode = (Hierarchy.Node) related.get(j);
					Intent subintent = subnode.getIntent();
					// The chosen intent is excluded from its own siblings by equals.
					if (!subintent.equals(intent)) relatedIntents.add(subintent);
				}
			}
		}
		
		// Nothing to offer, so no action is built.
		if (subintents.size() == 0 && upIntents.size() == 0 && relatedIntents.size() == 0) return null;
		

		StringBuffer sb = new StringBuffer();
		// The intent name is written as a bold italic header, followed by up to three sections in
		// this fixed order.
		sb.append("<b><i>" + intent.getName() + "</i></b><br>");
		createLinks("More Specific", subintents, sentence, sb, answerPart, requestContext);
		createLinks("More General", upIntents, sentence, sb, answerPart, requestContext);
		createLinks("Related", relatedIntents, sentence, sb, answerPart, requestContext);
		return new AddManagedAnswerAction(answerPart, sb.toString(), "", "");
	}
	
	/**
	 * Intents with null or empty notes get no link, and the section heading is written only when
	 * at least one link was produced.
	 */
	private void createLinks(
			String title,
			List intents,
			Sentence sentence,
			StringBuffer sb,
			AnswerPart answerPart,
			RequestContext requestContext) throws RenreviaException {
		
		//if no intents of this type, return
		if (intents.size() == 0) return;
		
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < intents.size(); i++) {
			Intent intent = (Intent) intents.get(i);
			String notes = intent.getNotes();
			String question = null;
			if (notes == null || notes.equals("")) {
				continue;
			}
			else {

				//expand the intent notes into a question over the whole sentence
				HashMap map = new HashMap();
				// Variable A spans the whole sentence; for a 5-token sentence the range is 0 to 4.
				map.put("A", new SimpleRange(0, sentence.size() - 1));
				question = VILParser.expand(notes, sentence, map, answerPart);
				// URL parameters are URL-encoded first, then the whole URL is HTML-escaped, so
				// each "&" separator becomes "&amp;" inside the href.
				temp.append("<a href=\"" + escapeHtml(makeURL(question, intent, requestContext)) + "\">"
						+ escapeHtml(question) + "</a><br>");
			}
		}
		if (temp.length() > 0) sb.append("<b>").append(title).append("</b><br>").append(temp.toString());
	}
	
	private String makeURL(String question, Intent intent, RequestContext requestContext) {
		
		Properties requestArgs = requestContext.getRequestArguments();
		String baseURL = requestArgs.getProperty("baseURL");
		int transactionId = requestContext.getTransactionId();
		String url = baseURL + "?ui_mode=question" +
				"&intent=" + encodeParam(intent.getName()) + 
				"&prior_transaction_id=" + transactionId + 
				"&question_box=" + encodeParam(question); 

		return url;
	}
	
	//URL-encodes a query parameter value
	private static String encodeParam(String value) {
		// A null value comes back as null and shows up as the text "null" in the concatenated URL.
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// The Java platform always supports UTF-8, so this fallback to the raw value is not
			// reached in practice.
			return value;
		}
	}
	
	//escapes text for use in HTML content and attribute values
	private static String escapeHtml(String text) {
		if (text == null) return null;
		// Escapes the five characters that are special in HTML text and quoted attributes; "a<b"
		// becomes "a&lt;b".
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
}
