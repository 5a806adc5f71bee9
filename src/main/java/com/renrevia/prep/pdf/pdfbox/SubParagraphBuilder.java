package com.renrevia.prep.pdf.pdfbox;

import java.io.IOException;

import org.pdfbox.util.TextPosition;

public class SubParagraphBuilder
{
	private TextPart textSoFar;

	private TextPosition currentTextPosition;

	private TextPosition lastTextPosition;

	StringBuffer paragraph;

	private boolean ignorNeedForSpace = false;

	private int charLocation = 0;

	private String wordSeparator = " ";

	private boolean hasFinished = false;

	private boolean hasParagraphFinished = false;

	private boolean isParagraphBreak = false;

	private float x = -1, y = -1;
	
	private boolean repeatedCycle=false;

	public SubParagraphBuilder(int charLocation)
	{
		this.charLocation = charLocation;
		paragraph = new StringBuffer();
	}

	protected float getX()
	{
		return x;
	}

	protected float getY()
	{
		return y;
	}

	protected String getParagraphString()
	{
		return paragraph.toString();
	}

	protected boolean hasSubParagraphEnded()
	{
		return hasFinished;
	}

	protected boolean hasParagraphEnded()
	{
		return hasParagraphFinished;
	}

	protected int getCharLocation()
	{
		return charLocation;
	}

	protected boolean lastTextPositionIsParBreak()
	{
		return isParagraphBreak;
	}

	private void appendToParagraph(String text)
	{
		charLocation += text.length();
		paragraph.append(text);
	}

	private void appendLineToParagraph()
	{
		// A line made only of white space ends both the sub paragraph and the paragraph, and no
		// line separator is added.
		if (textSoFar.getCharacter().trim().length() == 0)
		{
			hasFinished = true;
			hasParagraphFinished = true;
			return;
		}
		paragraph.append(System.getProperty("line.separator"));
	}

	/**
	 * This function will determine if a new paragraph starts. A new paragraph occurs if the distance between the y positions of the last and the current text
	 * is greater than 1.72 times the given line height.
	 *
	 * @param lineDelta the height of the current line.
	 */
	private void isNewParagraph(float lineDelta)
	{
		// A sub paragraph that was already finished by appendLineToParagraph also ends the
		// paragraph.
		if (hasFinished)
			hasParagraphFinished = true;
		
		// A jump of more than 1.72 line heights either way ends the paragraph; with a line height
		// of 10, a move from y 100 to 118 ends it, while a move to 117 does not.
		if ((currentTextPosition.getY() > (lastTextPosition.getY() + (lineDelta * 1.72f))) ||
				(currentTextPosition.getY() < (lastTextPosition.getY() - (lineDelta * 1.72f))))
		{
			// if this occurs then we might have a new paragraph so lets combine this information and what is currently in the paragraph.
			hasFinished = true;

			hasParagraphFinished = true;
		}
	}

	private float isNewLine()
	{
		// The ratio of the two rendered sizes scales the average height. For example, size 12
		// after size 10, both at y scale 1, gives a ratio of 1.2 and a threshold of 1.2 * 11 =
		// 13.2.
		float ratio = (currentTextPosition.getFontSize() * currentTextPosition.getYScale()) / (lastTextPosition.getFontSize() * lastTextPosition.getYScale());

		float lastScaling = lastTextPosition.getYScale();
		float newScaling = currentTextPosition.getYScale();

		// A y scale of exactly 1 stands for an unscaled font, so the font size is used as the
		// height instead.
		if (lastScaling == 1.0f)
			lastScaling = lastTextPosition.getFontSize();
		if (newScaling == 1.0f)
			newScaling = currentTextPosition.getFontSize();

		float averageLineHieght = ratio * (0.50f * lastScaling + 0.50f * newScaling);

		if ((currentTextPosition.getY() > (lastTextPosition.getY() + averageLineHieght)) ||
				(currentTextPosition.getY() < (lastTextPosition.getY() - averageLineHieght)))
			return averageLineHieght;
		// Zero means the y move lies within one average line height, so it is treated as a
		// superscript or subscript, not a new line.
		return 0f;
	}

	private boolean isNewParagraphMutliColumn()
	{
		// a new column starts if the gap in the x location is more than 5 times the previous chars width
		float x1 = lastTextPosition.getX();
		float x2 = currentTextPosition.getX();

		// Dividing by the length of the character string throws if the previous position has an
		// empty string.
		float charWidth = (lastTextPosition.getWidth() * lastTextPosition.getXScale()) / lastTextPosition.getCharacter().length();
		float xDiff = x2 - (x1 + lastTextPosition.getWidth() * lastTextPosition.getXScale());
		
		//adjust for character scaling
		xDiff *= lastTextPosition.getXScale();
		
		// When the scaled gap is strongly negative, the gap and width are worked out again without
		// the x scale, because the scaled values overshoot.
		if ((xDiff < 0) & (Math.abs(xDiff) > (2.0f*charWidth)))
		{
			xDiff = x2 - (x1 + lastTextPosition.getWidth());
			charWidth = (lastTextPosition.getWidth()) / lastTextPosition.getCharacter().length();
		}

		if ((xDiff > 0) && (charWidth > 0))
		{
			float ratio = xDiff / charWidth;
			if (ratio > 5)
			{
				hasParagraphFinished = true;
				return true;
			}
		}

		return false;
	}

	private void addSpaceIfNeeded()
	{
		// if the last position does not end with the space, add it.
		if (lastTextPosition.getCharacter().endsWith(wordSeparator) || currentTextPosition.getCharacter().startsWith(wordSeparator))
		{
			return;
		}
		// not a real algo now becuase aprser sometimes lose spaces.
		// so we should add the space if the x location of the two chars is above the max
		// or the difference ithe x location represented more than 1/4 of the previous chars width
		float x1 = lastTextPosition.getX();
		float x2 = currentTextPosition.getX();

		float charWidth = (lastTextPosition.getWidth() * lastTextPosition.getXScale()) / lastTextPosition.getCharacter().length();
		float xDiff = x2 - (x1 + lastTextPosition.getWidth() * lastTextPosition.getXScale());
		
		//adjust for character scaling
		xDiff *= lastTextPosition.getXScale();
		
		if ((xDiff < 0) & (Math.abs(xDiff) > 2.0f*charWidth))
		{
			xDiff = x2 - (x1 + lastTextPosition.getWidth());
			charWidth = (lastTextPosition.getWidth()) / lastTextPosition.getCharacter().length();
		}

		if ((xDiff > 0) && (charWidth > 0))
		{
			float ratio = xDiff / charWidth;
			// 0.25 seems to hit on when there is a space even though it will hit on some not a space.
			if (ratio > .25)
			{
				textSoFar.appendSpace();
			}
		}
	}

	/**
	 * A true result tells the caller to stop this sub paragraph; it also records a paragraph break
	 * or a repeat that is pending for the next cycle.
	 */
	private boolean isRepeatedText()
	{
		TextPart current = textSoFar;
		TextPart last = textSoFar.lastPart;
		// a text part repeating the previous one at nearly the same x position is a duplicate
		if ((last != null) && (last.getCharacter().equals(current.getCharacter())))
		{
			float lastX = last.x;
			float currentX =current.x;
			float ratio = Math.abs((currentX-lastX)/last.width); 

			if (ratio<0.4)
			{
				isParagraphBreak = true;
				// eat string if a character was repeated
				return true;
			}
		}
		//its possible that the next cycle will have the repeated text
		if( (last == null) && (currentTextPosition.getCharacter().equals(lastTextPosition.getCharacter())) )
		{
			float lastX = lastTextPosition.getX();
			float currentX =currentTextPosition.getX();
			float ratio = Math.abs((currentX-lastX)/lastTextPosition.getWidth()); 
			
			if (ratio<0.4)
			{
				repeatedCycle=true;
				return true;
			}
		}
		// The pending repeat ends on the first different character, and the held character is
		// written once to the paragraph.
		if (repeatedCycle && !currentTextPosition.getCharacter().equals(lastTextPosition.getCharacter()))
		{
			appendToParagraph(lastTextPosition.getCharacter());
			repeatedCycle=false;
			return true;
		}
		return false;
	}

	private void processTextPositionsWithSameY() throws IOException
	{
		// ok if all the y positions are the same then its really a matter of if the characters were so far apart that the need space was met.

		// first if it looks like a two column paragraph bail
		if (isNewParagraphMutliColumn())
		{
			appendToParagraph(textSoFar.getCharacter());
			appendLineToParagraph();
			hasFinished = true;
		}
		else
		{
			addSpaceIfNeeded();

			// a change of font encoding separates words
			if (currentTextPosition.getFont().getEncoding() != lastTextPosition.getFont().getEncoding()) textSoFar.appendSpace();
			
			textSoFar.append(currentTextPosition, currentTextPosition.getWidth());
			
			if (isRepeatedText())
			{
				hasFinished = true;
			}
		}

		// Runs on both branches, so the next comparison is always made against this position.
		lastTextPosition = currentTextPosition;
	}

	private void processNewLine(float lineHieght)
	{
		// put the current position to paragraph.
		appendToParagraph(textSoFar.getCharacter());

		// now this could be a new paragraph so add a new line
		appendLineToParagraph();
		// Runs after the line separator is added so that a paragraph break still keeps the text of
		// the finished line.
		isNewParagraph(lineHieght);

		if (hasFinished)
			return;

		// Skipped once finished, so the position that ended the paragraph is not taken into this
		// builder.
		lastTextPosition = currentTextPosition;

		createNewTextPart(currentTextPosition.getX(), currentTextPosition.getY());

		textSoFar.append(currentTextPosition, currentTextPosition.getWidth());
	}

	private void processTextPositionsWithDifferentY()
	{
		// first check if the we are in a two column situation...if so bail cause we dont want to match text from two columns.
		if (isNewParagraphMutliColumn())
		{
			// put the current position to paragraph.
			appendToParagraph(textSoFar.getCharacter());

			// now this could be a new paragraph so add a new line
			appendLineToParagraph();

			hasFinished = true;

			return;
		}

		// ok if the y is different then its either a new line or we are processing a superscript/subscript.
		float delta = isNewLine();
		
		if (delta>0)
		{
			processNewLine(delta);
		}
		else if (!isRepeatedText())
		{
			addSpaceIfNeeded();

			// put the current position to paragraph.
			appendToParagraph(textSoFar.getCharacter());

			createNewTextPart(currentTextPosition.getX(), currentTextPosition.getY());
			textSoFar.append(currentTextPosition, currentTextPosition.getWidth());

			if (isRepeatedText())
			{
				hasFinished = true;
				return;
			}

			lastTextPosition = currentTextPosition;
		}
		else if (!repeatedCycle)
			hasFinished = true;
	}

	/**
	 * Adds the given text position to this sub paragraph unless it has already ended.
	 *
	 * @param text The text stuff to check.
	 */
	protected void processTextPosition(TextPosition text)
	{
		try {
			if (hasFinished)
				return;
			// The first position seen fixes the origin; -1 marks it as still unset.
			if (x < 0)
			{
				x = text.getX();
				y = text.getY();
			}

			currentTextPosition = text;

			// process all the characters syncronously.
			if (lastTextPosition != null)
			{ 
				if (lastTextPosition.getY() == currentTextPosition.getY())
				{
					processTextPositionsWithSameY();
				}
				else
				{
					processTextPositionsWithDifferentY();
				}
			}
			else
			{
				lastTextPosition = text;

				// create new Text Part.
				createNewTextPart(text.getX(), text.getY());
				textSoFar.append(text, text.getWidth());
			}
		} catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Each part links back to the previous one so that isRepeatedText can compare the two.
	 */
	private void createNewTextPart(float x, float y)
	{
		TextPart newTextPart = new TextPart();
		newTextPart.lastPart = textSoFar;
		newTextPart.x = x;
		newTextPart.y = y;
		textSoFar = newTextPart;
	}

	/**
	 * Returns the text of the last text part, or an empty string if no text part has been created yet.
	 * 
	 * @return - the text of the last text part, or an empty string if there is none.
	 */
	protected String lastTextSoFar()
	{
		if (textSoFar != null)
		{
			return textSoFar.getCharacter();
		}
		return "";
	}

	class TextPart
	{
		float x, y;

		StringBuffer chars = new StringBuffer();

		TextPart lastPart;

		float width;

		public String getCharacter()
		{
			return chars.toString();
		}

		public void append(TextPosition text, float width)
		{
			chars.append(text.getCharacter());
			this.width += width;
		}

		public void appendSpace()
		{
			chars.append(wordSeparator);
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
	}
}
