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

public class CWBAbout implements ActionListener {

	JFrame mFrame;

	public CWBAbout(JFrame pFrame) {
		mFrame = pFrame;
	}

	public void actionPerformed(ActionEvent pEvent) {
		JDialog aboutDialog = new JDialog(mFrame, "About RenreVia Customer Workbench", true); // modal
		aboutDialog.setSize(400, 400);
		aboutDialog.setLocation(100,100);

		JLabel niLabel = new JLabel("About text goes here");
		aboutDialog.getContentPane().add(niLabel);
		
		// For a modal dialog this call blocks until the dialog is closed.
		aboutDialog.show();
	}
}
