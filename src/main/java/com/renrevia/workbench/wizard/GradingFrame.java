/*
 * Opens a "Grading Tool" window that stacks a GradingControlPanel above a GradingPanel, the
 * control panel driving which responses the grading panel shows. The GradingPanel is created first
 * because the control panel's constructor needs it and immediately loads the first question into
 * it. The static createFrame methods size, center and show the window, opening nothing when no
 * runs are given.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class GradingFrame extends JFrame {
  private GradingControlPanel  mControlPanel;
  private GradingPanel         mGradingPanel;

  public GradingFrame(int[] pRunIDs, int[] pQuestionIDs, int[] pResponseIDs) {
    JMenu       file_menu;
    JMenuBar    menu_bar;
    Action      quit_action;
    Image       image;
    GridBagLayout        gridbag;
    GridBagConstraints   constraints;

    setTitle("Grading Tool");
    image = GUIKit.icon("QUALITY_MONITOR_SMALL").getImage();
    setIconImage(image);
    // Closing is routed through the listener below, so the window close button and the File menu's
    // close entry both end in quit.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          quit();
        }
      }
    );
    file_menu = new JMenu(Resources.get("MENU_FILE"));
    menu_bar = new JMenuBar();
    menu_bar.add(file_menu);
    setJMenuBar(menu_bar);

    quit_action = new AbstractAction(Resources.get("MENU_CLOSE")) {
      public void actionPerformed(ActionEvent e) {
        quit();
      }
    };
    file_menu.add(quit_action);
    // Starts with a single -1 response ID; the control panel built next replaces it with the first
    // question's responses.
    mGradingPanel = new GradingPanel(new int[]{-1});
    mControlPanel = new GradingControlPanel(pRunIDs,pQuestionIDs,pResponseIDs,mGradingPanel);
    gridbag       = new GridBagLayout();
    constraints   = new GridBagConstraints();
    getContentPane().setLayout(gridbag);
    // control panel
    constraints.insets      = new Insets(2,5,2,5);
    constraints.gridwidth   = 1;
    constraints.gridx       = 0;
    constraints.gridy       = 0;
    constraints.weightx     = 1;
    // The control panel keeps its preferred height, while the grading panel below gets all extra
    // space in both directions.
    constraints.weighty     = 0;
    constraints.fill        = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(mControlPanel,constraints);
    getContentPane().add(mControlPanel);
    // grading panel
    constraints.insets      = new Insets(0,0,0,0);
    constraints.gridwidth   = 1;
    constraints.gridx       = 0;
    constraints.gridy++;
    constraints.weightx     = 1;
    constraints.weighty     = 1;
    constraints.fill        = GridBagConstraints.BOTH;
    gridbag.setConstraints(mGradingPanel,constraints);
    getContentPane().add(mGradingPanel);
  }

  private void quit() {
    dispose();
  }

  public static void createFrame(int[] pRunIDs, int[] pQuestionIDs) throws Exception {
    // Kit.assureUser runs before any window is built, and any exception it throws reaches the
    // caller.
    Kit.assureUser();
    createFrame(pRunIDs,pQuestionIDs,null);
  }

  public static void createFrame(int[] pRunIDs, int[] pQuestionIDs, int[] pResponseIDs) {
    GradingFrame  grading_frame;

    // A null or empty run array opens no window.
    if ((pRunIDs != null) && (pRunIDs.length > 0)) {
      grading_frame = new GradingFrame(pRunIDs,pQuestionIDs,pResponseIDs);

      // Several runs get a wider window (1200 instead of 800 pixels), the height staying 900.
      if (pRunIDs.length > 1) {
        grading_frame.setSize(1200, 900);
      } else {
        grading_frame.setSize(800, 900);
      }

      Kit.center(grading_frame);
      grading_frame.setVisible(true);
    }
  }
}
