package com.renrevia.retrieve.indexer;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.Document;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.retrieve.index.DocumentStructureModifier;
import com.renrevia.retrieve.index.DynamicDocumentStructure;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexMaintenance;
import com.renrevia.retrieve.index.IndexNamespace;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.newIndex.DynamicForwardIndex;
import com.renrevia.retrieve.newIndex.ForwardIndex;
import com.renrevia.retrieve.newIndex.IndexConstants;
import com.renrevia.retrieve.newIndex.TempReferenceFile;
import com.renrevia.util.i18n.Language;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewIndexerUtil implements ILogConstants, IIndexerConstants, ISentenceConstants {

	/**
	 * Threshold for the entry count above which the indexed data is stored. Read from the index parameters; the
	 * default value is 100000.
	 */
	private int storeThreshold = 100000;

	/**
	 * Number of entries written since the last store. Compared against storeThreshold to decide when to store.
	 */
	protected int entryCount = 0;

	/**
	 * Gap value set whenever a reference is indexed.
	 */
	private int referenceGap = 0;

	private String collectionName;

	private boolean shouldAddSubTitleSentences = true;

	protected IndexNamespace textTokenIndex;
	protected IndexNamespace textStemIndex;
	protected IndexNamespace textMetaIndex;
	protected IndexNamespace textSynIndex;
	protected IndexNamespace textLabelIndex;
	protected LanguageAnalysis llla;

	private IndexNamespace docTitleTokenIndex;
	private IndexNamespace docTitleStemIndex;
	private IndexNamespace docTitleSynIndex;
	private IndexNamespace docTitleLabelIndex;

	private IndexNamespace linkTokenIndex;
	private IndexNamespace linkStemIndex;
	private IndexNamespace linkSynIndex;
	private IndexNamespace linkLabelIndex;

	private IndexNamespace compSensesIndex;
	private IndexNamespace compStemsIndex;
	private IndexNamespace attributeIndex;
	private IndexNamespace blockIndex;

	/**
	 * Whether unknown words are tracked, read from the "index.track-unknowns" setting; false if not set.
	 */
	private boolean trackUnknowns = true;

	private int counter = 0;

	/**
	 * Total number of entries stored so far.
	 */
	private int entry = 0;

	protected int[][] rangeCache = new int[2048][];

	private IndexMaintenance maintenance;

	/**
	 * Used by the associated language analysis system; sentence annotations off of which we base indexing.
	 */
	private int stemAnnotationType;

	/**
	 * Used by the associated language analysis system; sentence annotations off of which we base indexing.
	 */
	private int conceptAnnotationType;

	/**
	 * Used by the associated language analysis system; sentence annotations off of which we base indexing.
	 */
	private int labelAnnotationType;

	/**
	 * Used by the associated language analysis system; sentence annotations off of which we base indexing.
	 */
	private int openClassAnnotationType;

	/**
	 * Forward index structure internals.
	 */
	private DynamicForwardIndex forwardIndex = null;
	private TempReferenceFile tempReferenceFile = null;
	boolean referenceNamespaceEnabled = false;

	/**
	 * Offset just after the document title.
	 */
	int firstSentenceOffset = 0;

	static {
		// This statement creates a string and discards it; it has no effect on indexing.
		new String("$Id: NewIndexerUtil.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	private NewIndexerUtil() throws DocumentProcessingException {
		try {
			Boolean temp = (Boolean) (Execution.context().config().get(new Key("index.track-unknowns")));
			if (temp == null) {
				trackUnknowns = false;
			} else {
				trackUnknowns = temp.booleanValue();
			}
			llla = Execution.context().languageanalysis();
		}
		catch (ConfigException cex) {
			Execution.context().log().event(0, "INDEXER_CONFIG_ERROR", cex);
			throw new DocumentProcessingException(cex);
		}
		catch (SentenceException se) {
			Execution.context().log().event(0, "INDEXER_CONFIG_ERROR", se);
			throw new DocumentProcessingException(se);
		}

	}

	public NewIndexerUtil(String baseDirectory, String collectionName, boolean fullRun, boolean distributed)
		throws DocumentProcessingException {
		// This call must come first, because the private constructor reads the unknown-word
		// setting and the language analysis handle.
		this();
		// Store off the collection name
		this.collectionName = collectionName;

		Boolean referenceEnabled = null;
		try {
			// Any failure while reading this setting is only logged. referenceEnabled then stays
			// null and the check below treats the namespace as disabled.
			referenceEnabled = (Boolean) (Execution.context().config().get(new Key("nlp.referenceNamespace")));
			if (referenceEnabled == null) {
				referenceEnabled = Boolean.FALSE;
			}
		}
		catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
		}
		if (Boolean.TRUE.equals(referenceEnabled)) {
			referenceNamespaceEnabled = true;
		}

		try {
			forwardIndex = new DynamicForwardIndex(baseDirectory, collectionName, "FullText", fullRun, true, distributed);
			if (referenceNamespaceEnabled) {
				// The reference file exists only when the namespace is enabled, and every use of
				// it is guarded by the same flag.
				tempReferenceFile = new TempReferenceFile(baseDirectory, collectionName, "FullText", true, fullRun);
			}

			// The configured threshold replaces the default of 100000.
			storeThreshold = Execution.context().index().getParams().getStoreThreshold();

			maintenance = new IndexMaintenance();

			// init() must run before any indexing, because it sets the annotation type ids that
			// indexCommon reads.
			init();

			// Write collection id to the forward index
			try {
				ContentStore contentStore = Execution.context().content();
				CollectionInfo ci = contentStore.getCollection(collectionName);
				int collectionId = ci.getId();
				forwardIndex.writeCollectionId(collectionId);
			}
			catch (Exception ex) {
				Execution.context().log().logStackTrace(ex);
			}
		}
		catch (ConfigException cex) {
			Execution.context().log().event(0, "INDEXER_CONFIG_ERROR", cex);
			throw new DocumentProcessingException(cex);
		}
		catch (IndexException fex) {
			Execution.context().log().event(0, "INDEXER_INDEX_ERROR", fex);
			throw new DocumentProcessingException(fex);
		}
		catch (SentenceException se) {
			Execution.context().log().event(0, "INDEXER_INDEX_ERROR", se);
			throw new DocumentProcessingException(se);
		}
	}

	/**
	 * Looks up the annotation types used for indexing.
	 */
	private void init() throws IndexException, ConfigException, SentenceException {
		shouldAddSubTitleSentences = true;
		llla = Execution.context().languageanalysis();
		Language lang = Execution.context().language();
		// This empty sentence is used only to look up the annotation type ids by name.
		Sentence sentence = llla.newSentence("", lang, "indexer");
		stemAnnotationType = sentence.type("STEM");
		conceptAnnotationType = sentence.type("SYNSET");
		labelAnnotationType = sentence.type("LABEL");
		openClassAnnotationType = sentence.type("OPEN_CLASS_SYNSET");
	}

	public void store() throws IndexException {
		// The pending count is added to the running total before it is reset, so entry keeps the
		// cumulative number.
		entry += entryCount;
		entryCount = 0;
	}

	/**
	 * Method to write the forward files down and close them out
	 */
	public void fullStore(boolean distributed) throws IndexException {
		forwardIndex.runDown();
		if (referenceNamespaceEnabled) {
			tempReferenceFile.runDown();
		}
		// The pending count is cleared here without being added to entry.
		entryCount = 0;
	}

	/**
	 * Stores the indexed data if the entry count exceeds the store threshold.
	 */
	public void storeIfNeeded() throws IndexException {
		// The comparison is strict: with the default threshold of 100000, a store happens only
		// once the count reaches 100001.
		if (entryCount > storeThreshold) {
			Execution.context().log().event(
				2,
				"INDEXER_COMMIT_THRESHOLD",
				new Object[]{collectionName, new Integer(storeThreshold), new Integer(entryCount)});
			// The error event is logged only when the count exceeds the threshold by more than
			// 50000, for example 150001 against the default of 100000.
			if (entryCount > storeThreshold + 50000) {
				Execution.context().log().event(
					0,
					"INDEXER_THRESHOLD_EXCEEDED",
					new Object[]{collectionName, new Integer(storeThreshold), new Integer(entryCount)});
			}
			store();
		}
	}

	/**
	 * Adds the embedding value/table information to the forward index.
	 *
	 * @param doc Document information, not used; can be null.
	 * @param docid The docId tied to the data being added; not used.
	 * @param start Start value of the embedded table.
	 * @param end End value of the embedded table.
	 * @param data The embedded data.
	 */
	public void addEmbeddedContent(Document doc, int docid, int start, int end, Map data) throws Exception {
		forwardIndex.writeEmbedded(start, end, data);
	}

	/**
	 * Writes the link text as a reference when the reference namespace is enabled.
	 *
	 * @param documentId The doc id associated to the reference info.
	 * @param language The language, along with the document id, is used to distinguish info for different languages.
	 * @param linkText The text of the reference.
	 * @param startOffset The starting offset of the linkText in the parsed content.
	 * @param endOffset The ending offset of the linkText in the parsed content.
	 * @param modifiedIndexing Used to indicate if this is for indexing when new, or when reindexing.
	 */
	public void indexReference(
		int documentId,
		Language language,
		String linkText,
		int startOffset,
		int endOffset,
		boolean modifiedIndexing)
		throws Exception {

		if (referenceNamespaceEnabled) {
			// Only the start offset is recorded; endOffset and modifiedIndexing are not used.
			tempReferenceFile.writeReference(documentId, language, linkText, startOffset);
		}

		int count = 1;
		// The gap is always 26, since count is fixed at 1.
		referenceGap = 25 + count;

	}

	/**
	 * Writes the meta info of a document to the forward index.
	 *
	 * @param documentId The doc id associated to the meta info.
	 * @param language The language, along with the document id, is used to distinguish info for different languages.
	 * @param text A string loaded with the corresponding meta info.
	 * @param documentBegin The starting offset of the document content.
	 * @param documentEnd The ending offset of the document content.
	 * @param modifiedIndexing Used to indicate if this is for indexing when new, or when reindexing.
	 * @param offset The current offset.
	 * @param key The meta key.
	 * @return The offset advanced by the number of tokens in the meta text.
	 */
	public int indexMeta(
		int documentId,
		Language language,
		String text,
		int documentBegin,
		int documentEnd,
		boolean modifiedIndexing,
		int offset,
		String key)
		throws Exception {

		// Record the meta text as a reference
		indexReference(documentId, language, text, documentBegin, documentEnd, modifiedIndexing);

		Sentence sentence = llla.newSentence(text, language, "indexer");

		// Write the raw meta-info to the forward index
		StringBuffer sb = new StringBuffer();
		// The original tokens are joined with their separators, so the stored meta text keeps its
		// spacing.
		for (int tokenNum = 0; tokenNum < sentence.size(); tokenNum++) {

			String token = sentence.original(tokenNum);
			String sep = sentence.separator(tokenNum);
			if (sep != null) {
				token = token + sep;
			}

			sb.append(token);
		}
		forwardIndex.writeMetaInfo(documentId, key, sb.toString());

		// The offset advances by the token count even though no token or block data is written for
		// meta text.
		return offset + sentence.size();

	}

	/**
	 * Goes through the list of documents, and writes the corresponding documentIds to the deleted list, for the
	 * specified collection.
	 *
	 * @param deletedContent
	 * @param baseDirectory
	 * @param collectionName
	 */
	public void processDeletedDocuments(Collection deletedContent, String baseDirectory, String collectionName)
		throws Exception {

		// Create event
		EventInstance event = IndexerLogEvents.startIndexerProcessDeleted(collectionName);

		// Create the data output stream that we use to write down the deleted document information.
		DataOutputStream dosDel = null;
		try {
			String fileName = IndexConstants.deletedDocumentListFileName(baseDirectory, collectionName);
			// The deleted list file is created anew on each call, through an 8192-byte buffer.
			dosDel = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
		}
		catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
			IndexerLogEvents.recordIndexerProcessDeletedFailed(collectionName, ex);
		}

		// Go through all the deleted documents and write their docId to the deleted list.
		try {
			// If the stream could not be opened, the first document fails here and the failure is
			// logged by the catch below. An empty collection writes nothing.
			Iterator itDocs = deletedContent.iterator();
			while (itDocs.hasNext()) {
				Document doc = (Document) (itDocs.next());
				dosDel.writeInt(doc.getDocId());
			}
		}
		catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
			IndexerLogEvents.recordIndexerProcessDeletedFailed(collectionName, ex);
		}

		// Flush out written info and close file.
		try {
			// The stream is closed only if it was opened. The event below is ended in every case,
			// because all failures are caught.
			if (dosDel != null) {
				dosDel.flush();
				dosDel.close();
			}
		}
		catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
			IndexerLogEvents.recordIndexerProcessDeletedFailed(collectionName, ex);
		}

		IndexerLogEvents.endEvent(event);
	}

	public void beginDocument(int documentId) throws Exception {
		forwardIndex.startDoc(documentId);
	}

	public void endDocument(
		int documentId,
		Language language,
		int endOffset,
		Document doc,
		SectionManager sectionManager,
		LinkInfoManager.AnchorManager anchorManager)
		throws Exception {

		// Nothing to write for this document
		if (endOffset == -1) {
			return;
		}

		// Write down doc encoding information, size, and URL.
		forwardIndex.writeDocEncoding(
			documentId,
			doc.getCSType().getId(),
			doc.getDocType().getId(),
			language.getId(),
			doc.getEncoding().getId());

		// Write the timestamp
		forwardIndex.writeTimestamp(documentId, doc.getLastModificationTime());

		// Write the size and offset count of this document
		forwardIndex.writeExtraDocData(
			documentId,
			doc.getDocSizeK(),
			endOffset + 1,
			doc.getFetchURL(),
			doc.getDisplayURL());

		// These three entries count toward the store threshold.
		entryCount += 3;

		// Write down the document structure.
		DynamicDocumentStructure ds = new DynamicDocumentStructure(documentId, endOffset);
		DocumentStructureModifier dsmod = ds.modifier();

		// Save the entire document as a segment
		forwardIndex.writeBlock("DOCUMENTS", 0, endOffset);
		// DOCUMENTS_BEGIN and DOCUMENTS_END are written with end before begin (0..-1 and
		// endOffset+1..endOffset), so they mark the points just before and just after the
		// document.
		forwardIndex.writeBlock("DOCUMENTS_BEGIN", 0, -1);
		forwardIndex.writeBlock("DOCUMENTS_END", endOffset + 1, endOffset);

		List sections = new ArrayList();
		sections.add(sectionManager.getDocumentSection());

		// The document section is the root: it has no parent, so the parent scope id is -1.
		saveSectionInfo(documentId, -1, sections, dsmod, -1);

		// Write down the facet section information.
		Iterator it = sectionManager.facetSectionManagers.values().iterator();
		while (it.hasNext()) {
			FacetSectionManager fsm = (FacetSectionManager) (it.next());
			saveFacets(fsm, sectionManager.documentSection.endOffset);
		}
		if (sectionManager.grantSectionManager != null) {
			saveGrantFacets(
				sectionManager.grantSectionManager,
				sectionManager.documentSection.endOffset,
				doc.getCollectionConfig().isForcedPublic());
		}

		// Parents are calculated only after all scope entries have been added, and before the
		// structure is written.
		ds.calculateParents();

		// Write down the document structure
		forwardIndex.writeDocStruct(ds);

		// Write the document url plus all anchor url positions
		saveURLInfo(documentId, anchorManager);

		// Write the supertitle info
		saveDocSupertitles(documentId, language, doc.getSupertitles(), endOffset);

		// Close the document in the forward index.
		forwardIndex.endDoc();
		Execution.context().log().event(2, "INDEXER_INDEX_COMMIT", collectionName);
		// The threshold is checked once per document, after endDoc().
		storeIfNeeded();

	}

	public void saveDocSupertitles(int documentId, Language language, Set supertitles, int endOffset) throws Exception {

		Iterator itSupertitles = supertitles.iterator();
		while (itSupertitles.hasNext()) {
			String supertitle = (String) (itSupertitles.next());

			if (referenceNamespaceEnabled) {
				tempReferenceFile.writeReference(documentId, language, supertitle, -1);
			}
			// One REFERENCE_SECTION block spanning the whole document is written for each
			// supertitle.
			forwardIndex.writeBlock("REFERENCE_SECTION", 0, endOffset);
		}

	}

	/**
	 * This goes recursively through the sections and their children, writing their blocks and scopes.
	 *
	 * @param sections
	 * @param dsmod
	 * @param parentScopeId
	 * @throws Exception
	 */
	private void saveSectionInfo(
		int documentId,
		int parentBeginOffset,
		List sections,
		DocumentStructureModifier dsmod,
		int parentScopeId)
		throws Exception {
		int currentScopeId = -1;
		for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
			SectionManager.SectionInfo section = (SectionManager.SectionInfo) (sections.get(sectionIndex));

			forwardIndex.writeBlock("SUBSECTION", section.getRangeBegin(), section.getRangeEnd());
			// Each section's scope is parented to the scope passed in by the caller.
			currentScopeId =
				dsmod.addEntry(
					section.getRangeBegin(),
					section.getRangeEnd(),
					section.getScopeType(),
					section.hasTitle(),
					parentScopeId);
			section.setScopeId(currentScopeId);
			int sectionScopeId = currentScopeId;

			// Write down the blocks for sentences
			List sentences = section.getSentences();
			for (int sentenceIndex = 0; sentenceIndex < sentences.size(); sentenceIndex++) {
				SectionManager.SentenceInfo sentence =
					(SectionManager.SentenceInfo) (sentences.get(sentenceIndex));

				if (sentence.isTitleText()) {
					forwardIndex.writeBlock("SUBTITLE", sentence.getBeginOffset(), sentence.getEndOffset());
				}

				// Write down the individual sentences as a scope
				if (shouldAddSubTitleSentences) {
					// Sentence scopes get the same parent as their section, not the section
					// itself.
					currentScopeId =
						dsmod.addEntry(
							sentence.getBeginOffset(),
							sentence.getEndOffset(),
							ScopeType.SENTENCE,
							sentence.isTitleText(),
							parentScopeId);
					sentence.setScopeId(currentScopeId);
				}
			}

			// The children are copied into a new list before the recursion.
			List children = new ArrayList(section.getChildren());

			if (children.size() > 0) {

				// The children's parent is the scope of this section.
				saveSectionInfo(
					documentId,
					section.getRangeBegin(),
					children,
					dsmod,
					sectionScopeId);
			}
		}

	}

	/**
	 * Writes down the url associated with this document and for any anchor texts.
	 *
	 * @param anchorManager
	 * @throws Exception
	 */
	private void saveURLInfo(int documentId, LinkInfoManager.AnchorManager anchorManager)
		throws Exception {

		LinkInfoManager.AnchorManager.URLInfo document = anchorManager.getTopURL();

		List anchors = anchorManager.getAnchors();
		if (anchors != null && anchors.size() > 0) {

			for (int i = 0; i < anchors.size(); i++) {

				LinkInfoManager.AnchorManager.URLInfo anchor = (LinkInfoManager.AnchorManager.URLInfo) (anchors.get(i));

				// Gap before the first anchor?
				if (i == 0 && anchor.getRangeBegin() > 0) {
					forwardIndex.writeURL(document.getURL(), document.getRangeBegin(), anchor.getRangeBegin() - 1);
				}

				// Skip anchors that extend beyond the document range
				if (anchor.getRangeBegin() > document.getRangeEnd() ||
					anchor.getRangeEnd() > document.getRangeEnd()) {
					continue;
				}

				String anchorString = "";
				// An anchor with an empty URL is written under the plain document URL, with no "#"
				// suffix.
				if (anchor.getURL().length() > 0) {
					anchorString = "#" + anchor.getURL();
				}

				forwardIndex.writeURL(
					document.getURL() + anchorString,
					anchor.getRangeBegin(),
					anchor.getRangeEnd());

			}
		}
		else {
			// With no anchors, the document URL is written for the whole document range.
			forwardIndex.writeURL(document.getURL(), document.getRangeBegin(), document.getRangeEnd());
		}

	}

	/**
	 * Saves the grant section information to the forward index.
	 *
	 * @param grantSectionManager
	 * @throws Exception
	 */
	private void saveGrantFacets(GrantSectionManager grantSectionManager, int maxOffest, boolean forcedPublic)
		throws Exception {
		grantSectionManager.save(forwardIndex, maxOffest, forcedPublic);
	}

	/**
	 * Saves the facet section information to the forward index.
	 *
	 * @param facetSectionManager
	 * @throws Exception
	 */
	private void saveFacets(FacetSectionManager facetSectionManager, int maxOffset)
		throws Exception {
		facetSectionManager.save(forwardIndex, maxOffset, false);
	}

	/**
	 * Indexes the title of a document.
	 *
	 * @param documentId The doc id associated to the title info.
	 * @param language The language, along with the document id, is used to distinguish info for different languages.
	 * @param startOffset The starting offset in the parsed content, for the title info.
	 * @param text A string loaded with the corresponding title text.
	 * @param createExcerpts Specifies if an excerpt is to be created from this content.
	 * @param modifiedIndexing Used to indicate if this is for indexing when new, or when reindexing.
	 */
	public int indexDocTitle(
		int documentId,
		Language language,
		int startOffset,
		String text,
		boolean createExcerpts,
		boolean modifiedIndexing)
		throws Exception {

		int newOffset =
			indexCommon(
				documentId,
				language,
				startOffset,
				text,
				docTitleTokenIndex,
				docTitleStemIndex,
				docTitleSynIndex,
				docTitleLabelIndex,
				createExcerpts,
				modifiedIndexing,
				false);

		// The title block always starts at offset 0, so the title is expected to be the first text
		// indexed for the document.
		forwardIndex.writeBlock("TITLES", 0, newOffset - 1); // Write just the title

		// Later text of this document starts right after the title.
		firstSentenceOffset = newOffset;

		return newOffset;
	}

	/**
	 * Method that indexes sentences.
	 *
	 * @param startOffset The start offset for this sentence.
	 * @param text Sentence text.
	 * @return newOffset End offset for this sentence + 1 word.
	 */

	public int indexText(
		int documentId,
		Language language,
		int startOffset,
		String text,
		String auxInfo,
		boolean createExcerpts,
		boolean modifiedIndexing,
		boolean excerptOnly)
		throws Exception {

		int newOffset =
			indexCommon(
				documentId,
				language,
				startOffset,
				text,
				textTokenIndex,
				textStemIndex,
				textSynIndex,
				textLabelIndex,
				createExcerpts,
				modifiedIndexing,
				excerptOnly);
		// A block is written only when at least one token was added. Empty or dropped text leaves
		// the offset unchanged and writes no block.
		if (newOffset > startOffset) {
			forwardIndex.writeBlock("SENTENCE", startOffset, newOffset - 1);

			// Write the aux info, if it exists
			if (auxInfo.compareTo("") != 0) {
				forwardIndex.writeAuxInfo(auxInfo, startOffset, newOffset - 1);
			}

		}
		return newOffset;
	}

	/**
	 * This method handles indexing of titles and text for a document.
	 *
	 * @param documentId The doc id associated to the info.
	 * @param language The language, along with the document id, is used to distinguish info for different languages.
	 * @param startOffset The starting offset in the parsed content, for the text info.
	 * @param text A string loaded with the corresponding text data.
	 * @param tokenIndex Token namespace.
	 * @param stemIndex Stem namespace.
	 * @param synIndex Concept namespace.
	 * @param labelIndex Label namespace.
	 * @param createExcerpts Specifies if an excerpt is to be created from this content.
	 * @param modifiedIndexing Used to indicate if this is for indexing when new, or when reindexing.
	 *
	 * @return newOffset End offset for this sentence + 1 word.
	 */
	private int indexCommon(
		int documentId,
		Language language,
		int startOffset,
		String text,
		IndexNamespace tokenIndex,
		IndexNamespace stemIndex,
		IndexNamespace synIndex,
		IndexNamespace labelIndex,
		boolean createExcerpts,
		boolean modifiedIndexing,
		boolean excerptsOnly)
		throws Exception {

		Sentence sentence;
		try {

			// Replace non-breaking and ideographic spaces with plain spaces
			text = text.replace((char) 160, ' ');
			text = text.replace((char) 12288, ' ');

			text = text.trim();

			// Text that is empty after trimming adds no tokens and returns startOffset unchanged.
			// Because of this, indexText writes no SENTENCE block for it.
			if (text.length() == 0) {
				return startOffset;
			}

			sentence = llla.newSentence(text, language.getName(), "indexer");
		}
		catch (SentenceException sentex) {
			Execution.context().log().event(0, "INDEXER_LOWLEVEL_LANG_ERROR", "indexing", text, sentex);
			throw sentex;
		}

		return indexCommon(
			language,
			documentId,
			startOffset,
			sentence,
			tokenIndex,
			stemIndex,
			synIndex,
			labelIndex,
			createExcerpts,
			modifiedIndexing,
			excerptsOnly);
	}

	private int indexCommon(
		Language language,
		int documentId,
		int startOffset,
		Sentence sentence,
		IndexNamespace tokenIndex,
		IndexNamespace stemIndex,
		IndexNamespace synIndex,
		IndexNamespace labelIndex,
		boolean createExcerpts,
		boolean modifiedIndexing,
		boolean excerptsOnly)
		throws Exception {

		int sentenceLength = sentence.size();

		// Drop a sentence made of a SINGLE token of at most 2 characters that
		// contains no letter or digit.
		if (sentenceLength == 1) {
			String originalToken = sentence.original(0);

			if (originalToken.length() <= 2) {
				// Make sure at least one letter or number is included
				boolean canContinue = false;
				for (int i = 0; i < originalToken.length(); i++) {
					if (Character.isLetterOrDigit(originalToken.charAt(i))) {
						canContinue = true;
						break;
					}
				}
				if (!(canContinue)) {
					return startOffset;
				}
			}

		}

		// Write the token data to the forward index
		for (int tokenNum = 0; tokenNum < sentence.size(); tokenNum++) {
			String originalToken = sentence.original(tokenNum);
			String sep = sentence.separator(tokenNum);

			List annotations = sentence.get(labelAnnotationType, tokenNum);

			int encodedLabel = 0;
			if (annotations != null) {
				int annotationsSize = annotations.size();
				for (int i = 0; i < annotationsSize; i++) {
					Annotation annotation = (Annotation) (annotations.get(i));
					// The first label that encodes to a positive value is used; if none does, the
					// token is written with label 0.
					encodedLabel = ForwardIndex.encodeLabel((String) (annotation.value));
					if (encodedLabel > 0) {
						break;
					}
				}
			}

			// Token positions are consecutive from startOffset. The token at index 3 of a sentence
			// starting at 10 is written at offset 13.
			forwardIndex.writeToken(originalToken, encodedLabel, sep, 0, startOffset + tokenNum, excerptsOnly);
		}

		// Write the stem data to the forward index
		int annotationType;
		List annotations;

		if (!excerptsOnly) {

			annotationType = stemAnnotationType;
			annotations = sentence.get(annotationType);
			if (annotations != null) {
				int annotationsSize = annotations.size();
				for (int i = 0; i < annotationsSize; i++) {
					Annotation annotation = (Annotation) (annotations.get(i));
					// Stems are lower-cased and placed at the offset of the annotation's first
					// token only.
					forwardIndex.writeStem(
						((String) (annotation.value)).toLowerCase(),
						0,
						startOffset + annotation.tokens[0]);
				}

			}

		}

		// Write synset concept data (phrases and open classes) to the forward index
		if (!excerptsOnly) {

			annotationType = conceptAnnotationType;
			annotations = sentence.get(annotationType);

			if (annotations != null) {
				int annotationsSize = annotations.size();

				for (int i = 0; i < annotationsSize; i++) {
					Annotation annotation = (Annotation) (annotations.get(i));
					String synsetName = ((OntologyEntity) (annotation.value)).getName();
					// Concepts span from the annotation's first token to its last. An annotation
					// on tokens 2..4 with startOffset 10 covers offsets 12..14.
					forwardIndex.writeConcept(
						synsetName,
						0,
						startOffset + annotation.tokens[0],
						startOffset + annotation.tokens[annotation.tokens.length - 1]);
				}
			}

			// Write open class data to the forward index
			annotationType = sentence.type("OPEN_CLASS_SYNSET");
			annotations = sentence.get(annotationType);
			if (annotations != null) {
				int annotationsSize = annotations.size();

				for (int i = 0; i < annotationsSize; i++) {
					Annotation annotation = (Annotation) (annotations.get(i));
					forwardIndex.writeConcept(
						((OntologyEntity) (annotation.value)).getName(),
						0,
						startOffset + annotation.tokens[0],
						startOffset + annotation.tokens[annotation.tokens.length - 1]);

				}
			}

		}

		// The returned offset is one past the last token. startOffset 10 with 4 tokens returns 14,
		// and the callers then write blocks up to 13. When excerptsOnly is set, only token data is
		// written above, but the offset still advances.
		return startOffset + sentenceLength;

	}

	public int getNewTokenCount() {
		return forwardIndex.getNewTokenCount();
	}

	public int getTokenCount() {
		return forwardIndex.getTokenCount();
	}

}
