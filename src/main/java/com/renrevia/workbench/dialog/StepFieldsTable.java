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
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Displays the fields for the selected step as a Swing JTable.
 *
 * @see com.renrevia.workbench.gui.MultilineHeaderCellRenderer
 */

public class StepFieldsTable extends JTable implements IMixedCellEditorDelegate
{
	static StepFieldsTable sStepFieldsTable = null;
	static final int SELECT_COLUMN = 0;
	static final int TYPE_COLUMN = 1;
	static final int ID_COLUMN = 2;
	static final int ACTIONS_COLUMN = 3;
	static final String DELETE_LABEL = Resources.get("STEP_FIELDS_TABLE_DELETE_LABEL");
	static final Vector sColumnNameVector = new Vector();


	private Step mStep;
	private List mFieldsList;
	private StepInspector mStepInspector;
	private JComboBox mFieldTypesComboBox;

	static
	{
		sColumnNameVector.add(Resources.get("STEP_FIELDS_TABLE_COLUMN_SELECT"));
		sColumnNameVector.add(Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE"));
		sColumnNameVector.add(Resources.get("STEP_FIELDS_TABLE_COLUMN_ID"));
		sColumnNameVector.add(Resources.get("STEP_FIELDS_TABLE_COLUMN_ACTIONS"));
	}


	public static StepFieldsTable getInstance()
	{
		return sStepFieldsTable;
	}

	/**
	 * Constructor. Installs the tooltip header and the drag-and-drop
	 * transfer handler used for reordering fields.
	 */
	public StepFieldsTable()
	{
		setGridColor(Color.lightGray);

		// The most recently built table becomes the instance returned by getInstance.
		sStepFieldsTable = this;
		
		ToolTipTableHeader header = new ToolTipTableHeader(getColumnModel());
		header.setToolTipStrings(sColumnNameVector);
		setTableHeader(header);
		
		setDragEnabled(true);
		setTransferHandler(new FieldTransferHandler());
	}

	public void setStepInspector(StepInspector pStepInspector)
	{
		mStepInspector = pStepInspector;
	}


	/**
	 * Uses the table's preferred size as the preferred viewport size.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		return super.getPreferredSize();
	}


	/**
	 * Returns <tt>false</tt> for the Select column, the Action column
	 * of the last row and the ID column of html and search fields.
	 */
	public boolean isCellEditable(int pRow, int pCol)
	{
		// The last row is always the blank row for adding a field, so its Delete action has
		// nothing to act on.
		int lastRow = getRowCount() - 1;

		if (pCol == SELECT_COLUMN || (pCol == ACTIONS_COLUMN && pRow == lastRow))
		{
			return false;
		}
		else if (pCol == ID_COLUMN)
		{
			Object typeObj = getValueAt(pRow, TYPE_COLUMN);
			if (typeObj instanceof String)
			{
				String type = (String)typeObj;
				// Html and search fields carry no editable ID; their IDs are cleared or left as
				// entered in tableChanged.
				if (type.equals("html") || type.equals("search"))
				{
					return false;
				}
			}
		}

		return true;
	}


	public void addElement(Object pObj)
	{
	}


	public void removeElement()
	{
	}


	/**
	 * Initializes the data displayed by the table with the fields
	 * for the selected step.
	 *
	 * @param pStep the currently selected step.
	 */
	public void setStep(Step pStep)
	{
		mStep = pStep;

		setModel(createModel());
		setColumnSizes();
	}


	/**
	 * Gets all {@link com.renrevia.workbench.dialog.Field Field} objects for the
	 * {@link #setStep(com.renrevia.workbench.dialog.Step) current Step},
	 *
	 * @return the table model containing the data
	 *
	 * @see com.renrevia.workbench.dialog.Field
	 */
	public TableModel createModel()
	{
		Vector dataVector = new Vector(20);
		Vector rowVector;

		if (mStep != null)
		{
			// The model rows mirror this list by index, so row n edits, deletes or moves field n.
			mFieldsList = mStep.getFieldsList();

			if (mFieldsList != null && mFieldsList.size() > 0)
			{
				int row = 0;

				for (Iterator i = mFieldsList.iterator(); i.hasNext();)
				{
					Field field = (Field) i.next();

					rowVector = new Vector(4);
					rowVector.add("");
					rowVector.add(field.getType());
					rowVector.add(field.getId());
					rowVector.add(DELETE_LABEL);

					dataVector.add(rowVector);
					row++;
				}
			}

			// blank row for adding a new field
			rowVector = new Vector(4);
			rowVector.add("");
			rowVector.add("");
			rowVector.add("");
			rowVector.add("");

			dataVector.add(rowVector);
		}

		return new StepFieldsTableModel(dataVector, sColumnNameVector);
	}


	/**
	 * Sets the size, editor, and header renderers for each column.
	 * The header renderer is the
	 * {@link com.renrevia.workbench.gui.MultilineHeaderCellRenderer}.
	 */
	private void setColumnSizes()
	{
		int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNameVector);
		MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);
		ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
		ButtonCellRenderer buttonCellRenderer =  new ButtonCellRenderer();		
		
		TableColumnModel columnModel = getColumnModel();
		TableColumn column = null;
		int columnCount = columnModel.getColumnCount();

		for (int i = 0; i < columnCount; i++)
		{
			column = columnModel.getColumn(i);

			if (i == SELECT_COLUMN)
			{
				column.setMinWidth(40);
				column.setMaxWidth(40);
			}
			else if (i == TYPE_COLUMN)
			{
				column.setMinWidth(80);
				column.setPreferredWidth(140);
				column.setCellEditor(new MixedCellEditor(this));
			}
			else if (i == ID_COLUMN)
			{
				column.setPreferredWidth(200);
			}
			else if (i == ACTIONS_COLUMN)
			{
				column.setMinWidth(45);
				column.setMaxWidth(45);
				column.setCellEditor(buttonCellEditor);
				column.setCellRenderer(buttonCellRenderer);
			}

			column.setHeaderRenderer(headerCellRenderer);
		}		
	}


	/**
	 * Displays a detailed tooltip for selected rows, columns and cells.
	 */
	public String getToolTipText(MouseEvent pMouseEvent)
	{
		Point mouseLocation = pMouseEvent.getPoint();
		int column = columnAtPoint(mouseLocation);
		int row = rowAtPoint(mouseLocation);

		String stringValue = null;

		if (row >= 0 && column >= 0)
		{
			Object cellValue = getValueAt(row, column);

			if (column == SELECT_COLUMN)
			{
				if (row < getRowCount() - 1)	// skip blank row
					stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_SELECT_TOOLTIP");
			}
			else
			{
				// Row 3 is excluded from cell tooltips whatever its contents; blank cells get no
				// tooltip except in the Type column, which shows a hint for choosing a type.
				if (cellValue != null && row != 3 && cellValue instanceof String)
				{
					stringValue = (String)cellValue;

					if (stringValue.trim().length() > 0)
					{
						if (column == ID_COLUMN)
						{
							stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_ID_TOOLTIP");
						}
						else if (column == TYPE_COLUMN)
						{
							String type = (String)cellValue;

							if (type.equals("html"))
							{
								stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE_HTML_TOOLTIP");
							}
							else if (type.equals("checkbox"))
							{
								stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE_CHECKBOX_TOOLTIP");
							}
							else if (type.equals("radio"))
							{
								stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE_RADIO_TOOLTIP");
							}
							else if (type.equals("select"))
							{
								stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE_SELECT_TOOLTIP");
							}
							else if (type.equals("search"))
							{
								stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE_SEARCH_TOOLTIP");
							}
							else if (type.equals("text"))
							{
								stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE_TEXT_TOOLTIP");
							}
						}
						else if (column == ACTIONS_COLUMN)
						{
							if (stringValue.equals(DELETE_LABEL))
									stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_ACTIONS_TOOLTIP");
						}
					}
					else if (column == TYPE_COLUMN)
					{
						stringValue = Resources.get("STEP_FIELDS_TABLE_COLUMN_TYPE_TOOLTIP2");
					}
				}
			}
		}

		return GUIKit.getHtmlToolTip(stringValue);
	}


	/**
	 * Retrieves a new unique field ID based on the <code>pFieldType</code>
	 * passed as the parameter to this method.
	 *
	 * @param pFieldType The field type.
	 */
	private String getNewFieldId(String pFieldType)
	{
		String fieldID;
		int i = 0;

		do
		{
			// IDs count up from 1 until an unused one is found; with "text_1" and "text_2" taken
			// this returns "text_3".
			fieldID = pFieldType + '_' + ++i;
		} while (isFieldIdUsed(fieldID));

		return fieldID;
	}


	/**
	 * Indicates whether <code>pFieldID</code> is already used by a field of this step.
	 */
	private boolean isFieldIdUsed(String pFieldID)
	{
		boolean fieldIdIsUsed = false;

		if (mFieldsList != null)
		{
			Field field;

			for (Iterator i = mFieldsList.iterator(); i.hasNext();)
			{
				field = (Field) i.next();

				if (pFieldID.equals(field.getId()))
				{
					fieldIdIsUsed = true;
					break;
				}
			}
		}

		return fieldIdIsUsed;
	}


	/**
	 * Listens for modified cells in this table. Invoked when a cell has changed.
	 */
	public void tableChanged(TableModelEvent pEvent)
	{
		super.tableChanged(pEvent);

		int column = pEvent.getColumn();
		int row = pEvent.getFirstRow();

		if (row >= 0 && column >= 0)
		{
			if (column == ACTIONS_COLUMN)
			{
				String actionName = (String)getValueAt(row, column);

				if (actionName != null && actionName.equals(DELETE_LABEL))
				{
					// The row must map to a real field; the blank last row has no Field, so its
					// Actions cell is also not editable.
					if (mFieldsList != null && row >= 0 && row < mFieldsList.size())
					{
						Field fieldToDelete = (Field) mFieldsList.get(row);

						if (fieldToDelete != null)
						{
							// check for references to this field before deleting
							List fieldReferences = getReferencesForField(fieldToDelete);

							// Deletion is refused while any transition condition in the selected
							// wizard names this field as "stepId.fieldId"; the row stays in the
							// list and the method returns before the refresh, reselection and
							// dirty flag below.
							if (fieldReferences != null && fieldReferences.size() > 0)
							{
								// can't delete, display the references (a list of transitions references)
								String referenceString = fieldReferences.toString();
								int referenceLength = referenceString.length();

								JOptionPane.showMessageDialog(ProcessWizardEditor.getInstance(),
									Resources.get("OPTIONPANE_CAN_NOT_DELETE_FIELD_MESSAGE",
									new String[] { fieldToDelete.getId(), referenceString.substring(1, referenceLength - 1) }),
									Resources.get("OPTIONPANE_CAN_NOT_DELETE_FIELD_TITLE"),
								    JOptionPane.WARNING_MESSAGE);
								return;
							}
							else
							{
								mFieldsList.remove(row);
							}
						}
					}
				}
			}
			// create a new field
			else if (row == (mFieldsList == null ? 0 : mFieldsList.size()))
			{
				Object typeObj = getValueAt(row, TYPE_COLUMN);
				String id = (String)getValueAt(row, ID_COLUMN);

				if (typeObj != null)
				{
					SharedField sharedField = null;
					Field newField = null;
					String type;

					// if this is an external field, the value in this column is a SharedField object, NOT a String
					if (typeObj instanceof SharedField)
					{
						sharedField = (SharedField)typeObj;
						type = sharedField.getId();
						id = getNewFieldId(type);

						newField = new Field(id, type, true, "", null);
						type = sharedField.getField().getType();
					}
					else 
					{
						type = (String)typeObj;

						// Html and search fields keep whatever ID was typed, because
						// isCellEditable locks their ID column; every other type gets a generated
						// ID such as "text_1", replacing any typed one.
						if (!type.equals("html") && !type.equals("search"))
						{
							id = getNewFieldId(type);
						}

						newField = new Field(id, type, false, "", null);
					}

					// can only have one search field per step
					if (type.equals("search"))
					{
						// don't allow adding a search field if there are transitions from this step
						List transitionsList = mStep.getTransitionsList();

						if (transitionsList != null && transitionsList.size() > 0)
						{
							JOptionPane.showMessageDialog(
								ProcessWizardEditor.getInstance(),
								Resources.get("PROCESS_WIZARD_INVALID_SEARCH_FIELD_MSG"),
								Resources.get("PROCESS_WIZARD_INVALID_SEARCH_FIELD_TITLE"),
								JOptionPane.WARNING_MESSAGE);
							return;
						}

						// don't allow adding a search field if there is an existing search field for this step
						if (mFieldsList != null)
						{
							for (Iterator i = mFieldsList.iterator(); i.hasNext();)
							{
								Field existingField = (Field) i.next();
								String existingFieldType = existingField.getType();

								// For shared fields the stored type is a SharedField id, so it is
								// resolved to the referenced field's type; if the lookup fails the
								// raw id is compared instead.
								if (existingField.isSharedType())
								{
									try
									{
										sharedField = SharedField.getField(existingFieldType);

										if (sharedField != null)
										{
											existingFieldType = sharedField.getField().getType();
										}
									}
									catch (Exception ex)
									{
										Kit.handleProgramException(ex);
									}
								}

								if (existingFieldType.equals("search"))
								{
									JOptionPane.showMessageDialog(
										ProcessWizardEditor.getInstance(),
										Resources.get("PROCESS_WIZARD_SEARCH_FIELD_EXISTS_MSG"),
										Resources.get("PROCESS_WIZARD_SEARCH_FIELD_EXISTS_TITLE"),
										JOptionPane.WARNING_MESSAGE);
									return;
								}
							}
						}
					}

					// The step may have no fields list yet; the new list is attached to the step
					// so the added field is kept.
					if (mFieldsList == null)
					{
						mFieldsList = new ArrayList();
						mFieldsList.add(newField);
						mStep.setFieldsList(mFieldsList);
					}
					else
					{
						mFieldsList.add(newField);
					}

					boolean showOptionsTable = false;

					// only show the FieldOptionsTable for radio buttons, checkboxes, and select lists
					if (type.equals("radio") || type.equals("select") || type.equals("checkbox"))
					{
						showOptionsTable = true;
					}

					FieldOptionsTable optionsTable = mStepInspector.getFieldOptionsTable();

					if (optionsTable != null)
					{
						// The options and search-map tables get the referenced field for a shared
						// type, the new field otherwise, and null with the table hidden when the
						// type does not use them.
						optionsTable.setField(showOptionsTable ? sharedField != null ? sharedField.getField() : newField : null);
						optionsTable.setVisible(showOptionsTable);
						optionsTable.getTableHeader().setVisible(showOptionsTable);
					}

					boolean showSearchFieldMapTable = false;

					// only show the SearchFieldMapTable for search fields
					if (type.equals("search"))
					{
						showSearchFieldMapTable = true;
					}

					SearchFieldMapTable searchFieldMapTable = mStepInspector.getSearchFieldMapTable();

					if (searchFieldMapTable != null)
					{
						searchFieldMapTable.setField(showSearchFieldMapTable ? sharedField != null ? sharedField.getField() : newField : null);
						searchFieldMapTable.setVisible(showSearchFieldMapTable);
						searchFieldMapTable.getTableHeader().setVisible(showSearchFieldMapTable);
					}
				}
			}
			else if (mFieldsList != null && row >= 0 && row < mFieldsList.size())	// editing an existing field
			{
				Field field = (Field) mFieldsList.get(row);
				Object valueObj = getValueAt(row, column);
				String stepID = mStep.getId();
				String fieldID = field.getId();
				// References elsewhere in the wizard name a field as "stepId.fieldId"; oldID is
				// captured before any change so updateFieldIdReferences can rewrite them to newID.
				String oldID = stepID + "." + fieldID;
				String newID = null;

				if (column == TYPE_COLUMN)
				{
					String newType;

					// if this is an external field, the value in this column is a SharedField object, NOT a String
					if (valueObj instanceof SharedField)
					{
						SharedField sharedField = (SharedField)valueObj;
						newType = sharedField.getId();		// new type is the SharedField id
						field.setIsSharedType(true);
					}
					else
					{
						newType = (String)valueObj;
						field.setIsSharedType(false);
					}

					field.setType(newType);

					// Html and search fields have no ID, so the ID is cleared and references are
					// redirected to "stepId.deleted_field".
					if (newType.equals("html") || newType.equals("search"))
					{
						newID = stepID + ".deleted_field";
						field.setId("");
					}
					else
					{
						// generate new ID here when coming from HTML
						if (fieldID == null || fieldID.equals("") ||
							fieldID.startsWith("checkbox_") ||
						    fieldID.startsWith("radio_") ||
						    fieldID.startsWith("select_") ||
						    fieldID.startsWith("text_"))
						{
							fieldID = getNewFieldId(newType);
							field.setId(fieldID);
							newID = stepID + "." + fieldID;
						}
					}
				}
				else if (column == ID_COLUMN)	// edit ID
				{
					if (valueObj instanceof String)
					{
						String oldFieldID = fieldID;
						fieldID = (String)valueObj;

						// isNameValid shows its own warning and returns false for bad characters
						// or a duplicate, so the field keeps its old ID and newID stays null.
						if (!fieldID.equals(oldFieldID) && isNameValid(fieldID))
						{
							// Spaces pass validation but are stored as underscores, so "first
							// name" becomes "first_name".
							if (fieldID.indexOf(' ') >= 0)
								fieldID = fieldID.replaceAll(" ", "_");

							field.setId(fieldID);
							newID = stepID + "." + fieldID;
						}
					}
				}

				if (oldID != null && newID != null)
				{
					ProcessWizardEditor.getInstance().updateFieldIdReferences(oldID, newID);

					WizardGraphicEditor.getInstance().refresh();
				}
			}

			StepInspector.getInstance().refresh();

			// mFieldsList is dereferenced here without a null check; the selection is clamped to
			// the last field, so after deleting the last row of 3 the selection moves to row 1.
			int rowCount = mFieldsList.size();

			if (rowCount > 0)
			{
				if (row >= rowCount)
				{
					row = rowCount - 1;
				}

				setRowSelectionInterval(row, row);
			}
			else
			{
				clearSelection();
			}

			ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();

			if (wizardEditor != null)
			{
				ProcessWizard wizard = wizardEditor.getSelectedWizard();

				if (wizard != null)
				{
					wizard.setDirty(true);
				}
			}
		}
	}


	/**
	 * Indicates whether <code>pNewName</code> is a valid field name or not.
	 * If <code>pNewName</code> is valid, this method returns <tt>true</tt>.
	 * Otherwise, it displays an error message describing why the name is
	 * not valid and returns <tt>false</tt>.
	 *
	 * @param pNewName The potential field name.
	 */
	private boolean isNameValid(String pNewName)
	{
		boolean nameIsValid = false;

		if (pNewName != null)
		{
			int nameSize = pNewName.length();

			if (nameSize > 0)
			{
				for (int i=0; i < nameSize; i++)
				{
					char c = pNewName.charAt(i);

					if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_')
					{
						JOptionPane.showMessageDialog(
							ProcessWizardEditor.getInstance(),
							Resources.get("OPTIONPANE_INVALID_FIELD_NAME_MESSAGE"),
							Resources.get("OPTIONPANE_INVALID_FIELD_NAME_TITLE"),
							JOptionPane.WARNING_MESSAGE);

						return nameIsValid;
					}
				}

				// the name is valid, now make sure there isn't already a field with this name
				if (mFieldsList != null)
				{
					for (Iterator i = mFieldsList.iterator(); i.hasNext();)
					{
						Field existingField = (Field) i.next();

						if (pNewName.equals(existingField.getId()))
						{
							JOptionPane.showMessageDialog(
								ProcessWizardEditor.getInstance(),
								Resources.get("PROCESS_WIZARD_DUPLICATE_FIELD_NAME_MESSAGE", new String[] { pNewName }),
								Resources.get("PROCESS_WIZARD_DUPLICATE_FIELD_NAME_TITLE"),
								JOptionPane.WARNING_MESSAGE);
							return nameIsValid;
						}
					}
				}

				nameIsValid = true;
			}
		}

		return nameIsValid;
	}


	/**
	 * Checks for references to this field before deleting.
	 */
	private List getReferencesForField(Field pField)
	{
		List referenceList = null;

		ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();

		if (wizardEditor != null)
		{
			ProcessWizard wizard = wizardEditor.getSelectedWizard();

			if (wizard != null)
			{
				String fieldId = pField.getId();
				String fieldName = mStep.getId() + "." + fieldId;
				List stepList = wizard.getStepList();

				if (stepList != null)
				{
					// loop over all steps
					for (Iterator i = stepList.iterator(); i.hasNext();)
					{
						Step step = (Step)i.next();
						String stepId = step.getId();
						List transitionsList = step.getTransitionsList();

						if (transitionsList != null)
						{
							// loop over all transitions
							for (Iterator ii = transitionsList.iterator(); ii.hasNext();)
							{
								Transition transition = (Transition)ii.next();
								List conditionsList = transition.getConditionsList();

								if (conditionsList != null)
								{
									// loop over all conditions
									for (Iterator iii = conditionsList.iterator(); iii.hasNext();)
									{
										Condition condition = (Condition)iii.next();

										if (condition.getFieldName().equals(fieldName))
										{
											if (referenceList == null)
												referenceList = new ArrayList();

											referenceList.add(Resources.get("STEP_FIELDS_TABLE_REFERENCE_LIST",
												new String[] { stepId, transition.getStepId() }));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return referenceList;
	}


	/**
	 * Loads the description for the selected field and opens the FieldOptionsTable
	 * if the field is of type <tt>radio</tt>, <tt>select</tt> or <tt>checkbox</tt>
	 * or the SearchFieldMapTable if the field is of type <tt>search</tt>.
	 */
	public void valueChanged(ListSelectionEvent pEvent)
	{
		super.valueChanged(pEvent);

		if(pEvent.getValueIsAdjusting() == false)
		{
			if (mStepInspector != null)
			{
				String fieldDescription = "";
				Field selectedField = null;

				int selectedRow = getSelectedRow();
				boolean editableField = true;

				if (mFieldsList != null && selectedRow >= 0 && selectedRow < mFieldsList.size())
				{
					selectedField = (Field)mFieldsList.get(selectedRow);					
					String fieldType = selectedField.getType();
					Field localField = selectedField;

					// if this is a shared field, get the actual field object to get the real field type and description
					if (selectedField.isSharedType())
					{
						try
						{
							SharedField sharedField = SharedField.getField(fieldType);

							if (sharedField != null)
							{
								localField = sharedField.getField();
								fieldType = localField.getType();
							}
						}
						catch (Exception ex)
						{
							Kit.handleProgramException(ex);
						}

						editableField = false;
					}

					// Only the relevant detail table is updated; the other keeps its previous
					// field.
					if (fieldType.equals("search"))
					{
						SearchFieldMapTable searchFieldMapTable = mStepInspector.getSearchFieldMapTable();
						searchFieldMapTable.setField(localField);
					}
					else if (fieldType.equals("radio") || fieldType.equals("select") || fieldType.equals("checkbox"))
					{
						FieldOptionsTable fieldOptionsTable = mStepInspector.getFieldOptionsTable();
						fieldOptionsTable.setIsEditable(!selectedField.isSharedType());
						fieldOptionsTable.setField(localField);
					}

					fieldDescription = localField.getDescription();
				}

				mStepInspector.setSelectedField(selectedField);
				mStepInspector.setFieldDescription(fieldDescription, editableField);
			}
		}
	}


	/**
	 * Combo box for selecting the editor type for the <code>TYPE_COLUMN</code> column.
	 */
	private JComboBox getFieldTypesComboBox()
	{
		// The combo box is built once and cached; resetFieldTypes clears it so the next edit
		// rebuilds it with the current shared fields, which follow the built-in types.
		if (mFieldTypesComboBox == null)
		{
			mFieldTypesComboBox = new JComboBox();

			// in alpha order
			mFieldTypesComboBox.addItem("checkbox");
			mFieldTypesComboBox.addItem("html");
			mFieldTypesComboBox.addItem("radio");
			mFieldTypesComboBox.addItem("search");
			mFieldTypesComboBox.addItem("select");
			mFieldTypesComboBox.addItem("text");

			SortedSet sharedFieldsSet = SharedField.getFieldsSet();

			if (sharedFieldsSet != null)
			{
				Iterator i = sharedFieldsSet.iterator();

				while (i.hasNext())
				{
					SharedField sharedField = (SharedField)i.next();
					mFieldTypesComboBox.addItem(sharedField);
				}
			}
		}

		return mFieldTypesComboBox;
	}


	/**
	 * Call after the shared fields set changes so the type editor lists the new set.
	 */
	public void resetFieldTypes()
	{
		mFieldTypesComboBox = null;
	}


	private boolean moveRow(int pFromRow, int pToRow)
	{
		boolean rowMoved = false;

		// Both rows must be real fields; the blank last row cannot be a source or target.
		if (pFromRow >= 0 && pToRow >= 0 && pFromRow != pToRow && mFieldsList != null)
		{
			int fieldCount = mFieldsList.size();

			if (pFromRow < fieldCount && pToRow < fieldCount)
			{
				// remove shifts later indexes down before add, so moving row 0 to row 2 in [a,b,c]
				// gives [b,c,a].
				mFieldsList.add(pToRow, mFieldsList.remove(pFromRow));
				refresh(pToRow);
				rowMoved = true;
			}
		}

		return rowMoved;
	}


	private void refresh(int pSelectRow)
	{
		StepInspector.getInstance().refresh();
		setRowSelectionInterval(pSelectRow, pSelectRow);
		scrollRectToVisible(getCellRect(pSelectRow, 0, true));
	}


	///////////////////////////////////////////////////////////
	//	INTERFACE METHOD(S)
	///////////////////////////////////////////////////////////
	/**
	 * Returns an appropriate cell editor based on the value in the
	 * <code>pColumn</code> parameter.
	 */
	public Component getComponentForCell(int pRow, int pColumn)
	{
		Component editorComponent = null;

		if (pColumn == TYPE_COLUMN)
		{
			editorComponent = getFieldTypesComboBox();
		}

		return editorComponent;
	}


	////////////////////////////////////////////////////////////
	// INNER CLASS StepFieldsTableModel
	////////////////////////////////////////////////////////////
	/**
	 * TableModel containing the current fields data for the selected step.
	 */
	class StepFieldsTableModel extends DefaultTableModel
	{
		/**
		 * Constructor.
		 */
		public StepFieldsTableModel(Vector pDataVector, Vector pColumnVector)
		{
			super(pDataVector, pColumnVector);
		}

		/**
		 * Returns the class of the data stored in the specified column.
		 */
		public Class getColumnClass(int pColumn)
		{
			// Every column is reported as String, including Type cells that may hold a
			// SharedField.
			return String.class;
		}
	}


	////////////////////////////////////////////////////////////
	// INNER CLASS FieldTransferHandler
	////////////////////////////////////////////////////////////
	class FieldTransferHandler extends TransferHandler
	{
		int mFromRow = -1;

		public boolean canImport(JComponent pComponent, DataFlavor[] pTransferFlavors)
		{
			// A drop is accepted when any of its flavors equals Field.FIELD_FLAVOR, so only drags
			// of fields are imported.
			if (pTransferFlavors != null)
			{
				for (int i = 0; i < pTransferFlavors.length; i++)
				{
					if (Field.FIELD_FLAVOR.equals(pTransferFlavors[i]))
						return true;
				}
			}
			return false;
		}


		protected Transferable createTransferable(JComponent pComponent)
		{
			Field field = null;
			int selectedRow = getSelectedRow();

			if (mFieldsList != null && selectedRow >= 0 && selectedRow < mFieldsList.size())
			{
				field = (Field)mFieldsList.get(selectedRow);
				// The source row is remembered here because importData only learns the target from
				// the current selection.
				mFromRow = selectedRow;
			}

			return field;
		}


		public int getSourceActions(JComponent pComponent)
		{
			return MOVE;
		}


		public boolean importData(JComponent pComponent, Transferable pTransferable)
		{
			// The drop target is whatever row is selected when the drop happens.
			return moveRow(mFromRow, getSelectedRow());
		}
	}
}
