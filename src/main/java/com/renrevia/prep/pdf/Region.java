package com.renrevia.prep.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A region represents 1 or more paragraphs
 *
 */
public class Region {

    static {
        new String("$Id: Region.java 42649 2012-06-18 16:26:55Z dev@mail.example $");
    }
    /**
     * The bounds start at 0 and only widen, so a region never starts past 0 even when all its
     * paragraphs do.
     */
    private int startX = 0;
    private int startY = 0;
    private int endX = 0;
    private int endY = 0;
    private ArrayList paragraphs = new ArrayList();
    private int endParagraphSize;
    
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


    /**
     * Get the startX.
     * @return the startX
     */
    public int getStartX() {
        return startX;
    }


    /**
     * Get the startY.
     * @return the startY
     */
    public int getStartY() {
        return startY;
    }


	/**
	 * Add the paragraph to the region.
	 */
	public void appendParagraph(Paragraph paragraph) {
		paragraphs.add(paragraph);
		
		//expand region
        if (paragraph.getStartX() < startX) {
            startX = paragraph.getStartX();
        }

        if (paragraph.getStartY() < startY) {
            startY = paragraph.getStartY();
        }
		
        if (paragraph.getEndX() > endX) {
            endX = paragraph.getEndX();
        }
        
        if (paragraph.getEndY() > endY) {
            endY = paragraph.getEndY();
            // Records the font size of the paragraph that pushed endY furthest, updating it only
            // when endY strictly grows.
            endParagraphSize = paragraph.getParagraphSize();
        }
	}

	/**
	 * Get the paragraphs.
	 * @return the paragraphs
	 */
	public List getParagraphs() {
		return paragraphs;
	}

	/**
     * Outputs the region IQXML
     */
    public void outputIQXML( IQXMLWriter iqxmlWriter ) {
    	ArrayList sentences;
    	
    	// reorder left paragraph
        for (int i=0; i< paragraphs.size();i++) {
            for (int j=0; j<paragraphs.size() - i-1; j++) {
                if (((Paragraph)paragraphs.get(j+1)).getEndX() < ((Paragraph)paragraphs.get(j)).getStartX()) {
                    // The list is reordered in place, so the order getParagraphs returns also
                    // changes.
                    Paragraph temp = (Paragraph)paragraphs.remove(j);
                    paragraphs.add(j+1, temp);
                }
            }
        }

        for (int p=0; p <paragraphs.size();p++) {
        	Paragraph paragraph = (Paragraph)paragraphs.get(p);
    		try {
    			iqxmlWriter.beginParagraph();
    			sentences = (ArrayList) paragraph.getSentences();
    			for (int q=0; q < sentences.size();q++) {
    			    String highlightInfo = ((Sentence) sentences.get(q)).getHighlightInfo();
    			    // The highlight info is written as the value of the sentence's "aux"
    			    // attribute.
    			    iqxmlWriter.beginSentence(new String[] {"aux",highlightInfo});
    			    iqxmlWriter.write(((Sentence) sentences.get(q)).getSentence());
    			    iqxmlWriter.end();
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			try {
    				// Always closes the paragraph, even when writing its sentences failed; an
    				// IOException is only printed, and output goes on with the next paragraph.
    				iqxmlWriter.end();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
        }
    }


	/**
	 * Get the endParagraphSize.
	 * @return the endParagraphSize
	 */
	public int getEndParagraphSize() {
		return endParagraphSize;
	}
    
    
}
