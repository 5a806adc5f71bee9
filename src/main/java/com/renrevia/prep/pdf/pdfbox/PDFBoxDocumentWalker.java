/*
 * Converts a parsed PDF into the writer's title, section, paragraph and sentence elements by
 * acting as a PDFBox text stripper whose character callbacks feed a per-page paragraph
 * accumulator. walkDocument runs the steps in a fixed order: parse and decrypt, init, index pages
 * and collect bookmark positions, emit the document title, then process each page. Characters flow
 * through showCharacter into a SubParagraphBuilder, and finished paragraphs go to addSentences.
 * addSentences splits each paragraph into sentences, opens a section when a bookmark sits just
 * above the paragraph, and attaches an estimated highlight location to every sentence. initPage
 * resets per-page state and clear resets per-document state.
 */
package com.renrevia.prep.pdf.pdfbox;

import com.renrevia.common.ILogConstants;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.nlp.sentdetect.SentenceDetectorException;
import com.renrevia.prep.ConverterException;
import com.renrevia.util.i18n.Language;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentCatalog;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.pdfbox.pdmodel.interactive.action.type.PDActionGoTo;
import org.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.pdfbox.util.PDFTextStripper;
import org.pdfbox.util.TextPosition;

public class PDFBoxDocumentWalker extends PDFTextStripper implements ILogConstants {
	private String wordSeparator = " ";

	private com.renrevia.content.Document doc = null; // document being processed

	private static final String TITLE_ELEMENT = "title";

	private IQXMLWriter iqxmlWriter;

	private InputStream input;

	private PDDocument pdfDocument;

	private PDFBoxOutlines outlines;

	/**
	 * Maps a zero-based page index (Integer) to its PDPage and is filled by fillOutlineMap;
	 * walkTitle and process read pages only through this map.
	 */
	private Map pageNumberToPage;

	/**
	 * The paragraph being accumulated; addSentences replaces it with a fresh one every time, so
	 * its x stays 0 until the next first character sets it.
	 */
	private Paragraph paragraph = new Paragraph();

	/**
	 * Zero-based index of the page being processed; process advances it even when a page fails, so
	 * it always equals the loop index used for bookmark lookups.
	 */
	private int pageNumber;

	/**
	 * Character offset within the current page where the next sentence starts; reset for each page
	 * and advanced from the builder's own count.
	 */
	private int charLocation = 0;

	/**
	 * Width estimate used to pad each sentence's highlight range; it starts at 12 on every page,
	 * only grows within a page, and is capped in addSentences.
	 */
	private int lastSentenceLength = 12;

	private Language lang = Language.EN_US();

	/**
	 * When true, showString rejects text with an IOException, which process then counts as a
	 * failed page.
	 */
	private boolean unknownFontInPage = false;

	private int numberOfFailedPages = 0;
	/**
	 * Builder used to accumulate text operations until we know what paragraph
	 * the current text is part of.
	 */
	private SubParagraphBuilder subParagraphBuilder;

	private Writer debugHighlightWriter = null;

	/**
	 * Flips on every debugAdd call, so only every other sentence is written to the debug highlight
	 * output.
	 */
	private boolean debugSwitchSentence = true;

	private PDFBoxConverter converter;

	/**
	 * Enables the first-page title search in walkTitle; the two limits below are passed on to that
	 * search.
	 */
	private boolean titleInFirstPage = false;
	
	private int maxSentences = 5;
	
	private int maxTitleLength = 100;

	public PDFBoxDocumentWalker(final PDFBoxConverter converter, com.renrevia.content.Document doc) throws IOException {
		super();
		this.converter = converter;
		this.doc = doc;
	}

	protected void setDebugHighlightWriter(Writer debugHighlightWriter) {
		this.debugHighlightWriter = debugHighlightWriter;
	}

	protected void setLanguage(final Language lang) {
		this.lang = lang;
	}
	
	protected void setTitleInFirstPage(final boolean titleInFirstPage) {
		this.titleInFirstPage = titleInFirstPage;
	}
	
	protected void setMaxSentences(final int maxSentences) {
		this.maxSentences = maxSentences;
	}
	
	protected void setMaxTitleLength(final int maxTitleLength) {
		this.maxTitleLength = maxTitleLength;
	}

	/**
	 * Opens the wrapper elements of the debug highlight XML; write errors are ignored here and in
	 * debugEnd.
	 */
	private void debugStart() {
		try {
			if (debugHighlightWriter != null) {
				debugHighlightWriter.write("<XML>\n\r");
				debugHighlightWriter.write("<Body units=\"characters\" color=\"#fff000\" mode=\"active\" version=\"2\">\n\r");
				debugHighlightWriter.write("<Highlight>\n\r");
			}
		} catch (IOException e) {

		}

	}

	private void debugAdd(int pos, int len) {
		try {
			if (debugHighlightWriter != null) {
				if (debugSwitchSentence) {

					String debugHighlightInfo = "<loc pg=\"" + pageNumber
							+ "\" pos=\"" + pos + "\" len=\"" + len
							+ "\" />\n\r";
					debugSwitchSentence = false;
					debugHighlightWriter.write(debugHighlightInfo);
				} else {
					debugSwitchSentence = true;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Also closes the writer itself, so one debug writer serves a single walk only.
	 */
	private void debugEnd() {
		try {
			if (debugHighlightWriter != null) {
				debugHighlightWriter.write("</Highlight>\n\r");
				debugHighlightWriter.write("</Body>\n\r");
				debugHighlightWriter.write("</XML>\n\r");
				debugHighlightWriter.flush();
				debugHighlightWriter.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * init must run before fillOutlineMap because it creates the maps and outline store, and
	 * walkTitle and process both read what fillOutlineMap puts there. Any exception along the way
	 * reaches the caller wrapped in a ConverterException.
	 */
	protected void walkDocument(InputStream input, IQXMLWriter state,
			final String password) throws ConverterException {

		try {
			debugStart();
			PDFParser parser = new PDFParser(input);
			parser.parse();
			pdfDocument = parser.getPDDocument();

			if (pdfDocument.isEncrypted()) {

				pdfDocument.decrypt(password);

			}
			this.init(state, pdfDocument);

			fillOutlineMap();

			walkTitle();

			process();
			debugEnd();
			// clear closes pdfDocument and sets it to null, so the finally block only closes the
			// document when an earlier step threw.
			this.clear();
		} catch (Exception e) {
			throw new ConverterException(e);
		} finally {
			try {
				if (pdfDocument != null) {
					pdfDocument.close();
				}
			} catch (IOException io) {
				//no op
			}

		}
	}

	private void init(IQXMLWriter state, PDDocument pdfDocument) {
		this.iqxmlWriter = state;
		this.pdfDocument = pdfDocument;
		this.pageNumber = 0;
		outlines = new PDFBoxOutlines();
		pageNumberToPage = new HashMap();
		// EN_US is used when no language has been set.
		if (lang == null) {
			lang = Language.EN_US();
		}
		// Resetting page-level state here lets the same walker handle another document.
		this.initPage();
	}

	/**
	 * Called before every page so offsets, the highlight width estimate and any unfinished builder
	 * don't carry over from the previous page.
	 */
	private void initPage() {
		charLocation = 0;
		lastSentenceLength = 12;
		subParagraphBuilder = null;
		unknownFontInPage = false;
	}

	/**
	 * Flushes text still held in the builder when a page ends, including trailing text that never
	 * triggered a sub-paragraph end, so the page's last paragraph is not lost.
	 */
	protected void endPage() throws IOException {

		if (subParagraphBuilder != null) {
			paragraph.append(wordSeparator);
			paragraph.append(subParagraphBuilder.getParagraphString());
			paragraph.append(subParagraphBuilder.lastTextSoFar());
			addSentences();
			charLocation = subParagraphBuilder.getCharLocation();
			subParagraphBuilder = null;
		}

	}

	/**
	 * Drops per-document state after a walk; language, title options and converter are kept, but a
	 * debug writer has to be set again.
	 */
	protected void clear() {
		iqxmlWriter = null;
		pageNumber = 0;
		pageNumberToPage = null;
		debugHighlightWriter = null;
		debugSwitchSentence = true;
		this.initPage();
		try {
			if (pdfDocument != null) {
				pdfDocument.close();
			}
		} catch (IOException e) {

		}
		pdfDocument = null;
	}

	/**
	 * Title source order: text found on the first page by TitleStripper when titleInFirstPage is
	 * set; otherwise the first top-level bookmark's title, or the document information title when
	 * there is no bookmark. The converter may then replace the title, and nothing is written if
	 * the final title is null.
	 */
	private void walkTitle() throws IOException {
		String title = null;
	
		PDDocumentOutline docOutline = pdfDocument.getDocumentCatalog().getDocumentOutline();
		
		// The size check covers an empty document, where page 0 would be missing.
		if (titleInFirstPage && pageNumberToPage.size() > 0) {
			PDPage firstPage = (PDPage) pageNumberToPage.get(new Integer(0));
			if (firstPage.getContents() != null) {
				TitleStripper titleStripper = new TitleStripper(doc, docOutline, pdfDocument);
				titleStripper.setMaxSentences(this.maxSentences);
				titleStripper.setMaxTitleLength(this.maxTitleLength);
				title = titleStripper.findTitle(firstPage);
			}
		}
		
		if (null == title || title.trim().length() == 0) {
			// still didn't get a title so default to original behavior
			PDDocumentInformation information = pdfDocument
					.getDocumentInformation();
	
			title = information.getTitle();
			PDDocumentCatalog cateloge = pdfDocument.getDocumentCatalog();
	
			PDDocumentOutline pdfBoxOutline = cateloge.getDocumentOutline();
			if (pdfBoxOutline != null) {
				PDOutlineItem current = pdfBoxOutline.getFirstChild();
				if (current != null) {
					title = current.getTitle();
				}
			}
		}

		title = converter.overrideTitle(doc, title);

		if (title != null) {
			String modifiedTitle = stripInvalidCharacters(title);
			iqxmlWriter.begin(TITLE_ELEMENT);
			iqxmlWriter.write(modifiedTitle);
			iqxmlWriter.end();
		}
	}

	/**
	 * Strips invalid characters from title string
	 */
	private String stripInvalidCharacters(String title) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < title.length(); i++) {
			char character = title.charAt(i);
			// Drops characters Java treats as ignorable in identifiers, such as non-whitespace
			// control characters and format characters.
			if (!Character.isIdentifierIgnorable(character)) {
				sb.append(character);
			}
		}
		return sb.toString();
	}

	/**
	 * Indexes every page in both directions. Bookmark destinations refer to page objects, so the
	 * page-to-number map turns them into page indexes, while the number-to-page map drives later
	 * walking.
	 */
	private void fillOutlineMap() throws IOException {
		PDDocumentCatalog cateloge = pdfDocument.getDocumentCatalog();

		PDDocumentOutline pdfBoxOutline = cateloge.getDocumentOutline();
		List allPages = pdfDocument.getDocumentCatalog().getAllPages();
		int numberOfPages = allPages.size();

		Map pageToPageNumber = new HashMap();

		for (int i = 0; i < numberOfPages; i++) {
			PDPage page = (PDPage) allPages.get(i);
			pageToPageNumber.put(page, new Integer(i));
			pageNumberToPage.put(new Integer(i), page);
		}

		if (pdfBoxOutline != null) {
			walkOutline(pageToPageNumber, pdfBoxOutline);
		}

	}
/**
 * get Destination for the given Outline
 * @return the outline Destinastion
 */
	private PDPageXYZDestination getDestination(PDOutlineItem current) {

		// Only XYZ destinations carry the left and top coordinates used to place a bookmark. A
		// non-GoTo action makes the cast fail, and that case, any other error or any other
		// destination type all yield null, so the bookmark is skipped.
		try {
			PDDestination dest = null;
			PDAction action = current.getAction();
			try {
				if (action != null) {
					dest = ((PDActionGoTo) action).getDestination();
				} else {
					dest = current.getDestination();
				}
			} catch (ClassCastException cce) {
				dest = null;
			}
			if (!(dest instanceof PDPageXYZDestination)) {
				return null;
			}
			return (PDPageXYZDestination) dest;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Visits bookmarks depth-first: each sibling is recorded, then its children are walked
	 * recursively. Bookmarks with no usable destination, or whose page is not in this document,
	 * are not recorded, but their children are still visited.
	 */
	private void walkOutline(Map pageToPageNumber, PDOutlineNode pdfBoxOutline)
			throws IOException {
		for (PDOutlineItem current = pdfBoxOutline.getFirstChild(); current != null; current = current
				.getNextSibling()) {

			String title = current.getTitle();

			PDPageXYZDestination dest = this.getDestination(current);
			if (dest != null) {
				PDPage page = dest.getPage();
				if (page != null && pageToPageNumber.get(page) != null) {
					int pageNumber = ((Integer) pageToPageNumber.get(page))
							.intValue();
					// Fallback page height used when no media box is found; addOutline measures
					// the bookmark's top against it.
					float height = 716;
					if (page.findMediaBox() != null) {
						height = page.findMediaBox().getHeight();
					}

					outlines.addOutline(pageNumber, dest, title, height);
				}
			}

			walkOutline(pageToPageNumber, current);
		}
	}

	/**
	 * Produces one paragraph element with a sentence element for each detected sentence. When a
	 * bookmark lies above and left of the paragraph's first character, the paragraph is wrapped in
	 * a section titled by that bookmark. Blank paragraphs produce nothing. Detector errors are
	 * printed and the paragraph is dropped, and the finally block always starts a new paragraph.
	 */
	protected void addSentences() throws IOException {

		try {
			if (paragraph.getString().trim().length() == 0) {
				paragraph = new Paragraph();
				return;
			}

			IQSentenceDetector sentenceDetector = Execution.context()
					.languageanalysis().getSentenceDetector(lang);
			String[] s = sentenceDetector.detectSentences(paragraph.getString());

			PDFBoxOutline outline = outlines.findOutline(pageNumber,
					paragraph.x, paragraph.y);

			if (outline != null) {
				// Removing the matched bookmark means each bookmark opens at most one section.
				outlines.removeOutline(pageNumber, outline);
				iqxmlWriter.beginSection();
				iqxmlWriter.begin(TITLE_ELEMENT);
				iqxmlWriter.write(outline.getTitle());
				iqxmlWriter.end();
			}
			iqxmlWriter.beginParagraph();
			int sentenceLoc = charLocation;
			int sentenceLen = 0;
			for (int i = 0; i < s.length; i++) {
				final String sentence = s[i];
				String sentwithoutnewLines = sentence.replaceAll(System
						.getProperty("line.separator"), "");
				sentwithoutnewLines = sentwithoutnewLines.trim();
				sentenceLen = sentwithoutnewLines.length();
				// The highlight range pads the sentence by the width estimate on both sides.
				// Example: charLocation 0, estimate 12, a 40-character sentence gives pos = 0 -
				// 16, which is negative, so pos becomes 0 and len = 40 + 24 = 64.
				int pos = sentenceLoc - (int) (1.4 * lastSentenceLength);
				int len = sentenceLen + (int) (1.6 * lastSentenceLength);
				if (pos < 0) {
					pos = 0;
					len = sentenceLen + (int) (2.0 * lastSentenceLength);

				}

				String highlightInfo = "&lt;loc pg=" + pageNumber + " pos="
						+ pos + " len=" + len + " &gt;";
				debugAdd(pos, len);

				iqxmlWriter.beginSentence(new String[] { "aux", highlightInfo });
				// Offsets advance by the trimmed length, so whitespace and line breaks between
				// sentences are not counted.
				sentenceLoc += sentenceLen;

				// The estimate grows to the longest sentence so far, capped at 200, or otherwise
				// at 30 times the sentence's one-based index. Continuing the example, 40 exceeds
				// 30 * 1, so the estimate becomes 30.
				if (sentenceLen > lastSentenceLength) {
					lastSentenceLength = sentenceLen;
					if (lastSentenceLength > 200) {
						lastSentenceLength = 200;

					} else if (lastSentenceLength > 30 * (i + 1)) {
						lastSentenceLength = 30 * (i + 1);
					}

				}

				iqxmlWriter.write(sentence);
				iqxmlWriter.end();
			}

			// Closes the paragraph, then the section if one was opened.
			iqxmlWriter.end();
			if (outline != null) {
				iqxmlWriter.end();
			}

		} catch (SentenceConfigException e) {
			e.printStackTrace();
			return;
		} catch (LanguageAnalysisException e) {
			e.printStackTrace();
			return;
		} catch (SentenceDetectorException e) {
			e.printStackTrace();
			return;
		} finally {
			paragraph = new Paragraph();
		}

	}

	/**
	 * The stripper calls this for each character. A builder starting at charLocation is created
	 * when none exists. When it reports a sub-paragraph end, its text joins the paragraph, and a
	 * paragraph end also flushes the paragraph to sentences.
	 */
	protected void showCharacter(TextPosition text) {

		try {
			if (subParagraphBuilder == null) {
				subParagraphBuilder = new SubParagraphBuilder(charLocation);
			}
			subParagraphBuilder.processTextPosition(text);
			// An x of 0 or less means the paragraph has no first character yet, so its position
			// always comes from its first character.
			if (paragraph.x <= 0) {
				paragraph.x = subParagraphBuilder.getX();
				paragraph.y = subParagraphBuilder.getY();
			}

			if (subParagraphBuilder.hasSubParagraphEnded()) {

				if (subParagraphBuilder.lastTextPositionIsParBreak()
						|| subParagraphBuilder.hasParagraphEnded()) {
					paragraph.append(wordSeparator);
				}
				paragraph.append(subParagraphBuilder.getParagraphString());

				if (subParagraphBuilder.hasParagraphEnded()) {

					addSentences();
				}
				charLocation = subParagraphBuilder.getCharLocation();				
				if (subParagraphBuilder.lastTextPositionIsParBreak()) {
					subParagraphBuilder = null;
				} else {
					// text position was not carriage return but caused the
					// builder
					// to finish, then let current text position be the start of
					// a
					// new builder
					subParagraphBuilder = null;	
					// The character that ended the builder was not a break, so it is replayed into
					// a fresh builder as the first character of the next run.
					showCharacter(text);
				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Walks pages in index order; a page that throws is logged and skipped. The whole conversion
	 * fails once failures exceed half the page count plus one. Example: 10 pages allow 6 failures,
	 * and the 7th throws.
	 */
	private void process() throws ConverterException {
		int numberOfPages = pageNumberToPage.size();
		int maxFailureAllowed = (numberOfPages / 2) + 1;
		for (int i = 0; i < numberOfPages; i++) {
			this.initPage();
			PDPage page = (PDPage) pageNumberToPage.get(new Integer(i));

			try {

				// Pages with no content stream are skipped without counting as failures.
				if (page.getContents() != null) {
					processStream(page, page.findResources(), page
							.getContents().getStream());
					endPage();
				}
			} catch (Exception e) {
				this.numberOfFailedPages++;
				String warnText = "Warning Failed processing for Page: "
						+ (i + 1) + " " + e.getMessage();
				warnText = warnText + System.getProperty("line.separator");
				warnText = warnText + "Skipping to the next page";

				System.out.println(warnText);
				Execution.context().log().event(LOG_FATAL,
						"PREP_FAIL_FOR_PDF_PAGE", new Object[] { warnText });
				if (numberOfFailedPages > maxFailureAllowed) {
					throw new ConverterException(
							"Number of failures is more than half of the pages");

				}

			}
			pageNumber++;
		}
	}

	/**
	 * Text and position of the paragraph being built; x and y come from its first character.
	 */
	class Paragraph {
		int pageNumber;

		StringBuffer buffer = new StringBuffer();

		float x;

		float y;

		public void append(String text) {
			buffer.append(text);
		}

		public String getString() {
			return buffer.toString();
		}
	}

	/**
	 * An error while decoding one string is logged and the rest of the page continues. Only the
	 * unknown-font check escapes this method, and process then fails the whole page.
	 */
	@Override
	public void showString(byte[] bytes) throws IOException {
		if (unknownFontInPage) {
			throw new IOException("Unknown Font Encoding");
		}

		try {
			super.showString(bytes);
		} catch (IOException e) {
			String currText = subParagraphBuilder != null ? subParagraphBuilder.getParagraphString() : "";
			String warnText = "Failed processing Text position in page: "
					+ (pageNumber + 1) + " " + e.getMessage();
			warnText = warnText + System.getProperty("line.separator");
			warnText = warnText + "Text processing failed just after :";
			warnText = warnText + "\"" + currText + "\"";
			warnText = warnText + "Skipping to the next Text Position";
			System.out.println(warnText);
			Execution.context().log().event(LOG_FATAL,
					"PREP_FAIL_FOR_PDF_PAGE", new Object[] { warnText });
		}
	}

}
