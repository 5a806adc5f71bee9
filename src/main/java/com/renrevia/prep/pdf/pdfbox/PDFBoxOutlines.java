/*
 * Holds bookmark positions grouped by zero-based page index and finds the bookmark that heads a
 * given paragraph. Bookmarks are added while the outline tree is walked and looked up for each
 * paragraph through findOutline. The caller removes a bookmark once it is used, so each bookmark
 * can match at most one paragraph.
 */
package com.renrevia.prep.pdf.pdfbox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

public class PDFBoxOutlines {
	/**
	 * Maps an Integer page index to a list of PDFBoxOutline; pages with no bookmarks have no
	 * entry, so getOutlines returns null for them.
	 */
	private Map pageToOutlineList;

	public PDFBoxOutlines() {
		super();
		pageToOutlineList = new HashMap();

	}

	/**
	 * Stores y as a distance from the page's top edge: with a height of 792 and a top of 700, y
	 * becomes 92. If reading left or top throws, x stays 0 and y ends up 0.
	 */
	protected void addOutline(int pageNumber,
			PDPageXYZDestination pagedest, String title,float pageHiegth)
			throws IOException {
        float x = 0; 
        float y = pageHiegth;
        try {
		 x = pagedest.getLeft();
		 y = pagedest.getTop();
        }catch(Exception e){
        	//no op
        }

		PDFBoxOutline outline = new PDFBoxOutline(pageNumber, x,
				(pageHiegth-y), title);
		ArrayList outlines = (ArrayList) pageToOutlineList.get(new Integer(
				pageNumber));
		if (outlines != null) {
			outlines.add(outline);
		} else {
			outlines = new ArrayList();
			outlines.add(outline);
			pageToOutlineList.put(new Integer(pageNumber), outlines);
		}

	}

	/**
	 * Counts pages that have bookmarks, not the bookmarks themselves.
	 */
	protected int size() {
		return pageToOutlineList.size();
	}

	protected List getOutlines(int pageNumber) {
		return (List) pageToOutlineList.get(new Integer(pageNumber));
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator iterator = pageToOutlineList.keySet().iterator();
		while (iterator.hasNext()) {
			List list = getOutlines(((Integer) iterator.next()).intValue());

			for (int i = 0; i < list.size(); i++) {

				sb.append(list.get(i).toString());
			}

		}
		return sb.toString();
	}

	/**
	 * contains and remove compare by identity, because PDFBoxOutline does not override equals.
	 */
	protected void removeOutline(int pageNumber, PDFBoxOutline outline) {
		List list = getOutlines(pageNumber);
		if (list != null) {
			if (list.contains(outline)) {
				list.remove(outline);

			}
		}
	}

	/**
	 * Among bookmarks on the page whose x and y are not past the paragraph's, picks the one with
	 * the smallest y gap, and ties keep the earlier one. Example: a paragraph at y 150 with
	 * bookmarks at 92 and 140 gives gaps of 58 and 10, so 140 wins. Returns null when none
	 * qualify.
	 */
	protected PDFBoxOutline findOutline(int pageNumber, float paragraphX,
			float paragraphY) {
		List list = getOutlines(pageNumber);
		if (list == null) {
			return null;
		}
		// -1 marks that nothing has been found yet; real gaps are never negative, so it can't be
		// mistaken for one.
		float minYDelta = -1;
		PDFBoxOutline outlineFound = null;
		for (int i = 0; i < list.size(); i++) {
			PDFBoxOutline outline = (PDFBoxOutline) list.get(i);
			float outlineYMargin = outline.getY();
			float outlineXMargin = outline.getX();
			float yDelta;
			if ((paragraphY >= outlineYMargin)
					&& (paragraphX >= outlineXMargin)) {

				if (minYDelta == -1) {
					minYDelta = paragraphY - outlineYMargin;
					outlineFound = outline;
				} else {
					yDelta = paragraphY - outlineYMargin;

					if (yDelta < minYDelta) {
						minYDelta = yDelta;
						outlineFound = outline;
					}
				}
			}

		}
		return outlineFound;
	}

}
