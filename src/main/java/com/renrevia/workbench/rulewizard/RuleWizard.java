/*
 * Builds the Rule Wizard window: a tabbed pane with a Conditions tab holding a RuleMatchPanel and
 * an Actions tab, above a row holding Save and Delete buttons. createFrame is the entry point; it
 * calls Kit.assureUser before building the frame, then sizes it to 600 by 800, centres it and
 * shows it. Closing the window goes through quit, which disposes this frame and leaves the rest of
 * the application running.
 */
package com.renrevia.workbench.rulewizard;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class RuleWizard extends JFrame
{

  private RuleMatchPanel mRuleMatchPanel;
  private JTabbedPane mRuleTabPane;
  private JButton mSaveRuleButton = new JButton("Save Rule");
  private JButton mDeleteRuleButton = new JButton("Delete Rule");
  
  //--------------------------------------------------------------------------------
  public RuleWizard() throws Exception
  {
  	setTitle("Rule Wizard");
	  Image image = GUIKit.icon("COMPANY_SMALL").getImage();
	  setIconImage(image);
	  // The window listener below handles closing by disposing the frame, so the default close
	  // action is turned off.
	  setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	  addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent pEvent) 	{ quit(); }
	  });


    mRuleMatchPanel = new RuleMatchPanel();
    mRuleTabPane = new JTabbedPane();
    mRuleTabPane.addTab("Conditions", mRuleMatchPanel);
    mRuleTabPane.addTab("Actions", new JPanel());
    
    Insets buttonMargin = new Insets(0,2,0,2);
    mSaveRuleButton.setMargin(buttonMargin);
    mSaveRuleButton.addActionListener(  new ActionListener() { 
      public void actionPerformed(ActionEvent e) { saveRule(); }});
    // Delete starts disabled; Save is enabled from the start.
    mDeleteRuleButton.setEnabled(false);
    mDeleteRuleButton.setMargin(buttonMargin);
    mDeleteRuleButton.addActionListener(  new ActionListener() { 
      public void actionPerformed(ActionEvent e) { deleteRule(); }});

    JPanel buttonPanel = new JPanel();
  	buttonPanel.add(mSaveRuleButton );
  	buttonPanel.add(mDeleteRuleButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mRuleTabPane, BorderLayout.CENTER);
  	getContentPane().add(buttonPanel, BorderLayout.SOUTH);

}

  public void setTargetQuestions(String[] pQuestions)
  {
    // Passes the questions to the Conditions panel, which the constructor creates.
    mRuleMatchPanel.setTargetQuestions(pQuestions);
  }

  private void saveRule()
  {
    
  }

  private void deleteRule()
  {
    
  }

  //--------------------------------------------------------------------------------  
  private void quit()
  {		
    this.dispose();
  }
	

  public static RuleWizard createFrame() throws Exception
  {
    // Runs before any window is built, so if it throws, no frame is created.
    Kit.assureUser();
    RuleWizard wizardFrame = new RuleWizard();
	  wizardFrame.setSize(600, 800);
	  Kit.center(wizardFrame); 
    wizardFrame.setVisible(true);
    return wizardFrame;
  }
}
