package com.renrevia.workbench.language;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.DNDTable;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.language.highlight.IMLSyntaxHighlighter;
import com.renrevia.workbench.language.ontology.NodeInfo;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.language.search.FoundItem;
import com.renrevia.workbench.util.StringKit;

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
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * 
 * This class describes the GUI table on which Alias text is expected to be entered.
 */
public class AliasListTable extends DNDTable 
									implements IHighlightRowsTable, MouseListener 
                                	{

	// For Column Indices
	private static final int KEY_COLUMN = 0;
	private static final int VALUE_COLUMN = 1;
	private static final int ACTIONS_COLUMN = 2;
	private static final int COLUMN_COUNT = 3;
	
	// For 'Actions' column button(s)
	protected static final String DELETE_LABEL = Resources.get("BUTTON_DELETE");
	
	private AliasList mAliasList;
	private AliasListFrame	mParentFrame;
	private boolean mIsEditable;
	
	private TIntHashSet mHighlightIndices;
	
	private AliasListTableModel mTableModel;
	private TableSorter mSorter;
	private Vector mColumnNameVector;
	
	// Stores the KEY (Name) values of the AliasList, sorted ignoring case. 
	private List mKeyList;

	/**
	 * Constructor
	 */
	public AliasListTable(AliasListFrame pAliasListFrame)
	{
		mParentFrame = pAliasListFrame;
		
		mIsEditable = true;
		
		setGridColor(Color.lightGray);
		
		addMouseListener(this);
		getTableHeader().setReorderingAllowed(false);
		
	}
	


	//----------------------------------------------------------------------
	// Set Methods
	//----------------------------------------------------------------------
	
	
	public Dimension getPreferredScrollableViewportSize()
	{
		return super.getPreferredSize();
	}
	
	public void setIsEditable(boolean pIsEditable)
	{
		mIsEditable = pIsEditable;
	}
	
	/**
	 * Editability is decided for the whole table at once, regardless of row or column.
	 */
	public boolean isCellEditable(int pRow, int pCol)
	{
		return mIsEditable;
	}	
	
	
	/**
	 * Sets the member AliasList field and displays its values in the editable table interface.
	 */
	public void setAliasList(AliasList pAliasList)
	{
		mAliasList = pAliasList;
		setModel(createModel());
		setColumnSizes();
	}
	
	
	//----------------------------------------------------------------------
	// Get Methods
	//----------------------------------------------------------------------
	public AliasList getAliasList()
	{
		return mAliasList;
	}
	
	//----------------------------------------------------------------------
	// Method(s) that returns a new TableModel that should be set for the JTable
	//----------------------------------------------------------------------
	/**
	 * <i>require</i> None<br>
	 * <i>promise</i> Creates and returns a new TableModel that should be set for this JTable Component.<br>
	 *
	 * @return TableModel
	 */
	public TableModel createModel()
	{
		// To be used to hold 'data rows' in the TableModel
		Vector dataVector = new Vector();
		

		if(mAliasList != null)
		{
			//---------------------------------------------------------
			// See if a populated AliasList has been set for this Component
			//---------------------------------------------------------
			HashMap map = new HashMap();
			
			// Get all label entries
			for(Iterator i=mAliasList.getLabels().iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				String value = mAliasList.getLabelAlias(key);
					
				map.put(key,value);
			}
			
			// Get all word entries
			for(Iterator i=mAliasList.getWords().iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				String value = mAliasList.getWordAlias(key);
					
				map.put(key,value);
			}
			
			// Get all variable entries
			for(Iterator i=mAliasList.getVariables().iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				String value = mAliasList.getVariableAlias(key);
					
				map.put(key,value);
			}
				
				
			// Create a list for all the key strings. Then sort this list alphabetically.
			mKeyList = new ArrayList();
			mKeyList.addAll(map.keySet());
			
			// Sort the list ignoring the case of the strings
			StringKit.sortIgnoringCase(mKeyList);
	
			for(int i=0; i < mKeyList.size(); i++)
			{
				String key = (String) mKeyList.get(i);
				String value = (String) map.get(key);
	
				Vector rowVector = new Vector();
				rowVector.add(key);
				rowVector.add(value);
				// The third cell holds the delete label only when the table is editable. Otherwise
				// it is "", and no Actions column name is added below, so that cell is never
				// shown.
				if(mIsEditable)
				{
					rowVector.add(DELETE_LABEL);
				}
				else
				{
					rowVector.add("");
				}
				
				dataVector.add(rowVector);
			}
			
		}
		else if(mIsEditable)
		{
			// Just Create and Add a new blank vector for a single Key and single Value
			Vector rowVector = new Vector(COLUMN_COUNT);
			rowVector.add("");
			rowVector.add("");
			rowVector.add(DELETE_LABEL);
			
			dataVector.add(rowVector);
		}

		
		//---------------------------------------------------------
		// Create and set the TableModel including the Vector of data and a Vector for
		// the column names.
		//---------------------------------------------------------
		mColumnNameVector = new Vector(COLUMN_COUNT);
		// The glossary list gets Term and Definition headers. The name must be non-null here, or
		// this line throws.
		if(mAliasList != null && mAliasList.getName().equals("glossary"))
		{
			mColumnNameVector.add(Resources.get("ALIASLIST_TERM_COLUMN_NAME"));
			mColumnNameVector.add(Resources.get("ALIASLIST_DEFINITION_COLUMN_NAME"));
		}
		else
		{
			mColumnNameVector.add(Resources.get("ALIASLIST_KEY_COLUMN_NAME"));
			mColumnNameVector.add(Resources.get("ALIASLIST_VALUE_COLUMN_NAME"));
		}
		if(mIsEditable)
		{
			mColumnNameVector.add(Resources.get("LIST_ACTIONS_COLUMN_NAME"));
		}
		
		
		mTableModel = new AliasListTableModel(dataVector, mColumnNameVector );
		
		// Instantiate the TableSorter with the TableModel and add a Listener to the Header
		// for column sorting purposes.
		mSorter = new TableSorter(mTableModel);
		// The sorter, not mTableModel, becomes the table model. View indices therefore have to be
		// mapped with getModelIndex or getTableRow before they are used against mTableModel.
		mSorter.setImmutable(true);
		mSorter.addMouseListenerToHeaderInTable(this);

		return mSorter;
	}
	
	//----------------------------------------------------------------------
	// Get the underlying TableModel
	//----------------------------------------------------------------------
	protected DefaultTableModel getTableModel()
	{
		return mTableModel;
	}
	
	//---------------------------------------------------------------------------------
	// Add a blank row and start editing its key cell
	//---------------------------------------------------------------------------------	
	public void addNewRow()
	{
		// A deferred edit queued by tableChanged would otherwise steal the editor from the blank
		// row that is about to be edited.
		if (mPendingCellEdit)
		{
			// Cancel the queued edit.
			mCancelEdit = true;
		}
		
		// Just Create and Add a new blank vector for a single Key and single Value
		Object[] rowVector = new Object[]{"", "", DELETE_LABEL};
		mTableModel.addRow(rowVector);

		int lastRow = getNewRowIndex();
		
		// Set the new cell as selected.
		getSelectionModel().setSelectionInterval(lastRow, lastRow);

		scrollRectToVisible(getCellRect(lastRow, KEY_COLUMN, true));
		grabFocus();
		editCellAt(lastRow,0);
	}
	
	/**
	 * Returns the view index of the blank row, or -1 if there is none. Only the last row is
	 * checked, then the first row. For example, with three rows it checks view row 2 and then view
	 * row 0. A row counts as blank only when both key and value are exactly "", so whitespace does
	 * not qualify.
	 */
	public int getNewRowIndex()
	{
		int lastRow = -1;
		int rowCount = getRowCount();
		int numRows = rowCount-1;
		
		// Make sure we have at least one row.
		if(rowCount > 0 && numRows != -1)
		{
			String tempKey = (String) mSorter.getValueAt(numRows, KEY_COLUMN);
			String tempValue = (String) mSorter.getValueAt(numRows, VALUE_COLUMN);
			
			// See if the last row in the table is a 'blank' row.
			if(tempKey.equals("") && tempValue.equals(""))
			{
					lastRow = numRows;
			}
			else
			{
				// See if the first row in the table is a 'blank' row.
				tempKey = (String) mSorter.getValueAt(0, KEY_COLUMN);
				tempValue = (String) mSorter.getValueAt(0, VALUE_COLUMN);
				if(tempKey.equals("") && tempValue.equals(""))
				{
					lastRow = 0;
				}
			}
		}
		
		return lastRow;
	}
	
	protected void removeNewRow()
	{
		// Allow any current edits to be saved
		GUIKit.saveChangeInEditedCell(this);
		
		int numRows = getNewRowIndex();
		if(numRows >= 0) 
		{
			// Map the index of the row we are interested in to the model index.
			mTableModel.removeRow(mSorter.getModelIndex(numRows));
		}
	}
	
	//---------------------------------------------------------------------------------
	// Set the vector data and refresh the table. Sort after the import if possible.
	//---------------------------------------------------------------------------------	
	public void importData(Vector pDataVector)
	{
		// The existing column names are reused, so the imported rows must have the same column
		// layout as rows built by createModel.
		mTableModel.setDataVector(pDataVector, mColumnNameVector);
		setColumnSizes();

		// Sort the newly loaded data by the last column the user sorted by if possible.
		int sortColumn = mSorter.getLastSortedColumn();
		// If the user has never sorted, the data is sorted by the key column.
		if(sortColumn == -1)
		{
			sortColumn = 0;
		}		
		mSorter.sortByColumn(sortColumn, mSorter.getAscending());
		
		//	Instantiate and populate the member List of keys.
		mKeyList = new ArrayList();
		
		// Only the first element of each imported row is collected as a key. The list is then
		// re-sorted so it has the same order as the one built in createModel.
		for(Iterator j=pDataVector.iterator(); j.hasNext(); )
		{
			Vector dataVector = (Vector) j.next();
			mKeyList.add(dataVector.get(0));
		}
		
		StringKit.sortIgnoringCase(mKeyList);
		
	}	

	//---------------------------------------------------------------------------------
	// Set the proportionate column widths
	//---------------------------------------------------------------------------------	
	private void setColumnSizes()
	{
		
		int numberOfLines = MultilineHeaderCellRenderer.getLineCountForHeaders(mColumnNameVector);
		MultilineHeaderCellRenderer mlRenderer = new MultilineHeaderCellRenderer(numberOfLines);
		
		// Instantiate the Button Editor and Renderer that can be reused for each row.
		ButtonCellEditor buttonEditor = new ButtonCellEditor();
		ButtonCellRenderer buttonRenderer = new ButtonCellRenderer();
		
		
		TableColumnModel columnModel = getColumnModel();
		TableColumn column = null;
		
		
		for (int i=0; i < columnModel.getColumnCount(); i++)
		{
			column = columnModel.getColumn(i);
			column.setMinWidth(40);
			
			// Columns are configured by their position. When the table is not editable there are
			// only two columns, so the button editor and renderer are never installed.
			if(i == KEY_COLUMN)
			{
				column.setPreferredWidth(150);
				column.setCellRenderer(new KeyCellRenderer());
			}
			else if(i == VALUE_COLUMN)
			{
				column.setPreferredWidth(150);
				column.setCellRenderer(new ValueCellRenderer());
			}
			else if (i == ACTIONS_COLUMN)
			{
				column.setMinWidth(45);
				column.setMaxWidth(45);
				column.setCellEditor(buttonEditor);
				column.setCellRenderer(buttonRenderer);
			}
			
			column.setHeaderRenderer(mlRenderer);
		}
		
	}

	public String getToolTipText(MouseEvent e)
	{
		String toolTip = null;

		Point p = e.getPoint();
				
		int rowCount = getRowCount();
		int lastRow = rowCount-1;
		
		int markedColumn = columnAtPoint(p);
		int markedRow = rowAtPoint(p);

		//Get the value of the cell at the x,y indices
		Object obj = getValueAt( markedRow, markedColumn );
		String cellValue = null;

		// If the cell is for a key...
		if(markedColumn == 0)
		{
			// The last row is always described as the place to enter a new key, whatever it holds.
			if(markedRow == lastRow)
			{
				cellValue = "Enter the key for a new list entry here";
			}
			else if(obj != null)
			{
				cellValue=obj.toString();
			}
		}
		else if(obj != null && markedRow < lastRow)
		{
			if(obj instanceof String)
			{
				cellValue=(String) obj;
				
				if(cellValue.trim().length() > 0)
				{
					if(markedColumn == ACTIONS_COLUMN && cellValue.equals(DELETE_LABEL))
					{
						cellValue = "Click to remove this list entry";
					}
				}
				else
				{
					// markedColumn is never 0 in this branch, so the root-concept hint is not
					// shown from here.
					if (markedColumn == 0)
					{
						int type = mParentFrame.getListType();
						
						if(type == 1)
							cellValue = "The concept entered must be equal to or a child of the Root Concept.";
					}
				}
			}
			else
			{
				cellValue=obj.toString();
			}
		}
		
		toolTip = GUIKit.getHtmlToolTip(cellValue);

		return toolTip;
	}
	
	
	
	private boolean mPendingCellEdit = false;
	private boolean mCancelEdit = false;
	
	public boolean editCellAt(int pRow, int pColumn)
	{
		// The flag tells tableChanged to ignore model events fired while the editor is being
		// installed. It is cleared again before returning.
		mInEditCellAt = true;
		
		boolean result = super.editCellAt(pRow, pColumn);
		
		TableCellEditor tce = getCellEditor();
		if(tce != null && tce instanceof DefaultCellEditor)
		{
			Component comp = ((DefaultCellEditor) tce).getComponent();
			if(comp instanceof JTextComponent)
				Kit.FOCUSED_TEXTCOMPONENT = (JTextComponent) comp;
		}
		
		mInEditCellAt = false;
		
		return result;
	}
	
	public boolean editCellAt(int pRow, int pColumn, EventObject pEvent)
	{
		// This is the same guard as in the two-argument overload, so edits started by mouse or key
		// events are covered as well.
		mInEditCellAt = true;
		
		boolean result = super.editCellAt(pRow, pColumn, pEvent);
		
		TableCellEditor tce = getCellEditor();
		if(tce != null && tce instanceof DefaultCellEditor)
		{
			Component comp = ((DefaultCellEditor) tce).getComponent();
			if(comp instanceof JTextComponent)
				Kit.FOCUSED_TEXTCOMPONENT = (JTextComponent) comp;
		}
		
		mInEditCellAt = false;
		
		return result;
	}	
	
	private boolean mInTableChanged = false;
	
	public void tableChanged(TableModelEvent pEvent)
	{
		super.tableChanged(pEvent);

		// Prevents recursion.
		if(mInTableChanged || mInEditCellAt)
			return;
		
		try
		{
			mInTableChanged = true;
			
			int firstRow = pEvent.getFirstRow();
			int col = pEvent.getColumn();
			
			// Ignore events that don't refer to a specific cell.
			if(firstRow < 0 || col < 0)
				return;
				
			String key = (String) getValueAt(firstRow, KEY_COLUMN);
			String value = (String) getValueAt(firstRow, VALUE_COLUMN);
			boolean isKeyEmpty = (key == null || key.trim().length() == 0)?true:false;
			boolean isValueEmpty = (value == null || value.trim().length() == 0)?true:false;
			
			int selRow = -1;
			int selCol = -1;
			
			if (col == KEY_COLUMN)
			{	
				// Make sure we don't validate the 'blank' row.
				if(!isKeyEmpty)
				{
					selRow = mSorter.getTableRow(firstRow);
					selCol = VALUE_COLUMN;
				}
			}
			else if (col == VALUE_COLUMN)
			{
				// Make sure we don't validate the 'blank' row.
				if(!isValueEmpty)
				{
					selRow = mSorter.getTableRow(firstRow);
					selCol = KEY_COLUMN;
				
				
					if(!isKeyEmpty)
					{
						int rowCount = getRowCount();
						int lastRow = rowCount-1;
						
						// When a value is committed on the last row while the key is filled in, a
						// new blank row is appended. The selection and deferred edit then move to
						// the next row, in the key column.
						if(selRow == lastRow)
						{
							// Just Create and Add a new blank vector for a single Key and single Value
							Object[] newRowVector = new Object[]{"", "", DELETE_LABEL};
							mTableModel.addRow(newRowVector);
						}
						
						selRow = selRow + 1;
						
						// Set the new cell as selected.
						getSelectionModel().setSelectionInterval(selRow, selRow);
						
						scrollRectToVisible(getCellRect(selRow, selCol, true));
					}
				}
			}
			else if (col == ACTIONS_COLUMN)
			{
				String tempString = (String) getValueAt(firstRow, col);
				if(tempString != null && tempString.equals(DELETE_LABEL))
				{			
					// The sorter passes model events on unchanged, so firstRow is a model row
					// already and is read and removed on the data model.
					int modelRow = mSorter.getModelIndex(firstRow);

					if(modelRow != -1)
					{
						String keyText = (String) mTableModel.getValueAt(firstRow,KEY_COLUMN);
					
						mTableModel.removeRow(firstRow);
						
						if(mKeyList != null)
						{
							// Remove the key string from the member List.
							mKeyList.remove(keyText);
						}
					}
				}
			}

			if(selRow >= 0)
			{
				final int cellRow = selRow;
				final int cellCol = selCol;
				
				// The next edit is queued rather than started here because the table is still
				// handling the current model event. A mouse press or addNewRow before it runs sets
				// mCancelEdit to drop it. Both flags are reset whether or not the edit ran.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						requestFocus();
						
						if (!mCancelEdit)
						{
							// Place this on the event queue.
							editCellAt(cellRow, cellCol);
						}
						
						mPendingCellEdit = false;
						mCancelEdit = false;
					}
				});
				
				// This flag is set after invokeLater has returned, but it still takes effect
				// before the queued Runnable can run, because both execute on the event thread.
				mPendingCellEdit = true;
			}
			else
			{
				int rowCount = getRowCount();
				
				if(rowCount > 0)
				{
					// A delete can leave firstRow past the end of the table, so it is clamped to
					// the last row. For example, firstRow 5 with 5 rows becomes 4.
					if(firstRow >= rowCount)
					{
						firstRow = rowCount-1;
					}
					setRowSelectionInterval(firstRow,firstRow);
				}
				else
				{
					clearSelection();				
				}								
			}
			
		}
		catch(Exception x)
		{
			Kit.handleProgramException(x);
		}
		finally
		{
			mInTableChanged = false;
		}
	}
	
	// True when we are inside editCellAt( ).
	private boolean mInEditCellAt = false;

	/*****
	 * Shows a popup menu that deletes the selected row(s) without placing them on the
	 * clipboard.
	 */
	public void reactToRightClick(MouseEvent pEvent)
	{
		JPopupMenu mPopup = new JPopupMenu();

		// Delete
		Action deleteAction = new AbstractAction(Resources.get("ALIASLIST_REMOVE_SELECTED_ROWS"), 
								GUIKit.icon("DELETE_SMALL")) 
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					deleteItems();
				}
				catch(Exception x)
				{
					Kit.handleProgramException(x);
				}
			}
		};
		mPopup.add(deleteAction);

		mPopup.show(pEvent.getComponent(),pEvent.getX() + 10, pEvent.getY() + 10);
    }
    
	
	protected void deleteItems() throws Exception
	{
		int[] selectedRows = getSelectedRows();
		Arrays.sort( selectedRows );
		
		// Deleting from the bottom up makes it easier.
		for (int i = selectedRows.length-1; i >= 0; i--)
		{
			deleteItem(selectedRows[i]);
		}
	}

	protected void deleteItem(int pRowIndex) throws Exception
	{
		// Map the index of the row we are interested in to the model index.
		int modelRow = mSorter.getModelIndex(pRowIndex);
		if(modelRow != -1)
		{
			// The key is read through the view index before the row is removed, so that the same
			// string can then be dropped from mKeyList.
			String keyText = (String) getValueAt(pRowIndex, KEY_COLUMN);
		
			mTableModel.removeRow(modelRow);
			
			if(mKeyList != null)
			{
				// Remove the key string from the member List.
				mKeyList.remove(keyText);
			}			
		}
	}
	
	
	/**
	 * Selects the given row, clamped to the last row, or clears the selection when the table is
	 * empty.
	 */
	private void refreshAfterUpdatingRow(int pIndex)
	{
		int itemCount = getRowCount();
		
		if (itemCount > 0) 
		{
			if (pIndex >= itemCount) pIndex = itemCount - 1;
			setRowSelectionInterval(pIndex, pIndex);
		}
		else 
		{
			clearSelection();
		}
	}
	
	
	//---------------------------------------------------------------------------------
	// Implement the DropTargetListener Methods
	//---------------------------------------------------------------------------------
	
	public void dragEnter(DropTargetDragEvent pDropTargetDragEvent)
	{
		// No special setting or changing of the cursor here.
	}
	
	
	public void dragOver(DropTargetDragEvent pDropTargetDragEvent)
	{
		// Drops are allowed only on the key column of an editable table, and only while a drag
		// context exists. Every other case shows the no-drop cursor.
		if( (mIsEditable) && (LEKSKit.context != null) )
		{
			// In order to get the dragged item, we have to call getTransferData( )  
			// on this Transferable  
			Transferable transferable = LEKSKit.context.getTransferable();
			
			Point p = pDropTargetDragEvent.getLocation();
			int markedColumn = columnAtPoint(p);

			// Should only be able to drop a FoundItem, corresponding to an Ontology concept,
			// into the KEY column.
			if (markedColumn == 0)
			{
				// See if the flavor matches that of a FoundItem representing a Concept.
				Object droppableObject = getDroppableConcept(p, transferable);
									
				if (droppableObject != null)
				{
					pDropTargetDragEvent.acceptDrag(DnDConstants.ACTION_MOVE);
					LEKSKit.setCursorCopy();
				}
				else
				{					
					LEKSKit.setCursorNoDrop();
				}
			}
			else
			{
				LEKSKit.setCursorNoDrop();
			}
		}
		else
		{
			LEKSKit.setCursorNoDrop();
		}
	}

	//---------------------------------------------------------------------------------
	// MISCELLANEOUS
	//---------------------------------------------------------------------------------	
	public void dragExit(DropTargetEvent pDropTargetEvent)
	{
		LEKSKit.setCursorNoDrop();
	}


	public void drop(DropTargetDropEvent pDropTargetDropEvent)
	{
		
		Transferable transferable = pDropTargetDropEvent.getTransferable();
		
		// Accept or reject the drag.
		if(mIsEditable && transferable.isDataFlavorSupported(getDataFlavor()))
		{

			Point p = pDropTargetDropEvent.getLocation();
			int markedColumn = columnAtPoint(p);
			int markedRow = rowAtPoint(p);

			// Should only be able to drop onto the KEY column.
			if (markedColumn == 0)
			{				
				// The drop is accepted before the concept is checked, so a drop that carries no
				// concept, or a duplicate concept, still completes without changing the table.
				pDropTargetDropEvent.acceptDrop(DnDConstants.ACTION_MOVE);

				// See if the flavor matches that of a FoundItem representing a Concept.
				// If so, retrieve the object and set its name.
				ConceptData droppableConcept = getDroppableConcept(p, transferable);
									
				if (droppableConcept != null)
				{
					String conceptName = droppableConcept.getName();

					// Need to switch the Ontology colon to a period.
					conceptName = conceptName.replace( ':', '.' ); 
					
					conceptName = '<' + conceptName + '>';
					
					
					// Make sure the list of keys has been initialized before the 'contains()' check below.
					if (mKeyList == null)
					{
						mKeyList = new ArrayList();
					}
					
					// A concept whose key is already in the list is ignored, so dropping the same
					// concept twice adds only one row.
					if (!mKeyList.contains(conceptName))
					{					
						// Add the item to our list of existing keys.
						mKeyList.add(conceptName);
						
						// Remove the blank 'new' row before adding the new entry.
						removeNewRow();
						
						mTableModel.addRow(new Object[]{conceptName, "", DELETE_LABEL});
						
						// Set the selection.
						refreshAfterUpdatingRow(markedRow); 						
					}
					
				}
			}
			else
			{
				pDropTargetDropEvent.rejectDrop();	
			}
		}
		else
		{
			pDropTargetDropEvent.rejectDrop();
		}
		
	}


	//---------------------------------------------------------------------------------
	// Determines whether an Ontology concept is being dragged.
	//---------------------------------------------------------------------------------
	private ConceptData getDroppableConcept(Point pMouseLocation, Transferable pTransferable) 
	{
		ConceptData conceptData = null;
		
		// Should only be able to drop a FoundItem, corresponding to an Ontology concept,
		// into the KEY column.
		int markedColumn = columnAtPoint(pMouseLocation);
		rowAtPoint(pMouseLocation);

		// Should only be able to drop onto the KEY column.
		if (markedColumn == 0)
		{	
			try
			{
				TransferSet transferset = (TransferSet) pTransferable.getTransferData(getDataFlavor());
			
				// Get the iterator for the set.
				Iterator listIter = transferset.iterator();
				
				// Every item in the set is examined, and the last FoundItem holding a ConceptData
				// or the last NodeInfo wins. When no item matches, null is returned.
				while(listIter.hasNext())
				{
					Object o = listIter.next();
					if (o instanceof FoundItem)
					{					
						FoundItem foundItem = (FoundItem) o;
						
						Object obj = foundItem.getDataObject();
	
						if (obj instanceof ConceptData)
						{
							conceptData = (ConceptData) obj;
						}
					}
					else if (o instanceof NodeInfo)
					{
						// Retrieve the concept associated with this treeNode
						conceptData = ((NodeInfo) o).getConcept();
					}
				}
			}
			catch(Exception e)
			{
				System.err.println("Exception" + e.getMessage());
				e.printStackTrace();
			}
		}	
		
		return conceptData;
	}
	
	/**
	 * Return the flavor that makes sense for the JTable. 
	 */	
	public DataFlavor getDataFlavor()
	{
		return TransferSet.TRANSFERSET_FLAVOR;
	}
	
	//---------------------------------------------------------------------------------
	// Methods to satisfy the IHighlightRowsTable Interface
	//---------------------------------------------------------------------------------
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
	
	/**
	 * Set the indices that should be highlighted.
	 *
	 * @param pRowIndices Set of indices
	 */
	public void setHighlightRows(TIntHashSet pRowIndices)
	{
		mHighlightIndices = pRowIndices;
	}
	
	public boolean shouldHighlightRow(int pIndex)
	{
		return (mHighlightIndices != null) && mHighlightIndices.contains(pIndex);
	}
	
	
	
	//--------------------------------------------------------------------------------
	// TABLE MODEL CLASS 
	//--------------------------------------------------------------------------------	
	class AliasListTableModel extends DefaultTableModel
	{
		/** Public Constructor */
		public AliasListTableModel(Vector pDataVector, Vector pColumnVector)
		{
			super(pDataVector,pColumnVector);
		}

		
		/**
		 * Return the class type of column. Always STRING.
		 */
		public Class getColumnClass(int column)
		{
			// Every column, including the Actions column, reports String as its class.
			return String.class;
		}
	}	
	
	//---------------------------------------------------------------------------------
	// Render the KEY column for conditional checking
	//---------------------------------------------------------------------------------	
	class KeyCellRenderer extends JLabel implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable pTable,
													   Object pValue,
													   boolean pIsSelected,
													   boolean pHasFocus,
													   int pRow,
													   int pColumn)
		{
			String key = (String) pValue;
			
			JLabel cell = new JLabel();
			cell.setOpaque(true);
			cell.setText(" " + key);
			cell.setFont(Kit.BOLD_FONT_12);
			
			// Foreground colors of the variable and concept tokens.
			Color varColor = (Color) IMLSyntaxHighlighter.foregrounds.get(10);
			Color conceptColor = (Color) IMLSyntaxHighlighter.foregrounds.get(11);

			
			if (pIsSelected)
			{
				cell.setBackground(pTable.getSelectionBackground());
				cell.setForeground(pTable.getSelectionForeground());			
			}
			else
			{
				// The highlight set holds model indices, so the view row is mapped through the
				// sorter before the lookup.
				if (((IHighlightRowsTable) pTable).shouldHighlightRow(mSorter.getModelIndex(pRow)))
				{
					cell.setBackground(Color.yellow);								
				}
				else
				{
					cell.setBackground(pTable.getBackground());
				}
				
				Color fg = pTable.getForeground();
				
				// Keys starting with #, or with # inside matching quotes, use the variable color.
				// Keys in angle brackets, bare or inside matching quotes, use the concept color.
				if ( key.startsWith("#") || 
						(key.startsWith("\"#") && key.endsWith("\"")) || 
						(key.startsWith("\'#") && key.endsWith("\'")) )
				{
					fg = varColor;
				}
				else if ( (key.startsWith("<") && key.endsWith(">")) || 
							(key.startsWith("'<") && key.endsWith(">'")) ||
							(key.startsWith("\"<") && key.endsWith(">\"")))
				{
					fg = conceptColor;
				}
				
				// For concept key lists, confirm that the Key concept is within the ontology
				// branch of the Root Concept.
				// If not, it will be indicated in Red.
				if(pColumn == KEY_COLUMN && pValue != null && pValue instanceof String)
				{
					int flType = mParentFrame.getListType();
					if(flType == 1)
					{
						String rootConceptName = mParentFrame.getRootConceptName();
						String keyConceptName = (String) getValueAt(pRow, 0);
						
						// Keys of two characters or fewer are skipped. Longer keys lose their
						// first and last characters; for example, "<x.y>" is checked as "x.y". A
						// key that does not fall under the root concept is drawn in red.
						if(rootConceptName != null && keyConceptName.length() > 2)
						{
							// Strip off the angle brackets.
							keyConceptName = keyConceptName.substring(1, keyConceptName.length()-1);
							
							if(!OntologyKit.isConceptTypeOfRoot(keyConceptName, rootConceptName))
							{
								fg = Color.red;
							}								
						}
					}
				}
				
				cell.setForeground(fg);				
			}
	
			return cell;
		}
	}
	
	//---------------------------------------------------------------------------------
	// Render the VALUE column
	//---------------------------------------------------------------------------------	
	class ValueCellRenderer extends JLabel implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable pTable,
													   Object pValue,
													   boolean pIsSelected,
													   boolean pHasFocus,
													   int pRow,
													   int pColumn)
		{
			String value = (String) pValue;
			
			JLabel cell = new JLabel();
			cell.setOpaque(true);
			cell.setText(" " + value);
			
			if (pIsSelected)
			{
				cell.setBackground(pTable.getSelectionBackground());
				cell.setForeground(pTable.getSelectionForeground());			
			}
			else
			{
				if (((IHighlightRowsTable) pTable).shouldHighlightRow(mSorter.getModelIndex(pRow)))
				{
					cell.setBackground(Color.yellow);								
				}
				else
				{
					cell.setBackground(pTable.getBackground());
				}
			}
	
			return cell;
		}
	}
	
	

	//----------------------------------------------------------------------------------
	// Implement the Mouse handling methods required by the MouseListener interface
	//----------------------------------------------------------------------------------

	public void mouseClicked(MouseEvent pEvent)
	{
		try
		{
			if (pEvent.getClickCount() == 2)
			{
				Point p = pEvent.getPoint();
				columnAtPoint(p);
				rowAtPoint(p);
			}
		}
		catch(Exception x)
		{
			Kit.handleProgramException(x);
		}
	}
	
	public void mouseEntered(MouseEvent pEvent) { }
	public void mouseExited(MouseEvent pEvent) { }

	public void mousePressed(MouseEvent pEvent)
	{
		// A deferred edit queued by tableChanged is cancelled so that it does not take focus away
		// from the cell the user just clicked.
		if (mPendingCellEdit)
		{
			// Cancel the queued edit.
			mCancelEdit = true;
		}
		
		// Select the marked row unless it is already part of the selection.
		Point p = pEvent.getPoint();
		int markedRow = rowAtPoint(p);
		int markedColumn = columnAtPoint(p);
		
		// See whether the marked row is part of a multi-selection
		int[] selectedRows = getSelectedRows();
		
		// Right-clicking inside an existing multi-selection keeps it, so the popup's delete action
		// can remove every selected row.
		if (selectedRows != null)
		{
			boolean isNewSelection = true;
			for(int i = 0; i < selectedRows.length; i++)
			{
				if(selectedRows[i] == markedRow)
				{
					isNewSelection = false;
					break;
				}
			}
			
			if (isNewSelection)
				changeSelection(markedRow,markedColumn,false,false);
		}

		// If not on the 'remove' button cell and this is a popup trigger...
		if (markedColumn != ACTIONS_COLUMN && 
				pEvent.isPopupTrigger() && 
					pEvent.getClickCount() != 2 && getSelectedRows() != null)
		{
			reactToRightClick(pEvent);
		}
	}
	
	
	public void mouseReleased(MouseEvent pEvent)
	{					
		// If not on the 'remove' button cell and this is a popup trigger...
		Point p = pEvent.getPoint();
		rowAtPoint(p);
		int markedColumn = columnAtPoint(p);
		
		if (markedColumn != ACTIONS_COLUMN && 
				pEvent.isPopupTrigger() && 
					pEvent.getClickCount() != 2 && getSelectedRows() != null)
		{
			reactToRightClick(pEvent);
		}
	}

}
