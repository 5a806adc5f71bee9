/*
 * A panel, hidden until shown by its owner, that offers two ways to assign table entries to a
 * facet: all entries, or those matching an SQL 'where' clause. It writes the choice into a
 * FacetSettings object. The constructor builds a radio button for each option, each followed by a
 * settings sub-panel that is visible only while its button is selected. setSettings must run
 * before any button or focus event, since actionPerformed and focusLost write into the stored
 * settings. The where clause is stored when the text area loses focus, and only if
 * SQL.parseCondition accepts it.
 */
package com.renrevia.workbench.navigation.easy;

import com.renrevia.util.sql.parser.SQL;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

//-----------------------------
// NAME        : ManualDatabaseOptionsPanel
// PACKAGE     : com.renrevia.workbench.navigation.easy
//-----------------------------
public class ManualDatabaseOptionsPanel extends JPanel implements ActionListener, FocusListener
{
   //-----------------------------
   //  C O N S T A N T S
   //-----------------------------
   private static final long serialVersionUID = 8100L;

   //-----------------------------
   //  M E M B E R    V A R I A B L E S
   //-----------------------------
   private EasyFacetSetupPanel mSetupPanel;
   /**
    * Supplied by setSettings and null until then; the radio-button and focus handlers both
    * dereference it.
    */
   private FacetSettings mFacetSettings;
   /**
    * Background given to the two settings sub-panels; the non-opaque description areas let it show
    * through.
    */
   private Color mChildBgColor;
   /**
       * Protected from re-entrancy
       */
   private boolean mInValidation = false;

   /**
    * Makes the two radio buttons mutually exclusive; neither is selected until setSettings or the
    * user picks one.
    */
   private ButtonGroup mDatabaseOptionsGroup;
   private JRadioButton mTableAllButton;
   private JRadioButton mTableSelectButton;
   /**
    * Read-only, word-wrapped text areas used as multi-line labels above each option's settings.
    */
   private JTextArea mTableAllDescription, mTableSelectDescription;
   /**
    * Holds the where clause being edited; its text reaches the settings through focusLost after
    * validation.
    */
   private JTextArea mTableSelectField;
   /**
    * Each sub-panel is shown only while its radio button is selected, so at most one is visible at
    * a time.
    */
   private JPanel mTableAllPanel;
   private JPanel mTableSelectPanel;

   //==================================
   /**
    * Constructor
    */
   public ManualDatabaseOptionsPanel(EasyFacetSetupPanel pSetupPanel, Color pChildBgColor)
   {
      mSetupPanel = pSetupPanel;
      mChildBgColor = pChildBgColor;
      // The owner makes the panel visible when this step applies.
      setVisible(false);	// Panel starts hidden

      JLabel optionsLabel = new JLabel("4) Select one of the following facet assignment options:");

      // --- Button Group for Assignment Options ---
      // Assign all table entries to the facet
      mTableAllButton = new JRadioButton("Assign all table entries to the selected facet.");
      // Assign enries from the table that match an SQL 'where' clause to the facet
      mTableSelectButton = new JRadioButton("Assign selected table entries to the selected facet.");
      mDatabaseOptionsGroup = new ButtonGroup();
      mDatabaseOptionsGroup.add(mTableAllButton);
      mDatabaseOptionsGroup.add(mTableSelectButton);
      // Both buttons report to actionPerformed, which stores option 1 or 2 and swaps the visible
      // sub-panel.
      mTableAllButton.addActionListener(this);
      mTableSelectButton.addActionListener(this);

      // ==== Panel for 'Assign All Table Entries' settings ====
      // Description for assigning all table entries to facet
      mTableAllDescription = new JTextArea("Include all table entries in the selected facet.");
      // A non-opaque component paints no background, so the sub-panel's mChildBgColor shows behind
      // the text.
      mTableAllDescription.setOpaque(false);
      mTableAllDescription.setLineWrap(true);
      mTableAllDescription.setWrapStyleWord(true);												
      mTableAllDescription.setFont(Kit.PLAIN_FONT_11);
      // Read-only because this area only describes the option and its text is never read back.
      mTableAllDescription.setEditable(false);
      mTableAllDescription.setForeground(Color.blue.darker());
      mTableAllPanel = new JPanel();
      // Hidden until mTableAllButton is selected, either by the user or by setSettings restoring
      // option 1.
      mTableAllPanel.setVisible(false);
      mTableAllPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Settings for assigning all table entries to the facet", TitledBorder.CENTER, TitledBorder.TOP));
		GridBagLayout tapGridBag = new GridBagLayout();
		GridBagConstraints tapConstraints = new GridBagConstraints();
      mTableAllPanel.setLayout(tapGridBag);
      // Description of assignment option
      tapConstraints.gridwidth=2;
      tapConstraints.gridx=0;
      tapConstraints.gridy=0;
      // gridwidth 2 and a horizontal fill let the description span the panel's width and wrap
      // inside it.
      tapConstraints.weightx=4;
      tapConstraints.weighty=0;
      tapConstraints.insets = new Insets(0,0,5,0);		
      tapConstraints.anchor=GridBagConstraints.NORTHWEST;
      tapConstraints.fill=GridBagConstraints.HORIZONTAL;	
      tapGridBag.setConstraints(mTableAllDescription, tapConstraints);
      mTableAllPanel.add(mTableAllDescription);
		// Add spacer to bottom of panel
		Dimension dotSize = new Dimension(1,1);
      // A 1x1 filler in the next row gives the grid a second row below the description.
      JComponent dummyComponent = new Box.Filler(dotSize, dotSize, dotSize);  
      tapConstraints.insets = new Insets(0,5,0,0); 
      tapConstraints.gridwidth=1;
      tapConstraints.gridx=0;
      tapConstraints.gridy++;
      tapConstraints.weightx=1;
      tapConstraints.weighty=0;
      tapConstraints.anchor=GridBagConstraints.NORTHWEST;
      tapConstraints.fill=GridBagConstraints.NONE;	
      tapGridBag.setConstraints(dummyComponent, tapConstraints);
		mTableAllPanel.add(dummyComponent);

      // ==== Panel for 'Assign Selected Table Entries' settings ====
      // Description for assigning selected entries from table
      mTableSelectDescription = new JTextArea("Include all table entries that match the given SQL 'where' clause.");
      mTableSelectDescription.setOpaque(false);
      mTableSelectDescription.setLineWrap(true);
      mTableSelectDescription.setWrapStyleWord(true);												
      mTableSelectDescription.setFont(Kit.PLAIN_FONT_11);
      mTableSelectDescription.setEditable(false);
      mTableSelectDescription.setForeground(Color.blue.darker());
      // Description of the SQL text entry field
      JLabel tableSelectLabel = new JLabel("Enter an SQL 'where' clause to select entries from the table:");
      // Text area enables the entry of the SQL 'where' clause
      mTableSelectField = new JTextArea(10,80);	// 10 rows x 80 columns
      // Focus loss is the point at which an edited clause is validated and saved.
      mTableSelectField.addFocusListener(this);
      JScrollPane sqlScrollPane = new JScrollPane(mTableSelectField);
      mTableSelectPanel = new JPanel();
      mTableSelectPanel.setVisible(false);
      mTableSelectPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            "Settings for assigning selected table entries to the facet", TitledBorder.CENTER, TitledBorder.TOP));
      GridBagLayout tspGridBag = new GridBagLayout();
      GridBagConstraints tspConstraints = new GridBagConstraints();
      mTableSelectPanel.setLayout(tspGridBag);
      // Description of 'Assign Selected Table Entries' option
      tspConstraints.gridwidth=1;
      tspConstraints.gridx=0;
      tspConstraints.gridy=0;
      tspConstraints.weightx=2;
      tspConstraints.weighty=0;
      tspConstraints.insets = new Insets(0,0,5,0);		
      tspConstraints.anchor=GridBagConstraints.NORTHWEST;
      tspConstraints.fill=GridBagConstraints.HORIZONTAL;	
      tspGridBag.setConstraints(mTableSelectDescription, tspConstraints);
      mTableSelectPanel.add(mTableSelectDescription);
      // SQL 'where' clause label
      tspConstraints.gridwidth=1;
      tspConstraints.gridx=0;
      tspConstraints.gridy++;
      tspConstraints.weightx=0;
      tspConstraints.weighty=0;
      tspConstraints.insets = new Insets(0,0,5,0);		
      tspConstraints.anchor=GridBagConstraints.WEST;
      tspConstraints.fill=GridBagConstraints.NONE;	
      tspGridBag.setConstraints(tableSelectLabel, tspConstraints);
      mTableSelectPanel.add(tableSelectLabel);
      // SQL 'where' clause text area
      tspConstraints.gridwidth=1;
      tspConstraints.gridx=0;
      tspConstraints.gridy++;
      tspConstraints.weightx=1;
      // weighty 1 gives this row any extra height in the sub-panel, so the SQL editor grows while
      // the rows above keep their size.
      tspConstraints.weighty=1;
      tspConstraints.insets = new Insets(0,0,5,0);		
      tspConstraints.anchor=GridBagConstraints.NORTHWEST;
      tspConstraints.fill=GridBagConstraints.BOTH;	
      tspGridBag.setConstraints(sqlScrollPane, tspConstraints);
      mTableSelectPanel.add(sqlScrollPane);
      // Paint content panels
      mTableAllPanel.setBackground(mChildBgColor);
      mTableSelectPanel.setBackground(mChildBgColor);

      // Merge all button + panel components
		GridBagLayout hpGridBag = new GridBagLayout();
		GridBagConstraints hpConstraints = new GridBagConstraints();
      // One column of five rows: the label, then each radio button followed by its sub-panel. Each
      // gridy++ moves to the next row.
      this.setLayout(hpGridBag);
      // Options label
      hpConstraints.gridwidth=1;
      hpConstraints.gridx=0;
      hpConstraints.gridy=0;
      hpConstraints.weightx=0;
      hpConstraints.weighty=0;
      hpConstraints.insets = new Insets(0,0,5,0);		
      hpConstraints.anchor=GridBagConstraints.NORTHWEST;
      hpConstraints.fill=GridBagConstraints.NONE;	
      hpGridBag.setConstraints(optionsLabel, hpConstraints);
      this.add(optionsLabel);
      // Insert "Assign all table entries" button
      hpConstraints.gridwidth=1;
      hpConstraints.gridx=0;
      hpConstraints.gridy++;
      hpConstraints.weightx=0;
      hpConstraints.weighty=0;
      // A 10-pixel left inset indents the buttons under the label.
      hpConstraints.insets = new Insets(0,10,0,0);		
      hpConstraints.anchor=GridBagConstraints.WEST;
      hpConstraints.fill=GridBagConstraints.NONE;	
      hpGridBag.setConstraints(mTableAllButton, hpConstraints);
      this.add(mTableAllButton);
       // Insert "All Table Entries" panel
      hpConstraints.gridwidth=1;
      hpConstraints.gridx=0;
      hpConstraints.gridy++;
      hpConstraints.weightx=3;
      hpConstraints.weighty=0;
      // A 30-pixel left inset sets the sub-panel further right than its button, so it reads as
      // belonging to that option.
      hpConstraints.insets = new Insets(0,30,0,0);		
      hpConstraints.anchor=GridBagConstraints.WEST;
      hpConstraints.fill=GridBagConstraints.HORIZONTAL;	
      hpGridBag.setConstraints(mTableAllPanel, hpConstraints);
      this.add(mTableAllPanel);
      // Insert "Assign Selected Table Entries" button
      hpConstraints.gridwidth=1;
      hpConstraints.gridx=0;
      hpConstraints.gridy++;
      hpConstraints.weightx=0;
      hpConstraints.weighty=0;
      hpConstraints.insets = new Insets(0,10,0,0);		
      hpConstraints.anchor=GridBagConstraints.WEST;
      hpConstraints.fill=GridBagConstraints.NONE;	
      hpGridBag.setConstraints(mTableSelectButton, hpConstraints);
      this.add(mTableSelectButton);
       // Insert "Assign Selected Table Entries" panel
      hpConstraints.gridwidth=1;
      hpConstraints.gridx=0;
      hpConstraints.gridy++;
      hpConstraints.weightx=3;
      hpConstraints.weighty=0.0;
      hpConstraints.insets = new Insets(0,30,0,0);		
      hpConstraints.anchor=GridBagConstraints.WEST;
      hpConstraints.fill=GridBagConstraints.HORIZONTAL;	
      hpGridBag.setConstraints(mTableSelectPanel, hpConstraints);
      this.add(mTableSelectPanel);

   }

   /**
    * Set the parameters describing the selected database table
    */
   public void setSettings(FacetSettings pFacetSettings)
   {
      // Stored before anything else, because both handlers write into this object once listeners
      // are reattached.
      mFacetSettings = pFacetSettings;
      // The listeners stay detached until the end of the method, so actionPerformed cannot run
      // while the buttons are set from the stored option.
      mTableAllButton.removeActionListener(this);
      mTableSelectButton.removeActionListener(this);
      // Newly chosen table - hide all panels
      mTableAllPanel.setVisible(false);
      mTableSelectPanel.setVisible(false);
      // 1 selects all entries and 2 selects where-clause matching. Any other value, such as 0,
      // leaves both sub-panels hidden and keeps whichever button the group last had selected.
      int option = mFacetSettings.getManualDatabaseOption();
      if (option == 1)	// all table entries
      {
         mTableAllButton.setSelected(true);
         // Clearing the editor means a clause from a previously shown table is not carried over
         // under option 1.
         mTableSelectField.setText("");
         mTableAllPanel.setVisible(true);
      }
      else if (option == 2)	// entries matching the 'where' clause
      {
         mTableSelectButton.setSelected(true);
         // Restores the saved clause so the user edits the stored value rather than an empty
         // field.
         mTableSelectField.setText(mFacetSettings.getSqlWhereClause());
         mTableSelectPanel.setVisible(true);
      }
      mTableAllButton.addActionListener(this);
      mTableSelectButton.addActionListener(this);
   }
   
   
   /**
    * Verify that the given SQL 'where' condition is valid
    */
   private boolean isSQLConditionValid(String pCondition)
   {
      // While this flag is set, focusLost returns at once, so a focus change during the warning
      // dialog cannot start a nested validation.
      mInValidation=true;
      boolean isValid = false;
      try
      {
         // Valid only when the parser returns a non-null condition. A null result counts as
         // invalid with no dialog; only a thrown exception produces the warning.
         isValid = (SQL.parseCondition(pCondition) != null);
      }
         catch (Exception ex)
      {
         // The dialog is modal, so the code below runs only after the user dismisses it. The
         // message includes the parser's own exception text.
         JOptionPane.showMessageDialog(GUIKit.getWindow(this),
            "The SQL condition entered is not valid:\n\t"+ex.getMessage() +"!",
            Resources.get("OBCP_INVALID_VALUE_TITLE"),
            JOptionPane.WARNING_MESSAGE);
      }
      // Cleared after any dialog closes, so later focus losses validate again.
      mInValidation=false;   
      return (isValid);
   }

   //==================================
   //  M E T H O D  :  actionPerformed()
   /**
    * Respond to GUI commands
    */
   public void actionPerformed(ActionEvent pEvent)
   {
      // Both radio buttons report here; the text area branch below compares by identity with the
      // same field.
      Object source=pEvent.getSource();
      
      if(source==mTableSelectField) 
      {
         String whereClause = mTableSelectField.getText();
         if (isSQLConditionValid(whereClause))
         {
            mFacetSettings.setSqlWhereClause(whereClause);
         }
      }
      else if (source instanceof JRadioButton)
      {
         // Update corresponding panel
         mTableAllPanel.setVisible(false);
         // Both sub-panels are hidden first so that only the one for the chosen button ends up
         // visible.
         mTableSelectPanel.setVisible(false);
         if (source == mTableAllButton)
         {
            // Option 1 is the value setSettings reads back to select this button.
            mFacetSettings.setManualDatabaseOption(1);
            mTableAllPanel.setVisible(true);
         }  
         else if (source == mTableSelectButton)
         {
            // Option 2 makes setSettings restore this button and reload the saved where clause
            // into the editor.
            mFacetSettings.setManualDatabaseOption(2);
            mTableSelectPanel.setVisible(true);
         }
         // Asks an enclosing viewport to scroll so this panel, now showing a different sub-panel,
         // is brought into view.
         this.scrollRectToVisible(this.getBounds());
      }  
   }  


   // ========================================
   // Interface FocusListener
   // ========================================
   /**
    * Not Implemented
    */
   public void focusGained(FocusEvent pEvent)
    {
    }
    
   /**
    * Save edited change on focus-lost event
    */
   public void focusLost(FocusEvent pEvent)
   {
      // Returns early while isSQLConditionValid is running, so focus moving to the warning dialog
      // does not trigger a second check.
      if (mInValidation)
      {
         return;
      }
      
      Object source=pEvent.getSource();
      
      // A text field's focus loss is turned into an action event on that field, so its own action
      // listeners handle the edit.
      if(source instanceof JTextField)
      {  
          JTextField field = (JTextField)source;
          field.postActionEvent();
      }
      else if(source==mTableSelectField) 
      {
         String whereClause = mTableSelectField.getText();
         // A rejected clause leaves the previously saved clause in the settings, while the editor
         // keeps showing the rejected text.
         if (isSQLConditionValid(whereClause))
         {
            mFacetSettings.setSqlWhereClause(whereClause);
         }
      }
   }
}

//[ END OF FILE ]
