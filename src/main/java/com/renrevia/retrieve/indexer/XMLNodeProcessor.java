/*
 * Indexes one document by reacting to XML element events. preprocessNode runs when an element
 * opens and processNode runs when it closes, after its children have been processed. Indexing
 * calls on NewIndexerUtil return the next free token offset, which is kept in currentOffset.
 * Sections, sentences, anchors, facets and embedded content are recorded against that offset
 * through SectionManager, the anchor manager and LinkInfoManager. Opening the document element
 * sets the display URL and starts the title section. Closing it indexes the collected meta data
 * and ends the document, so it must be the last event.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.config.Key;
import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * All fields accumulate state for a single document and nothing resets them, so one instance
 * serves exactly one document, from its document open to its document close.
 */
public class XMLNodeProcessor implements NodePreprocessor, NodeProcessor,
		ILogConstants, IIndexerConstants {

	private static final String copyright = new String(
			"$Id: XMLNodeProcessor.java 54366 2013-10-18 10:42:32Z dev@example.com $");

	// new MS template live info nodes
	private static final String DOCUMENT = "document";
	/**
	 * Element names are matched case-insensitively in preprocessNode and processNode, but
	 * processParagraph compares child names case-sensitively against literal strings.
	 */
	private static final String URI = "uri";
	private static final String SUPER_TITLE = "super";
	private static final String TITLE = "title";
	private static final String SECTION = "section";
	private static final String SUBSECTION = "subsection";
	private static final String PARAGRAPH = "p";
	private static final String DATA = "data";
	private static final String SENTENCE = "s";
	private static final String LINK = "link";
	private static final String ANCHOR = "a";
	private static final String AUX = "aux";
	private static final String NAME = "name";
	private static final String URL = "href";
	private static final String META = "meta";

	// new MS template embeded content info nodes
	private static final String EMBED = "embed";
	/**
	 * An embed-info element gathers key/value child pairs into embeddedMap and files them under
	 * its id attribute; a later embed element with the same id picks them up.
	 */
	private static final String EMBED_INFO = "embed-info";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static final String FACET = "facet";
	private static final String GRANT = "grant";
	private static final String DENY = "deny";

	// Real time preview direct indexing constants
	public static final String FACET_PREFIX = "facet_";
	/**
	 * Prefixes are prepended to trimmed facet text, for example a grant element with text "admins"
	 * becomes "facet_CMS_SECURITY.grant.admins".
	 */
	public static final String CATEGORY_FACET_PREFIX = "facet_CMS-CATEGORY-";
	public static final String SECURITY_GRANT_PREFIX = "facet_CMS_SECURITY.grant.";
	public static final String SECURITY_DENY_PREFIX = "facet_CMS_SECURITY.deny.";

	// this is needed to strip white space characters (line terminators) from
	// content
	private static char seps[] = null;
	/**
	 * seps is static and is overwritten by every constructor from the line.separator property;
	 * replaceNewLines maps each of those characters to this space.
	 */
	private static final char space = ' ';

	private LinkInfoManager linkInfoManager;
	private IQSentenceDetector sentenceDetector;
	private NewIndexerUtil util;

	private SectionManager sectionManager;
	private LinkInfoManager.AnchorManager anchorManager;
	/**
	 * Holds either plain String keywords or Object[]{key, value} pairs from processMeta; they are
	 * indexed only when the document element closes.
	 */
	private ArrayList metaList;

	private boolean foundSection;
	private boolean inParagraph;
	private boolean hasLinks;
	/**
	 * Turned off for PDF documents and, for the rest of the document, as soon as any sentence
	 * carries aux data; when off, processParagraph passes children straight to sentence splitting
	 * without merging links into text.
	 */
	private boolean consolidateLinks = true;
	private Document doc;
	private String displayURL;

	/**
	 * Next free token position; each indexing call returns the offset after its tokens, so
	 * sections and sentences end at currentOffset - 1.
	 */
	private int currentOffset;
	private int documentId;

	private Node previousParagraph;
	private Node previousLink;
	/**
	 * embedStarts is a stack, so nested embed elements pair each close with the offset of its own
	 * open.
	 */
	private HashMap embeddedInfo = new HashMap();
	private HashMap embeddedMap = new HashMap();
	private Stack embedStarts = new Stack();
	/**
	 * Text of the most recent key element, used as the map key when the following value element
	 * closes.
	 */
	private String key;

	private Language language;
	/**
	 * True when language analysis does not index stems for this language; it is passed to every
	 * indexing call.
	 */
	private boolean modifiedIndexing;

	private LanguageAnalysis llla;
	private int maxSentenceLength;
	private String collectionName;
	private String titleOverride;

	/**
	 * UTF-8 byte total of sentence text seen so far; maxAllowedIndexByte of -1 means no limit.
	 */
	private long indexSizeCountPerDoc;
	private long maxAllowedIndexByte;

	/**
	 * The display URL is still null here, so the anchor manager and link info are first started
	 * with null and then started again in preprocessNode once the document URL is known.
	 */
	public XMLNodeProcessor(NewIndexerUtil util, String collectionName,
			Document doc, Language language,
			IQSentenceDetector sentenceDetector,
			LinkInfoManager linkInfoManager, String titleOverride)
			throws Exception {
		this.linkInfoManager = linkInfoManager;
		this.sentenceDetector = sentenceDetector;
		this.util = util;

		this.documentId = doc.getUniqueId();
		this.doc = doc;
		this.language = language;
		this.collectionName = collectionName;
		this.titleOverride = titleOverride;

		if (doc.getDocType().equals(DocumentType.PDF)) {
			this.consolidateLinks = false;
		}

		this.sectionManager = new SectionManager();

		this.foundSection = false;
		this.currentOffset = 0;

		this.metaList = new ArrayList();
		this.previousParagraph = null;
		this.previousLink = null;

		this.displayURL = null;
		this.inParagraph = false;
		this.hasLinks = false;

		this.indexSizeCountPerDoc = 0;

		this.modifiedIndexing = !Execution.context().languageanalysis()
				.indexStems(language);

		String lineSep = System.getProperty("line.separator");
		seps = lineSep != null ? lineSep.toCharArray() : new char[0];

		// Defaults to 100 tokens; a configured value of -1 also falls back to 100.
		maxSentenceLength = 100;
		Integer isl = (Integer) Execution.context()
				.config()
				.get(new Key("index.max-sentence-length"));
		if (isl != null) {
			maxSentenceLength = isl.intValue();
		}
		if (maxSentenceLength == -1) {
			maxSentenceLength = 100;
		}

		// A missing max-index-doc-length setting leaves the byte budget at -1, which
		// processSentence treats as unlimited.
		Long tempIndexByte = (Long) Execution.context().config().get(
				new Key("index.max-index-doc-length"));

		if (tempIndexByte != null) {
			maxAllowedIndexByte = tempIndexByte;
		} else {
			maxAllowedIndexByte = -1;
		}

		anchorManager = linkInfoManager.getAnchorManager(documentId);
		anchorManager.beginDocument(displayURL);
		linkInfoManager.initDocument(documentId, displayURL, modifiedIndexing);

		llla = Execution.context().languageanalysis();
	}

	/**
	 * Rebuilds the node so that each String child becomes one or more "s" nodes, while Node
	 * children stay in place and in order. A detector failure is logged and rethrown as
	 * DocumentProcessingException.
	 */
	private Node sentenceTag(String name, Map attrs, List children)
			throws Exception {

		ArrayList newChildren = new ArrayList();
		LanguageAnalysis la = Execution.context().languageanalysis();

		for (int childIndex = 0; childIndex < children.size(); childIndex++) {
			Object child = children.get(childIndex);

			if (child instanceof String) {
				String sent = replaceNewLines((String) child);
				String sentences[];
				try {
					sentences = this.sentenceDetector.detectSentences(sent);
				} catch (Exception ex) {
					Execution.context().log().event(0,
							"INDEXER_INDEX_ERROR", ex);
					throw new DocumentProcessingException(ex);
				}

				for (int sentenceIndex = 0; sentenceIndex < sentences.length; sentenceIndex++) {
					sentences[sentenceIndex] = StringUtils
							.strip(sentences[sentenceIndex]);
					// Strip and tab replacement happen before the length test, so text of only
					// whitespace yields an empty sentence that is skipped.
					sentences[sentenceIndex] = sentences[sentenceIndex]
							.replaceAll("\t", " "); // tabs become single spaces

					int currentLength = sentences[sentenceIndex].length();

					if (currentLength == 0) {
						continue; // skip zero length (empty) sentences
					}

					// The character count is a cheap pre-check: with the default limit of 100,
					// only sentences longer than 400 characters are tokenized to count tokens.
					if (currentLength > (4 * maxSentenceLength)) {
						// check length in characters first as a quick rough
						// test before tokenizing

						Sentence newSentence = la.newSentence(
								sentences[sentenceIndex], this.language,
								"token");
						String tokens[] = newSentence.tokens();
						int tokenLength = tokens.length;

						// only split if the token count also exceeds the limit
						if (tokenLength > maxSentenceLength) {
							// split into chunks of at most maxSentenceLength
							// tokens
							for (int currentToken = 0; currentToken < tokenLength; currentToken = (currentToken + maxSentenceLength < tokenLength ? currentToken
									+ maxSentenceLength
									: tokenLength)) {
								// Each chunk rebuilds the text from the original tokens and their
								// separators; for example, 250 tokens with a limit of 100 become
								// chunks of tokens 0-99, 100-199 and 200-249.
								StringBuffer buf = new StringBuffer();
								int newMaxLength = currentToken
										+ maxSentenceLength;

								for (int i = currentToken; i < (newMaxLength < tokenLength ? newMaxLength
										: tokenLength); i++) {
									buf.append(newSentence.original(i));
									buf.append(newSentence.separator(i));
								}

								Node node = new Node(SENTENCE);
								node.setText(buf.toString());

								newChildren.add(node);
							}

						} else {
							Node node = new Node(SENTENCE);
							node.setText(sentences[sentenceIndex]);

							newChildren.add(node);
						}

					} else {
						Node node = new Node(SENTENCE);
						node.setText(sentences[sentenceIndex]);

						newChildren.add(node);
					}
				}
			} else { // not a string, must be a node?
				newChildren.add(child);
			}
		}

		return new Node(name, attrs, newChildren);
	}

	/**
	 * Replaces every line-separator character with a space so that the sentence detector sees a
	 * single line.
	 */
	private String replaceNewLines(String text) {
		for (int i = 0; i < seps.length; i++) {
			text = text.replace(seps[i], space);
		}
		return text;
	}

	// this is necessary for title and link metaprocessing
	@Override
	public void preprocessNode(String name, Map attrs)
			throws DocumentProcessingException {
		// Only document, section/subsection, p and embed opens do anything here; any failure is
		// logged and wrapped in DocumentProcessingException.
		try {
			if (DOCUMENT.equalsIgnoreCase(name)) {
				/*
				 * For real time preview we need to use document URI instead of
				 * document fetch URL. So here display URL will be updated in
				 * document object.
				 */
				String uri = (String) attrs.get(URI);

				// A non-empty uri attribute replaces the document's display URL and is persisted
				// at once through an update and a commit; otherwise the stored display URL is
				// used.
				if (uri != null && uri.length() > 0) {
					doc.setDisplayURL(uri);
					Execution.context().content().updateDocument(doc);
					Execution.context().content().commit();
					displayURL = uri;
				} else {
					displayURL = doc.getDisplayURL();
				}

				// Raw docs (like pdf) may have a relative URL
				try {
					// Absolute URLs are rewritten in external form; a MalformedURLException leaves
					// relative URLs unchanged.
					URL base = new URL(displayURL);
					// normalize the URL
					displayURL = base.toExternalForm();
				} catch (MalformedURLException mex) {
					// ok to ignore this, relative URLs are kept as they are
				}

				// The managers are started again here because the constructor ran before the
				// display URL was known.
				anchorManager = linkInfoManager.getAnchorManager(documentId);
				anchorManager.beginDocument(displayURL);
				linkInfoManager.initDocument(documentId, displayURL,
						modifiedIndexing);

				CollectionDomainListHelper.setOntology(this.language.getName(),
						"default");

				// signal document begin
				this.util.beginDocument(documentId);

				// add document title section
				sectionManager.beginSection(currentOffset, 0);
				// The override is indexed before any content, so it takes the first offsets; a
				// later title element still goes through processTitle, and setTitleSection decides
				// how it is treated.
				if (this.titleOverride != null
						&& this.titleOverride.length() > 0) {
					// Exists a title override, first commit this title!
					Node n = new Node(TITLE);
					n.setText(this.titleOverride);
					processTitle(currentOffset, n, n.getAttributes());

					// Log that it was done...
					IndexerLogEvents.recordIndexerDocumentTitleOverride(
							this.collectionName, this.doc.getDocId(),
							this.doc.getFetchURL(), this.titleOverride);
				}
			} else {
				if (SECTION.equalsIgnoreCase(name) || SUBSECTION.equalsIgnoreCase(name)) {
					sectionManager.beginSection(currentOffset,1);
				} else if (PARAGRAPH.equalsIgnoreCase(name)) {
					inParagraph = true;
				} else if(EMBED.equalsIgnoreCase(name)) {
					// Records where the embedded content starts; processNode pops it when the
					// embed closes.
					this.embedStarts.push(new Integer(this.currentOffset));
				}
			}
		} catch (Exception ex) {
			Execution.context().log().event(0,
					"INDEXER_INDEX_ERROR", ex);
			throw new DocumentProcessingException(ex);
		}
	}

	/**
	 * Returns null when the element was consumed here, or the node itself so that the enclosing
	 * paragraph can merge it: non-empty sentences, links inside a paragraph, and non-empty facets
	 * inside a paragraph.
	 */
	@Override
	public Object processNode(String name, Map attrs, List children)
			throws DocumentProcessingException {
		try {
			Node node = new Node(name, attrs, children);

			if (TITLE.equalsIgnoreCase(name)) {
				processTitle(currentOffset, node, attrs);
			} else if (PARAGRAPH.equalsIgnoreCase(name)) {
				processParagraph(currentOffset, node, attrs, false);

				// Paragraph flags are cleared after the paragraph is indexed, so link and facet
				// elements that follow are treated as outside a paragraph.
				this.inParagraph = false;
				this.hasLinks = false;
			} else if (FACET.equalsIgnoreCase(name) || GRANT.equalsIgnoreCase(name) || DENY.equalsIgnoreCase(name)) {
				// process facet if we are not in the paragraph
				if (!this.inParagraph) {
					// Outside a paragraph a facet applies to the current section at once; inside
					// one it is returned, and processParagraph applies it after opening the
					// paragraph's section.
					processFacet(node);
				} else if (node.getText().trim().length() != 0) {
					return node;
				}

			} else if (SENTENCE.equalsIgnoreCase(name)) {
				// Blank sentences are dropped by returning null, so the parent never receives
				// them.
				if (node.getText().trim().length() == 0) {
					return null;
				}

				// if there is any auxiliary data, don't consolidate
				String auxInfo = node.getAttribute(AUX);
				if (auxInfo != null && auxInfo.length() > 0) {
					this.consolidateLinks = false;
				}

				return node;
			} else if (ANCHOR.equalsIgnoreCase(name)) {
				processAnchor(currentOffset, node, attrs);
			} else if (SECTION.equalsIgnoreCase(name) || SUBSECTION.equalsIgnoreCase(name)) {
				processSection(currentOffset, node, attrs);
			} else if (DATA.equalsIgnoreCase(name)) {
				// data nodes are not indexed
			} else if (LINK.equalsIgnoreCase(name)) {
				if (this.inParagraph) {
					// we are in the context of a paragraph
					// we have to process this in the context of the paragraph
					// all we have to do is return it for consolidation
					// unfortunately, at the time of the inspection of the link
					// there is no context
					// at all
					return node;
				}
				// this link isn't inside of a paragraph
				// log it as a single link in a paragraph
				processLink(node, attrs, linkInfoManager, true,
						" from node processing");
			} else if (META.equalsIgnoreCase(name)) {
				processMeta(currentOffset, node, attrs);
			} else if (DOCUMENT.equalsIgnoreCase(name)) {
				// Closes the title section and the anchor range at the last indexed token.
				sectionManager.endSection(currentOffset - 1);
				anchorManager.closeURL(currentOffset - 1);

				// metas are used as document references
				int metaOffset = 0;
				// Keywords are indexed as references spanning the whole document, 0 to
				// currentOffset - 1; key/value pairs go through indexMeta, and each call's
				// returned metaOffset is passed into the next call.
				for (int i = 0; i < metaList.size(); i++) {
					Object metaData = metaList.get(i);
					if (metaData instanceof String) {
						// no k-v pair really here
						this.util.indexReference(this.documentId, language,
								(String) metaData, 0, currentOffset - 1, true);
					} else {
						// k-v data must have 2 entries - key, value
						Object[] pair = (Object[]) metaData;
						metaOffset = this.util.indexMeta(this.documentId,
								language, (String) pair[1], 0,
								currentOffset - 1, true, metaOffset,
								(String) pair[0]);
					}
				}

				util.endDocument(documentId, language, currentOffset - 1, doc,
						sectionManager, anchorManager);
			} else if (KEY.equalsIgnoreCase(name)) {
				this.key = node.getText();
			} else if (VALUE.equalsIgnoreCase(name)) {
				// A value is stored under whatever key element closed most recently.
				this.embeddedMap.put(this.key, node.getText());
			} else if (EMBED_INFO.equalsIgnoreCase(name)) {
				// Every embed-info must define "portlet"; otherwise the event is logged and the
				// document fails. After a successful check the map is stored under the id and a
				// fresh map is started.
				if (this.embeddedMap.get("portlet") == null) {
					Execution.context().log().event(0,
							"EMBEDDED_CONTENT_MISSING_PORTLET_DEFINTION");
					throw new DocumentProcessingException(
							"EMBEDDED_CONTENT_MISSING_PORTLET_DEFINTION");
				}
				this.embeddedInfo.put(attrs.get("id"), this.embeddedMap);
				this.embeddedMap = new HashMap();
			} else if (EMBED.equalsIgnoreCase(name)) {
				// An embed that produced no tokens would end before it starts, for example start
				// 40 with currentOffset 40 gives end 39, so end is clamped to 40.
				int start = ((Integer) this.embedStarts.pop()).intValue();
				int end = currentOffset - 1;
				String id = (String) attrs.get("id");

				if (start > end)
					end = start;

				this.util.addEmbeddedContent(doc, documentId, start, end,
						(Map) this.embeddedInfo.get(id));
			}

			// Runs after every consumed element, so buffered index data can be flushed as the
			// document proceeds.
			util.storeIfNeeded();
			return null;
		} catch (Exception ex) {
			// Validation exceptions skip the log entry but are still wrapped and rethrown.
			if (!(ex instanceof IndexerDocumentValidationException))
				Execution.context().log().event(0,
						"INDEXER_INDEX_ERROR", ex);
			throw new DocumentProcessingException(ex);
		}
	}

	/**
	 * Tokenizes the title with the "indexer" analysis only to size its span: a 5-token title at
	 * offset 0 asks setTitleSection about 0..4. The returned type picks the indexing call (1
	 * document title, 2 title-flagged text, -1 ordinary text); any other value indexes nothing and
	 * leaves currentOffset unchanged.
	 */
	private void processTitle(int beginOffset, Node node, Map attrs)
			throws Exception {
		// an empty title (e.g. <title></title> of the database crawler) has no text at all
		String text = node.getText() == null ? "" : node.getText().trim();
		if (text.length() == 0) {
			return;
		}
		Sentence title = this.llla.newSentence(text,
				this.language.getName(), "indexer");
		int endOffset = title.size() + beginOffset;

		int titleType = this.sectionManager.setTitleSection(beginOffset,
				endOffset - 1);

		switch (titleType) {
		case 1:
			// indexed as the document title
			this.currentOffset = this.util.indexDocTitle(
					this.documentId, this.language, beginOffset, node
							.getText(), true, this.modifiedIndexing);
			// A sentence is recorded only when indexing actually produced tokens, that is, when
			// the offset moved.
			if (this.currentOffset != beginOffset) {
				this.sectionManager.addSentence(beginOffset,
						this.currentOffset - 1, true, true, text);
			}
			break;
		case 2:
			// indexed as text, marked as a title sentence
			this.currentOffset = this.util.indexText(
					this.documentId, this.language, beginOffset, node
							.getText(), "", true, this.modifiedIndexing,
					false);
			if (this.currentOffset != beginOffset) {
				this.sectionManager.addSentence(beginOffset,
						this.currentOffset - 1, true, false, text);
			}
			break;

		case -1:

			// indexed as ordinary content
			this.currentOffset = this.util.indexText(
					this.documentId, this.language, beginOffset, node
							.getText(), "", true, this.modifiedIndexing,
					false);
			if (this.currentOffset != beginOffset) {
				this.sectionManager.addSentence(beginOffset,
						this.currentOffset - 1, false, false, text);
			}

			break;
		}
	}

	/**
	 * With consolidation on, children are rewritten first. Runs of strings are joined, links are
	 * folded into the surrounding text, and facet/grant/deny nodes are set aside. The result is
	 * split into sentences inside a level-2 section, and the facets are applied there.
	 */
	private void processParagraph(int beginOffset, Node node, Map attrs,
			boolean verified) throws Exception {
		List newChildren = new ArrayList();

		List facetNodes = new ArrayList();
		List children = node.getChildren();
		boolean hasText = false;
		boolean excerptsOnly = false;
		StringBuffer stringEntry = new StringBuffer();
		StringBuffer sb = new StringBuffer();

		if (this.consolidateLinks) {
			int linkCount = 0;
			int textCount = 0;
			int i = 0;

			// first, determine whether the paragraph contains any plain text
			boolean hasAString = false;
			// Any String child marks the paragraph as having text, before the main loop starts.
			for (int j = 0; j < children.size(); j++) {
				Object val = children.get(j);
				if (val instanceof String) {
					hasAString = true;
					hasText = true;
					break; // no point in looping anymore
				}
			}

			while (i < children.size()) {
				Object curr = children.get(i);
				i++;
				if (curr instanceof Node) {
					String nodeName = ((Node) curr).getName();
					if (nodeName.compareTo("link") == 0) {
						String link = ((Node) curr).getText();
						Object next = null;
						if (i < children.size()) {
							next = children.get(i);
						}

						int j = 0;
						boolean should_merge_curr = true;
						// Scanning forward from the next child, a string stops the scan with
						// merging kept, a non-link node cancels it, and reaching the end without a
						// string also cancels it.
						if ((next != null) && hasAString) {
							// if there is another link ahead of us, we have to
							// merge
							for (j = i; j < children.size(); j++) {
								Object n = children.get(j);
								if (n instanceof String) {
									break;
								}
								String temp = "";
								if (n instanceof Node) {
									temp = ((Node) n).getName();
								}
								if ((n instanceof Node)
										&& (temp.compareTo("link") != 0)) {
									should_merge_curr = false;
									break;
								}
							}
							if (j == children.size()) {
								should_merge_curr = false;
							}
						}
						// Buffered preceding text forces a merge too. For example, ["See ", link
						// "docs", " for details"] becomes the single string " See docs for
						// details", and the link is registered with the link manager but not
						// indexed on its own.
						if ((sb.length() > 0) || should_merge_curr) {
							// When the paragraph holds no strings at all, links are kept as
							// separate children rather than merged.
							if (!hasAString) {
								// all the links are in sequence,
								// and no strings, don't try to merge, add them
								// separately
								if (sb.length() > 0) {
									newChildren.add(sb.toString());
									sb = new StringBuffer();
								}
								newChildren.add(curr);
							} else {

								StringBuffer sb2 = new StringBuffer();
								if (sb.length() > 0) {
									sb2.append(sb.toString());
									sb = new StringBuffer();
								}
								sb2.append(" ");
								sb2.append(link);

								processLink((Node) curr, attrs,
										linkInfoManager, false,
										" from joining process 1");
								if (!(next instanceof String)) {
									if ((next instanceof Node)
											&& (((Node) next).getName()
													.equals("link"))) {
									}
								}

								// merge the following strings and links into
								// one entry
								while ((next != null)
										&& ((next instanceof String) || ((next instanceof Node) && (((Node) next)
												.getName().compareTo("link") == 0)))) {
									if (next instanceof String) {
										sb2.append(" ");
										sb2.append(((String) next).trim());
									} else {
										if ((next instanceof Node)
												&& (((Node) next).getName()
														.equals("link"))) {
											sb2.append(" ");
											sb2.append(((Node) next).getText());
											processLink((Node) next, attrs,
													linkInfoManager, false,
													" from joining process loop");
										}
									}
									// Merged children are consumed here, so the outer loop resumes
									// after the last string or link that was joined.
									i++;
									if (i < children.size())
										next = children.get(i);
									else
										next = null;
								}
								newChildren.add(sb2.toString());
							}
						} else {
							// An unmerged link stays a separate child; the sentence loop below
							// indexes it as its own section.
							if (sb.length() > 0) {
								newChildren.add(sb.toString());
								sb = new StringBuffer();
							}
							newChildren.add(curr);
						}

					} else {
						if (sb.length() > 0) {
							newChildren.add(sb.toString());
							sb = new StringBuffer();
						}

						if (((Node) curr).getName().equals("facet")) {
							// process facet
							facetNodes.add(curr);
						} else if (((Node) curr).getName().equals("grant")) {
							// process facet
							facetNodes.add(curr);
						} else if (((Node) curr).getName().equals("deny")) {
							// process facet
							facetNodes.add(curr);
						} else {
							// check if text within node is not empty and
							// set flags appropriately
							textCount++;
							String text = ((Node) curr).getText();
							if (text.length() > 0) {
								stringEntry.append(" ");
								stringEntry.append(text);
								newChildren.add(curr);
								hasText = true;
							}
						}
					}
				} else {
					if (curr instanceof String) {
						// check if we already have text, otherwise check
						// if the strings are a) longer than two characters or
						// b) do not consist solely of punctuation
						if (!hasText) {
							String check = ((String) curr).trim();
							if (check.length() <= 2) {
								for (int j = 0; j < check.length(); j++) {
									char ch = check.charAt(j);
									if (Character.isLetterOrDigit(ch)) {
										textCount++;
										hasText = true;
										break;
									}
								}
							} else {
								textCount++;
								hasText = true;
							}
						} else {
							// we already have text
							textCount++;
							hasText = true;
						}

						stringEntry.append(" ");
						stringEntry.append((String) curr);
						sb.append(" ");
						sb.append(((String) curr).trim());
					}
				}
			}

			// Flushes text still buffered after the last child.
			if (sb.length() > 0) {
				newChildren.add(sb.toString());
				sb = new StringBuffer();
			}
			children = newChildren;

			// We have no real text here outside of links, return out!
			if (hasText == false) {
				// A paragraph without text is dropped entirely, including any facets collected
				// from it.
				return;
			}

			// navigation-like paragraph: log it and skip it
			if ((textCount == 1) && (stringEntry.length() < 35)
					&& (linkCount > 1)) {
				excerptsOnly = true;
				Execution.context().log().event(3,
						"INDEXER_SKIPPING_NAVIGATION", node.toString());
				return;
			}
		}

		stringEntry.delete(0, stringEntry.length());

		if (children.size() > 0) {
			// After this call, string children have become "s" nodes, possibly several per string.
			node = sentenceTag(node.getName(), node.getAttributes(), children);
			int sentenceCount = 0;
			children = node.getChildren();

			// Facets are applied after the paragraph section opens, so they attach to this
			// section.
			sectionManager.beginSection(beginOffset, 2);
			for (int i = 0; i < facetNodes.size(); i++) {
				processFacet((Node) facetNodes.get(i));
			}
			for (int i = 0; i < children.size(); i++) {
				if (!(children.get(i) instanceof Node))
					continue;

				Node child = (Node) children.get(i);

				int priorOffset = currentOffset;

				// Remaining links are indexed as standalone one-sentence sections; every other
				// node is indexed as a sentence at the current offset.
				if (child.getName().equals("link")) {
					processLink(child, attrs, linkInfoManager, true,
							" in paragraph processing");
				} else
					processSentence(currentOffset, child, excerptsOnly);

				if (priorOffset != currentOffset) {
					sentenceCount++;
				}
			}
			sectionManager.endSection(currentOffset - 1);
		}
	}

	/**
	 * Blank facet text is ignored. Grant facets go to addGrantFacet and return early; deny and
	 * plain facets both go to addFacet with their own prefix.
	 */
	private void processFacet(Node node) throws Exception {
		String text = node.getText().trim();
		if (text.length() == 0)
			return;

		String prefix = FACET_PREFIX;
		if (node.getName().equals(GRANT)) {
			// Grant permission
			prefix = SECURITY_GRANT_PREFIX;
			sectionManager.addGrantFacet(prefix + text);

			return;
		} else if (node.getName().equals(DENY)) {
			// Deny permission
			prefix = SECURITY_DENY_PREFIX;
		}

		// Normal Facet
		this.sectionManager.addFacet(prefix + text);
	}

	/**
	 * Non-breaking and ideographic spaces are turned into spaces and trimmed only for the byte
	 * count; the original text is what gets indexed. For example, with a limit of 1000 bytes and
	 * 950 already counted, an 80-byte sentence brings the total to 1030 and is skipped. Because
	 * the total keeps growing, every later sentence is skipped as well.
	 */
	private void processSentence(int beginOffset, Node node, boolean excerptOnly)
			throws Exception {
		if (this.maxAllowedIndexByte != -1) {
			String text = node.getText();

			text = text.replace('\u00A0', ' ');
			text = text.replace('\u3000', ' ');
			text = text.trim();

			this.indexSizeCountPerDoc += text.getBytes("UTF-8").length;

			if (this.indexSizeCountPerDoc < this.maxAllowedIndexByte) {
				processSentence(beginOffset, node.getText(), node
						.getAttribute(AUX), excerptOnly);
			}
		} else {
			processSentence(beginOffset, node.getText(), node.getAttribute(AUX),
					excerptOnly);
		}
	}

	/**
	 * A null aux becomes an empty string; the sentence is recorded in the current section only
	 * when indexText advanced the offset.
	 */
	private void processSentence(int beginOffset, String sentence,
			String auxInfo, boolean excerptOnly) throws Exception {
		if (auxInfo == null) {
			auxInfo = "";
		}
		// if there is any auxiliary data, don't consolidate
		if (auxInfo.length() > 0) {
			this.consolidateLinks = false;
		}
		this.currentOffset = this.util.indexText(
				this.documentId, this.language, beginOffset, sentence,
				auxInfo, true, this.modifiedIndexing, excerptOnly);
		if (this.currentOffset != beginOffset)
			this.sectionManager.addSentence(beginOffset,
					this.currentOffset - 1, false, false, sentence);
		util.storeIfNeeded();
	}

	/**
	 * A section ends at the token just before the current offset, the last token indexed inside
	 * it.
	 */
	private void processSection(int beginOffset, Node node, Map attrs)
			throws Exception {
		sectionManager.endSection(beginOffset - 1);
	}

	/**
	 * A name attribute registers an anchor at the current offset; the anchor's own text is then
	 * indexed as a separate level-2 section.
	 */
	private void processAnchor(int beginOffset, Node node, Map attrs)
			throws Exception {
		String anchor = node.getAttribute(NAME);
		if (anchor != null) {
			anchorManager.addAnchor(beginOffset, anchor);
		}

		sectionManager.beginSection(beginOffset, 2);
		processSentence(beginOffset, node, false);
		sectionManager.endSection(currentOffset - 1);
	}

	/**
	 * Indexes the node's text as its own level-2 section, without any anchor registration.
	 */
	private void processData(int beginOffset, Node node, Map attrs)
			throws Exception {
		sectionManager.beginSection(beginOffset, 2);
		processSentence(beginOffset, node, false);
		sectionManager.endSection(currentOffset - 1);
	}

	/**
	 * Each String child is registered with the link manager under the href attribute, and linkText
	 * ends up as the last such child. With noExcerpts set, that text is also indexed as a
	 * one-sentence level-2 section with excerptOnly true. The method returns null on every path.
	 */
	private Node processLink(Node node, Map attrs,
			LinkInfoManager linkManager, boolean noExcerpts, String dbg)
			throws Exception {
		// register each text child of the link with the link manager

		List children = node.getChildren();

		String url = null;
		String linkText = null;

		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof String) {
				linkText = (String) child;
				url = node.getAttribute(URL);

				linkManager.addToLinkInfo(documentId, displayURL, url, linkText
						.trim(), language);
			}
		}

		// if we are a single link (noExcerpts) and we have the linkText, index
		// it as its own sentence
		if (noExcerpts && (linkText != null)) {
			sectionManager.beginSection(currentOffset, 2);

			processSentence(currentOffset, linkText.trim(), "", true);

			sectionManager.endSection(currentOffset - 1);

			return null;
		}

		return null;
	}

	/**
	 * Matches text of the form "[[[key]][[value]]]", for example "[[[lang]][[en]]]" yields key
	 * "lang" and value "en".
	 */
	private Pattern pattern = Pattern
			.compile("\\[\\[\\[(.+)\\]\\]\\[\\[(.+)\\]\\]\\]"); // pair =
																	// k,v
																	// within a
																	// string
	private Matcher matcher = pattern.matcher("blah");
	private static int _titleCount = 1;

	/**
	 * Text that is not a key/value pair is split on commas without trimming, so "a, b" adds the
	 * keywords "a" and " b".
	 */
	private void processMeta(int beginOffset, Node node, Map attrs)
			throws Exception {
		boolean matches = false;
		String text = node.getText();
		matcher.reset(text);
		matches = matcher.matches();

		if (!matches) {
			String[] keywords = node.getText().split(",");
			for (int i = 0; i < keywords.length; i++) {
				metaList.add(keywords[i]);
			}
		} else {
			String key = matcher.group(1);
			String value = matcher.group(2);
			metaList.add(new Object[] { key, value });
		}
	}

	/**
	 * Performs no checks and never throws.
	 */
	public void validate() throws IndexerDocumentValidationException {
		// Don't validate
	}
}
