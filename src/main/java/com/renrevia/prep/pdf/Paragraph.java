package com.renrevia.prep.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A Paragraph contains one or more sentences
 */
public class Paragraph {
    
    static {
        new String("$Id: Paragraph.java 42649 2012-06-18 16:26:55Z dev@mail.example $");
    }
	private StringBuffer contentBuffer = new StringBuffer();
	private int startX, startY, endX, endY;
	private int pageNumber;
	private int paragraphSize = 0;
	/**
	 * Groups text parts by their exact text, so shadow detection only compares parts with
	 * identical strings.
	 */
	private HashMap textParts = new HashMap();
	private ArrayList sentences = new ArrayList();
	
	/**
	 * Add a TextPart to this paragraph if its not a "shadow"
	 */
	public void addTextPart(TextPart textPart) {
	    if (!isShadowText(textPart)) {
		    String textPartText = textPart.getText();
		    ArrayList textPartList = (ArrayList)textParts.get(textPartText);
		    if (textPartList == null) {
		        textPartList = new ArrayList();
		        textParts.put(textPartText, textPartList);
		    }
		    textPartList.add(textPart);
		    
	        //if the content does not contain shadow text then append this text part to the content
			append(textPart);
	    }
	}
	
	/**
	 * Remove previous content and add this content for this paragraph instead.
	 */
	public void setContent(String content) {
	    // Replaces only the text; the paragraph size, bounds, stored parts and sentences are kept.
	    this.contentBuffer = new StringBuffer();
	    this.contentBuffer.append(content);
	}
	
	/**
	 *	Determine if this TextPart contains "shadow" text (i.e. same text maybe changed due to emboss effect)
	 *  (i.e. hello -> bhello hello ello bello etc.)
	 */
	protected boolean isShadowText(TextPart textPart) {
	    //this shadow text detection will not occur if we dont have it contained previously.
	    if (textParts.containsKey(textPart.getText()) == false) {
	        return false;
	    }
	    
	    ArrayList textPartList = (ArrayList)textParts.get(textPart.getText());
	    Iterator iterator = textPartList.iterator();
	    while (iterator.hasNext()) {
	        TextPart tPart = (TextPart)iterator.next();
	        int containedX = tPart.getX();
	        int containedY = tPart.getY();
	        int externX = textPart.getX();
			int externY = textPart.getY();
			int xDiff = Math.abs(externX - containedX);
			int yDiff = Math.abs(externY - containedY);
			int fontSize = tPart.getFont().getSize();
			// The tolerance is about a third of the stored part's font size: a 12-point font gives
			// (int)3.96 = 3, so offsets below 3 on both axes count as a shadow.
			int yCompareValue = (int)((double)fontSize * 0.33);
			//if we start with a narrow char, our distance on the x axis will be smaller
			int xCompareValue = yCompareValue;
			if (isStartWithNarrowChar(tPart)) {
			    // A narrow first letter shrinks the x tolerance to 15 percent: a 12-point font
			    // gives (int)1.8 = 1, so only offsets of 0 count on that axis.
			    xCompareValue = (int)((double)fontSize * 0.15);
			}

			if (xDiff < xCompareValue && yDiff < yCompareValue) {
				return true;
			}
	    }
        return false;
	}
	
	private boolean isStartWithNarrowChar(TextPart tPart) {
	    String text = tPart.getText();
	    // Checks the first letter only and is case-sensitive: "i", "l" and "I" count as narrow,
	    // but "L" does not.
	    if (text.startsWith("i") || text.startsWith("l") || text.startsWith("I")) {
	        return true;
	    }
	    return false;
	}
	
	public String getContent() {
	    return contentBuffer.toString();
	}
	
	protected void append( TextPart textPart ) {
		if (textPart.getFont().getSize() > paragraphSize) {
			paragraphSize = textPart.getFont().getSize();
		} 
		
        // The end coordinates start at 0 and only grow, so they track the largest start point of
        // any appended part, not its right edge.
        if (textPart.getX() > endX) {
            endX = textPart.getX();
        }

        if (textPart.getY() > endY) {
            endY = textPart.getY();
        }

		String text;
		if (textPart.ignoreSpaces){
			// Removes every space in the text, not just the ones at either end.
			text = textPart.getText().replaceAll(" ", "");
		} else{
			text = textPart.getText();
		}
		
		contentBuffer.append(text);
	}

	/**
	 * Get the pageNumber.
	 * @return the pageNumber
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Set the pageNumber.
	 * @param pageNumber the pageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
    /**
     * Get the startX.
     * @return the startX
     */
    public int getStartX() {
        return startX;
    }

    /**
     * Set the startX.
     * @param x the startX to set
     */
    public void setStartX( int x ) {
        this.startX = x;
    }

    /**
     * Get the startY.
     * @return the startY
     */
    public int getStartY() {
        return startY;
    }

    /**
     * Set the startY.
     * @param y the startY to set
     */
    public void setStartY( int y ) {
        this.startY = y;
    }

	/**
	 * Get the paragraphSize.
	 * @return the paragraphSize
	 */
	public int getParagraphSize() {
		return paragraphSize;
	}

	/**
	 * Append a line separator to the content.
	 */
	public void appendLineSeparator( ) {
        contentBuffer.append("\n");
    }

	/**
	 * Append a word separator to the content.
	 */
	public void appendWordSeparator( ) {
        contentBuffer.append(" ");
    }
	
	/**
	 * Set the paragraphSize.
	 * @param paragraphSize the paragraphSize to set
	 */
	public void setParagraphSize(int paragraphSize) {
		this.paragraphSize = paragraphSize;
	}

	/**
	 * Append a new sentence to this paragraph.
	 * @param sentence
	 */
	public void appendSentence(Sentence sentence) {
	    this.sentences.add(sentence);
	}

	/**
	 * Get the sentences.
	 * @return the sentences
	 */
	public List getSentences() {
		return sentences;
	}

    /**
     * Get the endX.
     * @return the endX
     */
    public int getEndX() {
        return endX;
    }

    /**
     * Get the endY.
     * @return the endY
     */
    public int getEndY() {
        return endY;
    }


}
