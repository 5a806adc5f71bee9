package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.WLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * One instance is created for each content element (language) of an Answer. Management of individual content
 * elements is facilitated by tabbed panes.
 */

public class AnswerLanguageTab extends JPanel
{
  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  /**
   * Stores reference to the frame that includes this component.
   */
  private AnswerFrame mAnswerFrame;

  /**
   * Object representation of the Answer being edited.
   */
  private Answer mAnswer;

  /**
   * For a supported language, holds it name; otherwise "other".
   */
  private String mLanguageName;

  /**
   * Name associated to the tab that represents this panel.
   */
  private String mTabName;
  
  /**
   * Table object used for displaying/editing answer content.
   */
  private AnswerFieldsTable mFieldsTable;


  //--------------------------------------------------------------------------
  // Constructor
  //--------------------------------------------------------------------------

  /**
   * Initialize this component.
   *
   * @param pAnswerFrame dialog that contains this component.
   * @param pAnswer the answer being edited.
   * @param pTabName the name associated to the tab representing this panel.
   */
  public AnswerLanguageTab(AnswerFrame pAnswerFrame, Answer pAnswer,
                           String pTabName)
    throws Exception
  {
    // save info about the tab associated with this component
    mTabName = pTabName;
    // Fallback key used for any tab whose name is " Other" or does not resolve to a known
    // language; it is the key passed to the fields table and to setContentElements on delete.
    mLanguageName = "other";

    // The literal " Other" includes a leading space, so the check matches only that exact tab
    // label; any other unmatched label also ends up as "other" through the null check below.
    if (!pTabName.equals(" Other")) {
      Language language = LanguageComboBox.getLanguage(pTabName);
      if (language != null) {
        mLanguageName = language.getName();
      }
    }

    // These fields are assigned after the language name is worked out but before the delete
    // listener and setAnswer run, both of which read them.
    mAnswerFrame = pAnswerFrame;
    mAnswer = pAnswer;

    // Object that displays/edits the content of the answer
    mFieldsTable = new AnswerFieldsTable(pAnswerFrame, mLanguageName);

    // Add properties of the an answer to the fields table so
    // they can be managed by the table itself.
    mFieldsTable.setAnswer(mAnswer);

    // ==========CONTROL PANEL=======================================================================

    // Button that deletes this tab/answer content
    JButton deleteButton = new JButton(GUIKit.icon("REMOVE_ELEMENT"));
    deleteButton.setToolTipText(Resources.get("ANS_TOOLTIP_DELETE_LANGUAGE"));
    deleteButton.setBorder(null);

    // An action listener that deletes this tab
    deleteButton.addActionListener(new ActionListener()
    {
      // Runs on the event thread when the delete button is pressed; nothing changes unless the
      // user picks Yes.
      public void actionPerformed(ActionEvent e)
      {
        int selectedOption;

        // Confirm deletion of this tab with user
        String title = Resources.get("ANS_CONFIRM_DELETE_LANG_TITLE");
        // getName() here resolves to this tab's overridden getName, so the message shows the tab
        // label rather than a component name.
        String message = Resources.get("ANS_CONFIRM_DELETE_LANG_MSG",
                                       new String[] { getName() });

        selectedOption = JOptionPane.showConfirmDialog(mAnswerFrame, message,
                                                       title,
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.WARNING_MESSAGE);

        // Closing the dialog or choosing No leaves both the answer content and the tab untouched.
        if (selectedOption == JOptionPane.YES_OPTION) {
          try {
            // deleting a tab in the frame results in this tab being erased
            mAnswer.setContentElements(mLanguageName, null);
            mAnswerFrame.deleteLanguageTab(AnswerLanguageTab.this);
          }
          catch (Exception ex) {
            // A failure in either step is reported rather than thrown, so a partial delete is
            // possible if clearing succeeds and tab removal fails.
            Kit.handleProgramException(ex);
          }
        }
      }
    });

    // this tab now represents the specified answer
    setAnswer(mAnswer);

    // ==========CENTER PANEL=======================================================================

    // Scrollable container for the input field table
    JScrollPane fieldsScrollPane = new JScrollPane(mFieldsTable);

    // label for the table
    JLabel fieldsLabel = new WLabel("Response Fields:");
    
    // Warning about IM based documentation, used to denote references to answer content
    JTextArea imWarning = new JTextArea();
    // Read-only, transparent and word-wrapped so the text area reads as a multi-line label that
    // follows the panel width.
    imWarning.setText(Resources.get("IM_REFERENCE_WARNING"));
    imWarning.setEditable(false);
    imWarning.setOpaque(false);
    imWarning.setFont(Kit.PLAIN_FONT_11);
    imWarning.setForeground(Color.blue.darker());
    imWarning.setLineWrap(true);
    imWarning.setWrapStyleWord(true);
    
    // ==========LAYOUT SETUP=========================================================================

    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridBag = new GridBagLayout();

    // all components are added to this one
    setLayout(gridBag);

    // place label for response fields
    constraints.gridx = 0;
    // gridy starts at RELATIVE (-1), so the first increment places the label on row 0.
    constraints.gridy++;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.insets = new Insets(0, 10, 0, 5);
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(fieldsLabel, constraints);
    add(fieldsLabel);

    // place delete button
    constraints.gridx++;
    constraints.insets = new Insets(0, 0, 10, 0);
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(deleteButton, constraints);
    add(deleteButton);

    // place field table
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 2;
    constraints.weighty = 2;
    constraints.insets = new Insets(0, 5, 0, 5);
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(fieldsScrollPane, constraints);
    add(fieldsScrollPane);
    
    // place message about "reference" elements
    constraints.gridy++;
    // The warning takes no extra vertical space and stretches only horizontally, so wrapping
    // follows the table width.
    constraints.weighty = 0.0;
    constraints.insets = new Insets(2, 10, 10, 5);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(imWarning, constraints);
    add(imWarning);
  }

  /**
   * Accessor method for the name of this tab. This name has significance only within the scope of the containing
   * panel.
   *
   * @return String name identifying this tab in the containing panel.
   */
  public String getName()
  {
    // This overrides Component.getName, so Swing and any caller see the tab label instead of the
    // component name.
    return mTabName;
  }

  /**
   * Get content handle in the format used to set/get answer content.
   *
   * @return {@link Map} holding the content of the fields table.
   */
  public Map getContentMap()
  {
    return mFieldsTable.getContentMap();
  }

  /**
   * If the language is one that is supported, then the language's name is returned; otherwise, the name "other" is
   * returned.  This method is used to get the content associated with the specified language.
   * 
   * @return name representing the language specified in the containing tab.
   */
  protected String getLanguageName()
  {
    return mLanguageName;
  }

  /**
   * Get container used to display input fields.
   *
   * @return {@link AnswerFieldsTable AnswerFieldsTable} 
   */
  public AnswerFieldsTable getFieldsTable()
  {
    return mFieldsTable;
  }

  /**
   * Get the {@link Answer Answer} represented by this object.
   *
   * @return {@link Answer Answer} representing the information in this panel.
   */
  protected Answer getAnswer()
  {
    return mAnswer;
  }

  /**
   * Accessor method that sets the answer being displayed in this tab.  If pAnswer is an
   * empty object (containing no content) then the panel will appear empty.
   *
   * @param pAnswer the answer to be editing within this answer.
   */
  public void setAnswer(Answer pAnswer)
  {
    mAnswer = pAnswer;
    // A null answer is stored but never passed to the fields table, which keeps showing the
    // previous answer's content.
    if ( pAnswer != null )
    {
    	// associate the fields table with the current answer
	    mFieldsTable.setAnswer(mAnswer);
    }
 
  }

  /**
   * Determine if the panel is empty. An empty panel is one where no data elements have been set.
   *
   * @return boolean true if the panel is empty; otherwise, false returned.
   */
  public boolean isEmpty()
  {
    boolean empty = true;
    // Make sure the last updated cell is saved before
    // determining if the table has any data
    saveEditedTableCell();
    // One row is treated as empty; data counts only from the second row on.
    if (mFieldsTable.getRowCount() > 1)
      empty = false;

    return (empty);
  }


  /**
   * Determine if the information in the panel contains inconsistent (illegal) settings.
   *
   * @param pMsgBuffer stores each error message corresponding to incorrect conditions.
   * @return boolean true if the panel's settings are consistent; otherwise, false.
   */
  public boolean isHealthy(StringBuffer pMsgBuffer)
  {
    // This always returns true and never writes to pMsgBuffer; the only effect is committing a
    // pending cell edit.
    boolean healthy = true;
    // Make sure the last updated cell is saved before
    // determining if the table has any data
    saveEditedTableCell();

    return (healthy);
  }
  
	/**
	 * Save the last edited cell so the information gets
	 * saved.
	 */
	protected void saveEditedTableCell()
	{
		// Make sure the cell that is in edited mode
    // has its content saved.  If the content is
    // saved then the cell's editor goes away.
		GUIKit.saveChangeInEditedCell(mFieldsTable);		
	}

}
