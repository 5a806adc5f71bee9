package com.renrevia.workbench.gui;

import com.renrevia.workbench.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class renders a panel that contains a dynamic list in a 
 * scroll pane along with other components used for editing a list of values. 
 * The list can be made to be order-dependent in which case the values in the 
 * list can be moved up or down, thus changing the order.
 * <br>
 * Validation can be performed on values entered into the list. This is
 * accomplished by providing a class that implements the IValueValidator
 * interface and then calling the setValueValidator() method.
 */
public class ListEditorPanel extends JPanel
 	implements IDynamicListListener
{
	private static final ImageIcon sUpArrow = GUIKit.icon("UP_ARROW");
	private static final ImageIcon sDownArrow = GUIKit.icon("DOWN_ARROW");
	private static final long serialVersionUID = 8100L;
	private static final int DEFAULT_FIELD_WIDTH = 20;

	private boolean mEnabled = true;
	private boolean mOrderDependent;
	private boolean mEmptyEntryOK;

	private List mValues;
	private List mChoices;
	
	private JList mValuesList;
	private JTextField mValueField;
	private JComboBox mValueComboBox;
	private JButton mUpButton;
	private JButton mDownButton;
	private JButton mAddButton;
	private JButton mDeleteButton;
	private JButton mReplaceButton;

// This is used to store an instance of each class that has requested events
// from this class.
	private ArrayList mListenerList  = new ArrayList();

	private String mName;
	private String mItemName;
	private int mFieldWidth = DEFAULT_FIELD_WIDTH;
	private IValueValidator mValidator;

//-----------------------------------------------------------------------------
/**
 * Constructor that sets default values.
 */
	public ListEditorPanel()
	{
		mName = "List";
		mItemName = "Value";
		mOrderDependent = false;
		mEmptyEntryOK = false;
	}
	
	
//-----------------------------------------------------------------------------
/**
 * Constructor that sets most internal variables.
 */
	public ListEditorPanel(String pName, String pItemName, List pValues,
		List pChoices, boolean pOrderDependent)
	{
		this(pName, pItemName, pValues, pChoices, pOrderDependent, 4, null);
	}
	
	
//-----------------------------------------------------------------------------
/**
 * Constructor that sets most internal variables.
 */
	public ListEditorPanel(String pName, String pItemName, List pValues,
		List pChoices, boolean pOrderDependent, int pVisibleRowCount)
	{
		this(pName, pItemName, pValues, pChoices, pOrderDependent, pVisibleRowCount, null);
	}
	
	
//-----------------------------------------------------------------------------
/**
 * Constructor that sets all internal variables.
 */
	public ListEditorPanel(String pName, String pItemName, List pValues,
		List pChoices, boolean pOrderDependent, IValueValidator pValidator)
	{
		this(pName, pItemName, pValues, pChoices, pOrderDependent, 4, pValidator);
	}
	
	
//-----------------------------------------------------------------------------
/**
 * Constructor that sets all internal variables.
 */
	public ListEditorPanel(String pName, String pItemName, List pValues,
		List pChoices, boolean pOrderDependent, int pVisibleRowCount, IValueValidator pValidator)
	{
		mName = pName;
		mItemName = pItemName;
		mValues = pValues;
		mChoices = pChoices;
		mOrderDependent = pOrderDependent;
		mValidator = pValidator;
		mEmptyEntryOK = false;

		initialize(pVisibleRowCount);
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to build the panel's components and layout.
 */
	protected void initialize(int pVisibleRowCount)
	{
		String name;
		
	// Add the panel's border and title.
		name = mName;
		if (mOrderDependent)
			name += " -- Order-dependent";
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), name));

	// Add the scroll area and the list that will contain the values.
		JLabel valuesLabel = new JLabel(mItemName+"s"+":");
		// Only a DynamicList supports the drag reordering and moveElement that the order-dependent
		// mode relies on.
		mValuesList = mOrderDependent ? new DynamicList() : new JList();
		mValuesList.setVisibleRowCount(pVisibleRowCount);
		if (mOrderDependent)
			mValuesList.setToolTipText("You can drag an item to change its position within the list");
		JScrollPane valuesScrollPane = new JScrollPane(mValuesList);

	// Add the label and text field we'll use to enter and validate values.
		JLabel addValueLabel = new JLabel("New "+mItemName+":");
		mValueField = new JTextField(mFieldWidth);
		mValueField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				addNewValue(); } });
		mValueComboBox = new JComboBox();
		// The combo box is filled here and loadChoices fills it again later; loadChoices starts
		// with removeAllItems, so items are not doubled.
		if (mChoices != null) {
			int valueCount = mChoices.size();
			for (int i=0 ; i<valueCount ; i++)
				mValueComboBox.addItem(mChoices.get(i));
			mValueField.setVisible(false);
		}
		else
			mValueComboBox.setVisible(false);

	// Add the "arrow" buttons if necessary.
		Insets buttonMargin = new Insets(0, 2, 0, 2);
		if (mOrderDependent) {
			mUpButton = new JButton(sUpArrow);
			mUpButton.setToolTipText("Move the selected row up 1");
			mUpButton.setMargin(buttonMargin);
			mUpButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					moveUp(); }
			});
			mDownButton = new JButton(sDownArrow);
			mDownButton.setToolTipText("Move the selected row down 1");
			mDownButton.setMargin(buttonMargin);
			mDownButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					moveDown(); }
			});
		}

	// Add the buttons for adjusting the values list.
		mAddButton = new JButton("Add");
		mAddButton.setToolTipText("Add the entered "+mItemName.toLowerCase());
		mAddButton.setMargin(buttonMargin);
		mAddButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				addNewValue(); } });
		mDeleteButton = new JButton("Delete");
		mDeleteButton.setToolTipText("Delete the selected "+mItemName.toLowerCase()+"s");
		mDeleteButton.setMargin(buttonMargin);
		mDeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				Object selValues[] = mValuesList.getSelectedValues();
				if (selValues != null && mValues != null) {
					int selCount = selValues.length;
					// Each selected value is removed by equality. For a DynamicListModel this
					// relies on mValues being the same list the model shows.
					for (int i=0 ; i<selCount ; i++) {
						if (mValues.contains(selValues[i]))
							mValues.remove(selValues[i]);
					}
					// The list is rebuilt from mValues before listeners are told, so they see the
					// updated values.
					loadValuesList();
					fireListChanged();
				}
			} });
		mReplaceButton = new JButton("Replace");
		mReplaceButton.setToolTipText("Replace the selected "+mItemName.toLowerCase());
		mReplaceButton.setMargin(buttonMargin);
		mReplaceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replaceSelectedValue();
			}
		});

	// Set the preferred size of the list so that the components remain consistent 
	// widths regardless of the number of entries in the list.	With choices this is
	// based on the combination of the other components:  combo box, add button, delete button.
		Dimension listPrefSize = mValuesList.getPreferredSize();
		if (mChoices != null) {
			Dimension comboBoxPrefSize = mValueComboBox.getPreferredSize();
			Dimension addButtonPrefSize = mAddButton.getPreferredSize();
			Dimension deleteButtonPrefSize = mDeleteButton.getPreferredSize();

			// With choices, the list width is set to the combined width of the combo box and the
			// Add and Delete buttons, less 4, so the list lines up with the row beneath it.
			listPrefSize.width = comboBoxPrefSize.width + addButtonPrefSize.width +
				deleteButtonPrefSize.width - 4;
	// If there are "arrow" buttons subtract their width from this value, but be sure to
	// make allowances for the margins between the arrows and the list.
			if (mUpButton != null) {
				Dimension upArrowPrefSize = mUpButton.getPreferredSize();
				// The up arrow's width plus 4 for its margin is taken off, since the arrows sit
				// beside the list in the same row.
				listPrefSize.width -= upArrowPrefSize.width + 4;
			}
			mValuesList.setFixedCellWidth(listPrefSize.width);
		}
		else {
			// Without choices the list uses a fixed cell width of 160, so its width does not
			// change with its contents.
			listPrefSize.width = 160;
			mValuesList.setFixedCellWidth(listPrefSize.width);
		}

	// Add all of these components to the panel.
		JPanel valuesPanel = new JPanel();
		GridBagLayout gridbag2 = new GridBagLayout();
		GridBagConstraints constraints2 = new GridBagConstraints();
		valuesPanel.setLayout(gridbag2);
		constraints2.insets = new Insets(0, 0, 0, 3);
		constraints2.gridwidth = 1;
		constraints2.gridheight = 2;
		constraints2.gridx = 0;
		constraints2.gridy = 0;
		constraints2.weightx = mValueField != null ? 1.0 : 0.0;
		constraints2.weighty = 0.0;
		constraints2.fill = mValueField != null ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL;
		constraints2.anchor = GridBagConstraints.WEST;
		gridbag2.setConstraints(valuesScrollPane, constraints2);
		valuesPanel.add(valuesScrollPane);
		if (mOrderDependent) {
	// 	Up arrow button.
			constraints2.insets = new Insets(0, 0, 0, 3);
			constraints2.gridwidth = 1;
			constraints2.gridheight = 1;
			constraints2.gridx++;
			constraints2.gridy = 0;
			constraints2.weightx = 0.0;
			constraints2.weighty = 0.5;
			constraints2.fill = GridBagConstraints.VERTICAL;
			constraints2.anchor = GridBagConstraints.EAST;
			gridbag2.setConstraints(mUpButton, constraints2);
			valuesPanel.add(mUpButton);

	// 	Down arrow button.
			constraints2.insets = new Insets(0, 0, 0, 3);
			constraints2.gridwidth = 1;
			constraints2.gridheight = 1;
			constraints2.gridy ++;
			constraints2.weightx = 0.0;
			constraints2.weighty = 0.5;
			constraints2.fill = GridBagConstraints.VERTICAL;
			constraints2.anchor = GridBagConstraints.EAST;
			gridbag2.setConstraints(mDownButton, constraints2);
			valuesPanel.add(mDownButton);
		}

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridbag);
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints(valuesLabel, constraints);
		add(valuesLabel);
		constraints.insets = new Insets(0, 0, 0, 3);
		// The values panel spans the five columns of the entry row below it.
		constraints.gridwidth = 5;
		constraints.gridheight = 1;
		constraints.gridx++;
		constraints.weightx = mValueField != null ? 1.0 : 0.0;
		constraints.weighty = 0.0;
		constraints.fill = mValueField != null ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL;
		constraints.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(valuesPanel, constraints);
		add(valuesPanel);
		constraints.insets = new Insets(0, 3, 2, 0);
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.gridy ++;
		constraints.gridx = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints(addValueLabel, constraints);
		add(addValueLabel);
		constraints.insets = new Insets(0, 0, 2, 0);
		constraints.gridx++;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(mValueField, constraints);
		add(mValueField);
		constraints.insets = new Insets(0, 0, 2, 0);
		constraints.gridx++;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(mValueComboBox, constraints);
		add(mValueComboBox);
		constraints.insets = new Insets(0, 0, 3, 0);
		constraints.gridx++;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints(mAddButton, constraints);
		add(mAddButton);
		constraints.insets = new Insets(0, 0, 3, 0);
		constraints.gridx++;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints(mDeleteButton, constraints);
		add(mDeleteButton);
		constraints.insets = new Insets(0, 0, 3, 3);
		constraints.gridwidth = 1;
		constraints.gridx ++;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints(mReplaceButton, constraints);
		add(mReplaceButton);

	// Do an initial loading of the choices and values.
		loadChoices();
		loadValuesList();

	// Add a listener to the dynamic list so that we can
	// 	be told when elements move.
		if (mOrderDependent)
			((DynamicList)mValuesList).addDynamicListListener(this);
	
		mValuesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent pEvent) {
	// Only bother with this if selection events have stopped, otherwise we might
	// put out of date values into the value field.
				if (!pEvent.getValueIsAdjusting()) {
					if (mValueField.isVisible()) {
						int index = mValuesList.getSelectedIndex();
						if (index >= 0) {
							// This cast assumes the list holds Strings, which holds for text-field
							// entries.
							String value = (String)mValuesList.getSelectedValue();
							mValueField.setText(value != null ? value : "");
						}
						else
							mValueField.setText("");
					}
					verifyActions();
				}
			} });
	}


//-----------------------------------------------------------------------------
/**
 * This method is called to set the panel's name.
 */
	public void setName(String pName)
	{
		mName = pName;
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to set the name of the items in the panel.
 */
	public void setItemName(String pItemName)
	{
		mItemName = pItemName;
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to set the list of values.
 */
	public void setValues(List pValues)
	{
		// The new list is reloaded at once. Unordered lists are then replaced by a sorted,
		// de-duplicated copy.
		mValues = pValues;
		loadValuesList();
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to set the list of choices.
 */
	public void setChoices(List pChoices)
	{
		mChoices = pChoices;
		loadChoices();
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called as a way to enable or disable order dependency.
 */
	public void setOrderDependent(boolean pOrderDependent)
	{
		// This takes effect only when the panel is built, because initialize chooses the list type
		// and creates the arrows.
		mOrderDependent = pOrderDependent;
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to indicate if empty entries are allowed.
 */
	public void setEmptyEntryOK(boolean pEmptyEntryOK)
	{
		mEmptyEntryOK = pEmptyEntryOK;
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to specify the field width (in columns) of
 * the value entry text field.
 */
	public void setFieldWidth(int pFieldWidth)
	{
		mFieldWidth = pFieldWidth;
		// Before initialize runs only the stored width changes.
		if (mValueField != null)
			mValueField.setColumns(pFieldWidth);
	}
	
//-----------------------------------------------------------------------------
/**
 * This method is called to retrieve the list of values from this
 * list editor.
 */
	public List getValues()
	{
		return mValues;
	}
	
//-----------------------------------------------------------------------------
/**
 * This method is called to set the panel's background color.
 */
	public void setBackground(Color pColor)
	{
		super.setBackground(pColor);
		if (mUpButton != null) {
			mUpButton.setBackground(pColor);
			mDownButton.setBackground(pColor);
		}
		if (mAddButton != null) {
			mAddButton.setBackground(pColor);
			mDeleteButton.setBackground(pColor);
			mReplaceButton.setBackground(pColor);
		}
	}
	
	
//************************** Private methods *********************************
	
//-----------------------------------------------------------------------------
/**
 * This method is called to load the values list with the current values.
 */
	private void loadValuesList()
	{
		if (mValuesList != null) {
			int index = mValuesList.getSelectedIndex();
			// With mValues null a fresh empty list is used; it is dropped unless the unordered
			// branch below replaces mValues.
			List values = mValues == null ? new ArrayList() : mValues;
			// Blank entries are stored as a single space so they still show as a visible row; this
			// writes back into the caller's list and expects every element to be a String.
			if (mEmptyEntryOK) {
				int count = values.size();
				for (int i=0 ; i<count ; i++) {
					String value = (String)values.get(i);
					if (value.length() == 0)
						values.set(i, " ");
				}
			}
			ListModel model;
			// Order-dependent lists keep the caller's order, and DynamicListModel wraps the values
			// so drags can later be read back through getData().
			if (mOrderDependent)
				model = new DynamicListModel(values);
			else {
				DefaultListModel defModel = new DefaultListModel();
	// Load any new values into our sorted list.
				TreeSet valuesSet = new TreeSet(values);
				mValues = new ArrayList(valuesSet);
				Iterator iter = valuesSet.iterator();
				while (iter.hasNext())
					defModel.addElement(iter.next());
				model = defModel;
			}
			mValuesList.setModel(model);
			// The count is taken from the list before de-duplication, so in the unordered case it
			// can be larger than the model's size.
			int count = values.size();
			if (count > 0) {
				// Keeps the old selection where possible, clamping it to the last row after a
				// delete. For example, index 4 with 3 values selects row 2, and no previous
				// selection (-1) selects row 0.
				if (index >= count)
					index = count - 1;
				mValuesList.setSelectedIndex(index >= 0 ? index : 0);
			}
			// Re-checks button states because the selection and row count may have changed.
			verifyActions();
		}
	}


//-----------------------------------------------------------------------------
/**
 * This method is called to load the combo box with the current choices.
 */
	private void loadChoices()
	{
		if (mValueComboBox != null) {
			mValueComboBox.removeAllItems();
			// An empty choice list counts as no choices, so the panel falls back to free-text
			// entry. Replace is only offered in text mode because it reads from the text field.
			if (mChoices != null && mChoices.size() > 0) {
				int valueCount = mChoices.size();
				for (int i=0 ; i<valueCount ; i++)
					mValueComboBox.addItem(mChoices.get(i));
				mValueField.setVisible(false);
				mValueComboBox.setVisible(true);
				mReplaceButton.setVisible(false);
			}
			else {
				mValueComboBox.setVisible(false);
				mValueField.setVisible(true);
				mReplaceButton.setVisible(true);
			}
		}
	}


//-----------------------------------------------------------------------------
/**
 * This method is called to verify the components based on the currently
 * highlighted row.
 */
	protected void verifyActions()
	{
		// While disabled, setEnabled has already turned every control off, so nothing is switched
		// back on here.
		if (mEnabled) {
	// Get the currently highlighted row.
			int index = mValuesList.getSelectedIndex();
			boolean rowSelected = index >= 0;

	// Set the state of the buttons.
			mAddButton.setEnabled(true);
			mDeleteButton.setEnabled(rowSelected);
			// Replace stays disabled while it is hidden, that is, in combo-box mode.
			mReplaceButton.setEnabled(rowSelected && mReplaceButton.isVisible());

	// Enable the value field.
			if (mValueField != null)
				mValueField.setEnabled(true);
			else if (mValueComboBox != null)
				mValueComboBox.setEnabled(true);

	// Set the state of the "arrow" buttons if necessary.
			if (mOrderDependent) {
				// The arrows move exactly one row, so they are enabled only for a single selection
				// that has a neighbour in that direction.
				int count = mValuesList.getModel().getSize();
				int selCount = mValuesList.getSelectedIndices().length;
				mUpButton.setEnabled(count > 1 && selCount == 1 && index > 0);
				mDownButton.setEnabled(count > 1 && selCount == 1 && index >= 0 &&
					index < mValuesList.getModel().getSize() - 1);
			}
		}
	}
	
	
//-----------------------------------------------------------------------------
/**
 * Control the tooltip.
 */
	public void setToolTipText(String pText) 
	{
		super.setToolTipText(pText);
		// Order-dependent lists keep their own drag hint as the tooltip.
		if (mValuesList != null && !mOrderDependent)
			mValuesList.setToolTipText(pText);
	}


//-----------------------------------------------------------------------------
/**
 * Control the enabled and disabled states.
 */
	public void setEnabled(boolean pEnabled) 
	{
		// mEnabled makes verifyActions keep everything disabled; when enabling, verifyActions then
		// re-disables any buttons the selection does not allow.
		mEnabled = pEnabled;
		mValuesList.setEnabled(pEnabled);
		// Every component is used directly, so this must not be called before initialize has run.
		mValueField.setEnabled(pEnabled);
		mValueComboBox.setEnabled(pEnabled);
		mAddButton.setEnabled(pEnabled);
		mDeleteButton.setEnabled(pEnabled);
		mReplaceButton.setEnabled(pEnabled);
		if (mOrderDependent) {
			mUpButton.setEnabled(pEnabled);
			mDownButton.setEnabled(pEnabled);
		}
		verifyActions();
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to add the value currently entered in the
 * text field to the list and then update the field to be able to
 * accept another.
 */
	private void addNewValue()
	{
		Object newValue = null;
		if (mValueField.isVisible()) {
			String newValueStr = mValueField.getText();
			// When empty entries are allowed the text is kept untrimmed and an empty string
			// becomes " ", matching how loadValuesList shows blanks. Otherwise surrounding spaces
			// are trimmed and an empty result is rejected.
			if (mEmptyEntryOK) {
				if (newValueStr.length() == 0)
					newValueStr = " ";
			}
			else
				newValueStr = newValueStr.trim();
			if (newValueStr.length() > 0 && isValueValid(newValueStr)) {
				newValue = newValueStr;
				mValueField.setText("");
			}
		}
		else if (mValueComboBox.isVisible())
			newValue = mValueComboBox.getSelectedItem();
		if (newValue != null) {
			// With no list yet, a new list owned by the panel is created to hold the first value.
			if (mValues == null) {
				mValues = new ArrayList();
				mValues.add(newValue);				
			}
			else if (!mValues.contains(newValue))
				mValues.add(newValue);
			loadValuesList();
			fireListChanged();
			mValueField.setText("");
		}
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to replace the selected value with the
 * value typed into the field.
 */
	private void replaceSelectedValue()
	{
		if (mValueField != null) {
			String newValue = mValueField.getText();
			if (mEmptyEntryOK) {
				if (newValue.length() == 0)
					newValue = " ";
			}
			else
				newValue = newValue.trim();
			if (newValue.length() > 0) {
				// A replacement equal to an existing value is refused with a warning instead of
				// making a duplicate.
				if (mValues.contains(newValue))
					JOptionPane.showMessageDialog(GUIKit.getWindow(this),
						"The replacement value is already in the list.",
						Resources.get("OBCP_INVALID_VALUE_TITLE"),
						JOptionPane.WARNING_MESSAGE);
				else if (isValueValid(newValue)) {
					// The selected row index is used as an index into mValues. This matches
					// because unordered lists make mValues the same sorted list the model shows.
					int index = mValuesList.getSelectedIndex();
					if (mValues.size() > index)
						mValues.set(index, newValue);
					loadValuesList();
					fireListChanged();
					mValueField.setText("");
				}
			}
		}
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to validate the given value with the validator
 * if one has been provided.
 */
	protected boolean isValueValid(String pValue)
	{
		boolean isValid = true;
		if (mValidator != null)
			isValid = mValidator.isValueValid(this, pValue);
		return isValid;
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to install a validator.
 */
	public void setValueValidator(IValueValidator pValidator)
	{
		mValidator = pValidator;
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to move the selected element up.
 */
	private void moveUp()
	{
		if (mValuesList != null && mValuesList instanceof DynamicList) {
			int index = mValuesList.getSelectedIndex();
			((DynamicList)mValuesList).moveElement(index, index-1);
			verifyActions();
		}
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to move the selected element down.
 */
	private void moveDown()
	{
		if (mValuesList != null && mValuesList instanceof DynamicList) {
			int index = mValuesList.getSelectedIndex();
			((DynamicList)mValuesList).moveElement(index, index+1);
			verifyActions();
		}
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to add an instance as an IListEditorListener.
 */
	public void addListEditorListener(IListEditorListener pListener)
	{
		mListenerList.add(pListener);
	}
	
	
//-----------------------------------------------------------------------------
/**
 * This method is called to remove an instance as an IListEditorListener.
 */
	public void removeListEditorListener(IListEditorListener pListener)
	{
		mListenerList.remove(pListener);
	}
	
	
//-----------------------------------------------------------------------------
/**
 * Call the listChanged method when the list changes.
 */
	protected void fireListChanged()
	{
		Iterator iter = mListenerList.iterator();
		while (iter.hasNext()) {
			IListEditorListener listener = (IListEditorListener)iter.next();
			// Listeners receive the panel's current values list itself.
			listener.listChanged(this, mValues);
		}
	}
	
	
//==============================================================================
// IDynamicListListener implementation methods
	
//-----------------------------------------------------------------------------
/**
 * This method is called by the DynamicList instance to notify the panel
 * that an element has moved.
 */
	public void listElementMoved(DynamicList pSource, int pFromIndex, int pToIndex)
	{
		ListModel model = mValuesList.getModel();
		if (model instanceof DynamicListModel) {
			// After a drag or arrow move, mValues is replaced with the model's data so that
			// getValues and listeners see the new order.
			mValues = ((DynamicListModel)model).getData();
			fireListChanged();
		}
	}
}
