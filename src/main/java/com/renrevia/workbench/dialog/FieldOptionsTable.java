package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.util.StringKit;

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
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The <code>FieldOptionsTable</code> is a specialized <code>JTable</code>
 * class that contains field option names, display values, and default settings
 * (the Boolean column). The table also displays an Action column for the
 * deletion of a field option (except for the Add Row). This table can be
 * used for adding and editing field options (for step fields or shared fields)
 * or simply displaying field options (for reference fields or shared fields when
 * the process wizard is read-only). The editable flag is set with
 * <code>setIsEditable</code>.
 */
public class FieldOptionsTable extends JTable {

	/**
	 * Column indexes into the model rows built by createModel; the read-only model has only the
	 * first three, so ACTIONS_COLUMN exists only when the table is editable.
	 */
	static final int NAME_COLUMN = 0;
	static final int VALUE_COLUMN = 1;
    static final int DEFAULT_COLUMN = 2;
    static final int ACTIONS_COLUMN = 3;

    static final String DELETE_LABEL = Resources.get("FIELD_OPTIONS_TABLE_DELETE_LABEL");
    
    /**
     * Header names for the read-only table, three columns; they must stay in the same order as
     * NAME, VALUE and DEFAULT.
     */
    static final Vector sColumnNameVector = new Vector();
    static final Vector sEditableColumnNameVector;

    static {
		sColumnNameVector.add(Resources.get("FIELD_OPTIONS_TABLE_COLUMN_FIELD_NAME"));
		sColumnNameVector.add(Resources.get("FIELD_OPTIONS_TABLE_COLUMN_DISPLAY_VALUE"));
		sColumnNameVector.add(Resources.get("FIELD_OPTIONS_TABLE_COLUMN_DEFAULT"));

		// Header names for the editable table, four columns; the header tool tips always use this
		// vector, even when the read-only names are shown.
		sEditableColumnNameVector = new Vector();
		sEditableColumnNameVector.add(Resources.get("OPTIONS_TABLE_COLUMN_NAME"));
		sEditableColumnNameVector.add(Resources.get("OPTIONS_TABLE_COLUMN_VALUE"));
		sEditableColumnNameVector.add(Resources.get("OPTIONS_TABLE_COLUMN_DEFAULT"));
		sEditableColumnNameVector.add(Resources.get("OPTIONS_TABLE_COLUMN_ACTIONS"));
    }

    private Field mField;
    private Object mParent; // either a StepInspector or SharedFieldsInspector
    private boolean mIsEditable;

	/**
	 * The table starts editable; call setIsEditable before setField, because the model's column
	 * count and placeholder row are fixed when setField builds it.
	 */
	public FieldOptionsTable(Object pParent) {
        super();
        mParent = pParent;
        mIsEditable = true;
     
        setGridColor(Color.lightGray);
        
        // set the cell renderer for this table
		setDefaultRenderer(String.class, new FieldOptionsTableCellRenderer());

        // The header is set in the constructor, but setModel in setField rebuilds the columns, so
        // the header renderer is set again per column in setColumnSizes.
        ToolTipTableHeader header = new ToolTipTableHeader(getColumnModel());
        header.setToolTipStrings(sEditableColumnNameVector);
        setTableHeader(header);
        
        // set drag-and-drop
		setDragEnabled(true);
		setTransferHandler(new FieldOptionTransferHandler());
    }

    @Override
	public Dimension getPreferredScrollableViewportSize() {
        // Sizing the viewport to the full preferred size means the surrounding scroll pane shows
        // every row and never scrolls inside itself.
        return super.getPreferredSize();
    }

    /**
     * This method indicates whether the field option table is editable or not.
     * 
     * @param pIsEditable
     *            true if the field options, false otherwise
     */
    public void setIsEditable(boolean pIsEditable) {
        mIsEditable = pIsEditable;
    }

    /**
     * Returns true if a field's attributes can be modified by the user.
     * A Field's "Actions" column is not editable.
     * 
     * @param pRow
     *            the row index of the cell being queried
     * @param pCol
     *            the column index of the cell being queried
     * @return boolean true if the cell is editable
     */
    @Override
	public boolean isCellEditable(int pRow, int pCol) {
        // Every cell is editable except the Actions cell of the last row, which in the editable
        // model is the blank placeholder row with no delete button. When the table is read-only,
        // no cell is editable.
        int lastRow = getRowCount() - 1;
        return mIsEditable && (pCol != ACTIONS_COLUMN || pRow != lastRow);
    }

    // do nothing
    public void addElement(Object pObj) {
    }

    // do nothing
    public void removeElement() {
    }

    /**
     * This method sets the current field for the FieldOptionsTable.
     * 
     * @param pField a Field value
     */
    public void setField(Field pField) {
        // Changing the field rebuilds the whole model, which drops any edit in progress and resets
        // the column renderers and widths.
        mField = pField;
        setModel(createModel());
        setColumnSizes();        
    }

    /**
     * Creates a table model for use by this table.
     * 
     * @return TableModel the model
     */
    public TableModel createModel() {
        // The row counter and size are kept but not read by anything that follows.
        int row = 0;
        Vector dataVector = new Vector(20);

        // A null field gives an empty model with no placeholder row, even when the table is
        // editable.
        if (mField != null) {
            List optionsList = mField.getOptionsList();
            if (optionsList != null && optionsList.size() > 0) {
                int size = optionsList.size();

                FieldOption fieldOption = null;
                Iterator i = optionsList.iterator();
                while (i.hasNext()) {
                    fieldOption = (FieldOption) i.next();
                    // Row layout matches the column constants: name, display value, default flag,
                    // and then the delete label only when editable.
                    Vector rowVector = new Vector(mIsEditable ? 6 : 3);
                    rowVector.add(fieldOption.getValue());
                    rowVector.add(fieldOption.getDisplay());
                    rowVector.add(Boolean.valueOf(fieldOption.isDefault()));

                    if (mIsEditable) {
                        rowVector.add(DELETE_LABEL);
                    }

                    dataVector.add(rowVector);
                    row++;
                }
            }

            // When editable, the model always ends with one blank "new" row, so the model has one
            // more row than the options list. tableChanged relies on this: the last row is treated
            // as the entry row.
            if (mIsEditable) {
                // add in the placeholder row
                Vector rowVector = new Vector(6);
                rowVector.add("");
                rowVector.add("");
                rowVector.add(Boolean.FALSE);
                rowVector.add("");
                dataVector.add(rowVector);
            }
        }

        // The column vector must match the row width, 4 columns for editable and 3 for read-only,
        // or DefaultTableModel pads or truncates the rows.
        Vector columnNameVector = mIsEditable ? sEditableColumnNameVector
            : sColumnNameVector;

        return new FieldOptionsTableModel(dataVector, columnNameVector);
    }

    /**
     * This method configures the table's cell renderers, the table header
     * renderers, and the column widths.
     */
	private void setColumnSizes() {
        // create the cell renderers
        int lineCount = MultilineHeaderCellRenderer
            .getLineCountForHeaders(sColumnNameVector);

        // The line count is taken from the read-only names even when the editable names are shown,
        // so all headers get the same height.
        MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(
            lineCount);
        ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
        ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();
        
        TableColumnModel columnModel = getColumnModel();
        TableColumn column = null;
        int columnCount = columnModel.getColumnCount();
        // Columns are handled by model index, so when the model is read-only the Actions branch is
        // never reached.
        for (int i = 0; i < columnCount; ++i) {
           	column = columnModel.getColumn(i);

           	if (i == NAME_COLUMN) {
                column.setPreferredWidth(170);
           	} else if (i == VALUE_COLUMN) {
                column.setPreferredWidth(170);
           	} else if (i == DEFAULT_COLUMN) {
                // The Default and Actions columns are fixed at 45 pixels; only the Name and Value
                // columns take extra width.
                column.setMinWidth(45);
                column.setMaxWidth(45);
                column.setCellRenderer(new BooleanRenderer());
           	} else if (i == ACTIONS_COLUMN) {
                column.setMinWidth(45);
                column.setMaxWidth(45);
                column.setCellEditor(buttonCellEditor);
                column.setCellRenderer(buttonCellRenderer);
           	}

            column.setHeaderRenderer(headerCellRenderer);
        }
    }

    /**
     * Returns the current tool tip text for this table.
     * 
     * @return String the tool tip text
     */
    @Override
	public String getToolTipText(MouseEvent pMouseEvent) {
		// With the pointer below the last row, rowAtPoint returns -1 and getValueAt then throws.
		Point p = pMouseEvent.getPoint();
		int column = columnAtPoint(p);
		int row = rowAtPoint(p);
		Object obj = getValueAt(row, column);
		String tip = null;
		
		if (obj != null) {
			// we show the column tool tip for string objects
			if (obj instanceof String) {
				// Tips depend on the row: real rows explain editing, while the last row, which is
				// the placeholder when editable, explains how to add an option.
				if (row < (getRowCount() - 1)) {
					tip = (String) obj;
					if (column == ACTIONS_COLUMN && mIsEditable) {
						tip = Resources.get("OPTIONS_TABLE_COLUMN_ACTIONS_TOOLTIP1");
						
					} else if (column == NAME_COLUMN) {
						tip = Resources.get("OPTIONS_TABLE_COLUMN_NAME_TOOLTIP1");

					} else if (column == VALUE_COLUMN) {
						tip = Resources.get("OPTIONS_TABLE_COLUMN_VALUE_TOOLTIP1");
					}
				} else {
					// this is the "new" row
					if (column == NAME_COLUMN) {
						tip = Resources.get("OPTIONS_TABLE_COLUMN_NAME_TOOLTIP2");

					} else if (column == VALUE_COLUMN) {
						tip = Resources.get("OPTIONS_TABLE_COLUMN_VALUE_TOOLTIP2");
					}
				}
			} else if (obj instanceof Boolean && (column == DEFAULT_COLUMN)) {
				tip = Resources.get("OPTIONS_TABLE_COLUMN_DEFAULT_TOOLTIP");
			}
		}
		
		// convert the tip string to HTML
        tip = GUIKit.getHtmlToolTip(tip);

        return tip;
    }
    
    /**
     * Returns a list of all the step references to a given field option.
     * 
     * @param pFieldID the field ID for the option
     * @param pOptionValue the option name
     * @return List a List of strings - in the following format: 
     * "contact_us.customize" - wizard_id.step
     */
    private List getReferencesToOption(String pFieldID, String pOptionValue) {
    	// The result holds strings of the form wizardId.stepId. Each step is listed at most once
    	// per wizard.
    	List refList = new ArrayList();
        
        if (mParent instanceof StepInspector) {
        	// for a step field, check only within this wizard
			ProcessWizard wizard = ((StepInspector) mParent).getWizard();
			addReferencesToOption(refList, wizard, pFieldID, pOptionValue);
			
        } else if (mParent instanceof SharedFieldsInspector) {
        	// for a shared field, check all loaded wizards
            Set wizardIdCardSet = ProcessWizard.getIdCardSet();
            Iterator i = wizardIdCardSet.iterator();
            while (i.hasNext()) {
                WizardIdCard idCard = (WizardIdCard) i.next();
                try {
					ProcessWizard wizard = ProcessWizard.getWizard(idCard.getWizardId());
					addReferencesToOption(refList, wizard, pFieldID, pOptionValue);
                } catch (Exception ex) {
                	Kit.handleProgramException(ex);
                }
            }
        }

        return refList;
    }
    
    /**
     * This method appends all steps in a given wizard that reference
     * a given field value to a reference list.
     * For example, given a value of "Installation" for the "project"
     * field, this method looks for all steps where the 
     * step.project condition references this vlaue.
     * 
     * @param pRefList the reference list
     * @param pWizard the wizard
     * @param pFieldID the field ID for the option
     * @param pOptionValue the option name
     * @return List the reference list
     */
    private List addReferencesToOption(List pRefList, ProcessWizard pWizard, String pFieldID, String pOptionValue) {
        // Any null argument returns the list unchanged and adds nothing.
        if (pRefList == null || pWizard == null || pFieldID == null || pOptionValue == null)
            return pRefList;
        
        List stepList = pWizard.getStepList();
        if (stepList != null) {
        	Step step;
        	String stepID, fieldID, fieldName, fieldValue;
        	List transitionsList, conditionsList;
        	Condition condition;
        	
			Iterator i = stepList.iterator();
			while (i.hasNext()) {
				step = (Step) i.next();
				// stepAdded stops both inner loops after the first match, so a step with several
				// matching conditions is added only once.
				boolean stepAdded = false;
				
				transitionsList = step.getTransitionsList();
				if(transitionsList!= null){
					Iterator ii =transitionsList.iterator();
					Transition trans= null;
					while (ii.hasNext() && !stepAdded) {
						
						trans= (Transition) ii.next();
						conditionsList = trans.getConditionsList();
						if(conditionsList != null){
							 Iterator iii =conditionsList.iterator();
						         while (iii.hasNext() && !stepAdded) {
						         	condition = (Condition) iii.next();
									fieldName = condition.getFieldName();
									fieldValue = condition.getValue();
									
									// Only conditions whose value equals the option exactly
									// (case-sensitive) are checked. The condition's field name
									// must have the form stepId.fieldId with text on both sides of
									// the first dot; for example "contact.project" gives step
									// "contact" and field "project".
									if (fieldName != null && fieldValue != null && pOptionValue.equals(fieldValue)) {
										int dotIndex = fieldName.indexOf('.');
										
										if (dotIndex > 0 && dotIndex < (fieldName.length() - 1)) {
											stepID = fieldName.substring(0, dotIndex);
											fieldID = fieldName.substring(dotIndex + 1);
											// This reassigns the loop variable step to the step
											// named in the condition, which may differ from the
											// step that owns the transition.
											step = pWizard.getStep(stepID);
											
											if (step != null) {
												Field field = step.getField(fieldID);
												if (field != null) {
							                        // A field of shared type is compared by the id of
							                        // the underlying shared field, so a shared field's
							                        // options match references made through any step
							                        // field of that type. If the lookup fails, the step
							                        // field's own id is kept.
							                        if (field.isSharedType()) {
							                            try {
															SharedField sharedField = SharedField.getField(field.getType());
															if (sharedField != null) {
																field = sharedField.getField();
																if (field != null) {
																	fieldID = field.getId();
																}
															}
							                            } catch (Exception ex) {
							                            	// do nothing
							                            }
							                        }
													
													if (pFieldID.equals(fieldID)) {
														// The reference is recorded as the id of the step
														// named in the condition, not the step whose
														// transition holds the condition.
														pRefList.add(pWizard.getId() + "." + stepID);
														stepAdded = true;
					                            }
							                }
						                }
					                }
								}
							}
						}
					}
				}
			}
        }
        return pRefList;
    }

    /**
     * This method is invoked when the user has deleted a field option,
     * entered a field option in the "new" row, or has modified a
     * field option's name, value, or default setting. 
     * 
     * @param pEvent the TableModelEvent
     */
    @Override
    public void tableChanged(TableModelEvent pEvent) {
        // The superclass must run first so the view picks up the model change before the new
        // values are read back from the table.
        super.tableChanged(pEvent);

        int row = pEvent.getFirstRow();
        int column = pEvent.getColumn();

        // Structural events carry a negative row or column, as on a full model rebuild, and are
        // ignored here; this stops setField's own setModel from re-entering this logic.
        if (row >= 0 && column >= 0) {
            if (mField != null) {
                boolean refresh = false;
                boolean newOption = false;
                List optionsList = mField.getOptionsList();

                // The Actions column changes when the delete button cell is edited. Deleting is
                // refused while any wizard step condition still refers to the option's value; the
                // user is shown where it is used.
                if (column == ACTIONS_COLUMN) {
                    String actionName = (String) getValueAt(row, column);
                    if (actionName != null && actionName.equals(DELETE_LABEL)) {
                        // row < size excludes the placeholder row, which has no option behind it.
                        if (optionsList != null && row < optionsList.size()) {
                            FieldOption option = (FieldOption) optionsList.get(row);
                            List optionReferences = getReferencesToOption(mField.getId(), option.getValue());

                            if (optionReferences != null && optionReferences.size() > 0) {
                                JOptionPane.showMessageDialog(
                                    ProcessWizardEditor.getInstance(),
                                    Resources.get("FIELD_OPTION_OPTIONPANE_MESSAGE", 
                                        new String[] { option.getValue(), optionReferences.toString() }),
                                    Resources.get("FIELD_OPTION_OPTIONPANE_TITLE"),
                                    JOptionPane.WARNING_MESSAGE);

                            } else {
                                optionsList.remove(row);
                                refresh = true;
                            }
                        }
                    }
                    
                } else if (row == getRowCount() - 1) {                    
                    // this is the "new" row
                    // we always add the left-most cell first, so make sure 
                    // both it and the field name are valid before adding
                    String name = (String) getValueAt(row, 0); // Name
                    String value = (String) getValueAt(row, 1); // Value
                    Boolean isDefault = (Boolean) getValueAt(row, 2); // Default

                    if (name != null) {
                        name = name.trim();
                       
                        if (name.length() > 0 && isNameValid(name)) {
                            newOption = true;
                            
                            if (value != null) {
                                value = value.trim();
                                
                                if (value.length() > 0 && isDefault != null) {
                                    FieldOption fieldOption = new FieldOption(name, value, isDefault.booleanValue());
                                    
                                    // now we can add the field option
                                    if (optionsList == null) {
                                        optionsList = new ArrayList();
                                        optionsList.add(fieldOption);
                                        mField.setOptionsList(optionsList);
                                    } else {
                                        optionsList.add(fieldOption);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                    
                } else if (optionsList != null) {
                    // Edits to existing rows write straight into the FieldOption; the table row
                    // index equals the list index.
                    FieldOption fieldOption = (FieldOption) optionsList.get(row);
                    Object cellValue = getValueAt(row, column);

                    if (column == NAME_COLUMN) {
                        String oldValueName = fieldOption.getValue();
                        String newValueName = (String) cellValue;
                        if (isNameValid(newValueName)) {
                            // Renaming a value that conditions refer to asks for confirmation. The
                            // conditions themselves are not rewritten, and if the user declines,
                            // the model cell keeps the typed name until the next refresh.
                            if (!oldValueName.equals(newValueName)) {
                                boolean changeOK = true;
                                
                                List optionReferences = getReferencesToOption(mField.getId(), oldValueName);
                                if (optionReferences != null && optionReferences.size() > 0) {
                                    /*
                                     * Display a confirmation dialog.
                                     */
                                    int selectedOption = JOptionPane.showConfirmDialog(
                                        ProcessWizardEditor.getInstance(),
                                        Resources.get("SELECT_OPTION_OPTIONPANE_CONFIRM",
                                            new String[] {oldValueName, newValueName, optionReferences.toString()}),
                                        Resources.get("SELECT_OPTION_OPTIONPANE_TITLE"),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                                    changeOK = (selectedOption == JOptionPane.YES_OPTION);
                                }
                                
                                if (changeOK) {
                                    fieldOption.setValue(newValueName);
                                }
                            }
                        }

                    } else if (column == VALUE_COLUMN) {
                        fieldOption.setDisplay((String) cellValue);

                    } else if (column == DEFAULT_COLUMN) {
                        boolean isDefault = ((Boolean) cellValue).booleanValue();
                    	
						// For radio and select fields only one option may be the default, so every
						// other default is cleared first. Other field types allow several
						// defaults.
						if (isDefault && optionsList != null) {
                            String type = mField.getType();
                            if (type.equals("radio") 
                            	|| type.equals("select")) {
                                Iterator i = optionsList.iterator();
                                while (i.hasNext()) {
                                    FieldOption option = (FieldOption) i.next();
                                    option.setDefault(false);
                                };
                            }
                       }
                       fieldOption.setDefault(isDefault);
                     }

                    refresh = true;
                }
                
                if (refresh) {
                    // After adding a new option, the row to select moves down by one, to the
                    // placeholder row.
                    refresh(newOption ? row + 1 : row);
                }
                
                /* 
                 * Now we can select and edit the next cell. In the case of 
                 * the new row, we always select the left-most cell first.
                 *  (i.e., in the first column - the field name)
                 */
                int nextRow = -1;
                int nextCol = -1;
                // Start typing in the value cell after a valid name that is not yet committed.
                // After a value edit, move to the name of the next row, which for a new option is
                // the fresh placeholder.
                if (newOption && !refresh) {
                    nextRow = row;
                    nextCol = NAME_COLUMN + 1;
                    
                } else if (column == NAME_COLUMN + 1) {
                    nextRow = row + 1;
                    nextCol = NAME_COLUMN;
                }
            
                if (nextRow >= 0) {
                    final int cellRow = nextRow;
					final int cellCol = nextCol;
					// SwingUtilities.invokeLater is used so that removal/addition from the list
		            // will complete before we make the next selection
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							requestFocus();
		                    editCellAt(cellRow, cellCol);
						}
					});
                    
                } else {
                    // The selection is clamped to the last real option, so the placeholder row is
                    // never selected after a delete.
                    int rowCount = optionsList != null ? optionsList.size() : 0;
                    if (rowCount > 0) {
                        if (row >= rowCount) {
                            row = rowCount - 1;
                        }
                        // this is the row that will be selected
                        setRowSelectionInterval(row, row);
                    } else {
                        clearSelection();
                    }
                }
            }
        }
    }

    /**
     * Clears and re-creates the table model, and calls a refresh on the 
     * step inspector (for step fields) or shared field inspector.
     * 
     * @param pSelectRow the row that should be selected
     */
    private void refresh(int pSelectRow) {
        // The refresh goes through the parent's fields table: a step field is rebuilt by the step
        // inspector, which is assumed to call setField again. A shared field is rebuilt here
        // directly.
        JTable fieldsTable = null;
        
        if (mParent instanceof StepInspector) {
        	fieldsTable = StepFieldsTable.getInstance();
        } else if (mParent instanceof SharedFieldsInspector) {
        	fieldsTable = SharedFieldsTable.getInstance();
        }
        
        if (fieldsTable != null) {
			// The fields table selection is read before the rebuild and restored afterwards,
			// because the inspector refresh can clear it.
			int selectedFieldRow = fieldsTable.getSelectedRow();

			if (fieldsTable instanceof StepFieldsTable) {
			    StepInspector.getInstance().refresh();
			} else {
			    setField(mField);
			}

			if (selectedFieldRow >= 0 && selectedFieldRow < fieldsTable.getRowCount()) {
				fieldsTable.setRowSelectionInterval(selectedFieldRow, selectedFieldRow);
				// The option row is selected only when the fields-table selection is still valid
				// after the rebuild.
				setRowSelectionInterval(pSelectRow, pSelectRow);
				scrollRectToVisible(getCellRect(pSelectRow, 0, true));
         	}
		}

		// mark the wizard as dirty
		if (fieldsTable instanceof StepFieldsTable) {
			ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
			if (wizardEditor != null) {
				ProcessWizard wizard = wizardEditor.getSelectedWizard();
				if (wizard != null) {
					wizard.setDirty(true);
				}
			}

		} else if (fieldsTable instanceof SharedFieldsTable) {
			SharedField sharedField = SharedFieldsInspector.getInstance().getSharedField();
			if (sharedField != null) {
				sharedField.setDirty(true);
			}
		}
	}

    /**
     * Returns true if a given field option name is valid, false otherwise.
     * 
     * @param pNewName the new field option name
     * @return boolean true if valid, false otherwise
     */
    private boolean isNameValid(String pNewName) {
        boolean nameIsValid = false;
        
        if (pNewName != null) {
            int nameSize = pNewName.length();
            
            if (nameSize > 0) {
                // A non-empty name that fails the alphanumeric test shows a warning; null and
                // empty names fail silently.
                if (!StringKit.isStringAlphanumeric(pNewName)) {
					String[] args = { "Value" };
                    JOptionPane.showMessageDialog(ProcessWizardEditor.getInstance(),
                        Resources.get("INVALID_NAME_OPTIONPANE_MESSAGE", args),
                        Resources.get("INVALID_NAME_OPTIONPANE_TITLE", args),
                        JOptionPane.WARNING_MESSAGE);

                } else {
                    nameIsValid = true;
                }
            }
        }

        return nameIsValid;
    }
    	
    /**
     * This method handles the drag-and-drop of a field option value
     * by modifying its position in the option list, and forcing
     * a refresh on the table.
     * 
     * @param pFromRow the original row
     * @param pToRow the new row
     */
	private boolean moveRow(int pFromRow, int pToRow) {
		boolean rowMoved = false;
		
		// Both rows must be real options. Dropping on the placeholder row, or on the row the drag
		// started from, does nothing.
		if (pFromRow >= 0 && pToRow >= 0 && pFromRow != pToRow) {
			if (mField != null) {
				List optionsList = mField.getOptionsList();
				if (optionsList != null) {
					int optionCount = optionsList.size();
					if (pFromRow < optionCount && pToRow < optionCount) {
						// After the remove, the later indexes shift down by one, so pToRow is the
						// row the option ends up on, not the row it was inserted before.
						optionsList.add(pToRow, optionsList.remove(pFromRow));
						refresh(pToRow);
						rowMoved = true;
					}
				}
		    }
		}
		return rowMoved;
	}
	
	/*---------------------------------------------------------------
	 * Inner Classes
	 *-------------------------------------------------------------*/
	
	/**
	 * The <code>FieldOptionTransferHandler</code> class processes
     * drag-and-drop events for a field option.
	 * 
	 */
	class FieldOptionTransferHandler extends TransferHandler {
		/**
		 * The row being dragged is kept between createTransferable and importData; it stays at its
		 * last value after a drop.
		 */
		int mFromRow = -1;
		
		/**
		 * This method returns true if the only offered data flavor
		 * is FIELD_OPTION_FLAVOR.
		 * 
		 * @param pComponent the component
		 * @param pTransferFlavors the transfer flavor
		 * @return boolean true if supported
		 */
		@Override
		public boolean canImport(JComponent pComponent, DataFlavor[] pTransferFlavors) {
			// Only a single FieldOption flavor is accepted, compared by identity, so drags from
			// other sources are rejected.
			return (pTransferFlavors != null 
					&& pTransferFlavors.length == 1
					&& pTransferFlavors[0] == FieldOption.FIELD_OPTION_FLAVOR);
		}
		
		/**
		 * This method creates a transferable instance for this field option 
		 * so that it can be dragged.
		 * 
		 * @param pComponent the resource flavor
		 * @return Transferable the transferable type
		 */
		@Override
		protected Transferable createTransferable(JComponent pComponent) {
			FieldOption option = null;
			
			int selectedRow = getSelectedRow();
			
			// Only real options can be dragged; a selection on the placeholder row returns null,
			// so no drag starts.
			List optionsList = mField.getOptionsList();
			if (optionsList != null && selectedRow >= 0 && selectedRow < optionsList.size()) {
				option = (FieldOption) optionsList.get(selectedRow);
			    mFromRow = selectedRow;
			}
			return option;
		}		
		
		/**
		 * This method returns an int representing the supported actions
		 * for this table (MOVE).
		 * 
		 * @return int the action type
		 */
		@Override
		public int getSourceActions(JComponent pComponent) {
	        return MOVE;
		}
		
		/**
		 * This method moves the dragged field option to the selected row.
		 * 
		 * @param pComponent the component
		 * @param pTransferable the transferable
		 * @return boolean true if the row was moved
		 */
    	@Override
		public boolean importData(JComponent pComponent, Transferable pTransferable) {
		    // The drop target is taken from the selected row at drop time, not from the drop
		    // location.
		    return moveRow(mFromRow, getSelectedRow());
		}

	}
	
	/**
	 * The <code>BooleanRenderer</code> class is used to renderer
     * the Default column by displaying a check box or a check icon.
	 */
	class BooleanRenderer extends JCheckBox implements TableCellRenderer {
        private ImageIcon mBlackCheckIcon;
        private ImageIcon mWhiteCheckIcon;
        private Color mReadOnlyColor;
        
	    public BooleanRenderer() {
            super();
            mBlackCheckIcon = GUIKit.icon("BLACK_CHECK");
            mWhiteCheckIcon = GUIKit.icon("WHITE_CHECK");
            mReadOnlyColor = new Color(220, 220, 220);
	        
	        setHorizontalAlignment(JLabel.CENTER);
	    }
	    
	  	public Component getTableCellRendererComponent(JTable pTable, Object pValue, 
	  		boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
	  		
	        // Editable cells render as the live check box, while read-only cells render as a new
	        // label with a check icon, black or white to contrast with the selection.
	        boolean isEditable = pTable.isCellEditable(pRow, pColumn);
	        JComponent comp;
	        ImageIcon checkIcon;
	        
	        if (isEditable) {
	            comp = this;
	            
	        } else {
	            JLabel label = new JLabel();
	            label.setHorizontalAlignment(JLabel.CENTER);
	            label.setOpaque(true);
	            comp = label;
	        }
	  
	        if (pIsSelected) {
	            comp.setForeground(pTable.getSelectionForeground());
				comp.setBackground(pTable.getSelectionBackground());
	            checkIcon = mWhiteCheckIcon;
	      	} else {
	            comp.setForeground(pTable.getForeground());
	            comp.setBackground(Color.white);
	            comp.setBackground(mIsEditable ? Color.white : mReadOnlyColor);
	            checkIcon = mBlackCheckIcon;
	      	}
	  
	      	// A null value renders as unchecked.
	      	boolean isChecked = pValue != null && ((Boolean) pValue).booleanValue();
	  
	        if (isEditable) {
	            setSelected(isChecked);
	      	} else {
	            JLabel label = (JLabel) comp;
	            label.setIcon(isChecked ? checkIcon : null);
	        }
	        
	        return comp;
	  	}
	}

	/**
	 * The <code>FieldOptionsTableModel</code> contains 
	 * overridden methods so that boolean default columns will always
     * have their correct values.
	 * 
	 */
	class FieldOptionsTableModel extends DefaultTableModel {
	    
	    /**
	     * Constructs a new table model for a FieldOptionsTable.
	     * 
	     * @param pDataVector the data vector
	     * @param pColumnVector the column vector
	     */
        public FieldOptionsTableModel(Vector pDataVector, Vector pColumnVector) {
            super(pDataVector, pColumnVector);
        }
	    
	    /**
	     * This method sets the class of the cell value based on the index.
	     * 
	     * @param pColumn
	     *            the column being queried
	     * @return Boolean.class or String.class depending on the column index
	     */
        public Class getColumnClass(int pColumn) {
	        // The Default column reports Boolean so the default editor is a check box; every other
	        // column uses the String renderer set in the constructor.
	        return (pColumn == DEFAULT_COLUMN)
	           ?  Boolean.class
               :  String.class;
	    }
	}

	/**
	 * The <code>FieldOptionsTableCellRenderer</code> class is used to renderer
     * any string value within the table's cell.
	 */
	class FieldOptionsTableCellRenderer extends DefaultTableCellRenderer {
        private Color mReadOnlyColor;
	   
        /**
         * Constructs a new renderer for the Field Options Table.
         */
	    public FieldOptionsTableCellRenderer() {
            mReadOnlyColor = new Color(220, 220, 220);
	    }
	    
	  	public Component getTableCellRendererComponent(JTable pTable, Object pValue, 
	  	    boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
	  	    	  

            Component renderer = super.getTableCellRendererComponent(pTable,
                pValue, pIsSelected, pHasFocus, pRow, pColumn);
    
            setHorizontalAlignment((pValue instanceof Integer) ? SwingConstants.RIGHT
					: SwingConstants.LEFT);
            
            if (!pIsSelected) {
                // Unselected cells are grey when the table is read-only; selected cells keep the
                // selection colours set by the superclass.
                setBackground(mIsEditable ? Color.white : mReadOnlyColor);
            }

            return renderer;
	    }

	}
	
}
