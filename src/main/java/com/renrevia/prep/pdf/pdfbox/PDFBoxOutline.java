/*
 * Immutable record of one bookmark's target: its zero-based page index, its left coordinate, its
 * vertical offset from the page's top edge and its title, as built by PDFBoxOutlines.addOutline.
 */
package com.renrevia.prep.pdf.pdfbox;

public class PDFBoxOutline {

	private int pageNumber;

	private float x;

	private float y;

	private String title;

	public PDFBoxOutline(int pageNumber, float x, float y, String title) {

		this.x = x;
		this.y = y;
		this.pageNumber = pageNumber;
		this.title = title;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	@Override
	public String toString() {
		return " page Number: " + pageNumber + " Outline : " + title + " X: "
				+ x + " Y: " + y;
	}

	public String getTitle() {
		return title;
	}

}
