package com.renrevia.workbench.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

class WeekDayCell extends Canvas implements Serializable {
	private int mNumber;
	private String mWeekDay;
	private CalendarDialog mParentFrame;
	private Color mActiveColor = Color.red;
	private Color mPassiveColor;
	private int mCellPad;


	/**
	 * Constructor.
	 *
	 * @param pNumber the day number passed to the parent frame when clicked.
	 * @param pWeekDay the day of the week.
	 * @param pSize an instance of a dimension.
	 * @param pParentFrame the parent frame.
	 */
	public WeekDayCell(int pNumber, String pWeekDay, Dimension pSize, CalendarDialog pParentFrame) {
		mParentFrame = pParentFrame;
		mNumber = pNumber;
		mWeekDay = pWeekDay;
		// Only a cell with a non-empty week day gets a click listener; a null or empty cell
		// ignores clicks.
		if ((pWeekDay != null) && (pWeekDay.length() > 0)) {
			addMouseListener(new DayMouser());
		}
		setSize(pSize);
		setFont(pParentFrame.getFont());
		mCellPad = 3;
	}


	/**
	 * Paint the cell.
	 */
	public void paint(Graphics g) {
		FontMetrics fm = getFontMetrics(getFont());
		String text = (mWeekDay != null) ? mWeekDay : "";
		// Only the first letter is drawn, so "Monday" paints as "M"; a null week day paints nothing.
		if (text.length() > 1) {
			text = text.substring(0, 1);
		}
		// The baseline sits one font height below the padding, so the text's top lands roughly at
		// the pad.
		g.drawString(text, mCellPad, mCellPad + fm.getHeight());
	}


	/**
	 * Activate the cell.
	 */
	public void activate() {
		// The current background is saved so deactivate can restore it; calling activate twice
		// saves red and loses the original.
		mPassiveColor = getBackground();
		setBackground(mActiveColor);
		repaint();
	}


	/**
	 * Deactivate the cell.
	 */
	public void deactivate() {
		// Called before any activate, this restores a null background.
		setBackground(mPassiveColor);
		repaint();
	}


	public String getWeekDay() {
		// Throws if the cell was built with a null week day.
		return mWeekDay.toLowerCase();
	}


	/**
	 * Handle mouse click events.
	 */
	class DayMouser extends MouseAdapter {
		public void mouseClicked(MouseEvent pEvent) {
			// Every click on the cell hands its day number to the parent, whatever the click
			// count.
			mParentFrame.setDayAndExit(mNumber);
		}
	}
}
