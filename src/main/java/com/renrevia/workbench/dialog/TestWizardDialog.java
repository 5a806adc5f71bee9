/*
 * Runs a ProcessWizard interactively inside an internal frame, so its steps, fields and
 * transitions can be tried out by hand. The user walks forward with gotoNext, which evaluates
 * transition conditions against the collected values, and back with gotoPrevious; both change the
 * step stack and call setStep to rebuild the field panel. All answers live in mFieldMap under keys
 * of the form "stepId.fieldId". Each change to the map or the stack rebuilds the path table
 * through createModel followed by setColumnSizes. A step with a search field swaps Next for
 * Search, which sends the question and the mapped field values to the TestDrive window.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.ThreadTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.testdrive.TestDrive;
import com.renrevia.workbench.wizard.TestProfile;
import com.renrevia.workbench.wizard.VariableSetting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Shows a test dialog for the Wizard. It is used to test the Wizard and all its Steps
 * and Fields.
 */
public class TestWizardDialog extends JInternalFrame {
  /*
   * Constants for columns in JTable
   */
  private static final long     serialVersionUID = 8100L;
  /**
   * Column indexes of the path table; only the step column gets special sizing, in setColumnSizes.
   */
  private static final int      STEP_ID_COLUMN = 0;
  private static final int      FIELD_ID_COLUMN = 1;
  private static final int      FIELD_VALUE_COLUMN = 2;
  /**
   * Localized header names shared by every table model built in createModel; filled once in the
   * static block below, in column order.
   */
  private static final Vector   sColumnNameVector = new Vector();

  /*
   * Type: ProcessWizard
   * The Wizard displayed by this TestWizardDialog.
   */
  private ProcessWizard mWizard;
  
  /*
   * Type: JPanel
   * The panel that displays the current step.
   */
  private JPanel mCurrentStepPanel = new JPanel();

  /**
   * Which of these buttons are visible is decided again by setStep each time a step is shown.
   */
  private JButton mNextButton = new JButton(Resources.get("BUTTON_NEXT"));
  private JButton mPreviousButton = new JButton(Resources.get("BUTTON_PREVIOUS"));
  private JButton mSearchButton = new JButton(Resources.get("BUTTON_SEARCH"));
  private JButton mCancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
  private JButton mExitButton = new JButton(Resources.get("BUTTON_EXIT"));

  /*
   * Type: Stack of Step s
   * The steps that have been traversed.
   */
  private Stack mStepStack = new Stack();

  /*
   * Type: Map of String, Object.
   * The collected field values.
   */
  private Map mFieldMap = new HashMap();
  
  /*
   * Type: Field
   * The search field that is on the current step, or null if the current step does not 
   * have a search field. 
   */
  private Field mSearchField = null;

  /*
   * Type: JTable
   * The table that shows the current step path and value summary.
   */
  private JTable mPathTable = null;

  /**
   * The step scroll pane's width is read by setStep to size description panes, so it must be
   * created before the first setStep call.
   */
  private JScrollPane mPathScrollPane;
  private JScrollPane mStepScrollPane;

  static {
    // Insertion order must match the three column constants above.
    sColumnNameVector.add(Resources.get("PW_TEST_TABLE_COLUMN_STEP_ID"));
    sColumnNameVector.add(Resources.get("PW_TEST_TABLE_COLUMN_FIELD_ID"));
    sColumnNameVector.add(Resources.get("PW_TEST_TABLE_COLUMN_FIELD_VALUE"));
  }

  /**
   * Builds the frame, places it on the desktop and shows the wizard's first step. The order
   * matters: the table and both scroll panes are created before the first setStep, because setStep
   * reads the step pane's size and replaces the table model.
   */
  public TestWizardDialog(ProcessWizard pWizard) {
    // The four true flags make the internal frame resizable, closable, maximizable and
    // iconifiable.
    super(Resources.get("PW_TEST_DIALOG_TITLE", new String[] {pWizard.getLabel()}), true, true, 
      true, true);

    mWizard = pWizard;
    setFrameIcon(GUIKit.icon("PWE_WIN_SMALL"));
    LEKSKit.DESKTOP.add(this);
    // Sized before the resize listener is added, so this call does not trigger a re-render while
    // the step stack is still empty.
    setSize(800, 600);
    mPreviousButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent pActionEvent) {
            gotoPrevious();
          }
        }
    );

    mNextButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent pActionEvent) {
            gotoNext();
          }
        }
    );

    mCancelButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent pActionEvent) {
          dispose();
        }
      }
    );

    mExitButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent pActionEvent) {
          dispose();
        }
      }
    );

    // The search runs through a ThreadTask, and any exception is passed to
    // Kit.handleProgramException rather than reaching the event dispatch code.
    mSearchButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          ThreadTask task = new ThreadTask() {
             public void task() throws Exception {
               try {
                 TestWizardDialog.this.search();
               }
               catch (Exception ex) {
                 Kit.handleProgramException(ex);
               }
             }
          };
          task.go();
        }
      }
    );

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(mPreviousButton);
    buttonPanel.add(mNextButton);
    buttonPanel.add(mSearchButton);
    buttonPanel.add(mCancelButton);
    buttonPanel.add(mExitButton);

    // create the table component
    mPathTable = new JTable(createModel());
    // Needed after every new model, because JTable rebuilds its column model from the model,
    // dropping the fixed width and renderers.
    setColumnSizes();
    mPathTable.setPreferredSize(new Dimension(250, 500));

    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    getContentPane().setLayout(gridBag);
    // Path table occupies column 0 across two grid rows, with a little less horizontal weight
    // (0.8) than the step pane (1.0).
    mPathScrollPane = new JScrollPane(mPathTable);
    constraints.insets = new Insets(5, 5, 0, 0); 
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.8;
    constraints.weighty = 1.0;
    constraints.gridheight = 2;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(mPathScrollPane, constraints);
    getContentPane().add(mPathScrollPane);

    // Step pane sits top-right in column 1, row 0, and takes the vertical slack alongside the
    // table.
    mStepScrollPane = new JScrollPane(mCurrentStepPanel);
    constraints.insets = new Insets(5, 5, 0, 0); 
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.fill = GridBagConstraints.BOTH;
    gridBag.setConstraints(mStepScrollPane, constraints);
    getContentPane().add(mStepScrollPane);

    // The constraints object is reused, so the button panel inherits gridx 1 and lands in row 1
    // under the step pane with no vertical weight.
    constraints.insets = new Insets(0, 5, 5, 5); 
    constraints.gridy++;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(buttonPanel, constraints);
    getContentPane().add(buttonPanel);

    // Re-renders the top step on resize so description panes are sized again for the new width;
    // field values survive because they are read back from mFieldMap.
    addComponentListener(
        new ComponentAdapter() {
          public void componentResized(ComponentEvent pEvent) {
            setStep((Step) mStepStack.get(mStepStack.size() - 1));
          }
        }
    );

    // add the first step
    Step firstStep = mWizard.getFirstStep();
    // The stack must hold the first step before setStep, which hides Previous when the stack size
    // is 1 or less.
    mStepStack.push(firstStep);
    setStep(firstStep);

    show();
  }

  /**
   * Set the Wizard to be tested
   * @param pWizard the Wizard
   */
  public void setWizard(ProcessWizard pWizard) {
    // Replaces the wizard under test and discards all traversal state, so the run starts again
    // from the new wizard's first step with Previous hidden.
    mWizard = pWizard;
    mStepStack = new Stack();
    mFieldMap = new HashMap();
    mSearchField = null;

    Step firstStep = mWizard.getFirstStep();
    mStepStack.push(firstStep);
    setStep(firstStep);

    // setStep already refreshes the table, but this rebuild also covers the case of a null first
    // step, where setStep skips it.
    mPathTable.setModel(createModel());
    setColumnSizes();
    setTitle(Resources.get("PW_TEST_DIALOG_TITLE", new String[] {pWizard.getLabel()}));
    show();
  }

  /**
   * Set the current step, rebuild the step panel.
   * @param pStep The Step to display, or null to display an empty step.
   */
  public void setStep(Step pStep) {
    // Reset every button to its default visibility; the search and terminal-step checks below then
    // adjust them.
    mPreviousButton.setVisible(mStepStack.size() > 1);
    mNextButton.setVisible(true);
    mSearchButton.setVisible(false);
    mCancelButton.setVisible(true);
    mExitButton.setVisible(false);

    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    mCurrentStepPanel.setLayout(gridBag);
    mCurrentStepPanel.removeAll();
    // Cleared here and set again only if this step contains a search field, so Search never acts
    // on a field from an earlier step.
    mSearchField = null;

    constraints.gridx = 0;
    // Starts at -1 because each component increments gridy before placing itself, so the first
    // component lands in row 0.
    constraints.gridy = -1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    Dimension frameSize = getSize();
    Dimension sspSize = mStepScrollPane.getSize();
    // Before the scroll pane has been laid out its width is 0, so an estimate is used instead: an
    // 800-pixel frame gives 800 - 21 - 300 = 479.
    int stepPanelWidth = (sspSize.width > 0) ? sspSize.width : 
      (frameSize.width - 21 - 300);
    if (pStep != null) {
      String stepId = pStep.getId();
      List transitionsList = pStep.getTransitionsList();
      List fieldsList = pStep.getFieldsList();
      if (fieldsList != null) {
        Iterator fi = fieldsList.iterator();
        while (fi.hasNext()) {
          Field field = (Field) fi.next();
          String fieldId = field.getId();
          // Key under which this field's value is stored; for step "s1" and field "age" it is
          // "s1.age". This prefix scheme is what gotoPrevious and createModel rely on.
          String fieldName = stepId + "." + fieldId;
          String fieldDescription = field.getDescription();
          String fieldType = field.getType();
          List fieldOptions = field.getOptionsList();
          Object fieldValue = mFieldMap.get(fieldName);

          // automatically dereference shared fields
          if (field.isSharedType()) {
            try {
              SharedField sharedField = SharedField.getField(fieldType);
              if (sharedField != null) {
                Field sharedFieldField = sharedField.getField();
                if (sharedFieldField != null) {
                  fieldType = sharedFieldField.getType();
                  fieldDescription = sharedFieldField.getDescription();
                }
              }
            }
            catch (Exception ex) {
              System.err.println(Resources.get("PW_SHARED_FIELD_NOT_FOUND_MSG", 
                new String[] {fieldType}));
            }
          }

          // Add the description if it exists
          addDescription(fieldDescription, stepPanelWidth, constraints, gridBag);

          // Each supported type adds its widgets one grid row at a time; an unknown type adds
          // nothing beyond the description.
          if (fieldType.equals("text")) {
            final String textFieldName = fieldName;
            JTextField textField = new JTextField(30);
            // The value is saved both on Enter and on focus loss, so typing and then clicking Next
            // still records the text.
            textField.addActionListener(
              new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  JTextField textField = (JTextField) e.getSource();
                  setFieldValue(textFieldName, textField.getText());
                }
              }
            );
            textField.addFocusListener(
              new FocusListener() {
                public void focusGained(FocusEvent e) {
                  // empty
                }
                public void focusLost(FocusEvent e) {
                  JTextField textField = (JTextField) e.getSource();
                  setFieldValue(textFieldName, textField.getText());
                }
              }
            );

            // Set the initial text value
            textField.setText((fieldValue != null) ? (String) fieldValue : "");

            constraints.gridy++;
            constraints.weighty = 0.0;
            constraints.fill = GridBagConstraints.NONE;
            gridBag.setConstraints(textField, constraints);
            mCurrentStepPanel.add(textField);
          }

          else if (fieldType.equals("checkbox")) {
            final String groupField = fieldName;
            // A stored Set is reused, so the map and this local variable refer to the same object;
            // the listener below fetches that same object from the map.
            final Set valueSet = (fieldValue != null) ? (Set) fieldValue : new HashSet();
            Iterator oi = fieldOptions.iterator();
            while (oi.hasNext()) {
              FieldOption option = (FieldOption) oi.next();
              final String value = option.getValue();
              JCheckBox checkBox = new JCheckBox(option.getDisplay());
              checkBox.addActionListener(
                new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                    JCheckBox src = (JCheckBox) e.getSource();
                    Set valueSet = (Set) mFieldMap.get(groupField);
                    if (src.isSelected()) {
                      valueSet.add(value);
                    }
                    else {
                      valueSet.remove(value);
                    }
                    setFieldValue(groupField, valueSet);
                  }
                }
              );
              constraints.gridy++;
              constraints.weighty = 0.0;
              constraints.fill = GridBagConstraints.NONE;
              gridBag.setConstraints(checkBox, constraints);
              mCurrentStepPanel.add(checkBox);
              // A stored value decides the selection; only when nothing is stored yet are options
              // marked as default preselected and added to the set.
              if (fieldValue != null) {
                if (valueSet.contains(value)) {
                  checkBox.setSelected(true);
                }
              }
              else if (option.isDefault()) {
                checkBox.setSelected(true);
                valueSet.add(option.getValue());
              }
            }
            // Stores the set even when it is empty, so a checkbox field always has an entry once
            // its step has been shown.
            setFieldValue(groupField, valueSet);
          }

          else if (fieldType.equals("radio")) {
            ButtonGroup buttonGroup = new ButtonGroup();
            final String groupField = fieldName;
            Iterator oi = fieldOptions.iterator();
            while (oi.hasNext()) {
              FieldOption option = (FieldOption) oi.next();
              final String value = option.getValue();
              JRadioButton radioButton = new JRadioButton(option.getDisplay());
              radioButton.addActionListener(
                new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                    setFieldValue(groupField, value);
                  }
                }
              );
              buttonGroup.add(radioButton);
              constraints.gridy++;
              constraints.weighty = 0.0;
              constraints.fill = GridBagConstraints.NONE;
              gridBag.setConstraints(radioButton, constraints);
              mCurrentStepPanel.add(radioButton);
              // Stored value wins; otherwise the default option is selected and stored right away.
              // With no stored value and no default, nothing is stored until the user clicks.
              if (fieldValue != null) {
                if (value.equals((String) fieldValue)) {
                  radioButton.setSelected(true);
                }
              }
              else if (option.isDefault()) {
                radioButton.setSelected(true);
                setFieldValue(fieldName, option.getValue());
              }
            }
          }

          else if (fieldType.equals("select")) {
            final String boxField = fieldName;
            JComboBox comboBox = new JComboBox();
            Iterator oi = fieldOptions.iterator();
            while (oi.hasNext()) {
              FieldOption option = (FieldOption) oi.next();
              comboBox.addItem(option);
              if (fieldValue != null) {
                // Options are matched by value, while the combo box itself displays the
                // FieldOption objects.
                if (option.getValue().equals((String) fieldValue)) {
                  comboBox.setSelectedItem(option);
                }
              }
              else if (option.isDefault()) {
                comboBox.setSelectedItem(option);
                setFieldValue(fieldName, option.getValue());
              }
            }
            // JComboBox selects the first added item on its own, so with no stored value and no
            // default option the first option is still recorded; for options A, B with no default,
            // "A" is stored.
            if (!mFieldMap.containsKey(fieldName) && (comboBox.getSelectedItem() != null)) {
              setFieldValue(fieldName, ((FieldOption) comboBox.getSelectedItem()).getValue());
            }
            // The listener is attached only after the initial selection is made, so preselecting
            // an item does not fire it.
            comboBox.addActionListener(
              new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  JComboBox src = (JComboBox) e.getSource();
                  FieldOption option = (FieldOption) src.getSelectedItem();
                  setFieldValue(boxField, option.getValue());
                }
              }
            );
            constraints.gridy++;
            constraints.weighty = 0.0;
            constraints.fill = GridBagConstraints.NONE;
            gridBag.setConstraints(comboBox, constraints);
            mCurrentStepPanel.add(comboBox);
          }

          else if (fieldType.equals("search")) {
            // Search fields add no widget; they replace Next with Search and are remembered for
            // search().
            mNextButton.setVisible(false);
            mSearchButton.setVisible(true);
            mSearchField = field;  // note the search field
          }
        }
      }

      // A step without transitions is terminal: Next and Cancel are hidden and Exit is shown
      // instead.
      if ((transitionsList == null) || (transitionsList.size() == 0)) {
        mNextButton.setVisible(false);
        mCancelButton.setVisible(false);
        mExitButton.setVisible(true);
      }

      // Add a filler panel that pushes any remaining fields up.
      JPanel filler = new JPanel();
      constraints.gridy++;
      // The filler is the only component with vertical weight, so it takes the spare height and
      // keeps the fields packed at the top.
      constraints.weighty = 1.0;
      gridBag.setConstraints(filler, constraints);
      mCurrentStepPanel.add(filler);

      mPathTable.setModel(createModel());
      setColumnSizes();
      validate();
      repaint();
    }
  }

  /**
   * Adds a read-only HTML pane holding the description, resolved through
   * ProcessWizard.resolveIMReference, in the next grid row; empty or null descriptions add
   * nothing. Its height is estimated, since an HTML pane does not report a wrapped height before
   * layout.
   */
  private void addDescription(String pDescription, int pViewWidth,
    GridBagConstraints pConstraints, GridBagLayout pGridBag) {
    if ((pDescription != null) && (pDescription.length() > 0)) {
      String text = ProcessWizard.resolveIMReference(pDescription, null);

      // create temp panel with a text area holding the text, so that
      // after validate() its preferred size tells about how much room
      // the text needs.
      JPanel tempPanel = new JPanel();
      JTextArea textArea = new JTextArea();
      textArea.setText(text);
      textArea.setMargin(new Insets(5, 5, 5, 5));
      textArea.setFont(Kit.PLAIN_FONT_12);
      tempPanel.add(textArea);
      tempPanel.validate();
      // The text area renders the raw markup unwrapped, so its preferred width approximates one
      // long line of the text.
      int lineBreaks = countLineBreaks(text);

      // divide preferred width by view width since the text may be wrapped
      Dimension preferredSize = tempPanel.getPreferredSize();
      // Estimated rows are the wrapped-line count, plus explicit breaks, plus 2 spare, at 21
      // pixels each; a preferred width of 1000 in a 479 view with 3 breaks gives (2 + 3 + 2) * 21
      // = 147.
      int preferredHeight = ((preferredSize.width / pViewWidth) + lineBreaks + 2) * 21;
      JEditorPane htmlPane = new JEditorPane();
      htmlPane.setContentType("text/html");
      htmlPane.setEditable(false);
      htmlPane.setDocument((new HTMLEditorKit()).createDefaultDocument());
      htmlPane.setText("<html>" + text + "</html>");
      htmlPane.setPreferredSize(new Dimension(pViewWidth, preferredHeight));
      htmlPane.validate();

      pConstraints.gridy++;
      pConstraints.weighty = 0.0;
      pConstraints.fill = GridBagConstraints.BOTH;
      pGridBag.setConstraints(htmlPane, pConstraints);
      mCurrentStepPanel.add(htmlPane);
    }
  }

  /**
   * Move to the next step based on the Transition(s) of the current step.
   */
  private void gotoNext() {
    // Moves forward from the top of the stack using its transitions. Transitions are tried in list
    // order and the first match whose target step exists wins; if none match, the wizard's default
    // step is used, and if there is none the user stays put. A null transition list does nothing.
    Step currentStep = (Step) mStepStack.get(mStepStack.size() - 1);
    List transitionsList = currentStep.getTransitionsList();
    if (transitionsList != null) {
      boolean foundNextStep = false;
      Iterator ti = transitionsList.iterator();
      while (ti.hasNext()) {
        Transition transition = (Transition) ti.next();
        List conditionsList = transition.getConditionsList();
        boolean matched = true;
        if ((conditionsList != null) && (conditionsList.size() > 0)) {
          // When conditions exist, the set of conditions must all be true.
          Iterator ci = conditionsList.iterator();
          while (ci.hasNext()) {
            Condition condition = (Condition) ci.next();
            String conditionOp = condition.getOp();
            String conditionValue = condition.getValue();
            String fieldName = condition.getFieldName();
            // A field never answered has no map entry, which falls to the final else and fails the
            // condition.
            Object valueObject = mFieldMap.get(fieldName);

            // Handle the case where the value is a String
            if (valueObject instanceof String) {
              String fieldValue = (String) valueObject;
              if (fieldValue != null) {
                // Comparison is lexicographic via String.compareTo, not numeric: "10" is "less
                // than" "9" because '1' sorts before '9'.
                int result = fieldValue.compareTo(conditionValue);
                if (!((conditionOp.equals("equal") && (result == 0)) ||
                      (conditionOp.equals("not equal") && (result != 0)) ||
                      (conditionOp.equals("less than") && (result < 0)) ||
                      (conditionOp.equals("greater than") && (result > 0)) )) {
                  // One failing condition rejects the whole transition, so all conditions are
                  // combined with AND.
                  matched = false;
                  break;
                }
              }
            }

            // Handle the case where the value is a Set
            else if (valueObject instanceof Set) {
              // For a multi-valued field the condition holds if any one selected value satisfies
              // it; {"a","c"} "equal" "c" matches.
              Set valueSet = (Set) valueObject;
              boolean aMatch = false;
              Iterator vi = valueSet.iterator();
              while (vi.hasNext()) {
                String fieldValue = (String) vi.next();
                int result = fieldValue.compareTo(conditionValue);
                if ((conditionOp.equals("equal") && (result == 0)) ||
                    (conditionOp.equals("not equal") && (result != 0)) ||
                    (conditionOp.equals("less than") && (result < 0)) ||
                    (conditionOp.equals("greater than") && (result > 0)) ) {
                  aMatch = true;
                  break;
                }
              }
              if (!aMatch) {
                matched = false; // no match for any option in set
                break;
              }
            }
            else {
              matched = false;
              break;
            }
          }
          if (matched) {
            // A matched transition whose target step is not found does not stop the loop; the next
            // transition is tried.
            Step nextStep = mWizard.getStep(transition.getStepId());
            if (nextStep != null) {
              mStepStack.push(nextStep);
              setStep(nextStep);
              foundNextStep = true;
              break;
            }
          }
        }
        else {
          // When no condition exists, this is an unconditional transition
          Step nextStep = mWizard.getStep(transition.getStepId());
          if (nextStep != null) {
            mStepStack.push(nextStep);
            setStep(nextStep);
            foundNextStep = true;
            break;
          }
        }
      }
      if (!foundNextStep) {
        Step defaultStep = mWizard.getDefaultStep();
        if (defaultStep != null) {
          mStepStack.push(defaultStep);
          setStep(defaultStep);
        }
      }
      // The last call rebuilds the table even when no next step was found.
      mPathTable.setModel(createModel());
      setColumnSizes();
    }
  }

  /**
   * Go back to a previous step
   */
  private void gotoPrevious() {
    // Pops the current step and deletes its answers, so they no longer drive transitions or appear
    // in the table. Answers of earlier steps are kept, which is why the restored step shows its
    // previous values. Nothing happens on the first step.
    if (mStepStack.size() > 1) {
      Step currentStep = (Step) mStepStack.pop();
      // The trailing dot keeps step "s1" from matching keys of step "s10", such as "s10.x".
      String stepIdPrefix = currentStep.getId() + ".";

      // The value of each field in the current step is no longer valid.
      Set valueKeySet = mFieldMap.keySet();
      if ((valueKeySet != null) && (valueKeySet.size() > 0)) {
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its key set would break the iterator.
        List removeList = new ArrayList();
        Iterator ki = valueKeySet.iterator();
        while (ki.hasNext()) {
          String fieldKey = (String) ki.next();
          if (fieldKey.startsWith(stepIdPrefix)) {
            removeList.add(fieldKey);  // accumulate key
          }
        }
        Iterator li = removeList.iterator();
        while (li.hasNext()) {
          mFieldMap.remove(li.next());  // remove field value
        }
      }

      setStep((Step) mStepStack.get(mStepStack.size() - 1));
      mPathTable.setModel(createModel());
      setColumnSizes();
    }
  }

  /**
   * Every value change rebuilds the table model so the summary always matches mFieldMap.
   */
  private void setFieldValue(String pFieldName, Object pFieldValue) {
    mFieldMap.put(pFieldName, pFieldValue);
    mPathTable.setModel(createModel());
    setColumnSizes();
  }
  
  /**
   * Asks the user for a question and hands it to TestDrive together with the search field's mapped
   * values, creating the TestDrive frame if needed. The wait cursor on the dictionary window is
   * reset both when the prompt is cancelled and at the end.
   */
  private void search() {
    if (mSearchField != null) {
      DictionaryManager.getInstance().getContentPane().setCursor(
        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      String question = JOptionPane.showInputDialog(mSearchButton, 
        Resources.get("PW_SEARCH_QUESTION_MESSAGE"),
        Resources.get("PW_SEARCH_QUESTION_TITLE"), JOptionPane.QUESTION_MESSAGE);
      if (question == null) {
        DictionaryManager.getInstance().getContentPane().setCursor(
          Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return;
      }
      question = question.trim();
      TestDrive testDrive = TestDrive.getInstance();
      // If TestDrive cannot be created, the exception is swallowed, testDrive stays null and the
      // search silently does nothing beyond resetting the cursor.
      if (testDrive == null) {
        try {
          if (TestDrive.createFrame()) {
            testDrive = TestDrive.getInstance();
          }
        }
        catch (Exception ex) {
        }
      }
      if (testDrive != null) {
        List variableSettings = new ArrayList();
        List fieldMapList = mSearchField.getFieldMapList();
        if ((fieldMapList != null) && (fieldMapList.size() > 0)) {
          for (Iterator i = fieldMapList.iterator(); i.hasNext();) {
            Object mapEntry = i.next();
            // Each FieldMapEntry copies a collected field value into a named TestDrive variable;
            // fields without a value are skipped.
            if (mapEntry instanceof FieldMapEntry) {
              FieldMapEntry fieldMapEntry = (FieldMapEntry) mapEntry;
              String fieldName = fieldMapEntry.getFieldName();
              String variableName = fieldMapEntry.getVariableName();
              Object valueObject = mFieldMap.get(fieldName);
              String variableValue;
              // Handle the case where the value is a String
              if (valueObject instanceof String) {
                variableValue = (String) valueObject;
              }
              // Handle the case where the value is a Set
              else if (valueObject instanceof Set) {
                // Multi-valued fields are joined with commas in the set's iteration order, so
                // {"a","b"} may become "a,b" or "b,a".
                Set valueSet = (Set) valueObject;
                StringBuffer valueBuffer = new StringBuffer();
                for (Iterator vi = valueSet.iterator(); vi.hasNext(); ) {
                  valueBuffer.append((String) vi.next());
                  if (vi.hasNext()) {
                    valueBuffer.append(",");
                  }
                }
                variableValue = valueBuffer.toString();
              }
              else {
                variableValue = null;
              }
              if (variableValue != null) {
                variableSettings.add(new VariableSetting(variableName, variableValue));
              }
            }
          }
        }
        TestProfile testProfile = new TestProfile(98765, mSearchField.getId(), null, null, 
          null, null, variableSettings, null, true);
        // A false return from askQuestion is reported to the user as a busy warning.
        if (!testDrive.askQuestion(testProfile, question)) {
          JOptionPane.showMessageDialog(this, Resources.get("PW_TESTDRIVE_BUSY_MESSAGE"),
            Resources.get("PW_SEARCH_TEST_FAILED_TITLE"), JOptionPane.WARNING_MESSAGE);
        }
        // Masking the extended window state lets an iconified TestDrive window be restored before
        // it is brought to the front.
        int windowState = testDrive.getExtendedState(); 
        final int deiconifyMask = 6;
        windowState &= deiconifyMask;
        testDrive.setExtendedState(windowState);
        testDrive.toFront();
      }
      DictionaryManager.getInstance().getContentPane().setCursor(
        Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
   * Builds a fresh model listing the stack from first to current step: a row per step with only
   * its id, followed by one row per stored value of that step. Field rows appear in HashMap
   * iteration order, not field order.
   */
  private TableModel createModel() {
    Vector dataVector = new Vector(20);
    if (mStepStack != null) {
      Iterator si = mStepStack.iterator();
      while (si.hasNext()) {
        Step step = (Step) si.next();
        String stepId = step.getId();
        Vector rowVector = new Vector(3);
        rowVector.add(stepId);
        rowVector.add(""); // no field
        rowVector.add(""); // no value
        dataVector.add(rowVector);
        String stepPrefix = stepId + ".";
        Iterator fi = mFieldMap.keySet().iterator();
        while (fi.hasNext()) {
          String fieldName = (String) fi.next();
          if (fieldName.startsWith(stepPrefix)) {
            // Strips the "stepId." prefix, so "s1.age" is shown as "age" under step "s1".
            String fieldId = fieldName.substring(stepPrefix.length());
            Object valueObject = mFieldMap.get(fieldName);
            String fieldValue = valueObject.toString();
            rowVector = new Vector(3);
            rowVector.add(""); // no step
            rowVector.add(fieldId);
            rowVector.add(fieldValue);
            dataVector.add(rowVector);
          }
        }
      }
    }
    return new SetValuesTableModel(dataVector, sColumnNameVector);
  }

  /**
   * Set column widths and cell renderers
   */
  private void setColumnSizes() {
    // Must run after each setModel, since the column model is rebuilt from the new model and loses
    // earlier widths and renderers.
    TableColumnModel columnModel = mPathTable.getColumnModel();
    TableColumn column = null;
    int columnCount = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      column = columnModel.getColumn(i);
      // Step id column is pinned to 60 pixels; the remaining columns share the rest of the width.
      if (i == STEP_ID_COLUMN) {
        column.setMinWidth(60);
        column.setMaxWidth(60);
      }
      column.setCellRenderer(new PathTableCellRenderer());
    }
  }

  /**
   * Counts the line breaks in the given HTML string. Line breaks are determined
   * by seeing how much this function shrinks the length of the string.
   * @param pHtml The HTML String to count line breaks in
   * @return The count of line breaks as a primitive int
   */
  private int countLineBreaks(String pHtml) {
    // Estimates line breaks by how much the string shrinks when the listed tags are removed,
    // counting 4 characters per break. For "a<br>b<br>c", 11 characters shrink to 3, so 8 / 4 = 2.
    // Null input gives 0.
    int lineBreaks = 0;
    if (pHtml != null) {
      int oldLength = pHtml.length();
      String newString = pHtml.replaceAll("<p><li>|<LI>|<ul>|<UL>|<br>|<BR>|<br />", "");
      int newLength = newString.length();

      // assume each line break shrinks the String by the length of
      // an HTML line break (4).
      lineBreaks = (oldLength - newLength) / 4;
    }
    return lineBreaks;
  }

  /*
   * Table model that returns String.class for all column classes.
   */
  class SetValuesTableModel extends DefaultTableModel {
    /**
     * Reporting String for every column makes the table treat every cell as text. Since
     * createModel builds a fresh model each time, any edit typed into the table is discarded on
     * the next rebuild and never reaches mFieldMap.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Constructor.
     * @param pDataVector the Vector of Vectors containing the data for the table
     * @param pColumnVector the Vector containing the column objects
     */
    public SetValuesTableModel(Vector pDataVector, Vector pColumnVector) {
      super(pDataVector, pColumnVector);
    }

    /**
     * This function returns the String.class for all columns.
     * @param pColumn the index of the column
     * @return Class the class that describes this column
     */
    public Class getColumnClass(int pColumn) {
      return String.class;
    }
  }

  /*
   * Cell renderer for the path and summary table.
   */
  class PathTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 8100L;
    /**
     * Even rows use this lighter gray and odd rows Color.lightGray; selected cells keep the
     * selection colors from the superclass.
     */
    private Color mAltColor = new Color(220, 220, 220);
  
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, 
      boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
      Component renderer = super.getTableCellRendererComponent(pTable, pValue, 
        pIsSelected, pHasFocus, pRow, pColumn);
      if (!pIsSelected) {
        setBackground((pRow % 2 == 0) ? mAltColor : Color.lightGray);
      }
      return renderer;
    }
  }
}
