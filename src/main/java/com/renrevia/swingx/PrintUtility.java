/*
 * Prints a Swing component across as many pages as its height needs. print() opens the print
 * dialog and, if confirmed, runs a PrinterJob that calls back into print(Graphics, PageFormat,
 * int) with page index 0, 1, 2 and so on until it gets NO_SUCH_PAGE. Each callback scales the
 * component down to the page width, shifts it up by whole page heights and paints it with double
 * buffering switched off.
 */
package com.renrevia.swingx;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;

/**
 * Utility class to print a Swing component.
 */
public class PrintUtility implements Printable {
	private Component mComponent;

	public PrintUtility(Component pComponent) {
		mComponent = pComponent;
	}

	public void print() {
		PrinterJob printJob = PrinterJob.getPrinterJob();
		printJob.setPrintable(this);
		// The job runs only if the user confirms the dialog; a PrinterException is written to
		// standard output and not rethrown.
		if (printJob.printDialog())
			try {
				printJob.print();
			} catch (PrinterException pe) {
				System.out.println("Error printing: " + pe);
			}
	}

	@Override
	public int print(Graphics pGraphics, PageFormat pPageFormat, int pPageIndex) {
		Graphics2D g2d = (Graphics2D) pGraphics;

		double componentWidth = mComponent.getWidth();
		double componentHeight = mComponent.getHeight();

		double imageableWidth = pPageFormat.getImageableWidth();
		double imageableHeight = pPageFormat.getImageableHeight();

		// Only shrinks, never enlarges: a component 1000 wide on a 500-wide imageable area gets
		// scale 0.5, while a narrower one stays at 1.0.
		double scale = componentWidth > imageableWidth ? imageableWidth
				/ componentWidth : 1.0;
		// Scaled height over page height, rounded up: height 2400 at scale 0.5 is 1200, and 1200
		// over 500 per page gives 3 pages, indices 0 to 2.
		int totalNumPages = (int) Math.ceil(scale * componentHeight
				/ imageableHeight);

		// Print only if the page number is valid for the component,
		// otherwise return NO_SUCH_PAGE to end printing.
		if (pPageIndex < totalNumPages) {
			g2d.translate(pPageFormat.getImageableX(),
					pPageFormat.getImageableY());
			// Move one page up for each page number
			g2d.translate(0f, -pPageIndex * imageableHeight);
			g2d.scale(scale, scale);
			// Double buffering is switched off so the component paints straight onto the printer
			// graphics, then switched back on; the setting lives on the RepaintManager, which
			// other components share.
			disableDoubleBuffering(mComponent);
			mComponent.paint(g2d);
			enableDoubleBuffering(mComponent);
		} else
			return Printable.NO_SUCH_PAGE;

		return Printable.PAGE_EXISTS;
	}

	/**
	 * Prints the given component.
	 * 
	 * @param pComponent
	 *            the Component to print
	 */
	public static void printComponent(Component pComponent) {
		new PrintUtility(pComponent).print();
	}

	public static void disableDoubleBuffering(Component pComponent) {
		RepaintManager currentManager = RepaintManager
				.currentManager(pComponent);
		currentManager.setDoubleBufferingEnabled(false);
	}

	public static void enableDoubleBuffering(Component pComponent) {
		RepaintManager currentManager = RepaintManager
				.currentManager(pComponent);
		currentManager.setDoubleBufferingEnabled(true);
	}
}
