package com.renrevia.swingx;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A bold label followed by a horizontal line, heading a group of fields.
 */
public class LabelSeparator extends JPanel {

	private static final long serialVersionUID = 8100L;

	private JLabel label = new JLabel();

	private JSeparator separator = new JSeparator();

	public LabelSeparator() {
		this("");
	}

	public LabelSeparator(String text) {
		super(new BorderLayout(4, 0));
		label.setText(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		JPanel linePanel = new JPanel(new BorderLayout());
		linePanel.setOpaque(false);
		// keeps the line in the middle of the label's height
		linePanel.setBorder(BorderFactory.createEmptyBorder(label.getPreferredSize().height / 2, 0, 0, 0));
		linePanel.add(separator, BorderLayout.NORTH);
		add(label, BorderLayout.WEST);
		add(linePanel, BorderLayout.CENTER);
	}

	public String getText() {
		return label.getText();
	}

	public void setText(String text) {
		label.setText(text);
	}
}
