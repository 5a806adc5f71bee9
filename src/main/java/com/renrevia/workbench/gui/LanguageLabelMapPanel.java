/*
 * Edits a Setting whose value maps language keys to label strings. The constructor reads the
 * setting into mLabelMap through setTable, shows it in a read-only two-column table, and adds a
 * combo box of language aliases, a text field and Add and Delete buttons. Every add or delete
 * changes mLabelMap, stores it back into the setting, calls the config panel's saveConfig, and
 * then rebuilds the table model from the map. setTable has to run before the scroll pane is built,
 * because it creates the table the pane wraps.
 */
package com.renrevia.workbench.gui;

import com.renrevia.util.LanguageLabelMap;
import com.renrevia.util.Setting;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;

import gnu.trove.THashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
* 	Panel editing a table of languages and their labels for a setting.
*/	
public class LanguageLabelMapPanel extends JPanel
{
		//..................................................................................
		//		CONSTANTS
		//..................................................................................

		private static final String[] sColumnNames = { "Language", "Label" };

		/**
		 * Column indexes used both for building each data row and for reading the language back
		 * out in deleteLabels.
		 */
		private static final int LANGUAGE_COLUMN = 0;
		private static final int LABEL_COLUMN = 1;

		private static final int COLUMN_COUNT = 2;
		/**
		 * Number of rows the table is initially sized to show; copied into mRowCount.
		 */
		private static final int DEFAULT_ROW_COUNT = 3;

		//..................................................................................
		//		INSTANCE VARIABLES
		//..................................................................................


		private IConfigPanel mConfigPanel;

		private Setting mOption;
		private LanguageLabelMap mLabelMap;

		private JComboBox mLanguageComboBox;
		private JTable mLabelTable;
		private JButton mAddButton, mDeleteButton;
		private JTextField mLabelField;

		/**
		 * Alias-to-Language map from the most recent loadLanguageComboBox run; replaced on every
		 * load.
		 */
		private HashMap mLanguageMap;

		private JScrollPane mTableScrollPane;


		/**
		 * Drives the scroll pane's preferred height: 3 rows give 3 * 16 + 24 = 72 pixels.
		 */
		private int mRowCount = DEFAULT_ROW_COUNT;


		//..................................................................................
		//		CONSTRUCTOR
		//..................................................................................

		public LanguageLabelMapPanel(IConfigPanel pConfigPanel, Setting pOption)
		{
			mConfigPanel = pConfigPanel;
			mOption = pOption;
			// Group panel
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), pOption.getName()));

			// Content

			new JLabel("Rules:");

			mLanguageComboBox = new JComboBox();
			// The combo box has to exist first, because loading reads its current selection before
			// clearing it.
			loadLanguageComboBox();


			setTable();		// creates mLabelMap and mLabelTable first
			mTableScrollPane = new JScrollPane(mLabelTable);
			// Width follows the table's preferred width, and height comes from the row count (72
			// pixels for the default of 3).
			mTableScrollPane.setPreferredSize(new Dimension(mLabelTable.getPreferredSize().width, mRowCount * 16 + 24));

			mLabelField = new JTextField();
			// Pressing Enter in the field adds the label, just like the Add button.
			mLabelField.addActionListener
			(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent pEvent)
						{
							addLabel();
						}
					}
			);

			// Buttons

			mAddButton = new JButton("Add");
			mAddButton.setToolTipText("Add the entered label for the selected language");
			// Zero margins keep the buttons small next to the text field.
			mAddButton.setMargin(new Insets(0, 0, 0, 0));
			mAddButton.addActionListener
			(new ActionListener() { public void actionPerformed(ActionEvent e) { addLabel(); } });

			mDeleteButton = new JButton("Delete");
			mDeleteButton.setToolTipText("Delete the selected label");
			mDeleteButton.setMargin(new Insets(0, 0, 0, 0));
			mDeleteButton.addActionListener
			(new ActionListener() { public void actionPerformed(ActionEvent e) { deleteLabels(); } });

			// Layout

			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();

			setLayout(gridbag);

			// Layout 1 (row 1) with scroll pane available space which is maximized
			constraints.insets = new Insets(0, 0, 0, 0);
			// The table spans four grid columns, the width of the four controls in the row below,
			// and weighty 1 gives it all extra vertical space.
			constraints.gridwidth = COLUMN_COUNT * 2;
			constraints.gridx = 0;	constraints.gridy = 0;
			constraints.weightx = 1;	constraints.weighty = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.BOTH;

			gridbag.setConstraints(mTableScrollPane, constraints);
			add(mTableScrollPane);

			// Layout 2 (row 2)
			constraints.insets = new Insets(5, 0, 0, 0);
			constraints.gridwidth = 1;
			// gridy goes from 0 to 1, putting the controls on the row below the table.
			constraints.gridx = 0;	constraints.gridy++;	// gridy = 1
			constraints.weightx = 0;	constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.NONE;

			gridbag.setConstraints(mLanguageComboBox, constraints);
			add(mLanguageComboBox);

			constraints.insets = new Insets(5, 0, 0, 0);
			constraints.gridwidth = 1;
			constraints.gridx ++; 
			// Only the text field has horizontal weight, so it takes up the width the buttons
			// leave free.
			constraints.weightx = 1;	constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;

			gridbag.setConstraints(mLabelField, constraints);
			add(mLabelField);

			constraints.insets = new Insets(5, 0, 0, 0);
			constraints.gridwidth = 1;
			constraints.gridx++; 
			constraints.weightx = 0;	constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;

			gridbag.setConstraints(mAddButton, constraints);
			add(mAddButton);

			constraints.insets = new Insets(5, 0, 0, 0);
			constraints.gridwidth = 1;
			constraints.gridx++; 
			constraints.weightx = 0;	constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;

			gridbag.setConstraints(mDeleteButton, constraints);
			add(mDeleteButton);

		}

		//..................................................................................
		//		METHODS
		//..................................................................................

		private void setTable()
		{
			// A setting with no value yet falls back to its default.
			Object optionValue = mOption.getValue();
			if (optionValue == null)
			{
				optionValue = mOption.getDefault();
			}
			// The setting's own object is used without a copy, so later put and remove calls
			// change it directly.
			if (optionValue instanceof LanguageLabelMap)
			{
				mLabelMap = (LanguageLabelMap)optionValue;
			}
			else if (optionValue instanceof THashMap)
			{
				// copy the plain map into a LanguageLabelMap
				mLabelMap = new LanguageLabelMap();
				// A THashMap value is copied into a new LanguageLabelMap; any other type leaves
				// mLabelMap null and the table empty.
				mLabelMap.putAll((THashMap)optionValue);
			}
			else
			{
				mLabelMap = null;
			}

			Object[][] tableData;
			if (mLabelMap != null)
			{
				Set languageSet = (mLabelMap != null) ? mLabelMap.keySet() : new HashSet();
				int languageCount = languageSet.size();
				// One row per key; row order follows the map's key-set iteration, not the combo
				// box's sorted order.
				tableData = new String [languageCount] [COLUMN_COUNT];

				int rowIndex = 0;
				for (Iterator i=languageSet.iterator(); i.hasNext();)
				{
					Object languageKey = i.next();
					tableData[rowIndex][LANGUAGE_COLUMN] = languageKey;
					tableData[rowIndex][LABEL_COLUMN] = mLabelMap.get(languageKey);
					rowIndex++;
				}
			}
			else
			{
				tableData = new String [0][COLUMN_COUNT];
			}

			// The first call creates the table. Later calls only swap the model; cells stay
			// read-only because isCellEditable is overridden on the table, not on the model.
			if (mLabelTable == null)
			{
				// Cells are read-only; labels change only through the Add and Delete buttons.
				mLabelTable = new JTable(tableData, sColumnNames)
				{
					public boolean isCellEditable(int pRow, int pColumn)
					{
						return false;
					}
				};
			}
			else
			{
				mLabelTable.setModel(new DefaultTableModel(tableData, sColumnNames));
			}

		}

		private void loadLanguageComboBox() 
		{
			try
			{
				HashMap languageMap = new HashMap();
				TreeSet langNameSet = new TreeSet();
				// Captured before removeAllItems so the user's choice survives a reload; on the
				// first call nothing is selected yet.
				String selected = (String)mLanguageComboBox.getSelectedItem();
				mLanguageComboBox.removeAllItems();
				ArrayList languages = (ArrayList)Language.getInstances();
				if (languages != null)
				{
					// store the languages keyed by their last alias, with the aliases in a sorted set
					for(Iterator itr=languages.iterator(); itr.hasNext();)
					{
						Language language = (Language)itr.next();
						// skip null languages and languages without aliases
						if (language == null)
						{
							continue;
						}
						String[] aliases = language.getAliases();
						if (aliases == null || aliases.length == 0)
						{
							continue;
						}
						// The last alias is the key; if two languages share it, the later one
						// replaces the earlier in the map, and the set holds the alias once.
						String langName = aliases[aliases.length - 1];
						languageMap.put(langName, language);
						langNameSet.add(langName);
					}
					
					String langName;
					for(Iterator langNameIter=langNameSet.iterator(); langNameIter.hasNext();)
					{
						langName = (String)langNameIter.next();
						mLanguageComboBox.addItem(langName);
					}
					
					if (selected != null)
					{
						mLanguageComboBox.setSelectedItem(selected);
					}
				}
				// Runs even when no language list came back, leaving an empty map.
				mLanguageMap = languageMap;
			}
			catch (Exception ex)
			{
				// After a failure the combo box may stay cleared or partly filled, and
				// mLanguageMap keeps its earlier value.
				Kit.handleProgramException(ex);
			}
		}

		/** 
		 * Add the entered label to the table
		 * 
		 */
		private void addLabel()
		{
			// Called by the Add button and by Enter in the text field
			
			String language = (String) mLanguageComboBox.getSelectedItem();
			String label = mLabelField.getText();
			// The selected item is null when the combo box has no languages.
			if (language != null && label != null)
			{
				label = label.trim();
				// A blank or all-space entry is ignored and left in the field.
				if (label.length() > 0)
				{
					if (mLabelMap == null)
					{
						mLabelMap = new LanguageLabelMap();
					}
					// put replaces any label already stored for this language, so the table keeps
					// one row per language.
					mLabelMap.put(language, label);
					// The setting is updated and saved before the table is rebuilt, so the display
					// shows what was saved; the field is cleared only after that.
					mOption.setValue(mLabelMap);
					mConfigPanel.saveConfig();
					setTable();
					mLabelField.setText("");
				}
			}
		}

		/** 
		 * Delete the selected labels
		 * 
		 */
		private void deleteLabels()
		{
			// All selected indexes are read up front, and the table is rebuilt only after the
			// loop, so every index still refers to the old model's rows.
			int[] selectedRows = mLabelTable.getSelectedRows();
			int selectedCount = selectedRows.length;
			if (selectedCount > 0)
			{
				// Starts at the last row and ends as the lowest selected index; deleting rows 1
				// and 3 of 5 gives 1.
				int firstRow = mLabelTable.getRowCount() - 1;
				for (int i = 0; i < selectedCount; i++)
				{
					int selectedRow = selectedRows[i];
					String language = (String) mLabelTable.getValueAt(selectedRow, LANGUAGE_COLUMN);
					mLabelMap.remove(language);
					firstRow = Math.min(firstRow, selectedRow);
				}

				mOption.setValue(mLabelMap);
				mConfigPanel.saveConfig();
				// Swapping the model drops the table's selection, hence the reselection below.
				setTable();
				
				// Select the row that has the least row number among the deleted rows
				int rowCount = mLabelTable.getRowCount();
				// Clamps when the deleted rows were at the end: deleting row 2 of 3 leaves 2 rows,
				// so row 1 is selected.
				if (firstRow >= rowCount)
				{
					firstRow = rowCount - 1;
				}
				// An emptied table gives -1, and then nothing is selected.
				if (firstRow >= 0)
				{
					mLabelTable.setRowSelectionInterval(firstRow, firstRow);
				}
			}
		}

		//..................................................................................
		//		ACCESSOR METHODS
		//..................................................................................
		
		/**
		*	Changes the background color of the panel and its components
		*/
		@Override
		public void setBackground(Color pColor)
		{
			super.setBackground(pColor);
			// setBackground can run before the constructor has created the children, so this check
			// skips them then. The combo box and text field are never recoloured here.
			if (mTableScrollPane != null)
			{
				mTableScrollPane.setBackground(pColor);
				mTableScrollPane.getViewport().setBackground(pColor);
				mTableScrollPane.getHorizontalScrollBar().setBackground(pColor);
				mTableScrollPane.getVerticalScrollBar().setBackground(pColor);
				mLabelTable.setBackground(pColor);
				mLabelTable.getTableHeader().setBackground(pColor);
				mAddButton.setBackground(pColor);
				mDeleteButton.setBackground(pColor);
			}
		}
}
