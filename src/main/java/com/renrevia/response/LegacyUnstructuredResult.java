package com.renrevia.response;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.infra.Execution;
import com.renrevia.request.HTMLHighlightConfig;
import com.renrevia.request.RequestContext;
import com.renrevia.request.UIConfig;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.NodeUtils;

import gnu.trove.THashMap;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Result for an unstructured document section, built from titles, snippets and auxiliary strings;
 * ordering by compareTo follows the score alone.
 */
public class LegacyUnstructuredResult extends UnstructuredResult implements
		Serializable, Comparable, IUIConstants, IConfigConstants, ILogConstants {

	private static final long serialVersionUID = 8100L;

	/** the XML section that this beast was crawled from */
	protected static final String SECTION = "section"; 

	// Section Attributes...
	protected static final String TITLE = "title"; 

	protected static final String TEXT = "text"; 

	protected static final String TYPE = "type"; 

	protected static final String LVL = "lvl"; 

	protected static final String SNIPPET = "snippet"; 

	/** the url of the parent document */
	protected String _url;

	/** the anchor in the parent document corresponding to this result */
	protected String _anchor;

	/** the snippets - represent the unstructured data from section tags */
	protected List _snippets; // a list of objects of type: Snippet

	/**
	 * the auxillary data that is needed to go back to a query and search only
	 * for Entities that would produce the TagData
	 */
	protected List _auxillary; // a list of objects of type String

	/**
	 * whether or not to show this result. relevant in cases where we are doing
	 * refinement testing
	 */
	protected boolean _showResult;

	/** The title of the document; dependent upon the document type. */
	protected List _titles; // a list of objects of type: TitlesResult

	/** holds the orginal scoring result object */
	protected ScoringResult _scoringResult;

	/** Constructor */
	protected LegacyUnstructuredResult() {
		super();
	}

	/** Constructor */
	public LegacyUnstructuredResult(ScoringResult scoringResult, List titles,
			String url, String anchor, double score, List snippets,
			List auxillary, DocumentType docType, Language lang,
			CharacterEncoding charEnc, int transactionId) {
		// Delegates with no related results, then keeps the scoring result so the collection name
		// and timestamp can be copied from it when present.
		this(titles, url, anchor, score, snippets, auxillary, null, docType,
				lang, charEnc, transactionId);
		_scoringResult = scoringResult;
		if (_scoringResult != null) {
			_collectionName = _scoringResult.getCollectionName();
			_timestamp = _scoringResult.getTimestamp();
		}
	}

	/** Constructor */
	public LegacyUnstructuredResult(List titles, String url, String anchor,
			double score, List snippets, List auxillary,
			List relatedResults, DocumentType docType, Language lang,
			CharacterEncoding charEnc, int transactionId) {
		// Every result starts out shown; setShowResult is the only way to hide it.
		this();
		setScore(score);
		_titles = titles;
		_url = url;
		_anchor = anchor;
		_snippets = snippets;
		_auxillary = auxillary;
		_relatedResults = relatedResults;
		_showResult = true;
		_docType = docType;
		_lang = lang;
		_charEnc = charEnc;
		_transactionId = transactionId;
	}

	protected LegacyUnstructuredResult(int id) {
		_id = id;
	}

	/** Returns the type name of this result */
	@Override
	public String getResultType() {
		return "Unstructured"; 
	}

	@Override
	public int getDocumentID() {
		return _docid;
	}

	@Override
	public void setDocumentID(int docid) {
		_docid = docid;
	}

	/**
	 * Returns the text content of this result i.e., the snippet contents. This
	 * is by default a blank-delmited concatention of all the text phrases that
	 * are contained in this result.
	 * 
	 * @return the text content of this result.
	 */
	@Override
	public String getResultText() {
		// Each title is followed by a newline and the snippet text comes last, so a result with no
		// titles yields just the snippet text.
		StringBuffer buffer = new StringBuffer();

		List titles = getTitles();
		if (titles != null) {
			for (int i = 0; i < titles.size(); i++) {
				TitleResult title = (TitleResult) titles.get(i);
				buffer.append(title.getText());
				buffer.append("\n"); 
			}
		}

		buffer.append(getText());

		return buffer.toString();
	}

	@Override
	public void logAnswerInfo(String responsePurpose) {
		Execution
				.context()
				.log()
				.event(2, "RESPONSE_ALL",
						new Object[] { responsePurpose, getResultType(),
								"" + _id, new Double(getScore()), null, null, 
								getURL(), _collectionName });
		// The scoring result is logged in detail only at severity 3 or above, and is then dropped
		// either way, so a second call logs nothing further from it and the collection attribute
		// in later GIML becomes "UNKNOWN".
		if (_scoringResult != null) {
			if (Execution.context().log().severity() >= 3) {
				_scoringResult.logAnswerInfo();
			}
			_scoringResult = null;
		}
	}

	/**
	 * Returns the title of this result.
	 * 
	 * WARNING: if the class is not of the right type then a generic empty
	 * string is returned!
	 * 
	 * @return the title of this result.
	 */
	public String getTitle() {
		// Only the first title is used; a null list, an empty list or a first entry that is not a
		// TitleResult all give an empty string.
		if (_titles == null || _titles.size() == 0) {
			return "";
		} else {
			String title = null;
			try {
				TitleResult tr = (TitleResult) _titles.get(0);
				title = tr.getText();
			} catch (ClassCastException e) {
				title = "";
			}
			return title;
		}
	}

	/** the concatenation of all the auxillary info from the titles */
	@Override
	public String getTitlesAuxillaryString() {
		// Aux values are appended with no separator between them.
		StringBuffer buffer = new StringBuffer();
		List titles = getTitles();
		if (titles != null) {
			Iterator it = titles.iterator();
			while (it.hasNext()) {
				TitleResult tr = (TitleResult) it.next();
				buffer.append(tr.getAux());
			}
		}
		return buffer.toString();
	}

	/** returns the concatenation of all the auxillary info that is elements */
	@Override
	public String getAuxillaryString() {
		if (_auxillary == null) {
			return ""; 
		}
		StringBuffer sb = new StringBuffer();
		Iterator it = _auxillary.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Returns the TitlesResult of this result.
	 * 
	 * @return the TitlesResult of this result.
	 */
	@Override
	public List getTitles() {
		return _titles;
	}

	/**
	 * Returns the URL of this result.
	 * 
	 * @return the URL of this result.
	 */
	@Override
	public String getURL() {
		return _url;
	}

	/**
	 * Returns the anchor of this result.
	 * 
	 * @return the anchor of this result.
	 */
	@Override
	public String getAnchor() {
		return _anchor;
	}

	/**
	 * Returns the snippets of this result.
	 * 
	 * @return the snippets of this result.
	 */
	public List getSnippets() {
		return _snippets;
	}

	/**
	 * Returns the auxillary data of this result.
	 * 
	 * @return the auxillary data of this result.
	 */
	public List getAuxillary() {
		return _auxillary;
	}

	/**
	 * Returns the related results of this result.
	 * 
	 * @return the related results of this result.
	 */
	@Override
	public List getRelatedResults() {
		return _relatedResults;
	}

	/** Indicates whether or not to show this result */
	public boolean showResult() {
		return _showResult;
	}

	/**
	 * Sets the URL of this result.
	 * 
	 * @param v
	 *            the new URL value of this result.
	 */
	public void setURL(String v) {
		_url = v;
	}

	/**
	 * Sets the SnippetList of this result.
	 * 
	 * @param v
	 *            the new SnippetList value of this result.
	 */
	public void setSnippets(List v) {
		_snippets = v;
	}

	/**
	 * Sets the auxillary data of this result.
	 * 
	 * @param v
	 *            the new auxillary data value of this result.
	 */
	public void setAuxillary(List v) {
		_auxillary = v;
	}

	/**
	 * Sets the related results of this result.
	 * 
	 * @param v
	 *            the new related results value of this result.
	 */
	@Override
	public void setRelatedResults(List v) {
		_relatedResults = v;
	}

	/**
	 * Sets whether or not to show this result
	 * 
	 * @param v
	 *            the new value
	 */
	public void setShowResult(boolean v) {
		_showResult = v;
	}

	protected static final Key UI_CONFIG_KEY = new Key("ui");

	/**
	 * Generates GIML for this result for an action in the specified request
	 * context
	 * 
	 * @return GIML tree
	 */
	@Override
	public Element generateGIML(RequestContext requestContext) {
		return generateGIML(requestContext.getRequestArguments());
	}

	/**
	 * Generates GIML for this result for an action associated with the
	 * properties of the given request
	 * 
	 * @return GIML tree
	 */
	public Element generateGIML(Properties requestArguments) {
		// A failed config lookup is logged and leaves uiConfig null, which skips the action links
		// but still produces the rest of the answer.
		UIConfig uiConfig = null;
		try {
			uiConfig = (UIConfig) Execution.context().config()
					.get(UI_CONFIG_KEY);
		} catch (ConfigException ex) {
			Execution.context().log().event(0, "UI_CONFIG_FAILURE", ex);
		}

		/**
		 * Generate GIML for the result. We need to take care of the title link
		 * if present and the anchor link.
		 */
		List sumchildren = new ArrayList(3);

		// add the title
		Element titleElement = Element.getSingleElement("title", "type", "text", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				getTitle());
		String anchor = getAnchor();
		// A null anchor adds nothing to the link; otherwise it is appended as a fragment, for
		// example "doc.html" and "s2" give "doc.html#s2".
		if (anchor == null) {
			anchor = "";
		} else {
			anchor = "#" + anchor; //$NON-NLS-1$
		}

		// Add the link
		Element linkElement = Element.getSingleElement("link", "type", "text", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				getURL() + anchor);
		sumchildren.add(titleElement);
		sumchildren.add(linkElement);

		// Add the result action links
		if (uiConfig != null) {
			addActionLinks(requestArguments, sumchildren, uiConfig);
		}

		// add the snippet
		List snippets = getSnippets();
		if (snippets != null) {
			int len = snippets.size();
			List snippetElements = new ArrayList(len);
			// Each snippet element is a sequence of snippets, all from the the
			// same section,
			// so lets group them together before continuing
			String oldName = null;
			double oldScore = Double.NaN;
			String phrase = "";
			// Single characters other than these brackets that cannot be part of a Java identifier
			// count as punctuation and are joined without a leading blank.
			String parens = "()[]{}";

			for (int i = 0; i < len; i++) {
				Snippet snippet = (Snippet) snippets.get(i);
				String name = snippet.getNameList();
				double score = snippet.getScore();
				String text = snippet.getText();
				boolean punc = false;
				// Only one-character snippets can count as punctuation, so "." joins directly to
				// the previous word but ". " does not.
				if (text.length() == 1) {
					char c = text.charAt(0);
					punc = (!Character.isJavaIdentifierPart(c))
							&& (parens.indexOf(c) < 0);
				}

				// Add a blank before this text, unless the text is puncuation
				// But the text had better not begin with puncuation
				if (!punc) {
					phrase = phrase + " "; //$NON-NLS-1$
				}

				// A new group starts whenever the section name (ignoring case) or the score
				// changes; the phrase collected so far is flushed under the previous name and
				// score.
				if (i > 0
						&& (!name.equalsIgnoreCase(oldName) || score != oldScore)) {
					Map snipAttrs = new THashMap(2);
					snipAttrs.put("name", oldName); //$NON-NLS-1$
					snipAttrs.put("score", new Double(oldScore)); //$NON-NLS-1$
					List list = Element.getSingleList(phrase);
					Element snippetElement = new Element("snippet", snipAttrs, //$NON-NLS-1$
							list);
					snippetElements.add(snippetElement);
					phrase = "";
				}
				phrase = phrase + text;
				oldScore = score;
				oldName = name;
			}

			// The last group is flushed after the loop, so an empty snippet list still produces
			// one snippet element with a null name and a NaN score.
			Map snipAttrs = new THashMap(2);
			snipAttrs.put("name", oldName); //$NON-NLS-1$
			snipAttrs.put("score", new Double(oldScore)); //$NON-NLS-1$
			List list = Element.getSingleList(phrase);
			Element snippetElement = new Element("snippet", snipAttrs, list); //$NON-NLS-1$
			snippetElements.add(snippetElement);

			Element excerptElement = new Element("excerpt",
					Element.getSingleMap("type", "text"), snippetElements); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			sumchildren.add(excerptElement);
		}

		// wrap "summary" around the children
		Element summaryElement = new Element("summary", null, sumchildren); //$NON-NLS-1$
		List children = Element.getSingleList(summaryElement);

		/**
		 * Attributes of the answer element, including the count of similar
		 * results
		 */
		Map attrMap = new THashMap(8);
		attrMap.put("type", "unstructured"); //$NON-NLS-1$ //$NON-NLS-2$
		attrMap.put("score", new Double(getScore())); //$NON-NLS-1$
		// This second "type" entry replaces the "unstructured" value put just above, so the answer
		// carries the document type name or "UNKNOWN".
		attrMap.put("type", _docType != null ? _docType.getName() //$NON-NLS-1$  
				: "UNKNOWN"); //$NON-NLS-1$
		attrMap.put("collectionName", _scoringResult != null ? _scoringResult //$NON-NLS-1$
				.getCollectionName() : "UNKNOWN"); //$NON-NLS-1$
		attrMap.put("collectionId", "" //$NON-NLS-1$ //$NON-NLS-2$
				+ ContentStoreHelper.getUniqueIdCollection(_docid));
		attrMap.put("docId", "" + _docid); 
		attrMap.put("answer_id", "" + _id); 
		// The calendar and similar-results link are added to sumchildren after the summary element
		// was built from it, so they end up inside the summary.
		if (_timestamp != null) {
			// add a calendar
			Element calendarElement = generateDateElement(_timestamp);
			sumchildren.add(calendarElement);
		}

		List related = getRelatedResults();
		int relatedCount = (related == null ? 0 : related.size());
		attrMap.put("similar_count", new Integer(relatedCount)); //$NON-NLS-1$

		// Add the similar results link if needed
		if (relatedCount > 0) {
			Element relatedLinkElement = Element.getSingleElement(
					"similar_response_link", "type", "text", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					buildSimilarResultsURL(requestArguments, uiConfig));
			sumchildren.add(relatedLinkElement);
		}

		Element answerElement = new Element("answer", attrMap, children); //$NON-NLS-1$
		return answerElement;
	}

	/**
	 * Returns a GIML element that represents a calendaring element for the
	 * given timestamp
	 * 
	 * @param d
	 *            the date that we need to generate a GIML element for
	 * @return the calendaring element
	 */
	protected static Element generateDateElement(Date d) {
		return Element.wrapNode(NodeUtils.generateDateNode(d));
	}

	/**
	 * Adds the UI action link including a transaction id
	 * 
	 * @param requestArguments
	 *            the base set of parameters that we need to work from
	 * @param children
	 *            the children of the current document element wrapper
	 * @param uiConfig
	 *            the ui configuration
	 * @return the list of document elements contained within the document
	 *         summary
	 */
	public List addActionLinks(Properties requestArguments, List children,
			UIConfig uiConfig) {
		/**
		 * Add the click through link, taking care to see if the highlighing
		 * activity is on or off
		 */
		String rc = ""; //$NON-NLS-1$
		String suffix = ""; //$NON-NLS-1$
		// Operation is a bit set: 1 for HTML highlighting, 2 for PDF highlighting, 4 for
		// click-through tracking.
		int operation = 0;
		// only applicable when highlighting is enabled for the document type
		if (uiConfig != null && _docType != null
				&& ((_docType.equals(DocumentType.HTML) && uiConfig
						.performHTMLHighlighting()) || (_docType
						.equals(DocumentType.PDF) && uiConfig
						.performPDFHighlighting()))) {
			if (_docType.equals(DocumentType.HTML)) {
				// HTML... add the highlight operation
				operation |= 1;
				HTMLHighlightConfig htmlConfig = uiConfig.getHTMLConfig();
				// The real anchor is used only when the config honours anchors and one is set;
				// otherwise the link jumps to the "__highlight" fragment.
				if (htmlConfig.shouldHonorAnchor() && _anchor != null
						&& _anchor.length() > 0) {
					// We want to honor and we have one
					suffix = "#" + _anchor; //$NON-NLS-1$
				} else {
					// We do not want to honor OR we do not have one, so use the
					// highlight link
					suffix = "#__highlight"; //$NON-NLS-1$
				}
			} else if (_docType.equals(DocumentType.PDF)) {
				// PDF... add the highlight option && append our post string
				rc = _url + "#xml=";
				operation |= 2;
			}
			if (uiConfig.performClickThruTracking()) {
				operation |= 4;
			}
			// postpend all the common stuff
			suffix = new StringBuilder()
					.append(requestArguments.getProperty("baseURL"))
					.append("?ui_mode=answer")
					.append("&prior_transaction_id=").append(_transactionId)
					.append("&iq_action=").append(operation)
					.append("&answer_id=").append(_id).append(suffix)
					.toString();
			rc = rc + suffix;
			Element element = Element.getSingleElement(
					"highlighted_link", "type",
					"text", rc);
			children.add(element);
		}

		/**
		 * Add the straight click through link, if desired
		 */
		if (uiConfig != null && uiConfig.performClickThruTracking()) {
			// The plain click-through link always uses operation 4 alone, whatever bits the
			// highlighted link used.
			operation = 4;
			rc = new StringBuilder()
					.append(requestArguments.getProperty("baseURL"))
					.append("?ui_mode=answer")
					.append("&prior_transaction_id=").append(_transactionId)
					.append("&iq_action=").append(operation)
					.append("&answer_id=").append(_id).toString();
			if (_anchor != null && _anchor.length() > 0) {
				rc = rc + "#" + _anchor; //$NON-NLS-1$
			}
			Element element = Element.getSingleElement(
					"click_through_link", "type",
					"text", rc);
			children.add(element);
		}
		return children;
	}

	/**
	 * Builds the URL that requests the results similar to this one
	 * 
	 * @param requestArguments
	 *            the parameters for our UI method
	 * @param uiConfig
	 *            the ui configuration
	 */
	public String buildSimilarResultsURL(Properties requestArguments,
			UIConfig uiConfig) {
		String prefix = ""; //$NON-NLS-1$
		// Action 8 asks for similar results; with click tracking on it becomes 12. Without a UI
		// config the prefix is empty, so the URL starts at "?".
		int action = 8;
		if (uiConfig != null) {
			prefix = requestArguments.getProperty("baseURL");
			if (uiConfig.performClickThruTracking()) {
				action |= 4;
			}
		}

		return new StringBuilder().append(prefix).append("?ui_mode=answer")
				.append("&prior_transaction_id=").append(_transactionId)
				.append("&iq_action=").append(action)
				.append("&answer_id=").append(_id).toString();
	}

	/** Adds a title result */
	public void addTitle(TitleResult tr) {
		if (_titles == null) {
			_titles = new ArrayList();
		}
		_titles.add(tr);
	}

	/**
	 * Adds the trimmed titles and text of this result with their styles and
	 * anchor flags
	 */
	public void getSentenceInfo(String sSentenceStyle, String sTitleStyle,
			ArrayList aSentences, ArrayList aStyles, ArrayList aAddAnchors)
			throws ExcerptException {
		// Add Titles
		if (_titles != null) {
			Iterator it = _titles.iterator();
			while (it.hasNext()) {
				TitleResult tr = (TitleResult) it.next();
				String text = tr.getText();
				if (text == null || text.trim().length() <= 0) {
					continue;
				}
				// Each title is inserted at the front, so titles end up in reverse order ahead of
				// the text, while the anchor flags are appended at the end and follow the list
				// order instead.
				aSentences.add(0, text.trim());
				aStyles.add(0, sTitleStyle);
				aAddAnchors.add(Boolean.FALSE);
			}
		}
		String text = getText();
		if (text == null || text.trim().length() <= 0) {
			return;
		}
		aSentences.add(text.trim());
		aStyles.add(sSentenceStyle);
		aAddAnchors.add(Boolean.TRUE);
	}

	@Override
	public void addRelatedResult(Result related) {
		if (_relatedResults == null) {
			_relatedResults = new ArrayList();
		}
		_relatedResults.add(related);
	}

	@Override
	public String getText() {
		StringBuffer rc = new StringBuffer();
		if (_snippets != null) {
			Iterator it = _snippets.iterator();
			while (it.hasNext()) {
				// Snippet texts are joined with single blanks and no leading or trailing blank.
				if (rc.length() != 0) {
					rc.append(" "); //$NON-NLS-1$
				}
				rc.append(((Snippet) it.next()).getText());
			}
		}
		return rc.toString();
	}

	@Override
	public int compareTo(Object o) {
		if (o == null) {
			throw new NullPointerException();
		}
		UnstructuredResult other = (UnstructuredResult) o;
		// Results that are not equal but have the same score still compare as 0, so this ordering
		// is not consistent with equals.
		if (equals(other)) {
			return 0;
		}
		if (this._score == other._score) {
			return 0;
		}
		if (this._score < other._score) {
			return -1;
		}
		return 1;
	}

	/** Retrieves the id that this object was associated with */
	@Override
	public int getTransactionId() {
		return _transactionId;
	}

	/** Sets the id that this object was associated with */
	@Override
	public void setTransactionId(int transactionId) {
		_transactionId = transactionId;
	}

	protected static String getBaseURL(Properties requestArguments) {
		return requestArguments.getProperty("baseURL");
	}

	/**
	 * Returns whether or not the system should be in debug mode or not
	 * 
	 * @return whether or not the debug commands have been passed on to the
	 *         system
	 */
	protected static boolean inDebugMode(Properties requestArguments) {
		boolean rc = false;
		String tmp = requestArguments
				.getProperty("user-agent.parameters.debug");
		// A missing debug parameter means false, as does any value other than "true" ignoring
		// case.
		if (tmp != null) {
			rc = Boolean.valueOf(tmp).booleanValue();
		}
		return rc;
	}

	@Override
	public String getCollectionName() {
		return _collectionName;
	}

	@Override
	public Timestamp getLastModificationTime() {
		return _timestamp;
	}

	@Override
	public DocumentType getDocumentType() {
		return _docType;
	}

	@Override
	public Language getLanguage() {
		return _lang;
	}

	@Override
	public CharacterEncoding getCharacterEncoding() {
		return _charEnc;
	}

}
