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
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of the shared fields table
 * 
 */
public class SharedFieldsTable extends JTable implements IMixedCellEditorDelegate
{
	private static final long serialVersionUID = 8100L;

	/**
	 * Static handle set by every constructor call, so getInstance returns the most recently built
	 * table, or null before any is built.
	 */
	static SharedFieldsTable sSharedFieldsTable = null;

	static final int SELECT_COLUMN = 0;

	static final int TYPE_COLUMN = 1;

	static final int ID_COLUMN = 2;

	static final int ACTIONS_COLUMN = 3;

	static final String DELETE_LABEL = Resources
			.get("SHARED_FIELDS_TABLE_DELETE_LABEL");

	static final Vector sColumnNameVector = new Vector();
	static
	{
		sColumnNameVector.add(Resources
				.get("SHARED_FIELDS_TABLE_COLUMN_SELECT"));
		sColumnNameVector
				.add(Resources.get("SHARED_FIELDS_TABLE_COLUMN_TYPE"));
		sColumnNameVector.add(Resources.get("SHARED_FIELDS_TABLE_COLUMN_ID"));
		sColumnNameVector.add(Resources
				.get("SHARED_FIELDS_TABLE_COLUMN_ACTIONS"));
	} // end static initializer

	public static SharedFieldsTable getInstance()
	{
		return sSharedFieldsTable;
	}

	private List mFieldsList;

	private SortedSet mFieldsSet;

	private SharedFieldsInspector mFieldsInspector;

	private JComboBox mFieldTypesComboBox;

	private boolean mInRefresh;

	public SharedFieldsTable()
	{
		super();
		setGridColor(Color.lightGray);
		sSharedFieldsTable = this;
		// createModel creates the model
		setModel(createModel());
		// setColumnSizes creates the headers and the cell
		// editors/renderers
		setColumnSizes();

		ToolTipTableHeader header = new ToolTipTableHeader(getColumnModel());
		header.setToolTipStrings(sColumnNameVector);
		setTableHeader(header);
	}

	/**
	 * Refresh the table to reflect the changes to the model
	 */
	public void refresh()
	{
		// Suppresses valueChanged while the model is swapped, so the selection events fired by
		// setModel do not push a half-built state into the inspector.
		mInRefresh = true;

		// Recreate the model
		setModel(createModel());
		// Force the recreation of the cell editors and the headers
		setColumnSizes();
		mInRefresh = false;
	}

	/**
	 * Set the tables fields inspector
	 */
	public void setFieldsInspector(SharedFieldsInspector pFieldsInspector)
	{
		mFieldsInspector = pFieldsInspector;
	}

	/**
	 * Return the preferred size of the viewport for the table
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		return super.getPreferredSize();
	}

	/**
	 * Whether a cell is editable or not.
	 */
	public boolean isCellEditable(int pRow, int pCol)
	{
		boolean editable = true;
		int lastRow = getRowCount() - 1;

		// The select column is never editable, and the delete button is disabled on the trailing
		// blank row, which has no field behind it.
		if ((pCol == SELECT_COLUMN) || (pCol == ACTIONS_COLUMN && pRow == lastRow))
		{
			editable = false;
		}
		else if (pCol == ID_COLUMN && pRow != lastRow)
		{
			SharedField field = (SharedField) mFieldsList.get(pRow);
			if (field != null && field.getFilePath() != null)
			{
				editable = false;
			}
		}
		return editable;
	}

	/**
	 * Not used; does nothing.
	 */
	public void addElement(Object pObj)
	{
		// dont make use of this method
	}

	/**
	 * Not used; does nothing.
	 */
	public void removeElement()
	{
		// dont make use of this method
	}

	/**
	 * Populates the table model
	 */
	public TableModel createModel()
	{
		Vector dataVector = new Vector(20); // Creates an empty Vector of initial
		// capacity 20....
		mFieldsSet = SharedField.getFieldsSet();

		if (mFieldsSet == null || mFieldsSet.size() <= 0)
		{
			mFieldsList = new ArrayList();
		}
		else
		{
			int row = 0;
			// Create field records.
			mFieldsList = new ArrayList(mFieldsSet);
			Iterator i = mFieldsSet.iterator();
			while (i.hasNext())
			{
				SharedField sharedField = (SharedField) i.next();
				Field field = sharedField.getField();

				Vector rowVector = new Vector(4);
				rowVector.add("");
				rowVector.add(field.getType());
				rowVector.add(sharedField.getId());
				rowVector.add(DELETE_LABEL);

				dataVector.add(rowVector);
				row++;
			}// end while loop
		} // end if/else mFieldsSet not empty

		// Add a blank line
		Vector rowVector = new Vector(4);
		rowVector.add("");
		rowVector.add("");
		rowVector.add("");
		rowVector.add("");
		dataVector.add(rowVector);

		return (new SharedFieldsTableModel(dataVector, sColumnNameVector));

	} // end createModel method

	/**
	 * Sets the table column sizes and headers
	 */
	private void setColumnSizes()
	{
		int headerRows = MultilineHeaderCellRenderer
				.getLineCountForHeaders(sColumnNameVector);
		MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(
				headerRows);
		ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
		ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();

		TableColumnModel columnModel = getColumnModel();
		TableColumn column = null;
		int columnCount = columnModel.getColumnCount();
		for (int i = 0; i < columnCount; i++)
		{
			column = columnModel.getColumn(i);

			// Column order here must match the order of names in sColumnNameVector and the
			// *_COLUMN constants.
			if (i == SELECT_COLUMN)
			{
				column.setMinWidth(40);
				column.setMaxWidth(40);
			}
			else if (i == TYPE_COLUMN)
			{
				column.setMinWidth(60);
				column.setMaxWidth(60);
				column.setCellEditor(new MixedCellEditor(this));
			}
			else if (i == ID_COLUMN)
			{
				column.setPreferredWidth(80);
			}
			else if (i == ACTIONS_COLUMN)
			{
				column.setMinWidth(45);
				column.setMaxWidth(45);
				column.setCellEditor(buttonCellEditor);
				column.setCellRenderer(buttonCellRenderer);
			}
			// Set the multi-row headers
			column.setHeaderRenderer(headerCellRenderer);
		} // end for loop i < columnCount
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
	 */
	public String getToolTipText(MouseEvent pMouseEvent)
	{
		String toolTipStr = null;
		Point mouseLocation = pMouseEvent.getPoint();

		int column = columnAtPoint(mouseLocation);
		int row = rowAtPoint(mouseLocation);

		if ((row >= 0) && (column >= 0))
		{
			String stringValue;
			Object cellValue = getValueAt(row, column);
			// Select cells only get a tooltip on real field rows, never on the trailing blank row.
			if ((column == SELECT_COLUMN))
			{
				if ((row < (getRowCount() - 1)))
				{
					stringValue = Resources
							.get("SHARED_FIELDS_TABLE_COLUMN_SELECT_TOOLTIP");
					toolTipStr = stringValue;
				}
			}
			else if ((cellValue != null)
					&& (!(row == ACTIONS_COLUMN))
					&& (cellValue instanceof String))
			{
				stringValue = (String) cellValue;
				if (stringValue.trim().length() > 0)
				{
					if (column == ID_COLUMN)
					{
						stringValue = Resources
								.get("SHARED_FIELDS_TABLE_COLUMN_ID_TOOLTIP");
					}
					else if (column == TYPE_COLUMN)
					{
						String type = (String) cellValue;
						if (type.equals("html"))
						{
							stringValue = Resources
									.get("SHARED_FIELDS_TABLE_COLUMN_TYPE_HTML_TOOLTIP");
						}
						else if (type.equals("checkbox"))
						{
							stringValue = Resources
									.get("SHARED_FIELDS_TABLE_COLUMN_TYPE_CHECKBOX_TOOLTIP");
						}
						else if (type.equals("radio"))
						{
							stringValue = Resources
									.get("SHARED_FIELDS_TABLE_COLUMN_TYPE_RADIO_TOOLTIP");
						}
						else if (type.equals("select"))
						{
							stringValue = Resources
									.get("SHARED_FIELDS_TABLE_COLUMN_TYPE_SELECT_TOOLTIP");
						}
						else if (type.equals("search"))
						{
							stringValue = Resources
									.get("SHARED_FIELDS_TABLE_COLUMN_TYPE_SEARCH_TOOLTIP");
						}
						else if (type.equals("text"))
						{
							stringValue = Resources
									.get("SHARED_FIELDS_TABLE_COLUMN_TYPE_TEXT_TOOLTIP");
						}// end if/else check type
					} // end if/else ID_COLUMN
					else if (column == ACTIONS_COLUMN)
					{
						if (stringValue.equals(DELETE_LABEL))
						{
							stringValue = Resources
									.get("SHARED_FIELDS_TABLE_COLUMN_ACTIONS_TOOLTIP");
						}
					} // end if/else ACTIONS_COLUMN
				}
				else
				{
					// Default text if nothing has been entered in a column
					if (column == TYPE_COLUMN)
					{
						stringValue = Resources
								.get("SHARED_FIELDS_TABLE_COLUMN_TYPE_TOOLTIP2");
					}
				}
				toolTipStr = stringValue;
			} // end if/else cell value !null && row != 3 &&
			// cellValue instanceof String
		} // end if row && column >= 0
		return GUIKit.getHtmlToolTip(toolTipStr);
	}// end method

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
	public void tableChanged(TableModelEvent pEvent)
	{
		// Let JTable process the event first; only single-cell updates with a known row and column
		// are acted on below.
		super.tableChanged(pEvent);

		if (pEvent.getType() != TableModelEvent.UPDATE)
		{
			return;
		}

		int column = pEvent.getColumn();
		int row = pEvent.getFirstRow();
		if ((row < 0) || (column < 0))
		{
			return;
		}

		// If we change something then refresh all fields.
		boolean refresh = false;
		Field newField = null;
		SharedField sharedField = null;
		String id = null;

		// The delete button writes DELETE_LABEL back into the cell, which arrives here as an
		// update on the actions column.
		if (column == ACTIONS_COLUMN)
		{
			String actionName = (String) this.getValueAt(row, column);
			if ((actionName != null) && actionName.equals(DELETE_LABEL))
			{
				if ((mFieldsList != null) && (row >= 0)
						&& (row < mFieldsList.size()))
				{
					sharedField = (SharedField) mFieldsList.get(row);
					if (sharedField != null)
					{
						// Check if the field we are deleting has any
						// references
						// and if not then delete it
						String title;
						String message;
						List references = getReferencesForField(sharedField);
						// A field still used by a shared-type field in any wizard step cannot be
						// deleted; the warning lists each use as "wizardId.stepId".
						if ((references != null) && (references.size() > 0))
						{
							title = Resources
									.get("OPTIONPANE_CAN_NOT_DELETE_SHARED_FIELD_TITLE");
							message = Resources
									.get("OPTIONPANE_CAN_NOT_DELETE_SHARED_FIELD_MESSAGE",
											new String[]
											{
												sharedField.getLabel(),
												references.toString()
											});
							JOptionPane.showMessageDialog(
									ProcessWizardEditor.getInstance(), message, title,
									JOptionPane.WARNING_MESSAGE);
						}
						else
						{
							// Delete the shared field
							if (sharedField.delete(ProcessWizardEditor.getInstance()))
							{
								// Remove the shared field and force a refresh
								mFieldsList.remove(row);
								mFieldsSet.remove(sharedField);
								refresh = true;
							}
							// The dirty flag is cleared whether or not delete succeeded.
							sharedField.setDirty(false);
							// Cleared so the reselect step at the end keeps the old row number
							// instead of searching for the removed field.
							sharedField = null;
						}// end if/else shared field has reference
					}// end if shared field != null
				}// end if row within fields list
			}// end if action name == delete
		}
		else if (row == mFieldsList.size())
		{
			String type = (String) this.getValueAt(row, TYPE_COLUMN);
			id = (String) this.getValueAt(row, ID_COLUMN);
			if (type != null && id != null)
			{
				id = id.trim();
				if (id.length() > 0)
				{
					if (isNameValid(id))
					{
						newField = new Field(id, type, false, "", null);
						sharedField = new SharedField(id, id, "", newField);
						mFieldsSet.add(sharedField);
						// The list is rebuilt from the sorted set, so the new field's row is found
						// by indexOf at the end, not assumed to be last.
						mFieldsList = new ArrayList(mFieldsSet);
						sharedField.setDirty(true);

						boolean showOptionsTable = false;
						// Only choice types get the options table; for other types it is cleared
						// with null.
						if (type.equals("radio") || type.equals("select")
								|| type.equals("checkbox"))
						{
							showOptionsTable = true;
						}

						FieldOptionsTable optionsTable = mFieldsInspector
								.getFieldOptionsTable();
						if (optionsTable != null)
						{
							optionsTable
									.setField(showOptionsTable ? newField : null);
						}

						SharedFieldsInspector.getInstance().setSharedField(
								sharedField);
						refresh = true;
					}
				}
			}
		}
		else if ((mFieldsList != null) && (row >= 0)
				&& (row < mFieldsList.size()))
		{
			sharedField = (SharedField) mFieldsList.get(row);
			Field field = sharedField.getField();
			String value = (String) this.getValueAt(row, column);
			if (column == TYPE_COLUMN)
			{
				// The type change is applied without validation, because the combo box only offers
				// fixed type names.
				field.setType(value);
				sharedField.setDirty(true);
				refresh = true;
			}
			else if (column == ID_COLUMN)
			{
				// An invalid id shows a warning from isNameValid and leaves the field unchanged,
				// but the cell keeps the typed text until the next refresh.
				if (isNameValid(value))
				{
					sharedField.setId(value);
					sharedField.setLabel(value);
					field.setId(value);
					refresh = true;
				}
			}
		}

		// Recreate the model if the table was modified
		if (refresh)
		{
			SharedFieldsInspector.getInstance().refresh();
		}

		// Reselect the same row or previous row if moved up
		int rowCount = mFieldsList.size();
		if (rowCount > 0)
		{
			if (sharedField != null)
			{
				row = mFieldsList.indexOf(sharedField);
			}
			// With a row equal to rowCount, the blank entry row stays selected.
			if (row > rowCount)
			{
				row = rowCount - 1;
			}
			if (row >= 0)
			{
				setRowSelectionInterval(row, row);
			}
		} // end if/else rowCount > 0
	}

	private List getReferencesForField(SharedField pSharedField)
	{
		List referenceList = null;
		// Scans every wizard's steps; a wizard that fails to load is reported and skipped, so the
		// scan covers the rest.
		Set wizardIdCardSet = ProcessWizard.getIdCardSet();
		if (wizardIdCardSet != null)
		{
			String sharedFieldId = pSharedField.getId();
			Iterator i = wizardIdCardSet.iterator();
			while (i.hasNext())
			{
				WizardIdCard idCard = (WizardIdCard) i.next();
				try
				{
					ProcessWizard wizard = ProcessWizard.getWizard(idCard
							.getWizardId());
					if (wizard != null)
					{
						List stepList = wizard.getStepList();
						if (stepList != null)
						{
							Iterator stepIterator = stepList.iterator();
							while (stepIterator.hasNext())
							{
								Step step = (Step) stepIterator.next();
								List fieldList = step.getFieldsList();
								if (fieldList != null)
								{
									Iterator fieldIterator = fieldList.iterator();
									while (fieldIterator.hasNext())
									{
										Field field = (Field) fieldIterator.next();
										if (field.isSharedType()
												&& field.getType().equals(
														sharedFieldId))
										{
											if (referenceList == null)
											{
												referenceList = new ArrayList();
											}
											referenceList.add(wizard.getId() + "."
													+ step.getId());
										}
									}// end while fieldIterator.hasNext()
								}// end if fieldList != null
							}// end while stepIterator
						}// end if stepList != null
					}// end if wizard != null
				}
				catch (Exception e)
				{
					Kit.handleProgramException(e);
				}// end try/catch
			}// end while i.hasNext()
		}// end if wizardIdCardSet
		// Returns null, not an empty list, when nothing refers to the field.
		return referenceList;
	}// end method

	/**
	 * Select the text field in this table and return success
	 */
	public boolean selectField(SharedField pSharedField)
	{
		boolean fieldSelected = false;
		if ((pSharedField != null) && (mFieldsList != null))
		{
			int row = mFieldsList.indexOf(pSharedField);
			if ((row >= 0))
			{
				setRowSelectionInterval(row, row);
				fieldSelected = true;
			}
		}
		if (!fieldSelected)
		{
			clearSelection();
		}
		return fieldSelected;
	} // end method

	/**
	 * Determines whether a name is valid as a field type name
	 */
	private boolean isNameValid(String pNewName)
	{
		// Only letters, digits, spaces and underscores are allowed. The first bad character shows
		// a warning and returns false; null or empty input returns false with no warning.
		boolean nameIsValid = false;
		if (pNewName != null)
		{
			int nameSize = pNewName.length();
			if (nameSize > 0)
			{
				char c;
				for (int i = 0; i < nameSize; i++)
				{
					c = pNewName.charAt(i);
					if (Character.isLetterOrDigit(c) || c == ' ' || c == '_')
					{
						// Skip
					}
					else
					{
						// Invalid character
						String message = Resources
								.get("OPTIONPANE_INVALID_FIELD_TYPE_NAME_MESSAGE");
						String title = Resources
								.get("OPTIONPANE_INVALID_FIELD_TYPE_NAME_TITLE");
						JOptionPane.showMessageDialog(
								ProcessWizardEditor.getInstance(), message, title,
								JOptionPane.WARNING_MESSAGE);
						return nameIsValid;
					}
				}

				nameIsValid = true;
				// return true IF there are no wierd characters in the name
			} // end if/else name size > 0
		}// end if/else pNewName != null

		return nameIsValid;
	} // end method

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent pEvent)
	{
		super.valueChanged(pEvent);

		if (mInRefresh)
		{
			return;
		}

		// Only the final selection event of a drag is handled.
		if (pEvent.getValueIsAdjusting())
		{
			return;
		}

		if (mFieldsInspector != null)
		{
			// Display data for the selected row in the shared fields inspector
			SharedField sharedField = null;
			String fieldDescription = "";
			Field selectedField = null;
			int selectedRow = this.getSelectedRow();
			if ((selectedRow >= 0) && (mFieldsList != null)
					&& (selectedRow < mFieldsList.size()))
			{
				sharedField = (SharedField) mFieldsList.get(selectedRow);
				selectedField = sharedField.getField();
				String fieldType = selectedField.getType();
				if (fieldType.equals("radio") || fieldType.equals("select")
						|| fieldType.equals("checkbox"))
				{
					FieldOptionsTable fieldOptionsTable = mFieldsInspector
							.getFieldOptionsTable();
					// For non-choice types the options table keeps its previous field here.
					fieldOptionsTable.setField(selectedField);
				}
				fieldDescription = selectedField.getDescription();
			} // end if/else selectedRow >=0 && < rows in table

			mFieldsInspector.setSelectedField(sharedField);
			mFieldsInspector.setFieldDescription(fieldDescription);

			// Reselects the row, clamped to the last row, after the inspector updates.
			if (selectedRow >= 0)
			{
				int rowCount = this.getRowCount();
				if (selectedRow >= rowCount)
				{
					selectedRow = rowCount - 1;
				}
				setRowSelectionInterval(selectedRow, selectedRow);
			}// end if selectedRow >= 0
		}// end if mFieldsInspector != null
	} // end method valueChanged

	/**
	 * Get the shared field types combo box
	 */
	private JComboBox getFieldTypesComboBox()
	{
		// One combo box is created lazily and shared by every type cell. "search" is not offered,
		// although it has a tooltip.
		if (mFieldTypesComboBox == null)
		{
			mFieldTypesComboBox = new JComboBox();
			mFieldTypesComboBox.addItem("checkbox");
			mFieldTypesComboBox.addItem("html");
			mFieldTypesComboBox.addItem("radio");
			mFieldTypesComboBox.addItem("select");
			mFieldTypesComboBox.addItem("text");
		}
		return mFieldTypesComboBox;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.workbench.gui.IMixedCellEditorDelegate#getComponentForCell(int, int)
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

	// Override the table model here so that we can do the check in
	// getColumnClass
	// to use the correct cell editor.
	class SharedFieldsTableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = 8100L;

		public SharedFieldsTableModel(Vector pDataVector, Vector pColumnVector)
		{
			super(pDataVector, pColumnVector);
		}

		/**
		 * Every column reports String, so the default string editor applies except where
		 * setColumnSizes sets its own editors.
		 */
		public Class getColumnClass(int pColumn)
		{
			return String.class;
		}
	} // end class SharedFieldsTableModel

} // end class SharedFieldsTable
