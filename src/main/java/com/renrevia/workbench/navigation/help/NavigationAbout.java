/*
 * Each time the listener fires, it opens a modal dialog holding one label, owned by the frame
 * passed to the constructor.
 */
package com.renrevia.workbench.navigation.help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class NavigationAbout implements ActionListener {
	
  JFrame parent;
	
	public NavigationAbout(JFrame pFrame) {
		parent = pFrame;
	}
	
	public void actionPerformed(ActionEvent pEvent) {
		// The dialog is modal, so setVisible below blocks this handler until the user closes it,
		// and a new dialog is built on every event.
		JDialog d = new JDialog(parent, "About RenreVia Navigation Setup", true);
		d.setSize(400,400);
		d.setLocation(100,100);
		
		JLabel l = new JLabel("About text goes here");
		
		d.getContentPane().add(l);
		d.setVisible(true);
	}

}
