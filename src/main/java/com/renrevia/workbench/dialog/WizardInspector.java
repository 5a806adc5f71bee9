/*
 * Builds a Swing side panel that shows and edits one ProcessWizard: its id, name, description,
 * first step, and the default step's name and message. setWizard fills the fields from a wizard,
 * or clears them for null. Edits flow back into the wizard in three ways: document listeners on
 * each keystroke (name, default step name), action listeners (description, default step message),
 * and the first-step combo box, whose selection changes reach this panel's own actionPerformed.
 * After a change, the panel tells the ProcessWizardEditor and WizardGraphicEditor singletons when
 * they exist. The last constructed instance is kept in a static field for getInstance, and the
 * nested JTextFieldLimit document caps the name length and warns about dropped text.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.HtmlTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The panel is the first-step combo box's ActionListener; loadFirstStepComboBox detaches and
 * reattaches it around every refill of the combo.
 */
public class WizardInspector extends JPanel implements ActionListener
{
  // STATIC ATTRIBUTES
  private static WizardInspector sWizardInspector;

  // INSTANCE ATTRIBUTES
  private ProcessWizard      mWizard;
  /**
   * A JLabel rather than a text field, so the wizard id is shown but cannot be edited here.
   */
  private JLabel             mIdField;
  private JTextField         mNameField;
  private JTextField         mDefaultStepNameField;
  private HtmlTextField      mDescriptionField;
  private HtmlTextField      mDefaultStepMsgField;
  private JComboBox          mFirstStepComboBox;
  private JButton            mNewFirstStepButton;
  private JButton            mPreviewDefaultStepButton;

  // Static Methods ---------------------------------------------------------
  public static WizardInspector getInstance()
  {
    // Returns the most recently constructed inspector, or null before any has been built, since
    // the static field is only assigned at the end of the constructor.
    return sWizardInspector;
  }

  // Constructors -----------------------------------------------------------
  public WizardInspector()
  {
    //Title Panel ----------------------------------------------------------
    JLabel inspectorTitle = new JLabel(Resources.get("INSPECTOR_TITLE"));
    inspectorTitle.setFont(Kit.BOLD_FONT_16);
    JPanel titlePanel     = new JPanel();
    titlePanel.setLayout(new BorderLayout());
    titlePanel.add(inspectorTitle, BorderLayout.NORTH);
    
    //Top Panel ------------------------------------------------------------
    JPanel  topPanel          = null;
    JLabel  idLabel           = null,
            nameLabel         = null,
            firstStepLabel    = null;
    
    // instantiate and place components in top panel
    topPanel          = new JPanel(); 
    GridBagLayout         tpGridBag      = new GridBagLayout();
    // One constraints object is reused for every top-panel component; setConstraints stores a
    // copy, so changing it afterwards does not move components already placed.
    GridBagConstraints    tpConstraints  = new GridBagConstraints();
    
    // Top panel grid: row 0 holds the id label and id, row 1 the name label and the name field,
    // and row 2 the first step label, the combo box and the new-first-step button in column 2.
    topPanel.setLayout(tpGridBag);
    
    // id label
    idLabel = new JLabel(Resources.get("PROCESS_ID_LABEL") + ":");

    tpConstraints.insets      = new Insets(  0,  3,  0,  0 );
    tpConstraints.gridwidth   =   1;
    tpConstraints.gridx       =   0;
    tpConstraints.gridy       =   0;
    tpConstraints.weightx     = 0.0;
    tpConstraints.weighty     = 0.0;
    tpConstraints.anchor      = GridBagConstraints.NORTHEAST;
    tpConstraints.fill        = GridBagConstraints.NONE;
    
    tpGridBag.setConstraints(idLabel, tpConstraints);
    topPanel.add(idLabel);
  
    // id field
    mIdField = new JLabel("");
    
    tpConstraints.insets      = new Insets(  0,  0,  0,  0 );
    tpConstraints.gridwidth   =   1;
    // Moves from column 0 to column 1 on the same row 0, next to the id label.
    tpConstraints.gridx      +=   1;
    tpConstraints.weightx     = 1.0;
    tpConstraints.weighty     = 0.0;
    tpConstraints.anchor      = GridBagConstraints.NORTHWEST;
    tpConstraints.fill        = GridBagConstraints.HORIZONTAL;
    
    tpGridBag.setConstraints(mIdField, tpConstraints);
    topPanel.add(mIdField);
    
    // name label
    nameLabel = new JLabel(Resources.get("PROCESS_NAME_LABEL") + ":");

    tpConstraints.insets      = new Insets(  5,  0,  0,  0 );
    tpConstraints.gridwidth   =   1;
    tpConstraints.gridx       =   0;
    // Moves from row 0 to row 1 for the name line.
    tpConstraints.gridy      +=   1;
    tpConstraints.weightx     = 0.0;
    tpConstraints.weighty     = 0.0;
    tpConstraints.anchor      = GridBagConstraints.NORTHEAST;
    tpConstraints.fill        = GridBagConstraints.NONE;
    
    tpGridBag.setConstraints(nameLabel, tpConstraints);
    topPanel.add(nameLabel);

    // name field
    mNameField = new JTextField("");
    mNameField.setToolTipText(getToolTip(Resources.get("PROCESS_NAME_TOOLTIP")));
    // Caps the name at 64 characters; the label text is passed so the warning dialog can name the
    // field.
    mNameField.setDocument(new JTextFieldLimit(Resources.get("PROCESS_NAME_LABEL"), 64));
    // Every insertion or removal, including each keystroke, makes wizardNameChanged push the whole
    // field text; changedUpdate is left empty because only text changes matter here.
    mNameField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void changedUpdate(DocumentEvent pEvent){}
        public void insertUpdate( DocumentEvent pEvent)
        {
          wizardNameChanged();
        }
        public void removeUpdate( DocumentEvent pEvent)
        {
          wizardNameChanged();
        }
      }
    );
    tpConstraints.insets      = new Insets(  5,  0, 0,   5 );
    // Spans columns 1 and 2, so the name field is as wide as the combo box and the new-first-step
    // button below it together.
    tpConstraints.gridwidth   =   2;
    tpConstraints.gridx       =   1;
    tpConstraints.weightx     = 1.0;
    tpConstraints.weighty     = 0.0;
    tpConstraints.anchor      = GridBagConstraints.NORTHWEST;
    tpConstraints.fill        = GridBagConstraints.HORIZONTAL;
    
    tpGridBag.setConstraints(mNameField, tpConstraints);
    topPanel.add(mNameField);
  
    // description field
    mDescriptionField = new HtmlTextField(Resources.get("WIZARD_DESCRIPTION"));
    mDescriptionField.setToolTipText(getToolTip(Resources.get("DESCRIPTION_TOOLTIP")));
    // The description reaches the wizard only when the field fires an action event, not on each
    // keystroke; with no wizard loaded, the text stays in the field only.
    mDescriptionField.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent pEvent)
        {
          // set description
          if(mWizard != null)
            mWizard.setDescription(mDescriptionField.getText());
        }
      }
    );
    
    //Default Step Panel ---------------------------------------------------
    JPanel defaultStepPanel = new JPanel();
    GridBagLayout dspGridBag = new GridBagLayout();
    GridBagConstraints dspConstraints = new GridBagConstraints();
    // Default step panel grid: row 0 holds the label and the name field, row 1 the message field
    // across both columns, and row 2 the preview button.
    defaultStepPanel.setLayout(dspGridBag);
    TitledBorder defaultStepPanelBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Resources.get("DEFAULT_STEP_AREA_LABEL"));
    defaultStepPanelBorder.setTitleColor(Color.black);
    defaultStepPanelBorder.setTitleJustification(TitledBorder.CENTER);
    defaultStepPanel.setBorder(defaultStepPanelBorder);
    
    JLabel defaultStepLabel = new JLabel(Resources.get("DEFAULT_STEP_LABEL") + ":");

    dspConstraints.insets      = new Insets(  5,  10,  0,  0 );
    dspConstraints.gridwidth   =   1;
    dspConstraints.gridx       =   0;
    dspConstraints.gridy       =   0;
    dspConstraints.weightx     = 0.0;
    dspConstraints.weighty     = 0.0;
    dspConstraints.anchor      = GridBagConstraints.NORTHEAST;
    dspConstraints.fill        = GridBagConstraints.NONE;
    
    dspGridBag.setConstraints(defaultStepLabel, dspConstraints);
    defaultStepPanel.add(defaultStepLabel);
  
    // default step name field
    mDefaultStepNameField = new JTextField("");
    mDefaultStepNameField.setToolTipText(getToolTip(Resources.get("DEFAULT_STEP_NAME_TOOLTIP")));
    // Unlike the wizard name field, this one has no length limit; every text change goes to
    // defaultStepNameChanged.
    mDefaultStepNameField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void changedUpdate(DocumentEvent pEvent){}
        public void insertUpdate( DocumentEvent pEvent)
        {
          defaultStepNameChanged();
        }
        public void removeUpdate( DocumentEvent pEvent)
        {
          defaultStepNameChanged();
        }
      }
    );

    dspConstraints.insets      = new Insets(  5,  5,  0,  5 );
    dspConstraints.gridwidth   =   1;
    dspConstraints.gridx       =   1;
    dspConstraints.weightx     = 1.0;
    dspConstraints.weighty     = 0.0;
    dspConstraints.anchor      = GridBagConstraints.NORTHWEST;
    dspConstraints.fill        = GridBagConstraints.HORIZONTAL;
    
    dspGridBag.setConstraints(mDefaultStepNameField, dspConstraints);
    defaultStepPanel.add(mDefaultStepNameField);
  
    // default step message field
    mDefaultStepMsgField = new HtmlTextField(Resources.get("DEFAULT_STEP_MSG"));
    mDefaultStepMsgField.setToolTipText(getToolTip(Resources.get("DEFAULT_STEP_MSG_TOOLTIP")));
    mDefaultStepMsgField.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent pEvent)
        {
          // set default step message if we have a wizard
          if(mWizard != null)
            mWizard.setDefaultStepMsg(mDefaultStepMsgField.getText());
        }
      }
    );
    
    dspConstraints.insets      = new Insets(  5,  0, 4,   0 );
    dspConstraints.gridwidth   =   2;
    dspConstraints.gridx       =   0;
    // Moves from row 0 to row 1 so the message field sits under the label and the name field.
    dspConstraints.gridy      +=   1;
    dspConstraints.weightx     = 1.0;
    // Weight 1.0 with fill BOTH lets the message field take the panel's spare vertical space.
    dspConstraints.weighty     = 1.0;
    dspConstraints.anchor      = GridBagConstraints.NORTHWEST;
    dspConstraints.fill        = GridBagConstraints.BOTH;
    
    dspGridBag.setConstraints(mDefaultStepMsgField, dspConstraints);
    defaultStepPanel.add(mDefaultStepMsgField);
    
    // first step label
    firstStepLabel = new JLabel(Resources.get("FIRST_STEP_LABEL") + ":");

    // Back to the top-panel constraints, which still hold gridy 1 from the name row, so this
    // increment puts the first step line on row 2.
    tpConstraints.insets      = new Insets(  5,  0,  0,  0 );
    tpConstraints.gridwidth   =   1;
    tpConstraints.gridx       =   0;
    tpConstraints.gridy      +=   1;
    tpConstraints.weightx     = 0.0;
    tpConstraints.weighty     = 0.0;
    tpConstraints.anchor      = GridBagConstraints.NORTHEAST;
    tpConstraints.fill        = GridBagConstraints.NONE;
    
    tpGridBag.setConstraints(firstStepLabel, tpConstraints);
    topPanel.add(firstStepLabel);
    
    // first step combo box
    mFirstStepComboBox = new JComboBox();
    mFirstStepComboBox.setToolTipText(getToolTip(Resources.get("FIRST_STEP_TOOLTIP")));
    Dimension preferredSize = mFirstStepComboBox.getPreferredSize();
    // A minimum of 100 pixels wide at the preferred height stops the combo from collapsing when
    // GridBagLayout falls back to minimum sizes in a narrow panel.
    mFirstStepComboBox.setMinimumSize(new Dimension(100, preferredSize.height));
    
    // No wizard is set yet, so this leaves the combo empty; its lasting effect here is attaching
    // the panel as the combo's action listener.
    loadFirstStepComboBox();
    
    tpConstraints.insets      = new Insets(  5,  0,  0,  5 );
    tpConstraints.gridwidth   =   1;
    tpConstraints.gridx       =   1;
    tpConstraints.weightx     = 1.0;
    tpConstraints.weighty     = 0.0;
    tpConstraints.anchor      = GridBagConstraints.NORTHWEST;
    tpConstraints.fill        = GridBagConstraints.HORIZONTAL;
    
    tpGridBag.setConstraints(mFirstStepComboBox, tpConstraints);
    topPanel.add(mFirstStepComboBox);
    
    // new first step button
    Insets buttonMargin = new Insets(0,2,0,2);
    mNewFirstStepButton = new JButton(Resources.get("NEW_FIRST_STEP_BUTTON"));
    // The same small margin object is shared by both buttons to keep them compact.
    mNewFirstStepButton.setMargin(buttonMargin);
    mNewFirstStepButton.setToolTipText(getToolTip(Resources.get("NEW_FIRST_STEP_BUTTON_TOOLTIP")));
    mNewFirstStepButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent pEvent)
        {
          // Locks on the static inspector, the most recently constructed one, so calls to
          // newFirstStep run one at a time.
          synchronized(sWizardInspector)
          {
            newFirstStep();
          }
        }
      }
    );
    tpConstraints.insets      = new Insets(  5,  5,  0,  5 );
    tpConstraints.gridwidth   =   1;
    // Column 2 of row 2, to the right of the combo box, at its natural size.
    tpConstraints.gridx       =   2;
    tpConstraints.weightx     = 0.0;
    tpConstraints.weighty     = 0.0;
    tpConstraints.anchor      = GridBagConstraints.NORTHWEST;
    tpConstraints.fill        = GridBagConstraints.NONE;
    
    tpGridBag.setConstraints(mNewFirstStepButton, tpConstraints);
    topPanel.add(mNewFirstStepButton);
    
    // preview default step button
    mPreviewDefaultStepButton = new JButton(Resources.get("PREVIEW_BUTTON"));
    mPreviewDefaultStepButton.setMargin(buttonMargin);
    mPreviewDefaultStepButton.setToolTipText(getToolTip(Resources.get("PREVIEW_BUTTON_TOOLTIP")));
    mPreviewDefaultStepButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent pEvent)
        {
          // Opens a preview of the current wizard's default step through Step.previewStep.
          Step.previewStep(mWizard,mWizard.getDefaultStep());          
        }
      }
    );
    
    dspConstraints.insets      = new Insets(  5,  0,  4,   0 );
    dspConstraints.gridwidth   =   2;
    dspConstraints.gridx       =   0;
    // Moves from row 1 to row 2, below the message field.
    dspConstraints.gridy++;
    dspConstraints.weightx     = 0.0;
    dspConstraints.weighty     = 0.0;
    // Anchor SOUTH with no fill keeps the preview button at natural size, centred at the bottom of
    // its cell.
    dspConstraints.anchor      = GridBagConstraints.SOUTH;
    dspConstraints.fill        = GridBagConstraints.NONE;
    
    dspGridBag.setConstraints(mPreviewDefaultStepButton, dspConstraints);
    defaultStepPanel.add(mPreviewDefaultStepButton);
    
    //This Panel -----------------------------------------------------------
    GridBagLayout         gridBag     = new GridBagLayout();
    GridBagConstraints    constraints = new GridBagConstraints();

    // Main panel grid, one component per row in rows 0 to 4: title, top panel, description,
    // default step panel and filler.
    setLayout(gridBag);
    
    // add title panel to parent
    constraints.insets = new Insets( 0, 0, 0,  0 );
    // The title spans both columns and sits centred at natural size through anchor NORTH and no
    // fill.
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(titlePanel, constraints);
    add(titlePanel);
    
    // add topPanel to parent
    constraints.insets = new Insets( 5, 3, 0,  0 );
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(topPanel, constraints);
    add(topPanel);
    
    // add description field
    constraints.insets = new Insets( 5, 0, 4,  0 );
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 1.0;
    // The description, the default step panel and the filler each have weighty 1.0, so extra
    // vertical space is split equally among the three.
    constraints.weighty = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(mDescriptionField, constraints);
    add(mDescriptionField);
    
    // add default step panel
    constraints.insets = new Insets( 5, 0, 4,  0 );
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(defaultStepPanel, constraints);
    add(defaultStepPanel);
    
    // add filler panel to parent
    JPanel fillerPanel = new JPanel();
    constraints.insets = new Insets( 5, 0, 4,  0 );
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(fillerPanel, constraints);
    add(fillerPanel);
    
    // save a global reference to this
    sWizardInspector = this;
  }

  /*
   * Some tooltips need to be in html to wrap the tip into multiple lines.
   * @param pText - tooltip text
   * @return tooltip text as html
   */
  private String getToolTip(String pText)
  {
    // use GUIKit to get the html tooltip
    return GUIKit.getHtmlToolTip(pText);
  }

  // Accessors --------------------------------------------------------------
  public void setWizard(ProcessWizard pWizard)
  {
    // set wizard       
    mWizard = pWizard;
    
    // mWizard is assigned before the fields are filled, so the name and default-step-name
    // listeners already see the new wizard while setText replaces each field's text and write that
    // text back into it.
    if(mWizard != null)
    {
      // set id
      mIdField.setText(mWizard.getId());
      
      // set name
      mNameField.setText(mWizard.getLabel());
      
      // set description field
      mDescriptionField.setText(mWizard.getDescription());
      
      // set default step
      mDefaultStepNameField.setText(mWizard.getDefaultStepLabel());
      
      // set default step msg
      mDefaultStepMsgField.setText(mWizard.getDefaultStepMsg());

      // set first step & combo box
      loadFirstStepComboBox();
    }
    else
    {
      // set id
      mIdField.setText("");
      
      // set name
      mNameField.setText("");
      
      // set description field
      mDescriptionField.setText("");
      
      // set default step
      mDefaultStepNameField.setText("");
      
      // set default step msg
      mDefaultStepMsgField.setText("");

      // set first step & combo box
      loadFirstStepComboBox();
      // loadFirstStepComboBox has already emptied the combo because mWizard is null; any selection
      // event caused here finds no selected item and is ignored by the null check in
      // actionPerformed.
      mFirstStepComboBox.removeAllItems();
    }
  }
  
  public ProcessWizard getWizard()
  {
    return mWizard;
  }

  // Utility Methods --------------------------------------------------------
  /**
   * Load the first step combo box with new values
   *
   */  
  public void loadFirstStepComboBox()
  {
    // Detached during the refill because adding the first item to an empty combo selects it and
    // fires an action event; without this, actionPerformed would reset the wizard's first step to
    // whichever step is listed first.
    mFirstStepComboBox.removeActionListener(this);
    
    try
    {
      // remove all items
      mFirstStepComboBox.removeAllItems();
      
      if(mWizard != null)
      {
        // add each step to combo box
        List stepList = mWizard.getStepList();
        // A null step list leaves the combo empty, but the wizard's first step is still looked up
        // below.
        if(stepList != null)
        {
          Iterator i = stepList.iterator();
          while(i.hasNext())
          {
            Step step = (Step)i.next();
            mFirstStepComboBox.addItem(step);
          }
        }
        
        // set selected item
        Step firstStep = mWizard.getFirstStep();
        // setSelectedItem matches the wizard's first step against the listed steps; with no first
        // step, the selection stays on the first listed step without touching the wizard, since
        // the listener is off.
        if(firstStep != null)
          mFirstStepComboBox.setSelectedItem(firstStep);
      }
    }
    catch(Exception ex)
    {
      // Any exception during the refill goes to Kit.handleProgramException; the catch does not
      // rethrow, so the listener below is reattached in both cases.
      Kit.handleProgramException(ex);
    }
      
    mFirstStepComboBox.addActionListener(this);
  }
  
  private void wizardNameChanged()
  {
    if(mWizard != null)
    {
      ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
      
      // The label is written only when both a wizard and the ProcessWizardEditor exist; without an
      // editor, typing changes the field but not the wizard.
      if(wizardEditor != null)
      {
          mWizard.setLabel(mNameField.getText());
          // The editor receives the label read back from the wizard, so it shows what the wizard
          // stored.
          wizardEditor.updateWizardName(mWizard.getId(), mWizard.getLabel());
      }
    }
  }
  
  private void newFirstStep()
  {
    if(mWizard == null)
      return;
    
    // Disabled for the whole operation so another press cannot start a second addition until this
    // one finishes.
    mNewFirstStepButton.setEnabled(false);
    
    synchronized(mWizard)
    {
      // If the current first step already has the fixed id below, the whole block is skipped, so
      // repeated presses do not stack further steps with that id.
      String oldFirstStepId = mWizard.getFirstStepId();
      // fixed id for the new first step
      String newFirstStepId = "1B";
      
      // add a new step to the wizard
      if(!oldFirstStepId.equals(newFirstStepId))
      {
        // The new step gets a single transition pointing at the previous first step, which places
        // it ahead of the old start before it becomes the first step.
        Step newFirstStep = mWizard.addNewStep(newFirstStepId);
        newFirstStep.addTransition(new Transition(oldFirstStepId,null));
        
        // set the wizard's first step
        mWizard.setFirstStepId(newFirstStepId);
        
        // load combo box with new values
        loadFirstStepComboBox();
        
        // have graphic editor refresh
        WizardGraphicEditor graphicEditor = WizardGraphicEditor.getInstance();
        
        if(graphicEditor != null)
          graphicEditor.refresh();
      }
    }
    
    // Re-enabled only after the wizard lock has been released.
    mNewFirstStepButton.setEnabled(true);
  }
  
  private void defaultStepNameChanged()
  {
    if(mWizard != null)
    {
      // set default step name
      String newStepLabel = mDefaultStepNameField.getText().trim();
      
      // The trimmed text goes to both the default Step's label and the wizard's own copy, keeping
      // the two equal; typing " End " stores "End" in both while the field still shows the spaces.
      Step defaultStep = mWizard.getDefaultStep();
      defaultStep.setLabel(newStepLabel);
      mWizard.setDefaultStepLabel(newStepLabel);
      
      // refresh graphic editor
      WizardGraphicEditor graphicEditor = WizardGraphicEditor.getInstance();
      
      // Only a repaint is requested, as no step was added or removed, unlike newFirstStep, which
      // calls refresh.
      if(graphicEditor != null)
        graphicEditor.repaint();
    }
  }
  
  // Listeners --------------------------------------------------------------
  /**
   * Handles selection changes in the first step combo box
   * @param pEvent ActionEvent
   */
  public void actionPerformed(ActionEvent pEvent)
  {
    // Only events from the first-step combo are handled; any other source is ignored.
    if(pEvent.getSource() == mFirstStepComboBox)
    {
      // set selected item as wizard's first step
      Step firstStep = (Step)mFirstStepComboBox.getSelectedItem();
      // Null when the combo is emptied while this listener is attached.
      if(firstStep != null)
      {
        // The user's choice becomes the wizard's first step id; then the graphic editor is given
        // the wizard again and the wizard editor selects the wizard.
        mWizard.setFirstStepId(firstStep.getId());
        
        // synchronize graphic editor
        WizardGraphicEditor graphicEditor = WizardGraphicEditor.getInstance();
        
        if(graphicEditor != null)
          graphicEditor.setWizard(mWizard, true);
        
        // sync up with wizardEditor
        ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
        if(wizardEditor != null)
          wizardEditor.setSelectedObject(mWizard);
      }
    }
  }
  
  
  // Private Classes --------------------------------------------------------
  class JTextFieldLimit extends PlainDocument
  {
    /**
     * Maximum number of characters the document may hold.
     */
    private int    mLimit;
    /**
     * Field label inserted into the warning message.
     */
    private String mFieldName;

    JTextFieldLimit(String pFieldName, int pLimit)
    {
      mFieldName = pFieldName;
      mLimit = pLimit;
    }
 
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
    {
      // A null insertion is ignored and shows no warning.
      if (str == null)
        return;

      int oldLength = getLength();
      int newLength = oldLength + str.length();
 
      if (newLength > mLimit)
      {
        // Example with a limit of 64: with 60 characters present and a 10-character paste,
        // newLength is 70 and addCount is 4, so the first 4 characters are kept and the other 6
        // are reported as lost.
        int addCount = mLimit - oldLength;
        String lost = str.substring(addCount);
        
        if(addCount > 0)
          str = str.substring(0, addCount);
        else
          str = "";
        
        // tell user what happened
        JOptionPane.showMessageDialog(
          ProcessWizardEditor.getInstance(),
          Resources.get("OPTIONPANE_FIELD_MAX_EXCEEDED_MESSAGE", new String[] {mFieldName, String.valueOf(mLimit), lost}),
          Resources.get("OPTIONPANE_FIELD_MAX_EXCEEDED_TITLE"),
          JOptionPane.WARNING_MESSAGE
        );
      }

      // Nothing is inserted when the document was already full and the kept text is empty.
      if(str.length() > 0)
        super.insertString(offset, str, attr);
    }
  }  

}
