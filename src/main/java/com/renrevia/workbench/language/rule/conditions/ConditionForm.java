package com.renrevia.workbench.language.rule.conditions;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CalendarWidget;
import com.renrevia.workbench.gui.ClockWidget;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.rule.conditions.bus.BEntryFrame;
import com.renrevia.workbench.util.Debug;
import com.renrevia.workbench.util.StringKit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Form used to collect conditions
 */
public abstract class ConditionForm extends JPanel 
{
  // Condition editing components
  private JComboBox mCriteriaComboBox = new JComboBox();
  private JComboBox mOperatorComboBox = new JComboBox();

  private CalendarWidget mCalendar = new CalendarWidget(true);
  private ClockWidget mClock = new ClockWidget();
  private JFormattedTextField mNumericField = new JFormattedTextField(new DecimalFormat());
  private JTextField mTextField = new JTextField();
  /**
   * Order matters: the text field is index 0 and is left visible while the rest are hidden, so it
   * shows by default before any criterion picks a holder. getVisibleDataHolder returns the first
   * visible entry, so the text field must also come before the numeric field, which is itself a
   * JTextField subclass.
   */
  private JComponent [] mDataHolders = { mTextField, mCalendar, mClock, mNumericField };
  private HashMap mDataHolderMap = new HashMap();
  private WLabel mSetLabel = new WLabel(Resources.get("CONDITION_SET_LABEL") + " ");
  private WLabel mEqualLabel = new WLabel(" " + Resources.get("CONDITION_EQUAL_TO_LABEL") + " ");
  protected boolean mSettableOnly;

  /*============================================================*/
  public ConditionForm(boolean pSettableOnly) throws Exception
  {
    mSettableOnly = pSettableOnly;
    if (mSettableOnly) {
      mOperatorComboBox.setVisible(false);
    }
    else {
      mSetLabel.setVisible(false);
      mEqualLabel.setVisible(false);
    }

    mNumericField.setValue(new Integer(0));
    mNumericField.setColumns(5);
    mTextField.setColumns(30);

    mDataHolderMap.put("STRING_VALUE", mTextField);
    mDataHolderMap.put("NUMERIC_VALUE", mNumericField);
    mDataHolderMap.put("DATE_VALUE", mCalendar);
    mDataHolderMap.put("TIME_VALUE", mClock);
    // Facet values share the text field with strings, so both types read and write the same
    // component.
    mDataHolderMap.put("FACET_VALUE", mTextField);

    // Criteria are filled before the listeners are added, so adding items here fires neither
    // listener; the form is set up by the explicit setSelectedIndex(0) further down.
    fillCriteria();

    // Initially turn off all data holders except the text field - we
    // want the criteria to determine the value typing visible.
    for (int i=1; i<mDataHolders.length; i++) {
      JComponent holder = mDataHolders[i];
      holder.setVisible(false);
    }

    // Define listeners that will maintain the relationships between
    // the components.  For example, when the user selects a criterion,
    // the operator list should be filled with suggested operators
    // for the selected criterion's data type as should the value
    // edit components.

    // When the criterion is set, set the operator based on criterion type.
    ActionListener operator_filler = new ActionListener()
    {
      public void actionPerformed(ActionEvent event) {
        mOperatorComboBox.removeAllItems();
        Operator [] operators = getCriterion().getOperators();
        for (int i=0; i<operators.length; i++) {
          Operator operator = operators[i];
          mOperatorComboBox.addItem(operator);
        }
      }
    };

    // When the criterion is set, set the data holder based on criterion type.
    ActionListener dataholder_shower = new ActionListener()
    {
      public void actionPerformed(ActionEvent event) {
        // Assumes exactly one holder is visible; if none were, this would be null and throw.
        JComponent visible_holder = getVisibleDataHolder();
        visible_holder.setVisible(false);

        Criterion criterion = getCriterion();
        String value_type = criterion.getType().getType();
        // A type string missing from mDataHolderMap yields null here and throws on setVisible.
        JComponent holder = (JComponent) mDataHolderMap.get(value_type);
        holder.setVisible(true);

        Window window = GUIKit.getWindow(holder);
        // Only a BEntryFrame is repacked to fit the new holder's size; other windows keep their
        // current size.
        if ((window != null) && (window instanceof BEntryFrame)) {
          window.pack();
        }
      }
    };

    // Register the listeners with the managed GUI components.
    mCriteriaComboBox.addActionListener(operator_filler);
    // Listeners run in the reverse order of registration, so the holder switches before the
    // operators are refilled.
    mCriteriaComboBox.addActionListener(dataholder_shower);

    // Init the form when the form is first shown by causing the
    // operator list and value edit control to be drawn.  
    if (mCriteriaComboBox.getItemCount() > 0) {
      // Selecting index 0 fires both listeners, filling the operators and showing the matching
      // holder. With no criteria the text field stays visible and the operator list stays empty.
      mCriteriaComboBox.setSelectedIndex(0);
    }

    // Understand that since the criteria editing is a rather variable
    // sized edit controls that a non-fill layout must be utilized.

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    setLayout(gridbag);

    ////////// Criteria combobox ///////////
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(mSetLabel, constraints);
    add(mSetLabel);

    constraints.gridx++;
    gridbag.setConstraints(mCriteriaComboBox, constraints);
    add(mCriteriaComboBox);

    ////////// Operator combobox ////////////
    constraints.gridx++;
    gridbag.setConstraints(mOperatorComboBox, constraints);
    add(mOperatorComboBox);

    constraints.gridx++;
    gridbag.setConstraints(mEqualLabel, constraints);
    add(mEqualLabel);

    ////////// Date edit control ////////////
    constraints.weightx = 1;
    constraints.gridx++;
    gridbag.setConstraints(mCalendar, constraints);
    add(mCalendar);

    ////////// Time edit control ////////////
    constraints.gridx++;
    gridbag.setConstraints(mClock, constraints);
    add(mClock);

    ////////// String edit control ////////////
    constraints.gridx++;
    // Fill stays HORIZONTAL for the numeric field too, since the constraints object is reused.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(mTextField, constraints);
    add(mTextField);

    ////////// Numeric edit control ////////////
    constraints.gridx++;
    gridbag.setConstraints(mNumericField, constraints);
    add(mNumericField);
  }

  public Object getCalendarDate() {
        return mCalendar.getDate();
  }
  /**
   * Find the criterion with the provided name and select it
   * @param pSelectName is the name of the criterion
   * @return true if the criterion was selected without error
   */
  public boolean selectCriterion(String pSelectName)
  {
    boolean criterion_found = false;

    for (int i=0; i<mCriteriaComboBox.getItemCount(); i++) {
      Criterion criterion = (Criterion) mCriteriaComboBox.getItemAt(i);
      // Matches by name, so the first item with that name is selected.
      if (criterion.getName().equals(pSelectName)) {
        mCriteriaComboBox.setSelectedIndex(i);
        criterion_found = true;
        break;
      }
    }

    return criterion_found;
  }

  /**
   * Fill the criteria list with all the possible criteria for the
   * analytic driving this form.
   */
  public abstract void fillCriteria() throws Exception;

  /**
   * @return the condition line represented by this form
   */
  public ConditionLine getLine()
  {
    Criterion criterion = getCriterion();
    Operator operator = (Operator) mOperatorComboBox.getSelectedItem();
    Object value = getValue();

    return new ConditionLine(criterion, operator, value);
  }

  /**
   * Set the line represented by this form
   * @param pLine is a ConditionLine
   */
  public void setLine(ConditionLine pLine)
  {
    // The criterion must be set first: its listener changes which holder is visible, and setValue
    // writes to whichever holder is visible then.
    setCriterion(pLine.getCriterion());
    setOperator(pLine.getOperator());
    setValue(pLine.getValue());
  }

  // Add a criterion to the criteria list
  protected void addCriterion(Object pCriterion) {
    mCriteriaComboBox.addItem(pCriterion);
  }

  // Get the currently selected criterion
  public Criterion getCriterion() {
    return (Criterion) mCriteriaComboBox.getSelectedItem();
  }

  /**
   * Set the condition name
   * @param pCriterion is the criterion to set into the name edit control
   */
  public void setCriterion(Criterion pCriterion) {
    // Note: it is important to understand that the criterion is an
    // object.  There is no gaurantee that the criterion will be
    // present in the combobox model simply because the display string
    // is the same.  Therefore, the only viable way to set a criterion
    // into the combobox is to use an object equality check to
    // identify where the criterion, and consequently the item in the
    // combobox exactly represents.

    mCriteriaComboBox.setSelectedItem(pCriterion);
  }

  /**
   * Add an action listener to the criteria list
   * @param pListener is an ActionListener
   */
  public void addCriterionActionListener(ActionListener pListener) {
    mCriteriaComboBox.addActionListener(pListener);
  }

  /**
   * Set the operator on the form
   * @param pOperator is an Operator
   */
  public void setOperator(Operator pOperator) {
    mOperatorComboBox.setSelectedItem(pOperator);
  }

  /**
   * Set the value display in the form
   * @param pValue is a value object
   */
  public void setValue(Object pValue)
  {
    JComponent holder = getVisibleDataHolder();

    // The formatted field is tested before the plain JTextField because it is a subclass;
    // reversing the order would send numbers to setText.
    if (holder instanceof CalendarWidget) {
      mCalendar.setDate(pValue);
    }
    else
    if (holder instanceof ClockWidget) {
      mClock.setDate( (Date) pValue);
    }
    else
    if (holder instanceof JFormattedTextField) {
      JFormattedTextField field = (JFormattedTextField) holder;
      field.setValue(pValue);
    }
    else
    if (holder instanceof JTextField) {
      JTextField field = (JTextField) holder;
      // A null value shows as the text "null".
      field.setText("" + pValue);
    }
  }

  /**
   * Set the value display in the form
   * @param pValueString is a string value of the query
   */
  public void setValueFromString(String pValueString) throws Exception
  {
    JComponent holder = getVisibleDataHolder();

    // The plain JTextField test also catches the numeric field; its text is then committed so the
    // parsed number becomes its value.
    if (holder instanceof JTextField) {
      JTextField field = (JTextField) holder;
      field.setText(pValueString);
      if (field instanceof JFormattedTextField) {
        try {
          ((JFormattedTextField) field).commitEdit();
        } catch (ParseException ex) {
          // Text that does not parse is left in the field uncommitted.
        }
      }
    }
    else
    if (holder instanceof CalendarWidget) {
      try {
        Date date = CalendarWidget.getDateFormat().parse(pValueString);
Debug.pl("calendar: " + date);
        CalendarWidget calendar = (CalendarWidget) holder;
        calendar.setDate(date);
      } catch (Exception ex) {
        CalendarWidget calendar = (CalendarWidget) holder;
        calendar.setDate(pValueString);
      }
    }
    else
    if (holder instanceof ClockWidget) {
      Date date = ClockWidget.getDateFormat().parse(pValueString);
Debug.pl("clock: " + date);
      mClock.setDate(date);
    }
  }

  /**
   * Get the value represented on this form
   * @return a value object
   */
  public Object getValue()
  {
    JComponent holder = getVisibleDataHolder();

    if (holder instanceof CalendarWidget) {
      return mCalendar.getDate();
    }
    else
    if (holder instanceof ClockWidget) {
      return mClock.getDate();
    }
    else
    if (holder instanceof JFormattedTextField) {
      JFormattedTextField field = (JFormattedTextField) holder;
      return field.getValue();
    }
    else
    if (holder instanceof JTextField) {
      JTextField field = (JTextField) holder;
      // Text values are trimmed, so input that is only spaces comes back as "" and
      // ConditionLine.isComplete treats it as incomplete.
      return field.getText().trim();
    }

    return null;
  }

  /**
   * Get the literal value for the query
   * @return the value is properly formatted string
   */
  public String getValueAsString()
  {
    JComponent holder = getVisibleDataHolder();

    if (holder instanceof CalendarWidget) {
      Object calendar_value = mCalendar.getDate();
      if (calendar_value instanceof Date) {
        return CalendarWidget.getDateFormat().format(calendar_value);
      }
      else
      if (calendar_value instanceof String) {
        return (String) calendar_value;
      }
    }
    else
    if (holder instanceof ClockWidget) {
      return ClockWidget.getDateFormat().format(mClock.getDate());
    }
    else
    if (holder instanceof JFormattedTextField) {
      JFormattedTextField field = (JFormattedTextField) holder;
      // Commas are stripped so grouped output, such as "1,234", becomes "1234".
      String value = "" + field.getValue();
      value = StringKit.replaceChars(value, ",", "");
      return value;
    }
    else
    if (holder instanceof JTextField) {
      JTextField field = (JTextField) holder;
      return field.getText().trim();
    }

    // Also reached when the calendar holds neither a Date nor a String.
    return null;
  }

  // Get the currently visible data holder by iterating over the data
  // holders identifying wether each one is visible.
  private JComponent getVisibleDataHolder()
  {
    for (int i=0; i<mDataHolders.length; i++) {
      JComponent holder = mDataHolders[i];
      if (holder.isVisible()) {
        return holder;
      }
    }

    return null;
  }

  /**
   * Is the form currently set to specify no line
   */
  public boolean isEmpty() 
  { 
    JComponent holder = getVisibleDataHolder();
    // Only text-style holders, including the numeric field, can count as empty; a visible date or
    // time holder never does.
    if (holder instanceof JTextField) {
      JTextField field = (JTextField) holder;
      if (field.getText().trim().equals("")) {
        return true;
      }
    }

    return false;
  }
}
