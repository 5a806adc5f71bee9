package com.renrevia.prep.pdf.pdfbox;

import com.renrevia.common.ILogConstants;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.pdfbox.util.PDFTextStripper;
import org.pdfbox.util.TextPosition;

/**
 * This class will find out all the TextPositions in a certain page and find out title according to the PDF File's properties. refer PdfBox Samples.
 */
public class TitleStripper extends PDFTextStripper implements ILogConstants
{
	/** Default word separator */
	private static final String wordSeparator = " ";

	/** Line separator */
	private static final String lineSeparator = "\n";

	/* The maxi sentences count: default is 5 */
	private int maxSentences = 5;

	/* The maximum length of title:default is 100 */
	private int maxTitleLength = 100;

	/* The first character of the TextPart, in order to compare with later TextPositions */
	private TextPosition headPosition = null;

	/* The last TextPosition */
	private TextPosition previousPosition = null;

	/* The xScaling of the largest font size and font size */
	private float largestSize = 0f;

	/* The TextPart contains the all the TextPositions str and position [x,y] */
	private TextPart textPart = new TextPart();

	/* The List contains the maxSentences counts of TextParts */
	private List firstNTextParts = new ArrayList();

	/* The document */
	private Document doc;

	/* The outline document */
	private PDDocumentOutline docOutline;

	/* Pdf Document */
	private PDDocument pdfDocument;

	/**
	 * Constructor of Titlestripper.
	 * @param doc - The content document
	 * @param docOutline - The outline doc object
	 * @param pdfDocument - The pdf doc object
	 * @throws IOException If the properties object cannot be loaded.
	 */
	public TitleStripper(Document doc, PDDocumentOutline docOutline, PDDocument pdfDocument) throws IOException
	{
		super();
		this.doc = doc;
		this.docOutline = docOutline;
		this.pdfDocument = pdfDocument;
	}

	/**
	 * Set up the maxSentences count.
	 * 
	 * @param maxSentences int.
	 */
	public void setMaxSentences(int maxSentences)
	{
		if (maxSentences > 0)
		{
			this.maxSentences = maxSentences;
		}
	}

	/**
	 * Set up the maxTitleLength.
	 * 
	 * @param maxTitleLength int.
	 */
	public void setMaxTitleLength(int maxTitleLength)
	{
		if (maxTitleLength > 0)
		{
			this.maxTitleLength = maxTitleLength;
		}
	}

	/**
	 * @see org.pdfbox.util.PDFTextStripper#showCharacter(org.pdfbox.util.TextPosition). This method separates the TextPositions into different TextParts and processes them
	 *      (writes them into TextParts and skips repeated TextPositions) before the title is found.
	 * 
	 * @param textPosition The text to process.
	 */
	protected void showCharacter(TextPosition textPosition)
	{
		float xPos = textPosition.getX();
		float yPos = textPosition.getY();
		// The rendered width of a glyph, x scale times font size, is the measure compared across
		// the whole page to pick the title font.
		float realXScale = textPosition.getXScale() * textPosition.getFontSize();

		// dont import white space or repeated characters
		if (isSkippedChar(textPosition))
		{
			return;
		}
		
		if (realXScale > largestSize)
		{
			largestSize = realXScale;
		}

		if (headPosition == null)
		{
			headPosition = textPosition;
			textPart.clear();
			processTextPart(textPosition, false);
			return;
		}

		if (isVerticalTextPart(textPosition))
		{
			if (isSameColumn(textPosition))
			{
				processTextPart(textPosition, false);
			}
			else if (isSameSize(textPosition) && (((headPosition.getY() == textPosition.getY()))))
			{
				processTextPart(textPosition, true);
			}
		}
		else if (isSameRow(textPosition))
		{
			processTextPart(textPosition, false);
		}
		else if (isSameSize(textPosition))
		{
			if (isSameParagraph(textPosition))
			{
				processTextPart(textPosition, true);
			}
		}
		else
		{
			TextPart soFarTextPart = new TextPart();
			// The new TextPart is discarded at once; the current part itself is the one stored in
			// the list.
			soFarTextPart = textPart;
			soFarTextPart.setTextPart(headPosition.getX(), headPosition.getY());
			insertIntoList(soFarTextPart);

			TextPart newTextPart = new TextPart();
			newTextPart.setLastPart(textPart);
			newTextPart.setTextPart(xPos, yPos);

			textPart = newTextPart;
			textPart.clear();
			textPart.setXScale(0);

			headPosition = textPosition;
			processTextPart(textPosition, false);
		}
	}

	/**
	 * This method will check whether the current TextPostion is in the same paragraph as the last TextPostion. If y-scale of the last TextPostion equals y-scale of that one lastY; and the
	 * y-scale of the current TextPostion equals y-scale of that one currentY, then size of last font size and y-scale equals preCharSize, and the size of the current font size and y-scale of
	 * currentY equals currCharSize. If the delta between lastY and currentY is greater than average line height added preCharSize. We determine that they are not in the same paragraph;
	 * otherwise, they are in the same paragraph.
	 * 
	 * @param textPosition TextPosition instance
	 * @return true if the two TextProsion are in the same paragraph, otherwise is false
	 */
	public boolean isSameParagraph(TextPosition textPosition)
	{

		if (previousPosition != null)
		{
			float previousY = previousPosition.getY();
			float currentY = textPosition.getY();
			float preCharSize = previousPosition.getYScale() * previousPosition.getFontSize();
			float currCharSize = textPosition.getYScale() * textPosition.getFontSize();
			// The ratio makes the threshold larger when the text shrinks. For sizes 20 then 10,
			// the ratio is 2 and the average line height is 2 * 15 = 30, so more than 30 + 20 = 50
			// apart counts as a new paragraph.
			float ratio = preCharSize / currCharSize;
			float averageLineHieght = ratio * (0.50f * preCharSize + 0.50f * currCharSize);

			if ((Math.abs(previousY - currentY) > averageLineHieght + preCharSize))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * This method will check whether the current TextPosition is in the vertical areas by detecting its width. If the width of it and of the head TextPosition are both 0.0f, it will return true;
	 * otherwise return false.
	 * 
	 * @param textPosition - The TextPosition instance
	 * @return true if the current TextPosition is in the same vertical area with the head TextPosition; otherwise, return false.
	 */
	public boolean isVerticalTextPart(TextPosition textPosition)
	{
		if (textPosition.getWidth() == 0.0f && headPosition.getWidth() == 0.0f)
		{
			return true;
		}
		return false;
	}

	/**
	 * This method will append the TextPosition to the current TextPart. If the TextPart does not end with " " and the TextPosition does not start with " ", a line separator is added
	 * when needLineSeparator is set; otherwise a " " is added if the gap to the previous TextPosition is wide enough.
	 * 
	 * @param textPosition The instance of TextPosition.
	 * @param needLineSeparator Indicator of line separator.
	 */
	private void processTextPart(TextPosition textPosition, boolean needLineSeparator)
	{
		// A separator is added only when neither side already gives a space, so separators never
		// double.
		if (!textPart.getCharacter().endsWith(wordSeparator) && !textPosition.getCharacter().startsWith(wordSeparator))
		{
			if (needLineSeparator)
			{
				textPart.appendLineSeparator();
			}
			else if (previousPosition != null)
			{
				float x1 = previousPosition.getX();
				float x2 = textPosition.getX();
				float charWidth = previousPosition.getWidth() / previousPosition.getCharacter().length();
				float xDiff = x2 - (x1 + previousPosition.getWidth());

				if (xDiff > 0 && charWidth > 0)
				{
					float ratio = xDiff / charWidth;

					if (ratio > .25)
					{
						textPart.appendSpace();
					}
				}
			}
		}

		float realXScale = textPosition.getXScale() * textPosition.getFontSize();

		// A part keeps the largest rendered width of any of its characters, which is what
		// findTitle compares with largestSize.
		if (realXScale > textPart.getXScale())
		{
			textPart.setXScale(realXScale);
		}

		textPart.append(textPosition);
		previousPosition = textPosition;
	}

	/**
	 * This method will scan with the page to determine if a title is available based on its largest fontsize. If yes return the title; otherwise return null. If the title is null, main class
	 * will run basic alorithm instead.
	 *
	 * @param page Pdf page in PDPage object.
	 * @return title or null if no title found.
	 */
	public String findTitle(PDPage page)
	{
		String warnText = null;
		String fetchURL = null;

		if (doc != null)
		{
			fetchURL = doc.getFetchURL();
		}

		try
		{
			// This will process all the TextPosition
			processStream(page, page.findResources(), page.getContents().getStream());
		}
		catch (IOException e)
		{
			warnText = "Processing title failed: " + e.getMessage() + ". Use default algorithm.";
			Execution.context().log().event(LOG_FATAL, "FONT_ENCODING_ERROR", new Object[] { fetchURL, warnText });
			
			return null;
		}

		// To deal with the last TextPart,then insert into the list
		if (textPart.getCharacter() != null && !"".equals(textPart.getCharacter().trim()))
		{
			insertIntoList(textPart);
		}

		if (firstNTextParts.size() == 0)
		{
			warnText = "Page has no readable characters. Use default algorithm.";
			Execution.context().log().event(4, "NO_TITLE_FOUND", new Object[] { fetchURL, warnText });
			return null;
		}

		int max = firstNTextParts.size() > maxSentences ? maxSentences : firstNTextParts.size();
		TextPart titlePart = null;
		int largestSizeCount = 0;
		String metadataTitle = pdfDocument.getDocumentInformation().getTitle();

		// Only the first N parts by y order are checked. A second part at the largest size stops
		// the search and keeps the first one, unless both an outline and a metadata title exist;
		// then the method gives up.
		for (int i = 0; i < max; i++)
		{
			if (((TextPart) firstNTextParts.get(i)).getXScale() == largestSize)
			{
				largestSizeCount++;

				if (largestSizeCount > 1)
				{
					if (null != docOutline && null != metadataTitle)
					{
						warnText = "More than two sentences have same largest font size in first N sentences and outline exists. Use default algorithm.";
						Execution.context().log().event(4, "MULTIPLE_LARGEST_FONT_SIZE", new Object[] { fetchURL, warnText });
						return null;
					}
					break;
				}

				titlePart = ((TextPart) firstNTextParts.get(i));
			}
		}

		if (titlePart != null)
		{
			String titleText = "Get first sentence with largest font size as title.";
			Execution.context().log().event(4, "GET_TITLE", new Object[] { fetchURL, titleText });
			String title = titlePart.getCharacter();
			return title.trim();
		}
		else
		{
			warnText = "The sentence with largest font size is not in first N lines. Use default algorithm.";
			Execution.context().log().event(4, "LARGEST_FONT_SIZE_NOT_IN_FIRST_N_LINES", new Object[] { fetchURL, warnText });
			return null;
		}
	}

	/**
	 * This method will determine if the current TextPosition is in the same row with preivous TextPosition. 1) If the previous x is greater than the current x, it's not in the same row.
	 * 2) If y delta equals 0, it's in the same row. 3) If y delta is greater than 0 and less than the last text height,it's in same row. 4) If y delta is less than 0 and absolute delta is
	 * less than current text height, it's in same row.
	 *
	 * @param currPosition TextPosition The current TextPosition.
	 * @return true iff the currPosition is in the same row with previous TextPosition.
	 */
	public boolean isSameRow(TextPosition currPosition)
	{
		if (previousPosition != null)
		{
			float previousY = previousPosition.getY();
			float currentY = currPosition.getY();
			float preCharSize = previousPosition.getYScale() * previousPosition.getFontSize();
			float currCharSize = currPosition.getYScale() * currPosition.getFontSize();
			float yDiff = previousY - currentY;

			// Moving left always means a new row, even at the same y.
			if (previousPosition.getX() > currPosition.getX())
			{
				return false;
			}

			if (yDiff == 0)
			{
				return true;
			}
			// A positive difference means the previous character is lower; it must be within the
			// previous character's height. A negative one must be within the current character's
			// height.
			if (yDiff > 0)
			{
				if (yDiff < preCharSize)
				{
					return true;
				}
				return false;
			}
			if (yDiff < 0)
			{
				if (Math.abs(yDiff) < currCharSize)
				{
					return true;
				}
				return false;
			}

		}

		return true;
	}

	/**
	 * This method will check if the current TextPosition's X coordinate equals the X coordinate of headPosition.
	 *
	 * @param curPosition Current TextPosition objectt.
	 * @return true iff curPosition has same X coordinate as headPosition.
	 */
	public boolean isSameColumn(TextPosition curPosition)
	{
		float headXCoor = headPosition.getX();
		float curXCoor = curPosition.getX();
		if (headXCoor == curXCoor)
		{
			return true;
		}
		return false;
	}

	/**
	 * This methods will check if the current TextPosition has same Font and size as headPosition or as the previous TextPosition.
	 *
	 * @param curPosition Current TextPosition
	 * @return true iff curPosition has same font and font size as headPosition or as the previous TextPosition.
	 */
	public boolean isSameSize(TextPosition curPosition)
	{
		if (curPosition.getFont().equals(headPosition.getFont()) && (curPosition.getXScale() * curPosition.getFontSize()) == headPosition.getXScale() * headPosition.getFontSize())
		{
			return true;
		}
		else
		{
			if (previousPosition != null)
			{
				if (curPosition.getFont().equals(previousPosition.getFont()) && (curPosition.getXScale() * curPosition.getFontSize()) == (previousPosition.getXScale() * previousPosition.getFontSize()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Determine if the given curPosition should be skipped. If the curPosition and its previous TextPostion have the same character and both their x-delta and y-delta are less than 50% of
	 * the previous character width; or the curPosition contains only white space, then this char should be skipped.
	 * 
	 * @param curPosition The current TextPosition object which is need to be determined.
	 * @return true iff it is a Skipped Character.
	 */
	public boolean isSkippedChar(TextPosition curPosition)
	{
		String lastChar = null;

		// curPosition contains only white space, so it should be skipped
		if (curPosition.getCharacter().trim().equals(""))
		{
			return true;
		}

		if (previousPosition == null)
		{
			return false;
		}
		else
		{
			lastChar = previousPosition.getCharacter();
		}

		if (curPosition.getCharacter().equals(lastChar))
		{
			float yDiff = previousPosition.getY() - curPosition.getY();
			// Check the X Delta too. Sometimes we have the same char moving in y direction fast
			float xDiff = previousPosition.getX() - curPosition.getX();

			float yd = Math.abs(yDiff);
			float xd = Math.abs(xDiff);

			float charWidth = previousPosition.getWidth();
			
			// average the width across the number of the characters in the previous string
			float compValue = charWidth * .5f / previousPosition.getCharacter().length();

			if ((yd < compValue) && (xd < compValue))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This method will insert the TextPart into the List firstNTextParts. If the characters are longer than maxTitleLength, the text is cut at the first "\n" if it lies before
	 * maxTitleLength; otherwise, it is cut at the last " " before maxTitleLength, and "..." is appended. All remaining "\n" are replaced with " ". The TextPart is then inserted before
	 * the first TextPart in the list whose y coordinate is greater than its own; if the list holds fewer than maxSentences TextParts and there is no such TextPart, it is appended.
	 *
	 * @param textPart TextPart instance will be copy into the List.
	 */
	public void insertIntoList(TextPart textPart)
	{
		if (textPart != null)
		{
			String text = textPart.getCharacter();
	
			if (text.length() > maxTitleLength)
			{
				// A newline at exactly maxTitleLength leaves the text as it is, and "..." is still
				// added.
				if ((text.indexOf("\n") != -1) && (text.indexOf("\n") <= maxTitleLength))
				{
					if (text.indexOf("\n") < maxTitleLength)
					{
						text = text.substring(0, text.indexOf("\n"));
					}
				}
				else
				{
					// With no space before the limit, the text is cut hard at maxTitleLength.
					int index = text.lastIndexOf(wordSeparator, maxTitleLength);
					if (index == -1)
					{
						index = maxTitleLength;
					}
					text = text.substring(0, index);
				}
				text += "...";
			}
	
			// replace line feeds with spaces
			text = text.replaceAll("\n", " ");
			// The part is changed in place, so the caller's part now holds the shortened text.
			textPart.clear();
			textPart.chars.append(text);
			if (firstNTextParts.size() == 0)
			{
				firstNTextParts.add(textPart);
			}
			else
			{
				int total = firstNTextParts.size();
				if (total < maxSentences)
				{
					for (int i = 0; i < total; i++)
					{
						float yCoor = ((TextPart) firstNTextParts.get(i)).y;
						if (textPart.y < yCoor)
						{
							firstNTextParts.add(i, textPart);
							return;
						}
					}
					firstNTextParts.add(textPart);
				}
				else
				{
					for (int i = 0; i < maxSentences; i++)
					{
						float yCoor = ((TextPart) firstNTextParts.get(i)).y;
						if (textPart.y < yCoor)
						{
							firstNTextParts.add(i, textPart);
							return;
						}
					}
				}
			}
		}
	}

	class TextPart
	{
		private float x, y;

		private float xScale = 0f;

		private StringBuffer chars = new StringBuffer();

		private TextPart lastPart;

		public String getCharacter()
		{
			return chars.toString();
		}

		public void append(TextPosition text)
		{
			chars.append(text.getCharacter());
		}

		public void appendSpace()
		{
			chars.append(wordSeparator);
		}

		public void appendLineSeparator()
		{
			chars.append(lineSeparator);
		}

		public void clear()
		{
			chars = new StringBuffer();
		}

		@Override
		public String toString()
		{
			return chars.toString();
		}

		public TextPart getLastPart()
		{
			return lastPart;
		}

		public void setLastPart(TextPart lastPart)
		{
			this.lastPart = lastPart;
		}

		public float getX()
		{
			return x;
		}

		public float getXScale()
		{
			return xScale;
		}

		public float getY()
		{
			return y;
		}

		public void setTextPart(float x, float y)
		{
			this.x = x;
			this.y = y;
		}

		public void setXScale(float xScale)
		{
			this.xScale = xScale;
		}
	}

	/**
	 * This will print out the title.
	 *
	 * @param args The command line arguments.
	 *
	 * @throws Exception If there is an error parsing the document.
	 */
	public static void main(String[] args) throws Exception
	{
		File file = new File("D:\\tests\\Case2550\\BENWinter03.pdf");

		String fileName = file.getAbsolutePath();
		System.out.println(fileName);
		FileInputStream input = new FileInputStream(file);

		PDFParser parser = new PDFParser(input);
		parser.parse();

		PDDocument pdfDocument = parser.getPDDocument();
		List allPages = pdfDocument.getDocumentCatalog().getAllPages();
		PDPage page = (PDPage) allPages.get(0);

		TitleStripper pdfText = new TitleStripper(null, pdfDocument.getDocumentCatalog().getDocumentOutline(), pdfDocument);

		System.out.println(pdfText.findTitle(page));

		pdfDocument.close();

	}
}
