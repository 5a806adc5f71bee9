/*
 * Action listener that shows a fresh modal dialog, owned by the stored frame, holding one fixed
 * label each time an event fires.
 */
package com.renrevia.workbench.wizard.help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class CWBHelp implements ActionListener {

	JFrame mFrame;

	public CWBHelp(JFrame pFrame) {
		mFrame = pFrame;
	}

	public void actionPerformed(ActionEvent pEvent) {
		JDialog helpDialog = new JDialog(mFrame, "RenreVia Customer Workbench Help", true); // modal
		helpDialog.setSize(400, 400);
		helpDialog.setLocation(100,100);

		JLabel niLabel = new JLabel("Help text goes here");
		helpDialog.getContentPane().add(niLabel);
		
		// For a modal dialog this call blocks until the dialog is closed.
		helpDialog.show();
	}
}
