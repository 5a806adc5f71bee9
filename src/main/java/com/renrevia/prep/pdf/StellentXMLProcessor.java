/*
 * Turns the XML that a converter produced from a PDF into IQXML title and region output, as a
 * streaming callback pair: preprocessNode sees each element with its attributes and processNode
 * sees it again with its text children. The code needs preprocessNode for an element to run before
 * processNode for that same element, because the first call sets needProcess, the font and style
 * maps and the current TextPart that the second call reads. Text runs inside dr.draw_text are
 * padded to their offsets and collected into TextParts. processParagraph merges those parts into
 * paragraphs by position and font size. When the outermost dr.drawing closes, processPage writes a
 * title once (trying configured candidates in order), splits paragraphs into sentences with
 * highlight locations, sorts them top to bottom and groups them into regions by vertical gap.
 */
package com.renrevia.prep.pdf;

import com.renrevia.common.ILogConstants;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.sentdetect.EnglishSentenceDetectorME;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.nlp.sentdetect.SentenceDetectorException;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * The class is used for processing the outside xml data that transformed from a
 * pdf file by Stellent. The processor takes the content of the file. It can get
 * the title and content of the doc which can be represented in IQXML format.
 * All other informations in outside xml are ignored. Only the following
 * elements are directly processed in this class: doc_property tx.bookmark
 * tx.font tx.char_style dr.drawing dr.draw_text tx.r tx.text
 */

public class StellentXMLProcessor implements NodePreprocessor, NodeProcessor,
        ILogConstants {

    // Version information.
    static {
        final String ID = "$Id: StellentXMLProcessor.java 47045 2012-12-21 23:06:21Z dev@mail.example $";
    }

    // element constants
    private static final String TITLE_ELEMENT = "title";

    /**
     * One space is appended for each missing offset position between text runs, so gaps in offsets
     * become runs of spaces.
     */
    private static final String WORD_SEPARATOR = " ";

    /**
     * Newlines inside paragraph content are replaced with spaces before sentence detection and in
     * title text.
     */
    private static final String LINE_SEPARATOR = "\n";

    // doc_property element constants
    private static final String DOC_PROPERTY = "doc_property";

    private static final String DOC_PROPERTY_TITLE = "title";

    private static final String DOC_PROPERTY_SUBJECT = "subject";

    private static final String DOC_PROPERTY_NAME = "name";

    // tx.bookmark element constants
    private static final String TX_BOOKMARK = "tx.bookmark";

    private static final String TX_FONT = "tx.font";

    private static final String TX_FONT_ID = "id";

    private static final String TX_CHAR_STYLE = "tx.char_style";

    private static final String TX_CHAR_STYLE_ID = "id";

    // dr.drawing element constants
    private static final String DR_DRAWING = "dr.drawing";

    // dr.draw_text element constants
    private static final String DR_DRAW_TEXT = "dr.draw_text";

    private static final String DR_DRAW_TEXT_X = "x";

    private static final String DR_DRAW_TEXT_Y = "y";

    // tx.r element constants
    private static final String TX_R = "tx.r";

    private static final String TX_TEXT = "tx.text";

    private static final String TX_R_TEXT_OFFSET = "text_offset";

    private static final String TX_R_STYLE = "style";

    // Font element constants
    private static final String FONT_ID = "id";

    private static final String FONT_NAME = "name";

    private static final String FONT_STYLE = "font_style";

    private static final String FONT_SIZE = "size";

    private static final String FONT_WEIGHT = "font_weight";

    // FontStyle element constants
    private static final String STYLE_FONT = "font";

    private static final String STYLE_TEXT_HIDDEN = "text_hidden";

    private static final String STYLE_KERNING = "kerning";

    /**
     * These candidate names are compared exactly, with equals, against the entries of
     * titleCandidates in getTitle.
     */
    private static final String FIRST_N_SENTENCES = "First N sentences";

    private static final String TITLE_PROPERTY = "PDF File's Title";

    private static final String SUBJECT_PROPERTY = "PDF File's Subject";

    private static final String OUTLINE = "Outline";

    private static final String FILENAME = "Filename";

    /**
     * Only setSentenceDetector reads this. setLang ignores null, binary and auto languages, so the
     * default stays in those cases.
     */
    private Language lang = Language.EN_US(); // used for sentence detector

    /**
     * Gates text collection. It is opened by a title or subject doc_property and by each
     * dr.draw_text start. It is closed by a bookmark start, by the end of a doc_property and by
     * the end of a dr.draw_text, so runs outside a draw_text after a bookmark are skipped.
     */
    private boolean needProcess = false;

    /**
     * Maps a font id to a Font. preprocessNode stores only the first definition seen for an id.
     */
    private HashMap fontMap = new HashMap();

    /**
     * Maps a char_style id to a FontStyle. The first definition of an id wins, the same as for
     * fonts.
     */
    private HashMap styleMap = new HashMap();

    /**
     * Nesting depth of dr.drawing elements. A page ends when it drops back to zero.
     */
    private int drawingCount = 0;

    /**
     * Starts at -1 and is raised at each outermost drawing, so the first page is numbered 0.
     */
    private int pageNumber = -1;

    /**
     * The TextPart before currText. processParagraph compares the two for line and paragraph
     * breaks.
     */
    private TextPart preText;

    private TextPart currText = new TextPart();

    /**
     * The paragraph being built. It is null before the first part of a page and after a page is
     * flushed.
     */
    private Paragraph paragraph;

    private String titleProperty;

    private String subject;

    private IQXMLWriter iqxmlWriter;

    /**
     * Paragraphs of the current page. insertIntoList creates it lazily and processPage sets it
     * back to null.
     */
    private ArrayList page = null;

    // List<Paragraph>
    private ArrayList titleList = new ArrayList();

    /**
     * Once true, isTitleNotFound is false, so no further title attempts are made and titleList is
     * not extended.
     */
    private boolean titleFound = false;

    private boolean inBookmark = false;

    // The biggest page number of the pdf for displaying title.
    // If current page number exceed this number, no title is searched for
    // any more.
    private int maxPageNumberForTitle = -1;

    // The largest font size in first N sentences.
    private int largestSizeInFirstPage = 0;

    // The maximum number of characters your want to get for the title.
    private int maxTitleLength = 100;

    // The maximum number of sentences you want to get from top of the file that
    // follows by title.
    private int maxSentences = 5;

    /**
     * Supplies the raw PDF stream for the outline title and the fetch URL for the filename and log
     * events.
     */
    private Document doc;

    /**
     * Stays null until setSentenceDetector succeeds. processPage then falls back to the English
     * detector.
     */
    private IQSentenceDetector sentenceDetector;

    // the regex expression to reject certain title.
    protected String rejectPattern;

    // the list of title candidates
    protected List titleCandidates;

    /**
     * Last-resort font for a run whose style's font is not in fontMap when no earlier font was
     * resolved.
     */
    private Font defaultFont = new Font();

    /**
     * The most recent font found in fontMap. It is reused for later runs whose font id has no
     * entry, for example fonts that setFontMap skipped.
     */
    private Font lastFont;

    /**
     * The writer receives the title and every region of every page. The document is only read for
     * the outline and the filename.
     */
    public StellentXMLProcessor(IQXMLWriter iqxmlWriter, Document doc) {
        this.iqxmlWriter = iqxmlWriter;
        this.doc = doc;
    }

    /**
     * Element names are trimmed and matched case-insensitively. Unknown elements leave all state
     * unchanged.
     */
    public void preprocessNode(String name, Map attrs) throws Exception {
        String trimmedName = name.trim();
        // Only title and subject properties open collection. processNode then stores the first
        // text child and closes it again.
        if (DOC_PROPERTY.equalsIgnoreCase(trimmedName)) {
            String attrName = (String) attrs.get(DOC_PROPERTY_NAME);
            if (DOC_PROPERTY_TITLE.equals(attrName)
                    || DOC_PROPERTY_SUBJECT.equals(attrName))
                needProcess = true;
        } else if (TX_BOOKMARK.equalsIgnoreCase(trimmedName)) {
            // Stops collection until the next dr.draw_text opens it again.
            inBookmark = true;
            needProcess = false;
        } else if (TX_FONT.equalsIgnoreCase(trimmedName)) {
            // setFontMap keeps only fonts whose size ends in "lu", so other ids stay absent and
            // their runs fall back to lastFont or defaultFont.
            String key = (String) attrs.get(TX_FONT_ID);
            if (!fontMap.containsKey(key))
                setFontMap(key, attrs, fontMap);
        } else if (TX_CHAR_STYLE.equalsIgnoreCase(trimmedName)) {
            String key = (String) attrs.get(TX_CHAR_STYLE_ID);
            if (!styleMap.containsKey(key))
                setStyleMap(key, attrs, styleMap);
        } else if (DR_DRAWING.equalsIgnoreCase(trimmedName)) {
            // Only the outermost drawing advances the page. A drawing nested inside another takes
            // the count from 1 to 2 without an increment.
            drawingCount++;
            if (drawingCount == 1)
                pageNumber++;
        } else if (DR_DRAW_TEXT.equalsIgnoreCase(trimmedName)) {
            // Keeps the previous part so that an empty draw_text can be dropped at its end by
            // restoring it as currText.
            preText = currText;
            TextPart tempText = new TextPart();
            currText = tempText;
            String x = (String) attrs.get(DR_DRAW_TEXT_X);
            String y = (String) attrs.get(DR_DRAW_TEXT_Y);
            currText.setX(x);
            currText.setY(y);
            // Each draw_text reopens collection, even after a bookmark closed it.
            needProcess = true;
        } else if (TX_R.equalsIgnoreCase(trimmedName)) {
            // Every collected run records its offset as the current one. The start offset, font
            // and style are fixed only while the part's start offset is still 0 and no font has
            // been set.
            if (needProcess) {
                String textOffset = (String) attrs.get(TX_R_TEXT_OFFSET);
                currText.setCurTextOffSet(textOffset);
                if (currText.getText_offset() == 0) {
                    currText.setText_offset(textOffset);
                    if (currText.getFont() == null) {
                        String style = (String) attrs.get(TX_R_STYLE);
                        // Font lookup goes through the run's style to its font id: first fontMap,
                        // then the last resolved font, then defaultFont.
                        FontStyle currStyle = (FontStyle) styleMap.get(style);
                        String fontKey = currStyle.getFontId();
                        float kerning = currStyle.getKerning();
                        Font currFont = (Font) fontMap.get(fontKey);
                        if (currFont != null) {
                            lastFont = currFont;
                            currText.setFont(currFont);
                        } else if (lastFont != null) {
                            currText.setFont(lastFont);
                        } else {
                            if (defaultFont == null)
                                this.setDefaultFont();

                            currText.setFont(defaultFont);
                        }
                        currText.setStyle(style);
                        // A negative kerning marks the part to ignore spaces. Runs with any
                        // nonzero kerning also skip offset padding in processNode.
                        if (kerning < 0)
                            currText.ignoreSpaces = true;
                    }
                }
            }
            // Any text run clears the bookmark flag, whether or not collection is open.
            inBookmark = false;
        } else if (TX_TEXT.equalsIgnoreCase(trimmedName)) {
        }
    }

    /**
     * Called with the element's children, whose first entry is taken as its text. It always
     * returns null, so nothing is passed up to a parent element.
     */
    @SuppressWarnings("unchecked")
    public Object processNode(String name, Map attrs, List children)
            throws Exception {

        String trimmedName = name.trim();

        // Stores the property text, then closes collection so that runs outside a draw_text are
        // ignored until the next draw_text.
        if (DOC_PROPERTY.equalsIgnoreCase(trimmedName) && needProcess) {
            if (children != null && children.size() != 0) {
                String attrName = (String) attrs.get(DOC_PROPERTY_NAME);
                if (DOC_PROPERTY_TITLE.equals(attrName)) {
                    titleProperty = (String) children.get(0);
                } else if (DOC_PROPERTY_SUBJECT.equals(attrName))
                    subject = (String) children.get(0);
            }
            needProcess = false;
        }
        // With zero kerning, spaces pad the text up to the run's offset. For example, a part that
        // starts at offset 10 and holds "Hello" reaches 15, so a run at offset 17 gets 2 spaces
        // before its text.
        if (TX_R.equalsIgnoreCase(trimmedName) && needProcess) {
            FontStyle fontStyle = (FontStyle) styleMap.get((String) attrs
                    .get(TX_R_STYLE));
            if (children != null && children.size() != 0) {
                float kerning = fontStyle.getKerning();
                if (kerning == 0) {
                    int text_offset = Integer.parseInt((String) attrs
                            .get(TX_R_TEXT_OFFSET));
                    for (int i = currText.getText_offset()
                            + currText.getText().length(); i < text_offset; i++) {
                        currText.append(WORD_SEPARATOR);
                    }
                }
                currText.append((String) children.get(0));
            }
        }
        // tx.text reuses the style and current offset recorded by the last tx.r, padding the same
        // way. An empty tx.text adds a single space.
        if (TX_TEXT.equalsIgnoreCase(trimmedName) && needProcess) {
            if (children != null && children.size() != 0) {
                String style = currText.getStyle();
                FontStyle fontStyle = (FontStyle) styleMap.get(style);
                float kerning = fontStyle.getKerning();
                if (kerning == 0) {
                    int curTextOffSet = currText.getCurTextOffSet();
                    for (int i = currText.getText_offset()
                            + currText.getText().length(); i < curTextOffSet; i++) {
                        currText.append(WORD_SEPARATOR);
                    }
                }
                String thisText = (String) children.get(0);
                currText.append(thisText);
            } else {
                currText.append(WORD_SEPARATOR);
            }
        }
        // A non-blank part is merged into the paragraph. A blank part is discarded by making the
        // previous part current again, so later comparisons use the last real text.
        if (DR_DRAW_TEXT.equalsIgnoreCase(trimmedName)) {
            if (currText.getText().trim().length() > 0) {
                processParagraph();
            } else {
                currText = preText;
            }
            needProcess = false;
        }
        // When the outermost drawing closes, a non-blank paragraph is flushed to the page and the
        // part and paragraph are reset before the page is emitted.
        if (DR_DRAWING.equalsIgnoreCase(trimmedName)) {
            drawingCount--;
            if (drawingCount == 0) {
                if (paragraph != null
                        && paragraph.getContent().trim().length() != 0) {
                    insertIntoList();
                    currText = new TextPart();
                    paragraph = null;
                }
                processPage();
            }
        }
        return null;
    }

    /**
     * True while no title has been written and either there is no page limit (a negative value) or
     * the current page lies in 0..limit. For example, a limit of 1 searches pages 0 and 1 only.
     */
    private boolean isTitleNotFound() {
        return (!titleFound)
                && (maxPageNumberForTitle < 0 || ((pageNumber >= 0) && (pageNumber <= maxPageNumberForTitle)));
    }

    /**
     * Runs at the end of each page: title attempt, sentence splitting, a sort by Y, then region
     * grouping and output.
     */
    private void processPage() throws IOException {

        // Retried after every page until it succeeds. titleList keeps growing across the pages
        // that are searched, so a later attempt sees more paragraphs.
        if (isTitleNotFound()) {
            String title = getTitle();
            if (!StringUtils.isBlank(title)) {
                // some pdf has invalid characters, need to handle here.
                String modifiedTitle = stripInvalidCharacters(title);
                iqxmlWriter.begin(TITLE_ELEMENT);
                iqxmlWriter.write(modifiedTitle);
                iqxmlWriter.end();
                titleFound = true;
            }
        }

        if (page != null && page.size() != 0) {
            // sentenceLoc sums trimmed sentence lengths across all paragraphs of the page.
            // lastSentenceLength starts at 12 and sets the width of the highlight window.
            int sentenceLoc = 0;
            int sentenceLen = 0;
            int lastSentenceLength = 12;

            for (int i = 0; i < page.size(); i++) {
                Paragraph currParagraph = (Paragraph) page.get(i);
                if (currParagraph != null) {
                    try {
                        if (sentenceDetector == null) {
                            // by default use the English sentence detector
                            sentenceDetector = new EnglishSentenceDetectorME();
                        }
                        String[] s = sentenceDetector
                                .detectSentences(currParagraph.getContent()
                                        .replaceAll(LINE_SEPARATOR, " "));
                        for (int p = 0; p < s.length; p++) {
                            String sentence = s[p];
                            String sentwithoutnewLines = sentence.replaceAll(
                                    System.getProperty("line.separator"), "")
                                    .trim();
                            sentenceLen = sentwithoutnewLines.length();

                            // The window starts 1.4 widths before the sentence and runs 1.6 widths
                            // past its length, or starts at 0 and runs 2 widths past it. For
                            // example, with width 12, a 40-character first sentence gives pos -16,
                            // so pos 0 and len 64.
                            int pos = sentenceLoc
                                    - (int) (1.4 * lastSentenceLength);
                            int len = sentenceLen
                                    + (int) (1.6 * lastSentenceLength);
                            if (pos < 0) {
                                pos = 0;
                                len = sentenceLen
                                        + (int) (2.0 * lastSentenceLength);
                            }
                            // The highlight marker is written as entity-escaped text, not as an
                            // element.
                            String highlightInfo = "&lt;loc pg=" + pageNumber
                                    + " pos=" + pos + " len=" + len + " &gt;";

                            Sentence currSentence = new Sentence();
                            currSentence.setHighlightInfo(highlightInfo);
                            currSentence.setSentence(sentence);
                            currParagraph.appendSentence(currSentence);
                            sentenceLoc += sentenceLen;

                            // The width only grows. It is capped at 200 and at 30 times the
                            // sentence's 1-based index within its paragraph. Continuing the
                            // example, 40 is capped to 30, so a next 20-character sentence at 40
                            // gives pos -2, so pos 0 and len 80.
                            if (sentenceLen > lastSentenceLength) {
                                lastSentenceLength = sentenceLen;
                                if (lastSentenceLength > 200)
                                    lastSentenceLength = 200;
                                else if (lastSentenceLength > 30 * (p + 1))
                                    lastSentenceLength = 30 * (p + 1);
                            }
                        }

                    } catch (SentenceDetectorException e) {
                        // Detection fails before any sentence is appended, so this paragraph stays
                        // on the page without sentences and the loop moves on.
                        String errText = "Current paragraph can't be detected by "
                                + sentenceDetector.toString()
                                + " properly!";
                        Execution.context().log().event(LOG_FATAL,
                                "SENTENCE_DETECTOR_EXCEPTION",
                                new Object[] { errText });
                    }
                }
            }
            // sort currentPage
            sortPage();

            // A new region starts when the gap from the region's end to the paragraph's top
            // (startY minus size) exceeds the last paragraph's size. For example, with an end of
            // 300 and size 12, a startY of 330 gives 18, a new region, while 320 gives 8 and joins
            // the region.
            Region region = new Region();
            for (int i = 0; i < page.size(); i++) {
                if (region.getParagraphs().size() == 0) {
                    region.appendParagraph((Paragraph) page.get(i));
                } else {
                    Paragraph currParagraph = (Paragraph) page.get(i);
                    int yDiff = currParagraph.getStartY()
                            - currParagraph.getParagraphSize()
                            - region.getEndY();
                    if (yDiff > region.getEndParagraphSize()) {
                        region.outputIQXML(iqxmlWriter);
                        region = new Region();
                    }
                    region.appendParagraph(currParagraph);
                }
            }
            if (region.getParagraphs().size() > 0) {
                region.outputIQXML(iqxmlWriter);
            }
        }
        // after above iterating over all content in this page, set
        // CurrentPage=null,
        // and the following drawing_text content will be append to page in
        // processParagraph()-insertIntoList()
        page = null;
    }

    /**
     * Bubble sort by ascending startY that moves elements with remove and add. The strict
     * comparison keeps equal-Y paragraphs in their original order.
     */
    private void sortPage() {
        for (int i = 0; i < page.size(); i++)
            for (int j = 0; j < (page.size() - i - 1); j++) {
                if (((Paragraph) page.get(j)).getStartY() > ((Paragraph) page
                        .get(j + 1)).getStartY()) {
                    Paragraph temp = (Paragraph) page.remove(j);
                    page.add(j + 1, temp);
                }
            }
    }

    /**
     * strip invalid characters for some pdf file, it can have this problem.
     */
    private String stripInvalidCharacters(String title) {
        // Drops the characters that Java treats as identifier-ignorable: non-whitespace control
        // characters and format characters.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < title.length(); i++) {
            char character = title.charAt(i);
            if (!Character.isIdentifierIgnorable(character)) {
                sb.append(character);
            }
        }
        return sb.toString();
    }

    /**
     * The method to process the paragraph. It will determine if current text
     * should be in one paragraph with before text according to the location of
     * the text. If it is in same paragraph, output lineSeparator or
     * wordSeparator to the paragraph according to if the text on same line. If
     * current text should be in a new paragraph, call insertIntoList() method to
     * insert current paragraph into currentPage list and init a new paragraph.
     * Append current text to the current paragraph.
     */
    public void processParagraph() {
        // The first part since a reset anchors a new paragraph at its coordinates and page, and
        // becomes the comparison base.
        if (paragraph == null) {
            paragraph = new Paragraph();
            paragraph.setStartX(currText.getX());
            paragraph.setStartY(currText.getY());
            paragraph.setPageNumber(pageNumber);

            preText = currText;
        } else {
            // On the same line, the offset gap becomes word separators. For example, previous
            // offset 0 with length 8 and current offset 10 gives two separators.
            if (isSameLine()) {
                int preTextOffset = preText.getText_offset();
                int curTextOffset = currText.getText_offset();
                int preTextLength = preText.getText().length();

                if (preTextOffset + preTextLength < curTextOffset) {
                    int preEnd = preTextOffset + preTextLength;
                    for (int i = preEnd; i < curTextOffset; i++) {
                        paragraph.appendWordSeparator();
                    }
                }
            } else {
                // On a new line, the paragraph is either flushed and restarted at this part, or
                // continued after a line separator.
                if (hasParagraphEnded()) {

                    insertIntoList();
                    paragraph = new Paragraph();
                    paragraph.setStartX(currText.getX());
                    paragraph.setStartY(currText.getY());
                    paragraph.setPageNumber(pageNumber);

                    preText = currText;
                } else {
                    paragraph.appendLineSeparator();
                }
            }
        }
        // The part always joins whichever paragraph is current after the branches above.
        paragraph.addTextPart(currText);
    }

    // check if the current paragraph has ended for the insertIntoList() method
    // and a new paragraph has to be created.
    private boolean hasParagraphEnded() {
        // Ends on a previous text ending in a single period (not ".."), "?" or "!". Otherwise the
        // font sizes decide: with equal sizes it ends when the Y distance is over twice the size.
        // For example, at size 10 a 15-unit gap continues and a 25-unit gap ends. With unequal
        // sizes the paragraph's size is used if it matches the current part, and otherwise it
        // ends.
        String trimmedPreText = preText.getText().trim();
        // paragraph ends with 1 point.
        if ((trimmedPreText.endsWith(".")) && (!trimmedPreText.endsWith("..")))
            return true;

        if (trimmedPreText.endsWith("?") || trimmedPreText.endsWith("!"))
            return true;

        // different font size, oriented paragraph; different y coordinate.
        // 1. if the font size is same, as long as two lines the text was not in
        // line then the paragraph has ended.
        // 2. if the font size is not same, the text will be in different
        // paragraphs.
        float preCharSize = preText.getFont().getSize();
        float curCharSize = currText.getFont().getSize();
        if (preCharSize == curCharSize) {

            float previousY = preText.getY();
            float currentY = currText.getY();
            return Math.abs(previousY - currentY) > preCharSize * 2;

        } else {
            float paragraphCharSize = paragraph.getParagraphSize();
            if (paragraphCharSize == curCharSize) {
                float previousY = preText.getY();
                float currentY = currText.getY();
                return Math.abs(previousY - currentY) > paragraphCharSize * 2;
            }
        }
        return true;
    }

    // checks if the pre text and current text is in same line for the
    // processParagraph method.
    private boolean isSameLine() {
        // Not the same line if the previous part starts further right. Otherwise the Y difference
        // must be under the font size of the previous part (when its Y is larger) or of the
        // current part. With no previous part it counts as the same line.
        if (preText != null) {
            if (preText.getX() > currText.getX())
                return false;

            float yDiff = preText.getY() - currText.getY();

            if (yDiff == 0)
                return true;
            else if (yDiff > 0) {
                return yDiff < preText.getFont().getSize();
            } else if (yDiff < 0)
                return Math.abs(yDiff) < currText.getFont().getSize();
        }
        return true;
    }

    // Insert current paragraph into the currentPage list for all paragraphs
    // being added into current page.
    public void insertIntoList() {
        // Adds the paragraph to the page. While the title search is open, it also records a
        // truncated copy in titleList and tracks the largest paragraph size.
        if (paragraph != null) {
            if (page == null)
                page = new ArrayList();
            page.add(paragraph);
            if (isTitleNotFound()) {
                // pre-processing paragraphs for last title algorithm:
                // keep the largest paragraph size seen so far
                if (paragraph.getParagraphSize() > largestSizeInFirstPage) {
                    // The maximum covers every paragraph inserted while the search is open, not
                    // only those on page 0.
                    largestSizeInFirstPage = paragraph.getParagraphSize();
                }
                // contents longer than the maximum title length are cut off,
                // shorter ones are kept whole.
                String text = paragraph.getContent();
                // Long text is cut at the first newline if one lies before the limit, else at the
                // last space at or before the limit, else hard at the limit, and then gets "...".
                // For example, with limit 100 and a newline at 40, it becomes 40 characters plus
                // "...".
                if (text.length() > maxTitleLength) {
                    if (text.indexOf("\n") != -1
                            && text.indexOf("\n") <= maxTitleLength) {
                        if (text.indexOf("\n") < maxTitleLength)
                            text = text.substring(0, text.indexOf("\n"));
                    } else {
                        int index = text.lastIndexOf(WORD_SEPARATOR,
                                maxTitleLength);
                        if (index == -1)
                            index = maxTitleLength;
                        text = text.substring(0, index);
                    }
                    text = text + "...";
                }
                // Replace new line phrases in title with empty space.
                text = text.replaceAll(LINE_SEPARATOR, " ");

                Paragraph titleParagraph = new Paragraph();
                titleParagraph.setContent(text);
                titleParagraph.setStartX(paragraph.getStartX());
                titleParagraph.setStartY(paragraph.getStartY());
                titleParagraph.setParagraphSize(paragraph.getParagraphSize());
                // titleList stays sorted by ascending startY, and a new entry goes before the
                // first with a larger Y. Once it holds maxSentences entries, only entries that
                // sort among the first maxSentences are inserted, so the list can exceed that
                // count while lower entries are dropped.
                if (titleList.size() == 0)
                    titleList.add(titleParagraph);
                else {
                    int total = titleList.size();
                    if (total < maxSentences) {
                        for (int i = 0; i < total; i++) {
                            float yCoor = ((Paragraph) titleList.get(i))
                                    .getStartY();
                            if (titleParagraph.getStartY() < yCoor) {
                                titleList.add(i, titleParagraph);
                                return;
                            }
                        }
                        if (titleList.size() == total)
                            titleList.add(titleParagraph);
                    } else {
                        for (int i = 0; i < maxSentences; i++) {
                            float yCoor = ((Paragraph) titleList.get(i))
                                    .getStartY();
                            if (titleParagraph.getStartY() < yCoor) {
                                titleList.add(i, titleParagraph);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the font under the given key, but only when its size attribute ends in "lu".
     * Otherwise the map is left unchanged.
     */
    public void setFontMap(Object key, Map attributes, Map fontMap) {
        String size = (String) attributes.get(FONT_SIZE);
        if (size != null && size.endsWith("lu")) {
            Font font = new Font();
            font.setId((String) attributes.get(FONT_ID));
            font.setName((String) attributes.get(FONT_NAME));
            font.setSize((String) attributes.get(FONT_SIZE));
            font.setStyle((String) attributes.get(FONT_STYLE));
            font.setWeight((String) attributes.get(FONT_WEIGHT));
            fontMap.put(key, font);
        }
    }

    /**
     * A style is hidden only when the trimmed text_hidden value is exactly "true". The kerning
     * string is handed to FontStyle unparsed.
     */
    public void setStyleMap(Object key, Map attributes, Map styleMap) {
        boolean isTextHidden = false;
        String textHidden = (String) attributes.get(STYLE_TEXT_HIDDEN);
        if (textHidden != null && "true".equals(textHidden.trim()))
            isTextHidden = true;
        FontStyle fontStyle = new FontStyle();
        fontStyle.setFontId((String) attributes.get(STYLE_FONT));
        fontStyle.setTextHidden(isTextHidden);
        fontStyle.setKerning((String) attributes.get(STYLE_KERNING));
        styleMap.put(key, fontStyle);
    }

    /**
     * Bounds both the titleList cap in insertIntoList and the window that getFirstNSentenceTitle
     * inspects.
     */
    public void setMaxSentences(int maxSentences) {
        this.maxSentences = maxSentences;
    }

    public void setMaxTitleLength(int maxTitleLength) {
        this.maxTitleLength = maxTitleLength;
    }

    /**
     * Only takes effect for sentence splitting if setSentenceDetector is called afterwards.
     */
    public void setLang(Language lang) {
        if (lang != null && !lang.equals(Language.LANG_BINARY)
                && !lang.equals(Language.LANG_AUTO))
            this.lang = lang;
    }

    public void setRejectPattern(String rejectPattern) {
        this.rejectPattern = rejectPattern;
    }

    public void setTitleCandidates(List titleCandidates) {
        this.titleCandidates = titleCandidates;
    }

    /**
     * Uses the Execution context to determine if the language is supported in
     * the sentence configuration file
     */
    public void setSentenceDetector() {
        try {
            sentenceDetector = Execution.context()
                    .languageanalysis().getSentenceDetector(
                            lang);
        } catch (SentenceConfigException e) {
            String errText = "Language " + lang.getName()
                    + "is not be defined in sentence configuration!";
            Execution.context().log().event(LOG_FATAL,
                    "LANGUAGE_NOT_DEFINED_BY_SENTENCE",
                    new Object[] { errText });
        } catch (LanguageAnalysisException e) {
            String errText = "LanguageAnalysis is not valid!";
            Execution.context().log().event(LOG_FATAL,
                    "LANGUAGE_ANALYSIS_INVALID",
                    new Object[] { errText });
        }
    }

    /**
     * Parses the raw PDF and returns the first top-level outline item's title. Any exception,
     * including a missing outline, yields null, and the document is closed in every case.
     */
    protected String getOutlineTitle() {
        PDDocument pdfDocument = null;
        String outlineTitle = null;

        try {
            PDFParser parser = new PDFParser(doc.getInputStream(DataComponent.RAW));
            parser.parse();
            pdfDocument = parser.getPDDocument();
            if (pdfDocument.isEncrypted()) {
                pdfDocument.decrypt("password");
            }
            PDOutlineItem pdOutlineItem = pdfDocument.getDocumentCatalog()
                    .getDocumentOutline().getFirstChild();
            outlineTitle = pdOutlineItem.getTitle();
        } catch (Exception e) {
            // eat the exception
        } finally {
            if (pdfDocument != null) {
                try {
                    pdfDocument.close();
                } catch (IOException e) {
                }
            }
        }
        return outlineTitle;
    }

    /*
     * get title from different sources
     */
    private String getTitle() {

        // Tries candidates in list order and returns the first non-blank value that does not fully
        // match the reject pattern. Unknown names are logged and skipped. After the loop it can
        // return null or a blank value, which processPage checks with isBlank.
        String rc = null;
        Pattern p = null;
        if (this.rejectPattern != null) {
            p = Pattern.compile(this.rejectPattern);
        }
        if (this.titleCandidates != null) {
            Iterator itor = this.titleCandidates.iterator();
            while (itor.hasNext()) {
                String titleCandidate = (String) itor.next();
                if (FIRST_N_SENTENCES.equals(titleCandidate)) {
                    rc = getFirstNSentenceTitle();
                } else if (TITLE_PROPERTY.equals(titleCandidate)) {
                    rc = getTitleProperty();
                } else if (SUBJECT_PROPERTY.equals(titleCandidate)) {
                    rc = getSubjec();
                } else if (OUTLINE.equals(titleCandidate)) {
                    rc = getOutlineTitle();
                } else if (FILENAME.equals(titleCandidate)) {
                    rc = this.getFilename();
                } else {
                    Execution.context().log().event(4, "CANDIDATE_NOT_EXIST",
                            new Object[] { "The title candidate doesn not exist: "
                                    + titleCandidate });
                    continue;
                }
                if (rc == null || "".equals(rc.trim())) {
                    Execution.context().log().event(4, "NULL_OR_EMPTY_TITLE",
                            new Object[] { "Title[candidate:" + titleCandidate + "]"
                                    + " is null or empty!" });
                    continue;
                } else if (p != null && p.matcher(rc).matches()) {
                    Execution.context().log().event(4, "REJECTED_TITLE",
                            new Object[] { "Reject pattern:" + rejectPattern,
                                    "Title[candidate:" + titleCandidate
                                            + "; value:" + rc + "]"
                                            + " is rejected" });
                    // Cleared so that a rejected value is not returned when it came from the last
                    // candidate.
                    rc = null;
                    continue;
                } else {
                    Execution.context().log().event(4, "GOT_TITLE",
                            new Object[] { "Title[candidate:" + titleCandidate + "]"
                                    + " is '" + rc + "'!" });
                    return rc;
                }
            }
        }

        return rc;
    }

    /*
     * generate the title from the first N non-empty sentences. If there are two
     * or more sentences have same largest font size, and PDF title exists,
     * return NULL so that we can go on with next title candidate or default
     * title algorithm has to be run.
     */
    private String getFirstNSentenceTitle() {

        String warnText = null;
        String fetchURL = null;
        if (doc != null) {
            fetchURL = doc.getFetchURL();
        }
        if (titleList.size() == 0) {
            warnText = "Page has no readable characters. Use default algorithm.";
            Execution.context().log().event(4, "NO_TITLE_FOUND",
                    new Object[] { fetchURL, warnText });
            return null;
        }

        Paragraph titleParagraph = null;
        if (titleList.size() > 0) {
            int max = Math.min(titleList.size(), maxSentences);
            int largestSizeCount = 0;
            for (int i = 0; i < max; ++i) {
                if ((((Paragraph) titleList.get(i)).getParagraphSize()) == largestSizeInFirstPage) {
                    largestSizeCount++;

                    // A second largest-size entry ends the scan and keeps the first match, unless
                    // the title property is a candidate with a value, which defers to it.
                    if (largestSizeCount > 1) {
                        if (!this.titleCandidates.contains(TITLE_PROPERTY)
                                || StringUtils.isBlank(this.titleProperty)) {
                            break;
                        }
                        warnText = "More than two sentences have same largest font size in first N sentences and outline exists. Use default algorithm.";
                        Execution.context().log().event(4,
                                "MULTIPLE_LARGEST_FONT_SIZE",
                                new Object[] { fetchURL, warnText });
                        return null;
                    }
                    titleParagraph = (Paragraph) (titleList.get(i));
                }
            }
            if (titleParagraph != null) {
                String titleText = "Get first sentence with largest font size as title.";
                Execution.context().log().event(4, "GET_TITLE",
                        new Object[] { fetchURL, titleText });
                String title = titleParagraph.getContent();
                return title.trim();
            } else {
                warnText = "The sentence with largest font size is not in first N lines. Use default algorithm.";
                Execution.context().log().event(4,
                        "LARGEST_FONT_SIZE_NOT_IN_FIRST_N_LINES",
                        new Object[] { fetchURL, warnText });
            }
        }
        return null;
    }

    public String getTitleProperty() {
        return this.titleProperty;
    }

    public String getSubjec() {
        return subject;
    }

    /**
     * get the name of the doc, the last part of its fetch URL
     */
    public String getFilename() {
        // Returns the text after the last '/'. A URL with no '/' is returned whole, because the
        // index -1 plus one is 0.
        String fileName = null;
        if (this.doc != null) {
            String s = this.doc.getFetchURL();
            int index = s.lastIndexOf('/');
            fileName = s.substring(index + 1);
        }
        return fileName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * A negative value removes the page limit on the title search.
     */
    public void setMaxPageNumberForTitle(int maxPageNumberForTitle) {
        this.maxPageNumberForTitle = maxPageNumberForTitle;
    }

    /**
     * Overwrites the fields of the existing defaultFont instance with fixed values.
     */
    private void setDefaultFont() {
        this.defaultFont.setId("ID19");
        this.defaultFont.setStyle("normal");
        this.defaultFont.setWeight("normal");
        this.defaultFont.setName("Palatino-Roman");
        this.defaultFont.setSize("100lu");
    }
}
