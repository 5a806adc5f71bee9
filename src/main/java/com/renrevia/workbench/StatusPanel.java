/*
 * Builds a status bar with a read-only message field, a progress bar and a stop button at its east
 * edge. StatusTask drives it: it turns the progress animation on and off and shows the stop button
 * only while a stoppable task runs.
 */
package com.renrevia.workbench;

import com.renrevia.workbench.gui.GUIKit;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class StatusPanel extends JPanel
{
	private JTextField mStatusField = new JTextField();
	private JProgressBar mProgressBar = new JProgressBar();
	private JButton mStopButton = new JButton(GUIKit.icon("STOP_BIG"));

	public StatusPanel()
	{
		mStatusField.setFont(Kit.PLAIN_FONT_12);
		mStatusField.setEditable(false);
		mStatusField.setOpaque(false);
		mProgressBar.setPreferredSize(new Dimension(100, 10));

		JPanel eastPanel = new JPanel();

		eastPanel.setLayout(new BorderLayout());
		eastPanel.add(mProgressBar, BorderLayout.CENTER);
		eastPanel.add(mStopButton, BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(mStatusField, BorderLayout.CENTER);
		add(eastPanel, BorderLayout.EAST);

		showProgress(false);

		mStopButton.setToolTipText("Cancel the current operation");
		// Hidden until a stoppable StatusTask starts, which also attaches its listener.
		mStopButton.setVisible(false);
		mStopButton.setBorder(null);
	}

	/**
	 * Each update revalidates and repaints at once, so the message shows during long work.
	 */
	public void set(String pStatusMsg)
	{
		mStatusField.setText(pStatusMsg);

		validate();
		repaint();
	}

	public void clear()
	{
		mStatusField.setText("");

		validate();
		repaint();
	}

	/**
	 * Only switches the indeterminate animation; the bar stays visible either way.
	 */
	public void showProgress(boolean pShowProgress)
	{
		mProgressBar.setIndeterminate(pShowProgress);

		validate();
		repaint();
	}

	public JButton getStopButton()
	{
		return mStopButton;
	}
}
