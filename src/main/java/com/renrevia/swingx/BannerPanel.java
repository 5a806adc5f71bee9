/*
 * Builds a dialog banner on a GradientPanel, with a title label stacked over a wrapping, read-only
 * description area in a transparent inner panel at the centre and an icon label at the east edge.
 * Each getter and setter passes straight through to one of the three child components.
 */
package com.renrevia.swingx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The banner at the top of a dialog: a bold title, a line of description under it and an
 * optional icon at the right, over a white background.
 */
public class BannerPanel extends GradientPanel {

	private static final long serialVersionUID = 8100L;

	private JLabel titleLabel = new JLabel();

	private JTextArea descriptionArea = new JTextArea();

	private JLabel iconLabel = new JLabel();

	public BannerPanel() {
		// The background fades from white at the left edge to a pale grey-blue at the right.
		super(Color.white, new Color(0xe6, 0xe6, 0xf0));
		setLayout(new BorderLayout(8, 4));
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

		// The title uses the label's default font, made bold and 2 points larger, so a 12-point
		// default becomes 14.
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2));
		// The label and text area are non-opaque so the gradient shows through behind them.
		titleLabel.setOpaque(false);
		descriptionArea.setEditable(false);
		descriptionArea.setOpaque(false);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));

		JPanel text = new JPanel(new BorderLayout());
		text.setOpaque(false);
		text.add(titleLabel, BorderLayout.NORTH);
		text.add(descriptionArea, BorderLayout.CENTER);
		add(text, BorderLayout.CENTER);
		add(iconLabel, BorderLayout.EAST);
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public String getDescription() {
		return descriptionArea.getText();
	}

	public void setDescription(String description) {
		descriptionArea.setText(description);
	}

	public Icon getIcon() {
		return iconLabel.getIcon();
	}

	public void setIcon(Icon icon) {
		iconLabel.setIcon(icon);
	}
}
