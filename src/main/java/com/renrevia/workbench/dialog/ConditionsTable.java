/*
 * Shows the conditions of one Transition as editable rows, followed by a blank row for entering a
 * new condition, and writes each edit back to the transition. setTransition rebuilds the model,
 * and mInSetTransition keeps tableChanged from treating that rebuild as a user edit. tableChanged
 * maps each edit to an update, delete or append on the condition list. It then refreshes the
 * graphic editor and inspector, reselects the transition and marks the wizard dirty. As the
 * delegate of the shared MixedCellEditor, getComponentForCell supplies a lazily built combo per
 * column: field names from the selected step and its from-steps, operators, and values from the
 * field's options.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ConditionsTable extends JTable implements IMixedCellEditorDelegate
{
	/**
	 * These indices must match the order of sColumnNameVector and of the cells built per row in
	 * createModel.
	 */
	static final int SELECT_COLUMN = 0;
	static final int FIELD_NAME_COLUMN = 1;
	static final int OP_COLUMN = 2;
	static final int VALUE_COLUMN = 3;
	static final int ACTIONS_COLUMN = 4;
	static final String DELETE_LABEL = Resources.get("CONDITIONS_TABLE_DELETE_LABEL");

	/**
	 * Used both as the column names and as the header tooltips.
	 */
	static final Vector sColumnNameVector = new Vector();
	static
	{
		sColumnNameVector.add(Resources.get("CONDITIIONS_TABLE_COLUMN_SELECT"));
		sColumnNameVector.add(Resources.get("CONDITIIONS_TABLE_COLUMN_FIELD_NAME"));
		sColumnNameVector.add(Resources.get("CONDITIIONS_TABLE_COLUMN_OP"));
		sColumnNameVector.add(Resources.get("CONDITIIONS_TABLE_COLUMN_VALUE"));
		sColumnNameVector.add(Resources.get("CONDITIIONS_TABLE_COLUMN_ACTION"));
	}

	private Transition mTransition;
	private JComboBox mFieldNamesComboBox;
	private JComboBox mOpsComboBox;
	private JComboBox mCBOpsComboBox; //checkbox ops
	/**
	 * Indexed by model row, including the trailing blank row. getValuesComboBox fills the slots
	 * lazily.
	 */
	private JComboBox[] mValuesComboBoxes;
	private MixedCellEditor mCellEditor;

	public ConditionsTable()
	{
		super();
		setGridColor(Color.lightGray);
		ToolTipTableHeader header = new ToolTipTableHeader(getColumnModel());
		header.setToolTipStrings(sColumnNameVector);
		setTableHeader(header);
	}

	/**
	 * Returning the full preferred size lets an enclosing scroll pane show every row instead of a
	 * default-sized viewport.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		return (super.getPreferredSize());
	}

	public boolean isCellEditable(int pRow, int pCol)
	{
		return (pCol != SELECT_COLUMN);
	}

	public void addElement(Object pObj)
	{
	}

	public void removeElement()
	{
	}

	/**
	 * True only while setTransition swaps the model, so the change events fired by setModel are
	 * not written back as edits.
	 */
	private boolean mInSetTransition = false;

	public void setTransition(Transition pTransition)
	{
		mInSetTransition = true;
		// Value combos belong to the previous transition's rows, so they are dropped. Re-setting
		// the same transition keeps them.
		if (pTransition != mTransition) mValuesComboBoxes = null;
		mTransition = pTransition;
		// The model must be set before setColumnSizes, because setModel recreates the columns and
		// would discard any editors and renderers installed earlier.
		setModel(createModel());
		setColumnSizes();
		setEnabled(true);
		mInSetTransition = false;
	}

	public void reset()
	{
		// The next field-name edit rebuilds the combo from whichever step the inspector then
		// shows.
		mFieldNamesComboBox = null;
	}

	/**
	 * For example, two conditions produce three rows, and the last row is the input row. Each
	 * condition needs a non-null field name, because intern() is called on it.
	 */
	public TableModel createModel()
	{
		Vector dataVector = new Vector(20);
		if (mTransition != null)
		{
			List conditionsList = mTransition.getConditionsList();
			if ((conditionsList != null) && (conditionsList.size() > 0))
			{
				Iterator iterator = conditionsList.iterator();
				Condition condition;
				Vector rowVector;
				while (iterator.hasNext())
				{
					condition = (Condition) (iterator.next());
					rowVector = new Vector(5);
					rowVector.add("");
					rowVector.add(condition.getFieldName().intern());
					rowVector.add(condition.getOpSymbol());
					rowVector.add(condition.getValue());
					rowVector.add(DELETE_LABEL);
					dataVector.add(rowVector);
				}
			}
		}
		// The input row holds two-space placeholders. These trim to empty, so tooltips show the
		// blank-cell hints and tableChanged treats them as unset.
		Vector rowVector = new Vector(5);
		rowVector.add("");
		rowVector.add("  ");
		rowVector.add("  ");
		rowVector.add("  ");
		rowVector.add("");
		dataVector.add(rowVector);
		return (new ConditionsTableModel(dataVector, sColumnNameVector));
	}

	private void setColumnSizes()
	{
		int i;
		// A single renderer sized to the header with the most lines keeps all header cells the
		// same height.
		int lineCount = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNameVector);
		MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(lineCount);
		TableColumnModel columnModel = getColumnModel();
		TableColumn column = null;
		int columnCount = columnModel.getColumnCount();
		// One MixedCellEditor serves the field, operator and value columns, and gets its component
		// from getComponentForCell.
		if (mCellEditor == null) mCellEditor = new MixedCellEditor(this);
		for (i = 0; i < columnCount; i++)
		{
			column = columnModel.getColumn(i);
			if (i == SELECT_COLUMN)
			{
				column.setMinWidth(50);
				column.setMaxWidth(50);
			}
			else if (i == FIELD_NAME_COLUMN)
			{
				column.setPreferredWidth(80);
				column.setCellEditor(mCellEditor);
			}
			else if (i == OP_COLUMN)
			{
				column.setMinWidth(40);
				column.setMaxWidth(40);
				column.setCellEditor(mCellEditor);
			}
			else if (i == VALUE_COLUMN)
			{
				column.setPreferredWidth(50);
				column.setCellEditor(mCellEditor);
			}
			else if (i == ACTIONS_COLUMN)
			{
				column.setMinWidth(50);
				column.setMaxWidth(50);
				column.setCellEditor(new ButtonCellEditor());
				column.setCellRenderer(new ButtonCellRenderer());
			}
			column.setHeaderRenderer(headerCellRenderer);
		}
	}

	/**
	 * The select column gets a hint only on condition rows, not the input row. Other columns show
	 * one hint for a non-blank value and another for a blank one. The actions column shows a hint
	 * only when its cell holds the delete label.
	 */
	public String getToolTipText(MouseEvent pMouseEvent)
	{
		Point mouseLocation = pMouseEvent.getPoint();
		int column = columnAtPoint(mouseLocation);
		int row = rowAtPoint(mouseLocation);
		Object cellValue = getValueAt(row, column);
		String stringValue = null;
		if (column == SELECT_COLUMN)
		{
			if (row < (getRowCount() - 1))
			{
				stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_SELECT_TOOLTIP1");
			}
		}
		else
		{
			if (cellValue != null)
			{
				if (cellValue instanceof String)
				{
					stringValue = (String) cellValue;
					if (stringValue.trim().length() > 0)
					{
						if (column == FIELD_NAME_COLUMN)
						{
							stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_FIELD_NAME_TOOLTIP1");
						}
						else if (column == OP_COLUMN)
						{
							stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_OP_TOOLTIP1");
						}
						else if (column == VALUE_COLUMN)
						{
							stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_VALUE_TOOLTIP1");
						}
						else if (column == ACTIONS_COLUMN)
						{
							if (stringValue.equals(DELETE_LABEL))
							{
								stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_ACTIONS_TOOLTIP1");
							}
						}
					}
					else
					{
						if (column == FIELD_NAME_COLUMN)
						{
							stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_FIELD_TOOLTIP2");
						}
						else if (column == OP_COLUMN)
						{
							stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_OP_TOOLTIP2");
						}
						else if (column == VALUE_COLUMN)
						{
							stringValue = Resources.get("CONDITIIONS_TABLE_COLUMN_VALUE_TOOLTIP2");
						}
					}
				}
			}
		}
		return (GUIKit.getHtmlToolTip(stringValue));
	}

	public void tableChanged(TableModelEvent pEvent)
	{
		super.tableChanged(pEvent);
		// Ignores events fired during a model rebuild and edits made when no transition is set.
		if (!mInSetTransition && (mTransition != null))
		{
			int column = pEvent.getColumn();
			int row = pEvent.getFirstRow();
			// Structure and whole-table events carry -1 for the row or column, so only single-cell
			// edits get through.
			if ((row >= 0) && (column >= 0))
			{
				// The selected transition row is captured before the refreshes below, so it can be
				// reselected afterwards.
				TransitionsTable transitionsTable = StepInspector.getInstance().getTransitionsTable();
				int selectedTransition = transitionsTable.getSelectedRow();
				boolean conditionChanged = false;
				List conditionsList = mTransition.getConditionsList();
				if (column == ACTIONS_COLUMN)
				{
					String actionName = (String) getValueAt(row, column);
					if (actionName != null)
					{
						if (actionName.equals(DELETE_LABEL))
						{
							// Model rows follow list order, so the row is also the list index. The
							// last, blank row has no condition to delete.
							if ((conditionsList != null) && (row >= 0) && (row < (getRowCount() - 1)))
							{
								conditionsList.remove(row);
								conditionChanged = true;
							}
						}
					}
				}
				else
				{
					// An edit on an existing condition row changes that Condition in place.
					if ((conditionsList != null) && (row < conditionsList.size()))
					{
						String value = (String) getValueAt(row, column);
						Condition condition = (Condition) (conditionsList.get(row));
						if (column == FIELD_NAME_COLUMN)
						{
							condition.setFieldName(value);
						}
						else if (column == OP_COLUMN)
						{
							// An unrecognised symbol leaves the previous operator.
							condition.setOpSymbol(value);
						}
						else if (column == VALUE_COLUMN)
						{
							condition.setValue(value);
						}
						WizardGraphicEditor graphicEditor = WizardGraphicEditor.getInstance();
						if (graphicEditor != null) graphicEditor.conditionChanged();
						conditionChanged = true;
					}
					else
					{
						// An edit on the input row builds a new condition from its three cells. A
						// blank operator defaults to "=". setOpSymbol then turns the symbol into
						// its word, so "<" becomes "less than". The value cell must be non-null,
						// because it is trimmed, and the placeholder becomes "".
						String fieldName = (String) getValueAt(row, FIELD_NAME_COLUMN);
						String op = (String) getValueAt(row, OP_COLUMN);
						String value = (String) getValueAt(row, VALUE_COLUMN);
						if ((op == null) || (op.trim().length() == 0)) op = "=";
						// With a blank field name nothing is added, yet the wizard is still marked
						// dirty below.
						if ((fieldName != null) && (fieldName.trim().length() > 0))
						{
							Condition newCondition = new Condition(fieldName, op, value.trim());
							newCondition.setOpSymbol(op.trim());
							// The condition list is created on the first added condition and
							// handed to the transition.
							if (conditionsList == null)
							{
								conditionsList = new ArrayList();
								mTransition.setConditionsList(conditionsList);
							}
							conditionsList.add(newCondition);
						}
						conditionChanged = true;
					}
				}
				WizardGraphicEditor.getInstance().refresh();
				StepInspector.getInstance().refresh();
				transitionsTable.setRowSelectionInterval(selectedTransition, selectedTransition);
				if (conditionChanged)
				{
					ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
					if (wizardEditor != null)
					{
						ProcessWizard wizard = wizardEditor.getSelectedWizard();
						if (wizard != null) wizard.setDirty(true);
					}
				}
			}
		}
	}

	/**
	 * Reporting String for every column makes the default renderers and editors treat each cell as
	 * text.
	 */
	class ConditionsTableModel extends DefaultTableModel
	{
		public ConditionsTableModel(Vector pDataVector, Vector pColumnVector)
		{
			super(pDataVector, pColumnVector);
		}

		public Class getColumnClass(int pColumn)
		{
			return (String.class);
		}
	}

	/**
	 * Builds "stepId.fieldId" names for the step and every step reachable through from-steps,
	 * sorted by FieldComparator. The TreeSet drops names that compare equal. A null step gives an
	 * empty combo.
	 */
	public static JComboBox getComboBoxOfFieldNamesForStep(Step pStep)
	{
		JComboBox fieldNamesComboBox = new JComboBox();
		if (pStep != null)
		{
			Set fieldSet = new TreeSet(new FieldComparator());
			addFieldsForStep(pStep, fieldSet);
			addFieldsForFromSteps(pStep, fieldSet);
			Iterator i = fieldSet.iterator();
			String fieldName;
			while (i.hasNext())
			{
				fieldName = (String) (i.next());
				fieldNamesComboBox.addItem(fieldName.intern());
			}
		}
		return (fieldNamesComboBox);
	}

	/**
	 * Recurses through from-steps, tracking visited steps so a cycle in the from-step graph
	 * terminates.
	 */
	public static void addFieldsForFromSteps(Step pStep, Set pFieldSet)
	{
		// The starting step is marked visited first, so a cycle leading back to it does not add
		// its fields through the from-step path.
		Set visited = new HashSet();
		visited.add(pStep);
		addFieldsForFromSteps(pStep, pFieldSet, visited);
	}

	private static void addFieldsForFromSteps(Step pStep, Set pFieldSet, Set pVisited)
	{
		Set fromStepsList = pStep.getFromStepsList();
		if (fromStepsList != null)
		{
			Iterator i = fromStepsList.iterator();
			Step step;
			while (i.hasNext())
			{
				step = (Step) (i.next());
				// Set.add returns false for a step already seen, which ends recursion on cycles
				// and shared ancestors.
				if (!pVisited.add(step)) continue;
				addFieldsForStep(step, pFieldSet);
				addFieldsForFromSteps(step, pFieldSet, pVisited);
			}
		}
	}

	/**
	 * Adds "stepId.fieldId" for each field with a non-blank trimmed id. For example, step "2a"
	 * with field " age " gives "2a.age".
	 */
	public static void addFieldsForStep(Step pStep, Set pFieldSet)
	{
		List fieldsList = pStep.getFieldsList();
		if (fieldsList != null)
		{
			String stepId = pStep.getId();
			Field field;
			Iterator i = fieldsList.iterator();
			while (i.hasNext())
			{
				field = (Field) (i.next());
				String fieldId = field.getId();
				if (fieldId != null)
				{
					fieldId = fieldId.trim();
					if (fieldId.length() > 0)
					{
						String fieldType = field.getType();
						// A shared type is replaced by the type of its underlying field. If the
						// lookup throws, the exception is handed to Kit and the shared type name
						// is kept.
						if (field.isSharedType())
						{
							try
							{
								SharedField sharedField = SharedField.getField(fieldType);
								if (sharedField != null)
								{
									Field localField = sharedField.getField();
									fieldType = localField.getType();
								}
							}
							catch (Exception ex)
							{
								Kit.handleProgramException(ex);
							}
						}
						// Fields of type html or search are left out of the set.
						if (!(fieldType.equals("html") || fieldType.equals("search")))
						{
							pFieldSet.add(stepId + "." + fieldId);
						}
					}
				}
			}
		}
	}

	/**
	 * Orders "step.field" names by the step's leading number, then by the
	 * character just before the dot, then by the field part; falls back to
	 * plain string order when no number can be parsed.
	 */
	static class FieldComparator implements Comparator
	{
		public FieldComparator()
		{
		}

		public int compare(Object pObj1, Object pObj2)
		{
			int result = 0;
			String s1 = (String) pObj1;
			String s2 = (String) pObj2;
			int s1_dotIndex = s1.indexOf('.');
			int s2_dotIndex = s2.indexOf('.');
			if ((s1_dotIndex > 0) && (s2_dotIndex > 0))
			{
				try
				{
					// The number is the text before the character preceding the dot, so "12b.name"
					// gives 12 and 'b'. For "1.x" that text is empty, parsing fails and plain
					// string order applies.
					int s1_number = Integer.parseInt(s1.substring(0, s1_dotIndex - 1));
					int s2_number = Integer.parseInt(s2.substring(0, s2_dotIndex - 1));
					result = s1_number - s2_number;
					if (result == 0)
					{
						int s1_letter = (int) (s1.charAt(s1_dotIndex - 1));
						int s2_letter = (int) (s2.charAt(s2_dotIndex - 1));
						result = s1_letter - s2_letter;
						if (result == 0)
						{
							String s1_name = s1.substring(s1_dotIndex + 1);
							String s2_name = s2.substring(s2_dotIndex + 1);
							result = s1_name.compareTo(s2_name);
						}
					}
				}
				catch (NumberFormatException ex)
				{
					result = s1.compareTo(s2);
				}
			}
			else
			{
				result = s1.compareTo(s2);
			}
			return (result);
		}

		/**
		 * Every FieldComparator orders strings the same way, so any two instances count as equal.
		 */
		public boolean equals(Object pObj)
		{
			return ((pObj instanceof FieldComparator) ? true : false);
		}
	}

	/**
	 * Built once from the inspector's current step and kept until reset clears it.
	 */
	private JComboBox getFieldNamesComboBox()
	{
		if (mFieldNamesComboBox == null)
		{
			Step selectedStep = StepInspector.getInstance().getStep();
			mFieldNamesComboBox = getComboBoxOfFieldNamesForStep(selectedStep);
		}
		return (mFieldNamesComboBox);
	}

	/**
	 * These four symbols are exactly the ones Condition.setOpSymbol converts back to operator
	 * words.
	 */
	private JComboBox getOpsComboBox()
	{
		if (mOpsComboBox == null)
		{
			mOpsComboBox = new JComboBox();
			mOpsComboBox.addItem("=");
			mOpsComboBox.addItem(Resources.get("CONDITIIONS_TABLE_COMBOBOX_NOT_EQUALS"));
			mOpsComboBox.addItem("<");
			mOpsComboBox.addItem(">");
		}
		return (mOpsComboBox);
	}

	/**
	 * Fields whose base type is checkbox are offered only equality and inequality.
	 */
	private JComboBox getCBOpsComboBox()
	{
		if (mCBOpsComboBox == null)
		{
			mCBOpsComboBox = new JComboBox();
			mCBOpsComboBox.addItem("=");
			mCBOpsComboBox.addItem(Resources.get("CONDITIIONS_TABLE_COMBOBOX_NOT_EQUALS"));
		}
		return (mCBOpsComboBox);
	}


	/**
	 * Caches one value combo per row. The whole cache is discarded whenever the row count or the
	 * transition changes, so combos are rebuilt after adds or deletes but not after a field change
	 * on the same row.
	 */
	private JComboBox getValuesComboBox(int pRow)
	{
		// The count includes the blank input row, so that row also gets a slot.
		int conditionCount = getModel().getRowCount();
		if ((mValuesComboBoxes == null) || (mValuesComboBoxes.length != conditionCount))
		{
			mValuesComboBoxes = new JComboBox[conditionCount];
		}
		JComboBox comboBox = null;
		// A row outside the model gives null, not a combo.
		if ((pRow >= 0) && (pRow < conditionCount))
		{
			comboBox = mValuesComboBoxes[pRow];
			if (comboBox == null)
			{
				comboBox = new JComboBox();
				String fieldName = (String) getValueAt(pRow, FIELD_NAME_COLUMN);
				Field field = getField(fieldName);
				if (field != null)
				{
					List optionsList = field.getOptionsList();
					if (optionsList != null)
					{
						FieldOption option;
						for (Iterator i = optionsList.iterator(); i.hasNext();)
						{
							option = (FieldOption) (i.next());
							comboBox.addItem(option.getValue());
						}
					}
					// For text fields the combo is editable. Each non-blank entry is trimmed and
					// appended as an item, and repeated entries are appended again.
					if (field.getType().equals("text"))
					{
						comboBox.setEditable(true);
						comboBox.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent pEvent)
							{
								JComboBox src = (JComboBox) (pEvent.getSource());
								Object enteredObj = src.getEditor().getItem();
								if (enteredObj != null)
								{
                                    if (enteredObj instanceof String)
									{
										String enteredValue = (String) enteredObj;
										enteredValue = enteredValue.trim();
										if (enteredValue.length() > 0) src.addItem(enteredValue);
									}
								}
							}
						});
					}
				}
			}
		}
		return (comboBox);
	}

	/**
	 * Splits the name at its first dot and looks up the step by id in the selected wizard. Returns
	 * the first field with a matching id, or null when there is no dot after position 0 or no
	 * match is found.
	 */
	private Field getField(String pFieldName)
	{
		Field foundField = null;
		if (pFieldName != null)
		{
			int dotIndex = pFieldName.indexOf('.');
			if (dotIndex > 0)
			{
				String stepID = pFieldName.substring(0, dotIndex);
				String fieldID = pFieldName.substring(dotIndex + 1);
				ProcessWizard wizard = ProcessWizardEditor.getInstance().getSelectedWizard();
				Step step = wizard.getStep(stepID);
				if (step != null)
				{
					List fieldsList = step.getFieldsList();
					if (fieldsList != null)
					{
						Field field;
						String fieldName;
						for (Iterator i = fieldsList.iterator(); i.hasNext();)
						{
							field = (Field) (i.next());
							fieldName = field.getId();
							if (fieldName != null)
							{
								if (fieldName.equals(fieldID))
								{
									foundField = field;
									break;
								}
							}
						}
					}
				}
			}
		}
		return (foundField);
	}

	/**
	 * Returns null for any column other than field name, operator and value. The value column also
	 * gives null for fields whose base type is text, and otherwise uses the row's cached values
	 * combo.
	 */
	public Component getComponentForCell(int pRow, int pColumn)
	{
		Component editorComponent = null;
		if (pColumn == FIELD_NAME_COLUMN)
		{
			editorComponent = getFieldNamesComboBox();
		}
		else if (pColumn == OP_COLUMN)
		{
			String fieldName = (String) getValueAt(pRow, FIELD_NAME_COLUMN);
			Field field = getField(fieldName);
			if ((field != null) && field.getBaseType().equals("checkbox"))
			{
				editorComponent = getCBOpsComboBox();
			}
			else
			{
				editorComponent = getOpsComboBox();
			}
		}
		else if (pColumn == VALUE_COLUMN)
		{
			String fieldName = (String) getValueAt(pRow, FIELD_NAME_COLUMN);
			Field field = getField(fieldName);
			if ((field != null) && field.getBaseType().equals("text"))
			{
				editorComponent = null;
			}
			else
			{
				editorComponent = getValuesComboBox(pRow);
			}
		}
		return (editorComponent);
	}
}
