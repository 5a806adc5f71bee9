package com.renrevia.workbench.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Status label fills the centre; the progress bar, and the stop button if enabled, sit together at
 * the east edge.
 */
public class ProgressPanel extends JPanel
{
	/**
	 * Starts as a single space, not empty, so the label keeps its text height and the panel does
	 * not collapse before the first status arrives.
	 */
	JLabel			mStatusLabel = new JLabel(" ");
	JProgressBar	mProgressBar = new JProgressBar();
	
	/**
	 * The button is always created, even when not shown, so getStopButton never returns null.
	 */
	private JButton mStopButton = new JButton(GUIKit.icon("STOP_BIG"));
	private boolean	mShowStopButton = false;
	
	/******************************************************************************
	 *	Constructor.
	 ******************************************************************************
	 */
	public ProgressPanel()
		{ this(false); }

	/******************************************************************************
	 *	Constructor.
	 *	
	 *	@param	pShowStopButton		If true a stop button will be used.
	 ******************************************************************************
	 */
	public ProgressPanel(boolean pShowStopButton)
	{
		mShowStopButton = pShowStopButton;
		// The width of 100 fixes the bar's share of the east side; a height of 10 keeps it thin
		// beside the label.
		mProgressBar.setPreferredSize(new Dimension(100,10));
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		rightPanel.add(mProgressBar, BorderLayout.CENTER);
		
		if(pShowStopButton)
		{
			mStopButton.setToolTipText("Cancel the current operation");
			// Hidden at first; callers show it through getStopButton while an operation can be
			// cancelled.
			mStopButton.setVisible(false);
			mStopButton.setBorder(null);
			rightPanel.add(mStopButton, BorderLayout.EAST);
		}
		
		setLayout(new BorderLayout());
		add(mStatusLabel, BorderLayout.CENTER);
		add(rightPanel, BorderLayout.EAST);
	}

	/******************************************************************************
	 *	Set the text displayed in the panel.
	 *	
	 *	@param	pStatus			The text to display.
	 ******************************************************************************
	 */
	public void setStatus(String pStatus)
	{
		mStatusLabel.setText(pStatus);
		// Revalidates because new text can change the label's preferred width and push the east
		// panel.
		validate();
		repaint();
	}

	/******************************************************************************
	 *	Clear the text displayed in the panel.
	 ******************************************************************************
	 */
	public void clear()
	{
		// Resets to a space rather than empty text, for the same height reason as the initial
		// value.
		mStatusLabel.setText(" ");
		mProgressBar.setValue(0);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setStringPainted(false);
		validate();
		repaint();
	}

	/******************************************************************************
	 *	Get the progress bar.
	 *	
	 *	@return	The progress bar.
	 ******************************************************************************
	 */
	public JProgressBar getProgressBar()
		{ return mProgressBar; }
	
	/******************************************************************************
	 *	Get the stop button.
	 *	
	 *	@return	The stop button.
	 ******************************************************************************
	 */
	public JButton getStopButton()
		{ return mStopButton; }
	
	/******************************************************************************
	 *	Hit the stop button.  NOOP if the stop button is not in use.
	 ******************************************************************************
	 */
	public void stop()
	{
		// Without the flag the button was never added to the panel, so clicking it would fire
		// listeners on an invisible control.
		if(mShowStopButton)
			mStopButton.doClick();
	}
}
