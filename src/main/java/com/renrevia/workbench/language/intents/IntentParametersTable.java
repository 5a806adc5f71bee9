package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.DNDTable;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.IMixedCellEditorDelegate;
import com.renrevia.workbench.gui.MixedCellEditor;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.TransferSet;
import com.renrevia.workbench.language.ontology.NodeInfo;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.language.search.FoundItem;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class IntentParametersTable extends DNDTable
    implements IHighlightRowsTable, IMixedCellEditorDelegate {
	
	/* Static Fields */
	final static int ID_COLUMN = 0;
	final static int NAME_COLUMN = 1;
	final static int VARIABLE_COLUMN = 2;
	final static int ROOT_CONCEPT_COLUMN = 3;
	final static int ACTIONS_COLUMN = 4;
	final static int COLUMN_COUNT = 5;
	final static String DELETE_LABEL = "Delete";
	private final static Language sDefaultLanguage = Kit.DEFAULT_LANG;

	private final static Vector sColumnNameVector = new Vector();
	static {
		sColumnNameVector.add("ID");
		sColumnNameVector.add("Display Name");
		sColumnNameVector.add("Variable");
		sColumnNameVector.add("Concept Name");
	}
	
	private final static Vector sEditableColumnNameVector = new Vector();
	static {
		sEditableColumnNameVector.add("ID");
		sEditableColumnNameVector.add("Display Name");
		sEditableColumnNameVector.add("Variable");
		sEditableColumnNameVector.add("Root Concept Name");
		sEditableColumnNameVector.add("Actions");
	}
	
	/* Instance Fields */
	private IntentFrame mIntentFrame;
	private Intent mIntent;
	private List mParametersList;
	private IntentLanguageTab mTab;
	private boolean mIsEditable;
	private Language mLanguage;

	// If some rows are to be highlighted
	private TIntHashSet mHighlightIndices;
	
	
	public IntentParametersTable(IntentFrame pIntentFrame, IntentLanguageTab pTab) {
		mIntentFrame = pIntentFrame;
		mTab = pTab;
		mLanguage = mTab.getLanguage();
		mIsEditable = true;
		setGridColor(Color.lightGray);
		
		// Disable the ability to drag column headers 
		getTableHeader().setReorderingAllowed(false);
		
		setIntent(null);
	}
	
	public Dimension getPreferredScrollableViewportSize()
	{
		return super.getPreferredSize();
	}
	
	public void setIsEditable(boolean pIsEditable) {
		mIsEditable = pIsEditable;
	}
	
	/**
	 * Return true if the specified cell of the table is allowed
	 * to be edited.
	 */
	public boolean isCellEditable(int pRow, int pCol) {
		// The phantom entry row is always the last row of the editable table.
		int lastRow = getRowCount()-1;
		
		// If READ ONLY version, can't edit
		if (!mIsEditable) {
			return false;
		}
		
		// For EDIT version:  
		
		// 1.  Column 0 is only editable in the very last row (they might want to enter the id
		//     when first creating the parameter)
		if (pCol == 0 && pRow < lastRow) {
			return false;
		}
		
		// 2.  The other columns are not editable in the very last row
		if (pCol != 0 && pRow == lastRow) {
			return false;
		}
		
		// 3.  Cannot make any changes to the last row in the actions column
		if (pCol == ACTIONS_COLUMN && pRow == lastRow) {
			return false;
		}
		
		// If we get to here, it's editable
		return true;
	}
		
	public void setIntent(Intent pIntent) {
		    
		mIntent = pIntent;
		setModel(createModel());
		setColumnSizes();
	}
	
	public TableModel createModel() {
		
		// Get the parameters for this intent so we can show them in the table
		Vector dataVector = new Vector(20);
		if (mIntent != null) {
			mParametersList = mIntent.getParameters();
			if (mParametersList != null && mParametersList.size() > 0) {
				Iterator i = mParametersList.iterator();
				while (i.hasNext()) {
					Intent.Parameter parameter = (Intent.Parameter)i.next();
					// Four columns read-only, five with the Delete action when editable; must
					// match the header vector chosen below.
					Vector rowVector = new Vector(mIsEditable ? 5 : 4);
					rowVector.add(parameter.getID());
					// If there is no name in this language, show the default name if it
					// exists.  Otherwise, show a generic name.
					String parameterName = parameter.getName(mLanguage);
					if ( parameterName == null ) {
						parameterName = parameter.getName(sDefaultLanguage);
						if ( parameterName != null ) {
							// The leading asterisk is what the cell renderer keys on to show the
							// name in red.
							parameterName = "* " + parameterName;
						} else {
							parameterName = "<no name>";
						}
					}
					rowVector.add(parameterName);
					rowVector.add(parameter.getVariable());
					rowVector.add(parameter.getRootConcept());
					if (mIsEditable) {
						rowVector.add(DELETE_LABEL);
					}
					dataVector.add(rowVector);
				} 
			}
		}
		
		if (mIsEditable) {
			// Put in a phantom row at the end with empty entries
			Vector rowVector = new Vector(5);
			rowVector.add("");
			rowVector.add("");
			rowVector.add("");
			rowVector.add("");
			rowVector.add("");
			dataVector.add(rowVector);
		}
		 
		// The column count of the model depends on mIsEditable, so setIsEditable only takes effect
		// at the next setIntent.
		Vector columnNameVector = mIsEditable ? sEditableColumnNameVector : sColumnNameVector;
		return new IntentParametersTableModel(dataVector, columnNameVector);
	}
	
	class IntentParametersTableModel extends DefaultTableModel {
		public IntentParametersTableModel(Vector pDataVector, Vector pColumnVector) {
			super(pDataVector, pColumnVector);
		}
		public Class getColumnClass(int pColumn) {
			return String.class;
		}
	}
	
	private void setColumnSizes() {
		// Create a multiline header renderer
		int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNameVector);
		MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);
		TableCellRenderer defaultCellRenderer = new ParametersTableCellRenderer();
		ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
		ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();
		
		TableColumnModel columnModel = this.getColumnModel();
		TableColumn column = null;
		
		int columnCount = columnModel.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			column = columnModel.getColumn(i);
			column.setCellRenderer(defaultCellRenderer);
			// Set min width for all columns to 50 (anything smaller and user can't see anything)
			column.setMinWidth(50);
			
			// Set the actual column width depending on the column
			if (i == ID_COLUMN) {
				column.setPreferredWidth(80);
			} else if ( i == NAME_COLUMN ) {
				column.setPreferredWidth(100);
			} else if ( i == VARIABLE_COLUMN ) {
				column.setPreferredWidth(100);
				// MixedCellEditor calls back into this table as its IMixedCellEditorDelegate.
				column.setCellEditor(new MixedCellEditor(this));
			} else if ( i == ROOT_CONCEPT_COLUMN ) {
				column.setPreferredWidth(150);
			} else if ( i == ACTIONS_COLUMN ) {
			    // Size the actions column so just enough room for a button
			    column.setMinWidth(45);
			    column.setMaxWidth(45);
			    column.setCellEditor(buttonCellEditor);
			    column.setCellRenderer(buttonCellRenderer);
			}
			
			// One renderer instance is shared by every header, sized to the same line count.
			column.setHeaderRenderer(headerCellRenderer);
		}
	}
	
	public String getToolTipText(MouseEvent pMouseEvent) {
		Point mouseLocation = pMouseEvent.getPoint();
		int column = this.columnAtPoint(mouseLocation);
		int row = this.rowAtPoint(mouseLocation);
		int lastRow = this.getRowCount()-1;
		// The mouse may be outside any cell, making row or column -1.
		if (row < 0 || column < 0) {
			return GUIKit.getHtmlToolTip(null);
		}
		Object cellValue = this.getValueAt(row, column);
		String stringValue = null;
		
		if (column == ID_COLUMN) {
			// The phantom row gets no ID tooltip since the ID is still editable there.
			if (row < lastRow) {
				stringValue = "The unique identifier for the parameter.  It cannot be changed once set.";
			}
		} else {
			if (cellValue != null) {
				if (row < lastRow) {
					if (cellValue instanceof String) {
						stringValue = (String)cellValue;
						if (stringValue.trim().length() > 0) {
							if (column == VARIABLE_COLUMN) {
								stringValue = "Select the IML variable to use";
							} else if (column == ACTIONS_COLUMN) {
								if (stringValue.equals(DELETE_LABEL)) {
									stringValue = "Click to delete this parameter";
								}
							}
						} else {
							if (column == VARIABLE_COLUMN) {
								stringValue = "Click here to select a variable to create a new parameter for this intent";
							}
						}
					}
				}
			}
		}
		
		// A null text is passed when no tip applies.
		return GUIKit.getHtmlToolTip(stringValue);
	}
	
	private boolean isParameterIdUsed(String pParameterID) {
		boolean parameterIdIsUsed = false;
		if (mParametersList != null) {
			// Can't allow any duplicate IDs in the intent parameters
			Iterator i = mParametersList.iterator();
			Intent.Parameter parameter;
			while (i.hasNext()) {
				parameter = (Intent.Parameter)i.next();
				// Comparison is exact and case sensitive.
				if (pParameterID.equals(parameter.getID())) {
					parameterIdIsUsed = true;
					break;
				}
			}
		}
		
		return parameterIdIsUsed;
	}
	
	private boolean isParameterNameUsed(Intent.Parameter pParameter, String pParameterName) {
		boolean parameterNameIsUsed = false;
		if (mParametersList != null) {
			// Can't allow any duplicate display names in the intent parameters
			Iterator i = mParametersList.iterator();
			Intent.Parameter parameter;
			while (i.hasNext()) {
				parameter = (Intent.Parameter)i.next();
				
				// If same parameter, OK
				if (parameter == pParameter) continue;
				
				// Only names in the current language are compared; default-language fallbacks are
				// not.
				if (pParameterName.equals(parameter.getName(mLanguage))) {
					JOptionPane.showMessageDialog(mIntentFrame,
							"The name entered is already used by another parameter in this intent.", "Invalid Parameter Name", JOptionPane.WARNING_MESSAGE);
					parameterNameIsUsed = true;
					break;
				}
			}
		}
		
		return parameterNameIsUsed;
	}
	
	public void tableChanged(TableModelEvent pEvent)
	{
		super.tableChanged(pEvent);
		int column = pEvent.getColumn();
		int row = pEvent.getFirstRow();
		int lastRow = this.getRowCount()-1;
		
		if (row >= 0 && column >= 0) {
			boolean tableChanged = false;
			
			// The button editor writes the cell value back when the Delete button is clicked,
			// which fires this event with the row of the clicked parameter.
			if (column == ACTIONS_COLUMN) {
				// Click on the delete so delete the thing
				String actionName = (String)getValueAt(row, column);
				if (actionName != null && actionName.equals(DELETE_LABEL) && mParametersList != null) {
					// Model rows map one to one onto mParametersList by index; the phantom row's
					// index equals the list size and is excluded here.
					if (row >= 0 && row < mParametersList.size()) {
						mParametersList.remove(row);
						refresh(row);
					}
				}
			} else {
				// The last row is the phantom entry row only when the table is editable; edits
				// reach here only in that case, since isCellEditable returns false everywhere when
				// read-only.
				if (row == lastRow) {
					// It was a new row entry
					
					// Get the values from the table
					String id = (String)this.getValueAt(row, ID_COLUMN);
					String variable = (String)this.getValueAt(row, VARIABLE_COLUMN);
					String concept = (String)this.getValueAt(row, ROOT_CONCEPT_COLUMN);
					
					// See if we can create a new parameter; without an id nothing is done
					if (id != null && id.trim().length() > 0) {
						// Make sure id is unique
						if (isParameterIdUsed(id)) {
							JOptionPane.showMessageDialog(mIntentFrame,
									"The parameter ID entered is already used by another parameter in this intent.", "Invalid Parameter ID", JOptionPane.WARNING_MESSAGE);
						} else {
							// Create a new parameter
							try {
								Intent.Parameter newParameter = mIntent.newIntentParameter(id, variable, concept);
								// Set the default name so it doesn't show up as an invalid parameter
								newParameter.setName(id, sDefaultLanguage);
								if (mParametersList == null) {
									mParametersList = new ArrayList();
									mParametersList.add(newParameter);
								} else {
									mParametersList.add(newParameter);
								}
								refresh(row);
							} catch (Exception ex) {
								Kit.handleProgramException(ex);
							}
						}
					}
				} else {
					// Same row-to-index mapping as the delete branch; a row past the list end is
					// ignored.
					if (mParametersList != null && row >= 0 && row < mParametersList.size()) {
						Intent.Parameter parameter = (Intent.Parameter)mParametersList.get(row);
						Object valueObj = this.getValueAt(row, column);
						if (column == NAME_COLUMN) {
							// Parameter display name
							if (valueObj instanceof String) {
								String newName = (String)valueObj;
								// Rejects empty names and any character other than letters,
								// digits, spaces and underscores; the check shows its own warning.
								if (isNameValid("name", newName)) {
									if (! isParameterNameUsed(parameter, newName)) {
										// Set the new name with the current language
										parameter.setName(newName, mLanguage);
										refresh(row);
									}
								}
							}
						} else if ( column == VARIABLE_COLUMN ) {
							// Value is the variable which can only be changed via the combo box
							if (valueObj instanceof String) {
								// No validation here; the value can only come from the variable
								// combo box.
								String newVariable = (String)valueObj;
								parameter.setVariable(newVariable);
								refresh(row);
							}
						} else if (column == ROOT_CONCEPT_COLUMN) { 
							// Get the root concept
							if (valueObj instanceof String) {
								String rootConceptName = ((String)valueObj).trim();
								try {
									int conceptNameLength = rootConceptName.length();
									// An empty concept name skips both checks and clears the root
									// concept.
									if (conceptNameLength > 0 && !OntologyKit.isConceptNameValid(rootConceptName)) {
										JOptionPane.showMessageDialog(mIntentFrame,
												Resources.get("INVALID_ROOT_CONCEPT_NAME_MSG", new String[]{rootConceptName}),
												Resources.get("INVALID_ROOT_CONCEPT_TITLE"),
												JOptionPane.WARNING_MESSAGE);
									} else if (conceptNameLength != 0 && !OntologyKit.isConceptName(rootConceptName)) {
										JOptionPane.showMessageDialog(mIntentFrame,
												Resources.get("NOT_A_CONCEPT_NAME_MSG", new String[]{rootConceptName}),
										        Resources.get("CONCEPT_NOT_FOUND_TITLE"),
										        JOptionPane.WARNING_MESSAGE);
									} else {
										parameter.setRootConcept(rootConceptName);
										refresh(row);
									}
								} catch (Exception ex) {
									Kit.handleProgramException(ex);
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void refresh(int pRow) {
		mIntent.setParameters(mParametersList);
		// Rebuilds the model from mIntent, which also reassigns mParametersList from
		// mIntent.getParameters(); the phantom row and Delete labels come back fresh, so edits
		// made in the grid never survive except through mParametersList.
		this.setIntent(mIntent);
		mTab.getAnswersTable().setIntent(mIntent);
		mIntentFrame.repack();
		mIntentFrame.setParametersChanged(true);
				
		// Keep the changed row selected, limited to the last parameter row
		int rowCount = mParametersList.size();
		// Clamps to the last parameter row: after deleting the final parameter, pRow equals the
		// new size and would otherwise select the phantom row.
		if ( rowCount > 0) {
			if (pRow >= rowCount) {
				pRow = rowCount - 1;
			}
			setRowSelectionInterval(pRow,pRow);
		} else {
			clearSelection();
		}
	}
	
	public List getParametersList() {
		return mParametersList;
	}
	
	private boolean isNameValid(String pNameType, String pNewName) {
		boolean nameIsValid = false;
		
		if (pNewName != null) {
			int nameSize = pNewName.length();
			if (nameSize > 0) {
				// Make sure it's not blank and only letters, digits, underscores and spaces
				for (int i = 0; i < nameSize; i++) {
					char c = pNewName.charAt(i);
					
					// Character.isLetterOrDigit accepts Unicode letters and digits, not just
					// ASCII.
					if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_') {
						JOptionPane.showMessageDialog(mIntentFrame,
						        "Invalid character entered:\n\tParameter " + pNameType + "s can only contain letters, digits, underscores, and spaces!",
						        "Invalid Parameter " + pNameType,
						        JOptionPane.WARNING_MESSAGE);
						// Stops at the first bad character so only one warning is shown.
						return false;
					}
				}
				nameIsValid = true;
			}
		}
		
		return nameIsValid;
	}
	
	private JComboBox getVariablesComboBox() {
		JComboBox variablesComboBox = new JComboBox();
		
		// With no intent the combo box is returned empty.
		if (mIntent != null) {
			// Load up the variables data from the intent frame
			List variableList = mIntentFrame.getImlVariables();
			if (variableList != null) {
				Iterator i = variableList.iterator();
				while (i.hasNext()) {
					variablesComboBox.addItem((String)i.next());
				}
			}
		} 
		
		return variablesComboBox;
	}

	// The variable column is edited through a combo box of the intent's IML variables.
	public Component getComponentForCell(int pRow, int pColumn) {
		return (pColumn == VARIABLE_COLUMN ? getVariablesComboBox() : null);
	}
	
	// implement DropTargetListener for the concept tree
	public void dragEnter(DropTargetDragEvent pEvent)
	{    
	}
	
	public void dragOver(DropTargetDragEvent pEvent) {
		boolean dragIsOk = false;
		
		// Find out if the dragged items hold a concept that can be dropped here
		if (mIsEditable && LEKSKit.context != null) {
			Transferable transferable = LEKSKit.context.getTransferable();
			ConceptData droppableConcept = getDroppableConcept(pEvent.getLocation(), transferable);
			if (droppableConcept != null) {
				pEvent.acceptDrag(DnDConstants.ACTION_MOVE);
				LEKSKit.setCursorCopy();
				dragIsOk = true;
			}
		}
		
		if (! dragIsOk) {
			LEKSKit.setCursorNoDrop();
		}
	}
	
	public void dragExit(DropTargetEvent pEvent)
	{
		LEKSKit.setCursorNoDrop();
	}
	
	public void drop(DropTargetDropEvent pEvent)
	{
		Transferable transferable = pEvent.getTransferable();
		
		// A foreign flavor or a read-only table rejects the drop before any data is read.
		if (!mIsEditable || !transferable.isDataFlavorSupported(getDataFlavor())) {
			pEvent.rejectDrop();
		} else {
			pEvent.acceptDrop(DnDConstants.ACTION_MOVE);
			Point dropPoint = pEvent.getLocation();
			ConceptData droppableConcept = getDroppableConcept(dropPoint, transferable);
			if (droppableConcept != null) {
				try {
					// getDroppableConcept has already limited the row to a real parameter row, so
					// the index is within mParametersList.
					int row = this.rowAtPoint(dropPoint);
					Intent.Parameter parameter = (Intent.Parameter)mParametersList.get(row);
					parameter.setRootConcept(droppableConcept.getName());
					refresh(row);
				}
				catch(Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
			// Completes as successful even when no concept was found, since the drop was already
			// accepted.
			pEvent.getDropTargetContext().dropComplete(true);
		}
	}
	
	
	private ConceptData getDroppableConcept(Point pMouseLocation, Transferable pTransferable) {
		ConceptData droppableConcept = null;
		int column = this.columnAtPoint(pMouseLocation);
		int row = this.rowAtPoint(pMouseLocation);
		int lastRow = this.getRowCount()-1;
		if (column == ROOT_CONCEPT_COLUMN) {
			// The phantom row is excluded, as it has no parameter to receive the concept.
			if (row >= 0 && row < lastRow) {
				try {
					TransferSet transferset =
						(TransferSet)pTransferable.getTransferData(getDataFlavor());
					// The last concept found in the transfer set wins
					Iterator i = transferset.iterator();
					while (i.hasNext()) {
						Object dropCandidate = i.next();
						if (dropCandidate instanceof FoundItem) {
							FoundItem draggedItem = (FoundItem)dropCandidate;
							Object itemObject = draggedItem.getDataObject();
							if (itemObject instanceof ConceptData) {
								droppableConcept = (ConceptData)itemObject;
							}
						} else if (dropCandidate instanceof NodeInfo) {
							// Both search results and tree nodes are accepted; each later match
							// overwrites the earlier one.
							droppableConcept = ((NodeInfo)dropCandidate).getConcept();
						}
					}
				} catch (Exception exception) {
					// Failures only print; the method then returns whatever concept was found
					// before the error, or null.
					System.err.println("Exception"+exception.getMessage());
					exception.printStackTrace();
				}
			}
		}
		return droppableConcept;
	}
	
	public DataFlavor getDataFlavor()
	{
		return TransferSet.TRANSFERSET_FLAVOR;
	}
	
	public Object getSelectedValue()
	{
		return null;
	}
	
	public void removeElement()
	{
	}
	
	public void addElement(Object pObj)
	{
	}
	
	public void setHighlightRows(TIntHashSet pRowIndices)
	{
		mHighlightIndices = pRowIndices;
	}
	
	public boolean shouldHighlightRow(int pRow)
	{
		// A null set means no rows are highlighted.
		return (mHighlightIndices != null && mHighlightIndices.contains(pRow));
	}
	
	/**
	 * Our own cell renderer, so that values with a leading asterisk appear in
	 * color and read-only or highlighted cells get their own background.
	 */
	class ParametersTableCellRenderer extends DefaultTableCellRenderer {
		
		/**
		 * Light gray background for cells that isCellEditable rejects.
		 */
		private Color mReadOnlyColor = new Color(220, 220, 220);

		public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			
			// Get the component the way we want
			Component renderer = super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
			
			// Set the justification to left in most case but right if the value is a number
			setHorizontalAlignment(pValue instanceof Integer ? SwingConstants.RIGHT : SwingConstants.LEFT);
			
			// If the cell isn't selected, make sure it isn't highlighted
			if (!pIsSelected) {
				// If this row needs to be highlighted, highlight it
				if (IntentParametersTable.this.shouldHighlightRow(pRow)) {
					setBackground(Color.yellow);
				} else {
					// Read-only tables render every cell in the gray background, since
					// isCellEditable is false everywhere.
					boolean cellIsEditable = IntentParametersTable.this.isCellEditable(pRow, pColumn);
					setBackground(cellIsEditable ? Color.white : mReadOnlyColor);
				}
			}
			
			// A leading asterisk marks a name taken from the default language,
			// because there is none in this language; show it in red
			String cellText = (pValue != null ? pValue.toString() : "");
			// Any value starting with "*" turns red, not only the fallback names built in
			// createModel.
			boolean validValue = !cellText.startsWith("*");
			setForeground(validValue ? (pIsSelected ? pTable.getSelectionForeground() : pTable.getForeground()) : Color.red);

			return renderer;
		}
	}
		
}
