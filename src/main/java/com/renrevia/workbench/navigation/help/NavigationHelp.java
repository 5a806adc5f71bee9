/*
 * Each time the listener fires, it opens a modal 400 by 400 help dialog holding one label, owned
 * by the frame given at construction.
 */
package com.renrevia.workbench.navigation.help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class NavigationHelp implements ActionListener 
{
  private JFrame mFrame; 
  
	public NavigationHelp(JFrame pFrame)
	{
		mFrame = pFrame;
	}
	
	public void actionPerformed(ActionEvent pEvent) 
	{
    // Because it is modal, the setVisible call below does not return until the dialog closes, and
    // every action builds a fresh dialog.
    JDialog d = new JDialog(mFrame, "RenreVia Navigation Setup Help", true);
    d.setSize(400,400);
    d.setLocation(100,100);
    
    JLabel l = new JLabel("Help text goes here");
    
    d.getContentPane().add(l);
    d.setVisible(true);
		
	}

}
