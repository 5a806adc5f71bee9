/*
 * Paints a left-to-right gradient as the panel background. A colour left null falls back to the
 * look and feel's Panel.background, darkened for the start, so the no-argument panel fades from a
 * darker shade to the plain background.
 */
package com.renrevia.swingx;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A panel whose background runs from a start colour at the left to an end colour at the right.
 */
public class GradientPanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	private Color startColor;

	private Color endColor;

	public GradientPanel() {
		this(null, null);
	}

	public GradientPanel(Color startColor, Color endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
		setOpaque(true);
	}

	public Color getStartColor() {
		if (startColor != null)
			return startColor;
		Color c = UIManager.getColor("Panel.background");
		// With no Panel.background in the UIManager, the start falls back to light grey and the
		// end to white.
		return c == null ? Color.lightGray : c.darker();
	}

	public void setStartColor(Color startColor) {
		this.startColor = startColor;
		repaint();
	}

	public Color getEndColor() {
		if (endColor != null)
			return endColor;
		Color c = UIManager.getColor("Panel.background");
		return c == null ? Color.white : c;
	}

	public void setEndColor(Color endColor) {
		this.endColor = endColor;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (!isOpaque()) {
			super.paintComponent(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// The gradient spans the current width on each paint, so it stretches as the panel
		// resizes.
		g2.setPaint(new GradientPaint(0, 0, getStartColor(), getWidth(), 0, getEndColor()));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
