package com.renrevia.retrieve.indexer;

import com.renrevia.navigate.Facet;
import com.renrevia.retrieve.index.ScopeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manages sections during the document indexing process.
 */
class SectionManager {
	static {
		new String("$Id: SectionManager.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	// Counter for debug image processing for each new SectionInfo and
	// SentenceInfo object instantiation:
	public static int idGenerator = 0;

	public static final int NOT_A_TITLE = -1;
	public static final int DOCUMENT_TITLE = 1;
	public static final int SECTION_TITLE = 2;

	public static final int PREP_TYPE_DOCUMENT = 0;
	public static final int PREP_TYPE_SECTION = 1;
	public static final int PREP_TYPE_PARAGRAPH = 2;
	public static final int PREP_TYPE_SENTENCE = 3;
	public static final int PREP_TYPE_FACET = 4;

	/**
	 * Returns "" for any value outside the five PREP_TYPE constants.
	 */
	public String decodePrepType(int prepType) {
		switch (prepType) {
			case PREP_TYPE_DOCUMENT:
				return "Document";
			case PREP_TYPE_SECTION:
				return "Section";
			case PREP_TYPE_PARAGRAPH:
				return "Paragraph";
			case PREP_TYPE_SENTENCE:
				return "Sentence";
			case PREP_TYPE_FACET:
				return "Facet";
		}
		return "";
	}

	// SectionManager() CONSTRUCTOR: ---------------------
	public SectionManager() {
		this.documentSection = null;
		this.currentSection = null;
		this.facetSectionManagers = new TreeMap();
		this.grantSectionManager = new GrantSectionManager();
	}

	// getDocumentSection(): -----------------------
	// Return pointer to the root "document" section
	public SectionInfo getDocumentSection() {
		return this.documentSection;
	}

	// Support functions for object imaging: -------------
	public String debug() {
		StringBuffer out = new StringBuffer();
		if (this.documentSection != null) {
			out.append(this.documentSection.debug());
		}
		return out.toString();
	}

	// beginSection(): -------------------------------
	// Create and begin tracking a new section
	public void beginSection(int beginOffset, int prepType) throws Exception {
		// current section not initialized?
		if (this.currentSection == null) {
			this.currentSection = new SectionInfo();
			this.currentSection.setRangeBegin(beginOffset);
			this.currentSection.setType(prepType);
			// Reached only when currentSection has been walked back up to null after the root
			// ended, which would make a second root.
			if (this.documentSection != null) {
				throw new Exception("DOCUMENT SECTION PREVIOUSLY SET");
			}
			this.documentSection = this.currentSection; // initialized the
			// document section.
		} else {
			SectionInfo parent = null;
			// need to create a new child section:
			if (this.currentSection.isClosed()) {
				parent = this.currentSection.getParent();
				// Only the root has no parent, and endSection moves currentSection up to the
				// parent, so a closed section held here always has a parent.
				if (parent == null) {
					throw new RuntimeException("Unreachable code");
				}
				this.currentSection = parent.startSection(parent, beginOffset, prepType);
			} else {
				this.currentSection = this.currentSection.startSection(this.currentSection, beginOffset, prepType);
			}
		}
	}

	// addFacet(): ----------------------------
	// add facet to list of pending open facets for current section:
	public void addFacet(String facetName) throws Exception {
		SectionInfo sinfo = null;

		if (this.currentSection.isParagraph()) {
			this.currentSection.setType(PREP_TYPE_SECTION);
		}
		sinfo = new SectionInfo();
		sinfo.setType(PREP_TYPE_FACET);
		sinfo.setFacetName(facetName);
		// -1 marks the range as not yet known until the section closes.
		sinfo.beginOffset = -1; // mark the open offset for this facet
								// included in this section
		sinfo.endOffset = -1;
		this.currentSection.addFacet(sinfo);
	}

	/**
	 * All grant names of a section go into one GrantSection, created on first use with range
	 * -1..-1 and filled in by endSection. The same object is passed to the grant manager on every
	 * call, so a section with two grant names hands it over twice.
	 */
	public void addGrantFacet(String grantName) throws Exception {
		GrantSection gs;
		if (this.currentSection.grantSection == null) {
			this.currentSection.grantSection = new GrantSection(-1, -1);
		}
		if (this.currentSection.isParagraph()) {
			this.currentSection.setType(PREP_TYPE_SECTION);
		}
		gs = this.currentSection.grantSection;
		gs.addFacet(grantName);
		this.grantSectionManager.addGrantSection(gs);
	}

	// End Section: -------------------------
	// Conclude processing of the current section in the section hierarchy
	public void endSection(int endOffset) throws Exception {
		this.currentSection.setRangeEnd(endOffset);
		SectionManager.SectionInfo sinfo = null;
		String[] facetPathNames = null;
		String facetName = null;
		FacetSectionManager facetSectionManager = null;

		// Iterate over the active facets for this section - store records in
		// facetsectionmgr
		for (int i = 0; i < this.currentSection.aFacets.size(); i++) {
			sinfo = (SectionManager.SectionInfo) this.currentSection.aFacets.get(i);
			sinfo.beginOffset = this.currentSection.beginOffset; // assign the
			// full range of
			// this
			// section to
			// the facet's range
			sinfo.endOffset = this.currentSection.endOffset;
			// Records are grouped by the first element of the parsed facet path, so all facets
			// under one top-level name share a manager; the full name is still stored with each
			// range.
			facetPathNames = Facet.parseName(sinfo.getFacetName());
			facetName = facetPathNames[0];

			// Fetch associated facet section manager, creating one if this is
			// the first occurrence:
			facetSectionManager = (FacetSectionManager) this.facetSectionManagers.get(facetName);
			if (facetSectionManager == null) {
				facetSectionManager = new FacetSectionManager(facetName);
				this.facetSectionManagers.put(facetName, facetSectionManager);
			}
			facetSectionManager.addFacet(sinfo.beginOffset, sinfo.endOffset, sinfo.getFacetName());
		}

		// Check for active grant facet for this section:
		if (this.currentSection.grantSection != null) {
			this.currentSection.grantSection.beginOffset = this.currentSection.beginOffset;
			this.currentSection.grantSection.endOffset = this.currentSection.endOffset;
		}

		// Check for case where current section is actually a "paragraph" with
		// single sentence:
		// if so, merge single sentence paragraph to immediately preceding
		// section:
		if (this.currentSection.sentenceCount() == 1 && this.currentSection.isParagraph()) {
			SectionInfo prevSection;
			prevSection = this.currentSection.getPreviousSection();
			// getPreviousSection returns null when the previous sibling has children; the
			// paragraph is then kept as is.
			if (prevSection != null) {
				// Move sentence:
				prevSection.addSentenceDetail(this.currentSection.getSentence(0));
				// Discard paragraph:
				this.currentSection.getParent().removeLastSection();
			}
		} else if (this.currentSection.getRangeEnd() <= this.currentSection.getRangeBegin() && this.currentSection.sentenceCount() == 0 && this.currentSection.childCount() == 0) {
			// HANDLE NO TEXT:
			// NO TEXT at all within the section: discard the subsection:
			// Can ignore the scenario where this is the root section: (only a
			// document title or <HR> element)
			if (this.currentSection.getParent() != null) {
				int childCount = this.currentSection.getParent().childCount();
				this.currentSection.getParent().removeChild(childCount - 1);
			}
		} else if (this.currentSection.childCount() > 0 && this.currentSection.getParent() != null) {
			// handle scenario where a complicated or nested html construction
			// such as a table gets started as a new section entry due to its
			// formatting attributes: e.g:
			// <table> <td> <br> <br> <br> SECTION TEXT </td> </table>
			// want to collapse the various paragraph sections into the outer
			// section - need to preserve the surrounding
			// tags in the HTML.
			SectionInfo firstChild = null;
			firstChild = this.currentSection.getChildSection(0);
			// Only collapses when the first child starts at the same offset as this section, i.e.
			// the child was opened by the same markup as its container.
			if (this.currentSection.getRangeBegin() == firstChild.getRangeBegin()) {
				// Remove the child section definition:
				firstChild = this.currentSection.getParent().removeLastSection();
				if (firstChild.childCount() > 0) {
					// Add any sub-children under this parent:
					for (int i = 0; i < firstChild.childCount(); i++) {
						SectionInfo grandChildSection = firstChild.getChildSection(i);
						grandChildSection.setParent(this.currentSection.getParent());
						this.currentSection.getParent().addChild(grandChildSection);
					}
				}
			}
		}

		// Move up the section hierarchy:
		this.currentSection = this.currentSection.getParent();
	}

	// setTitleSection(): -----------------------------
	// Indicate that the current section has a title (complete when <title></>)
	// or (<H1><H2>, or <TH>
	public int setTitleSection(int beginOffset, int endOffset) throws Exception {
		return this.currentSection.setTitle(beginOffset, endOffset);
	}

	// addSentence(): -------------------------------
	// Add a sentence to the current section
	public void addSentence(int beginOffset, int endOffset, boolean isTitleText, boolean isDocTitle, String text) {
		// Set by setTitle when a first-level section at offset 0 became the document title; only
		// the next sentence goes to the parent (the root), after which the flag is cleared.
		if (this.specialDocTitleProcessing) {
			this.specialDocTitleProcessing = false;
			this.currentSection.getParent().addSentenceDetail(beginOffset, endOffset, isTitleText, isDocTitle, text);
		} else {
			this.currentSection.addSentenceDetail(beginOffset, endOffset, isTitleText, isDocTitle, text);
		}
	}

	public boolean isDocumentSection() {
		return this.currentSection.isDocument();
	}

	// SectionInfo: Class to track the hierarchy of scoping sections: -----------

	/*******************************************************************************************/
	/**
	 * Inner class for managing the hierarchical structure of nested
	 * document sections. Sections may be delimated by document metadata
	 * (document title), html tags (<h1>,<h2>...), document layout (linebreaks,
	 * paragraph ends), or facet/metadata tags.
	 *
	 */
	class SectionInfo {
		/**
		 * id comes from the shared idGenerator and appears only in debug output.
		 */
		int id;
		SectionInfo parent;
		String facet;
		ArrayList aChildren;
		/**
		 * Holds only facet-type SectionInfo entries; addFacet ignores anything else.
		 */
		ArrayList aFacets; // list of facets that need to be applied to the
							// following sections/text:
		ArrayList aSentences;
		boolean closed;
		boolean hasTitle;
		boolean isDocTitle;

		int type;
		int beginOffset;
		int endOffset;
		/**
		 * Range begin of the nearest ancestor that has a title, or -1.
		 */
		int parentTitleOffset;
		/**
		 * -1 until a scope id is assigned during scope indexing.
		 */
		int scopeId;
		GrantSection grantSection;

		// SectionInfo() CONSTRUCTOR: ----------------------------
		// Create a new SectionInfo record and set its id in the hierarchy
		public SectionInfo() {
			this.id = SectionManager.idGenerator++;
			this.parent = null;
			this.aChildren = new ArrayList();
			this.aFacets = new ArrayList();
			this.aSentences = new ArrayList();
			this.closed = false;
			this.hasTitle = false;
			this.isDocTitle = false;
			this.beginOffset = -1;
			this.endOffset = -1;
			this.parentTitleOffset = -1;
			// New sections default to PREP_TYPE_SECTION; callers override with setType.
			this.type = SectionManager.PREP_TYPE_SECTION;
			this.scopeId = -1;
			this.grantSection = null;
		}

		// debug SUPPORT FUNCTIONS
		// ----------------------------------------------------
		public String debug() {
			StringBuffer out = new StringBuffer();
			SentenceInfo sinfo = null;
			SectionInfo section = null;
			SectionInfo tempSection = this.getParent();
			StringBuffer spacer = new StringBuffer();
			// One tab per ancestor, so nested sections print indented under their parents.
			while (tempSection != null) {
				tempSection = tempSection.getParent();
				spacer.append("\t");
			}
			out.append(spacer.toString()).append("(" + this.id + ") " + decodePrepType(this.type) + " Info  start=" + this.beginOffset + " end=" + this.endOffset + " title=" + this.hasTitle
					+ " parenttitleoffset=" + this.parentTitleOffset + " closed=" + this.closed + " scopeid=" + this.scopeId + "\n");
			for (int i = 0; i < this.aSentences.size(); i++) {
				sinfo = (SentenceInfo) this.aSentences.get(i);
				out.append(spacer.toString()).append("\t").append(sinfo.debug());
			}
			for (int j = 0; j < this.aChildren.size(); j++) {
				section = (SectionInfo) this.aChildren.get(j);
				out.append(section.debug());
			}
			return out.toString();
		}

		// Scope id support functions -----------------
		// SectionInfo entries correspond to scope ids which are assigned within
		// the session scope count

		public int getScopeId() {
			return this.scopeId;
		}

		public void setScopeId(int scopeId) {
			this.scopeId = scopeId;
		}

		// startSection(): -----------------------
		// Add entry for new subordinate section of an opening section
		public SectionInfo startSection(SectionInfo parent, int beginOffset, int prepType) {
			SectionInfo newSection = new SectionInfo();
			newSection.setType(prepType);
			newSection.setParent(parent);
			newSection.setRangeBegin(beginOffset);
			parent.addChild(newSection);
			return newSection;
		}

		// Section manipulation methods -------------------
		public int childCount() {
			return this.aChildren.size();
		}

		public SectionInfo removeChild(int childIndex) {
			if (childIndex < 0 || childIndex >= this.aChildren.size()) {
				return null;
			}
			return (SectionInfo) this.aChildren.remove(childIndex);
		}

		public SectionInfo getChildSection(int childIndex) {
			if (childIndex < 0 || childIndex >= this.aChildren.size()) {
				return null;
			}
			return (SectionInfo) this.aChildren.get(childIndex);
		}

		public SentenceInfo getSentence(int sentenceIndex) {
			if (sentenceIndex < 0 || sentenceIndex >= this.aSentences.size()) {
				return null;
			}
			return (SentenceInfo) this.aSentences.get(sentenceIndex);
		}

		/**
		 * Returns the sibling just before this section, assuming this section is the parent's last
		 * child. A sibling with children yields null; an only child yields its parent; the root
		 * yields null.
		 */
		public SectionInfo getPreviousSection() {
			SectionInfo prevSection = null;
			List sections = null;
			if (this.parent != null) {
				sections = this.parent.getChildren();
				if (sections.size() > 1) {
					prevSection = (SectionInfo) sections.get(sections.size() - 2);
					if (prevSection.childCount() > 0) {
						prevSection = null; // cant use this section, has childs
					}

				} else if (sections.size() == 1) {
					prevSection = this.parent;
				}
			}
			return prevSection;
		}

		public SectionInfo removeLastSection() {
			if (this.aChildren.size() > 0) {
				return (SectionInfo) this.aChildren.remove(this.aChildren.size() - 1);
			} else {
				return null;
			}
		}

		public int sentenceCount() {
			return this.aSentences.size();
		}

		public void addChild(int childIndex, SectionInfo child) {
			this.aChildren.add(childIndex, child);
		}

		public void addChild(SectionInfo child) {
			this.aChildren.add(child);
		}

		/**
		 * Non-facet sections are silently dropped, so the type must be set to PREP_TYPE_FACET
		 * before adding.
		 */
		public void addFacet(SectionInfo facet) {
			if (!facet.isFacet()) {
				return;
			}
			this.aFacets.add(facet);
		}

		public void setDocTitle(boolean isDocTitle) {
			this.hasTitle = true;
			this.isDocTitle = isDocTitle;
		}

		public boolean isDocTitle() {
			return this.isDocTitle;
		}

		public boolean hasTitle() {
			return this.hasTitle;
		}

		public void setType(int prepType) {
			this.type = prepType;
		}

		/**
		 * The name is kept only for facet sections; set the type first, or the name is discarded
		 * and getFacetName returns null.
		 */
		public void setFacetName(String facetName) {
			if (isFacet()) {
				this.facet = facetName;
			}
		}

		public String getFacetName() {
			String retFacetName = null;
			if (isFacet()) {
				retFacetName = this.facet;
			}
			return retFacetName;
		}

		public boolean isDocument() {
			return this.type == SectionManager.PREP_TYPE_DOCUMENT;
		}

		public boolean isFacet() {
			return this.type == SectionManager.PREP_TYPE_FACET;
		}

		public boolean isParagraph() {
			return this.type == SectionManager.PREP_TYPE_PARAGRAPH;
		}

		public boolean isSection() {
			return this.type == SectionManager.PREP_TYPE_SECTION;
		}

		/**
		 * Paragraphs and facets map to SECTION scope, as does any unknown type.
		 */
		public ScopeType getScopeType() {
			switch (this.type) {
				case SectionManager.PREP_TYPE_DOCUMENT:
					return ScopeType.DOCUMENT;
				case SectionManager.PREP_TYPE_SECTION:
					return ScopeType.SECTION;
				case SectionManager.PREP_TYPE_PARAGRAPH:
					return ScopeType.SECTION;
				case SectionManager.PREP_TYPE_SENTENCE:
					return ScopeType.SENTENCE;
				case SectionManager.PREP_TYPE_FACET:
					return ScopeType.SECTION;
			}
			return ScopeType.SECTION;
		}

		public boolean isClosed() {
			return this.closed;
		}

		public SectionInfo getParent() {
			return this.parent;
		}

		public void setParent(SectionInfo parent) {
			this.parent = parent;
		}

		public void setRangeBegin(int beginOffset) {
			this.beginOffset = beginOffset;
		}

		/**
		 * Setting the end is what marks a section closed, which beginSection uses to open the next
		 * section as a sibling.
		 */
		public void setRangeEnd(int endOffset) {
			this.endOffset = endOffset;
			this.closed = true;
		}

		public int getRangeBegin() {
			return this.beginOffset;
		}

		public int getRangeEnd() {
			return this.endOffset;
		}

		public List getChildren() {
			return this.aChildren;
		}

		public List getSentences() {
			return this.aSentences;
		}

		public List getFacets() {
			return this.aFacets;
		}

		// Return offset to title string of the "container" section for this
		// section
		// containers are paragraphs or sections.
		public int getLastTitleOffset() {
			SectionInfo tempSection = getParent();
			while (tempSection != null) {
				if (tempSection.hasTitle()) {
					return tempSection.getRangeBegin();
				}
				tempSection = tempSection.getParent();
			}
			return -1;
		}

		// addSentenceDetail(): ---------------------------
		// append a new sentence definition to this current section
		// sentence range will appear in order within the section range,
		// grammatical order.
		public void addSentenceDetail(SentenceInfo sinfo) {
			// Null is skipped, so a missing sentence from getSentence adds nothing.
			if (sinfo != null) {
				aSentences.add(sinfo);
			}
		}

		public void addSentenceDetail(int beginOffset, int endOffset, boolean isTitleText, boolean isDocTitle, String text) {
			SentenceInfo sinfo = new SentenceInfo(beginOffset, endOffset, isTitleText, isDocTitle, text);
			aSentences.add(sinfo);
		}

		// Section Title markers: ---------------------------------

		public int setTitle(int beginOffset, int endOffset) throws Exception {
			int retType = SECTION_TITLE;

			// This section already has a title - either add this title as a new
			// child section:
			if (this.hasTitle) {
				if (currentSection == documentSection) { // cant shift
															// contents of
															// the top
															// section:
					return NOT_A_TITLE;
				}
				// start a new sub-section - but make certain to descend while
				// avoiding child section check of current section.
				// end the current section (this section) before descending into
				// new child:
				endSection(beginOffset - 1);

				// using beginSection so that we activate the new child section,
				// rather than relying on having endSection do it
				beginSection(beginOffset, PREP_TYPE_SECTION);

				// now, signal to parse loop that we have new section title:
				return setTitleSection(beginOffset, endOffset);
			}

			// A new title entry for the section:
			if (beginOffset == this.beginOffset) {

				// assign section as having a title
				this.hasTitle = true;
			}
			if (this.getParent() != null) {
				// get offset of first title line for this section's parent
				// section, if defined:
				this.parentTitleOffset = this.getLastTitleOffset();
			} else {
				this.parentTitleOffset = -1;
			}

			// A title in the root before any child section exists is the document title.
			if (isDocument() && this.aChildren.size() == 0) {
				this.isDocTitle = true; // picking up document title
				return DOCUMENT_TITLE;
			}

			// A first-level section whose title starts at offset 0, under an untitled root, gives
			// its title to the root as the document title.
			if (beginOffset == 0 && this.parent != null && this.parent.getParent() == null && !this.parent.hasTitle()) {
				// get assigned to document section, to make sure that we catch
				// this document title setting:
				this.parent.setDocTitle(true);
				specialDocTitleProcessing = true;
				return DOCUMENT_TITLE;
			}
			return retType;
		}
	}

	/*******************************************************************************************/
	/**
	 * Inner class for managing a sentence's location and content
	 * 
	 */
	class SentenceInfo {
		int id;
		int beginOffset;
		int endOffset;
		int scopeId;
		boolean isTitleText;
		boolean isDocTitle;
		String text;

		// SentenceInfo CONSTRUCTOR: ------------------
		// Set class attribute values:
		public SentenceInfo(int beginOffset, int endOffset, boolean isTitleText, boolean isDocTitle, String text) {
			this.id = SectionManager.idGenerator++;
			this.beginOffset = beginOffset;
			this.endOffset = endOffset;
			this.isTitleText = isTitleText;
			this.isDocTitle = isDocTitle;
			// Tabs and newlines become spaces after trimming; text must not be null.
			this.text = text.trim().replaceAll("[\t\n]", " ");
			this.scopeId = -1;
		}

		// SCOPE ID MANAGEMENT FUNCTIONS: ----------
		// ScopeId's are set during scope indexing phase
		// of indexing process.

		public int getScopeId() {
			return this.scopeId;
		}

		public void setScopeId(int scopeId) {
			this.scopeId = scopeId;
		}

		public int getBeginOffset() {
			return this.beginOffset;
		}

		public int getEndOffset() {
			return this.endOffset;
		}

		public boolean isTitleText() {
			return this.isTitleText;
		}

		public boolean isDocTitle() {
			return this.isDocTitle;
		}

		// -----------------------------------
		public String debug() {
			StringBuffer out = new StringBuffer();
			String type = "Sentence Info";
			if (this.isDocTitle) {
				type = "Document Title";
			} else if (this.isTitleText) {
				type = "Section Title";
			}
			out.append("(" + this.id + ") " + type + ":  start=" + this.beginOffset + " end=" + this.endOffset + " istitle=" + this.isTitleText + " isdoctitle=" + this.isDocTitle + " text=[" + this.text
					+ "] scopeid=" + this.scopeId + "\n");
			return out.toString();
		}
	}

	// PROPERTIES: -----------------------------------

	// Parent & current section pointers:
	// documentSection: START of section hierarchy
	SectionInfo documentSection;
	// current section: Current section being opened or closed:
	SectionInfo currentSection;

	// facetSectionManager: List of current range facets being tracked for the
	// document:
	// facetSectionManager[facet-name]
	Map facetSectionManagers;

	// flag to control assignment of doctitle value to current section instead
	// of current section of previous paragraph in scope loader that is
	// annotation content (e.g. <TITLE>)
	boolean specialDocTitleProcessing = false;

	GrantSectionManager grantSectionManager;

}
