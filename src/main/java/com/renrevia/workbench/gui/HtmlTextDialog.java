/*
 * Modal dialog whose whole content pane is one HtmlTextField. It restores its last size and
 * position from user preferences when built and saves them when the window is closed. Callers set
 * the text and editability, show the dialog, and read getText afterwards. Closing through the
 * window frame cancels any edit in progress, then saves the size and disposes the dialog.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

public class HtmlTextDialog extends JDialog{
	/**
	 * Shared by every instance of this dialog, since the keys below are static constants in one
	 * preferences node.
	 */
	private static Preferences sPrefs = Preferences.userNodeForPackage(Launcher.class);

	private static final String DIALOG_LOC_X_PREF = "htd_x_loc";
	private static final String DIALOG_LOC_Y_PREF = "htd_y_loc";
	private static final String DIALOG_SIZE_X_PREF = "htd_x_size";
	private static final String DIALOG_SIZE_Y_PREF = "htd_y_size";

	private static final int DEFAULT_WIDTH = 400;
	private static final int DEFAULT_HEIGHT = 300;
	private static final int MINIMUM_WIDTH = 400;
	private static final int MINIMUM_HEIGHT = 300;

	private HtmlTextField mHtmlTextField = new HtmlTextField("");

	public HtmlTextDialog(Frame pParent, String pTitle) {
		super(pParent, pTitle);
		setModal(true);
		setVisible(false);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		getContentPane().setLayout(gridbag);

		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;

		gridbag.setConstraints(mHtmlTextField, constraints);
		getContentPane().add(mHtmlTextField);
		setSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));

		int x_loc = (int)sPrefs.getDouble(DIALOG_LOC_X_PREF,0);
		int y_loc = (int)sPrefs.getDouble(DIALOG_LOC_Y_PREF,0);
		int x_size = (int)sPrefs.getDouble(DIALOG_SIZE_X_PREF,DEFAULT_WIDTH);
		int y_size = (int)sPrefs.getDouble(DIALOG_SIZE_Y_PREF,DEFAULT_HEIGHT);
		// Stored doubles are truncated to int and raised to the minimum: a stored width of 350.0
		// becomes 400, while 512.0 stays 512.
		if(x_size < MINIMUM_WIDTH) x_size = MINIMUM_WIDTH;
		if(y_size < MINIMUM_HEIGHT) y_size = MINIMUM_HEIGHT;
		setSize(x_size,y_size);

		// A position of (0,0), which is also the default when nothing is stored, counts as no
		// saved position, so placement is handed to Kit.center.
		if(x_loc == 0 && y_loc == 0) {
			Kit.center(this);
		}
		else {
			setLocation(x_loc, y_loc);
		}
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				mHtmlTextField.cancelEditing();
				saveSize();
				dispose();
			}
		}
		);
	}

	private void saveSize() {
		// Values are saved only when the width is strictly above 400, so a dialog closed at
		// exactly the minimum width leaves the stored values unchanged.
		if(getSize().getWidth() > MINIMUM_WIDTH) {
			sPrefs.putDouble(DIALOG_LOC_X_PREF, getLocation().getX());
			sPrefs.putDouble(DIALOG_LOC_Y_PREF, getLocation().getY());
			sPrefs.putDouble(DIALOG_SIZE_X_PREF, getSize().getWidth());
			sPrefs.putDouble(DIALOG_SIZE_Y_PREF, getSize().getHeight());
		}
	}

	public void setEditable(boolean pIsEditable) {
		mHtmlTextField.setEditable(pIsEditable);
	}

	public void setText(String pText) {
		mHtmlTextField.setText(pText);
	}

	public String getText() {
		return mHtmlTextField.getText();
	}

}
