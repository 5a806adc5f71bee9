/*
 * Shows every subject map in a three-column table (icon, name, export button) inside a desktop
 * frame, and lets the user add, edit or export them. createFrame reuses an open instance or builds
 * a new one. The constructor lays out the UI and calls populate, which loads copies of all
 * SUBJECT_MAP objects, sorts them and fills both the table model and mSubjectMapArray in the same
 * order, so a row index is also an index into that list. The export button cell and the
 * right-click popup both end in exportSubjectMaps, which asks for a folder, remembers it in
 * preferences and writes the maps on a StatusTask.
 */
package com.renrevia.workbench.language.list;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.search.Roster;
import com.renrevia.workbench.util.StringKit;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SubjectMapsFrame extends JInternalFrame
{
	/**
	 * The first header is a single space; the array's length also sets how many cells each row
	 * gets in populate.
	 */
	private static final String sColumnNames[] = {" ", Resources.get("SM_NAME_COLUMN"),
													   Resources.get("LIST_ACTIONS_COLUMN_NAME")};
															   
	/**
	 * These indexes must match the order of sColumnNames and of the row arrays built in populate.
	 */
	private static final int ICON_COLUMN = 0;
	private static final int NAME_COLUMN    = 1;
	private static final int ACTIONS_COLUMN = 2;
	
	/**
	 * The same string is the export button cell's value and the value tableChanged compares
	 * against before exporting.
	 */
	private static final String EXPORT_LABEL    = Resources.get("BUTTON_EXPORT");
	private static Preferences  sPrefs          = Preferences.userNodeForPackage(DictionaryManager.class);
	
	/**
	 * Element i is the SubjectMap shown in table row i; populate rebuilds it together with the
	 * model.
	 */
	private ArrayList   mSubjectMapArray;
	private SMTableModel mTableModel;
	private JTable      mSubjectMapsTable;

/**
 * Calls through here reuse an open SubjectMapsFrame: if the desktop already holds one, it is
 * brought to the front and no new frame is made.
 */
public static void createFrame()
	throws Exception
{
  JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
	
  if (openFrames != null) {
	  for(int i = 0; i < openFrames.length; i++) {
		  JInternalFrame frame = openFrames[i];
		  if (frame instanceof SubjectMapsFrame) {
			  DomainDataObjectFrame.frontAndCenterFrame(frame);
			  return;
		  }
	  }
  }
  
  SubjectMapsFrame frame = new SubjectMapsFrame();
  LEKSKit.center(frame);
  frame.setVisible(true);
  LEKSKit.DESKTOP.add(frame);
  try { 
	  frame.setMaximum(false); 
	  frame.setSelected(true);
  }
  catch (PropertyVetoException pve) {}
}

public SubjectMapsFrame()
  throws Exception
{
  // The four flags make the frame resizable, closable, maximizable and iconifiable.
  super(Resources.get("SM_FRAME_TITLE"), true, true, true, true);
  
  setFrameIcon(GUIKit.icon("DOMAIN_SMALL"));
  
  JPanel mainPanel = new JPanel();
  mainPanel.setBorder(Kit.getStandardBorder());
  
  JPanel buttonPanel = new JPanel();

  JButton addButton = new JButton(Resources.get("SM_ADD_BUTTON"));
  
  addButton.addActionListener(
    new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          SubjectMapFrame.createFrame(null, SubjectMapsFrame.this);          
        }
        catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
      }
		}
  );
  
  buttonPanel.add(addButton);
  
  // Only the actions column is editable, so only the button cell can commit a value and fire the
  // export path in tableChanged.
  mSubjectMapsTable = new JTable() {
	    public boolean isCellEditable(int row, int col) {
	    	return col == ACTIONS_COLUMN;
	    }
	    public void tableChanged(TableModelEvent pEvent) {
	    	super.tableChanged(pEvent);
	    	// The flag stops a nested call from handling another model event while this handler is
	    	// still running.
	    	if (!mInTableChanged) {
	    		mInTableChanged = true;
	    		int row = pEvent.getFirstRow();
	    		int column = pEvent.getColumn();
	    
	    		// Whole-table and structure events carry a row or column of -1 and skip this
	    		// block. This includes the event fired while the JTable is constructed, before
	    		// mSubjectMapsTable is assigned.
	    		if ((row >= 0) && (column >= 0)) {
	    			if (column == ACTIONS_COLUMN) {	    				
	    				String actionName = (String)getValueAt(row, column);
	    				if (actionName != null) {
    				    	if (actionName.equals(EXPORT_LABEL)) {
    				    		// The export target is the selected row, not the event's row, so
    				    		// it relies on the press on the button cell having selected that
    				    		// row first.
    				    		int row_index = mSubjectMapsTable.getSelectedRow();
        				    	if (row_index != -1) {
        				    		SubjectMap subjectMap = (SubjectMap)(mSubjectMapArray.get(row_index));
        				    		exportSubjectMap(subjectMap);
        				    	}
    				    	}
	    				}
	    			}
	    			// Reselects the changed row, clamped to the last row: an event for row 5 in a
	    			// 3-row table selects row 2. An empty table clears the selection instead.
	    			int rowCount = getRowCount();
	    			if (rowCount > 0) {
	    				if (row >= rowCount) {
	    					row = rowCount - 1;
	    				}
	    				setRowSelectionInterval(row, row);
	    			}
	    			else {
	    				clearSelection();
	    			}
	    		}
        mInTableChanged = false;
	    	}
	    }
  };

  // Must run after mSubjectMapsTable is assigned, since populate sets the model on it.
  populate ();
	mSubjectMapsTable.addMouseListener(new MouseListener() {
		public void   mouseClicked (MouseEvent pMouseEvent)
		{
			try {
			  Point point = pMouseEvent.getPoint();
			  int row = mSubjectMapsTable.rowAtPoint(point);
			  int column = mSubjectMapsTable.columnAtPoint(point);
			  //
			  // On double click open the subject map for editing
			  //
			  if (column == NAME_COLUMN && pMouseEvent.getClickCount() == 2 && row != -1) {
			  	int row_index = mSubjectMapsTable.getSelectedRow();
			  	if (row_index != -1) {
			  		SubjectMap subjectMap = (SubjectMap)(mSubjectMapArray.get(row_index));
			  		SubjectMapFrame.createFrame(subjectMap, SubjectMapsFrame.this);
			  	}
			  }
		  }
		  catch(Exception ex) {
        Kit.handleProgramException(ex);
      }
		}
		// The popup trigger is checked on both press and release because platforms differ on which
		// mouse event reports it.
		public void   mouseReleased(MouseEvent pMouseEvent) {
		  if (pMouseEvent.isPopupTrigger() && 
		  	  pMouseEvent.getClickCount() != 2 &&
		  	  mSubjectMapsTable.getSelectedRows() != null) {
        reactToRightClick(pMouseEvent);
      }
		}
		public void   mousePressed (MouseEvent pMouseEvent) {
    	Point point = pMouseEvent.getPoint();
      int row     = mSubjectMapsTable.rowAtPoint(point);
      int column  = mSubjectMapsTable.columnAtPoint(point);
		  int[] selectedRows = mSubjectMapsTable.getSelectedRows();
		  //
		  // Implement the fact that left mouse down in the same table will
		  // de-select all other highlighted rows and select the row mouse went down on
		  //
		  if (selectedRows != null) {
		  	// Pressing an already-selected row keeps the multi-row selection, so a right-click
		  	// popup then acts on all of those rows.
		  	boolean selectRow = true;
		    for(int i = 0; i< selectedRows.length; i++) {
		  	  //
		  	  // If row already selected then don't select it again
		  	  // as that will de-select any others
		  	  //
		  	  if (selectedRows[i] == row) {
		  		  selectRow = false;
		  		  break;
		  	  }
		    }
		    if (selectRow) {
          mSubjectMapsTable.changeSelection(row, column, false, false);
        }
		  }
		  if (pMouseEvent.isPopupTrigger() && 
			  	  pMouseEvent.getClickCount() != 2 &&
			  	  mSubjectMapsTable.getSelectedRows() != null) {
		    	  reactToRightClick(pMouseEvent);
		  }
		}
	  public void   mouseEntered(MouseEvent pMouseEvent) {}
	  public void   mouseExited (MouseEvent pMouseEvent) {}
  });
  // Multiple intervals let exportSelectedSubjectMaps export several maps at once.
  mSubjectMapsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
 
  JScrollPane scrollpane = new JScrollPane(mSubjectMapsTable);
  
  GridBagLayout gridbag = new GridBagLayout();
  GridBagConstraints c  = new GridBagConstraints();
  
  mainPanel.setLayout(gridbag);
  // Deal with button panel
  c.weightx = 1.0;
  // The button row takes no extra height; the table row below gets weighty 1 and fills both ways.
  c.weighty = 0.0;
  c.gridx = 0;
  c.gridy = 0;
  c.anchor = GridBagConstraints.NORTH;
  c.fill = GridBagConstraints.HORIZONTAL;
  gridbag.setConstraints(buttonPanel, c);
  mainPanel.add(buttonPanel);
  
  // Then deal with list of results
  c.weighty = 1.0;
  c.gridy = 1;
  c.fill = GridBagConstraints.BOTH;
  gridbag.setConstraints(scrollpane, c);

  mainPanel.add(scrollpane);
  getContentPane().add(mainPanel);
  pack();
  // Keeps the frame's title bar reachable: a move above the desktop's top edge is pushed back to y
  // = 0.
  addComponentListener(new ComponentAdapter() {
          public void componentMoved(ComponentEvent pEvent) {
            Point location = SubjectMapsFrame.this.getLocation();
            if (location.y < 0) {
              location.y = 0;
              SubjectMapsFrame.this.setLocation(location);
            }
          }
      }
    );
}

/**
 * Widths are fixed (30 px for the icon, 45 px for actions), and the actions column gets the button
 * renderer and editor. This has to run after every setModel, because a new model rebuilds the
 * columns.
 */
private void setColumnSizes(JTable pTable)
{
	ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
	ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();
	TableColumnModel columnModel = mSubjectMapsTable.getColumnModel();
  TableColumn column = null; 
  for(int i = 0, columnCount = columnModel.getColumnCount(); i < columnCount; i++) {
  	column = columnModel.getColumn(i);
  	if (i == ICON_COLUMN) {
  		column.setMinWidth(30);
	  	column.setMaxWidth(30);
  	}
  	else if (i == ACTIONS_COLUMN) {
  		column.setMinWidth(45);
  		column.setMaxWidth(45);
  		column.setCellEditor(buttonCellEditor);
  		column.setCellRenderer(buttonCellRenderer);
  	}
  }
}
public void  populate()
	throws Exception
{
  // If we have any to display
  //
  mSubjectMapArray = new ArrayList();
  // The table holds the results of copy(), not the objects the service returns.
  Iterator smi = Execution.context().domainDataService().getAll("SUBJECT_MAP");
  if (smi != null) {
  	ArrayList subjectMaps = new ArrayList();
	  while (smi.hasNext()) subjectMaps.add(((SubjectMap)smi.next()).copy());
      
	  // Sort them by name ignoring case
	  //
	  StringKit.sortIgnoringCase(subjectMaps);
  	  
	  // Now stick the list into the table
	  //
	  int columnCount = sColumnNames.length;
	  // rowNo and mSubjectMapArray advance together, keeping table rows and list elements aligned
	  // after the sort.
	  Object rowData[][] = new Object[subjectMaps.size()][columnCount];
	  {
	  	int rowNo = 0;
	  	Iterator it = subjectMaps.iterator();
	  	while (it.hasNext()) {
	  		SubjectMap subjectMap = (SubjectMap)(it.next());
	  		Object row[] = new Object[columnCount];
	  		row[ICON_COLUMN]    = GUIKit.icon("DOMAIN_SMALL");
	  		row[NAME_COLUMN]    = subjectMap.getName();
	  		row[ACTIONS_COLUMN] = EXPORT_LABEL;
	  		rowData[rowNo++]    = row;
	  		mSubjectMapArray.add(subjectMap);
	  	}
      mTableModel = new SMTableModel(rowData, sColumnNames);
    }
  }
  else {
    // A null iterator gives a model with headers and no rows.
    mTableModel = new SMTableModel(sColumnNames, 0);
  }

  // Setting the model recreates the table columns, so the sizes and cell editors are applied
  // afterwards.
  mSubjectMapsTable.setModel(mTableModel);
  setColumnSizes(mSubjectMapsTable);
}
public void reactToRightClick(MouseEvent pMouseEvent)
{
	//
	// First the actions
	//
  Action export_action = new AbstractAction(Resources.get("BUTTON_EXPORT")) {
                              public void actionPerformed(ActionEvent pEvent) {
                                try {
                                	exportSelectedSubjectMaps();
                                }
                                catch(Exception ex) {
                                    Kit.handleProgramException(ex);
                                }
                              }
                            };

  //
	// Build the popup
	//
	JPopupMenu popup = new JPopupMenu();
  popup.add(export_action);
  // The popup appears 10 px right of and below the click point.
  popup.show(pMouseEvent.getComponent(),	pMouseEvent.getX() + 10, pMouseEvent.getY() + 10);
}
private void exportSelectedSubjectMaps()
{
	// The selected row numbers are used directly as indexes into mSubjectMapArray.
	int[] selectedRows = mSubjectMapsTable.getSelectedRows();
	if (selectedRows != null && selectedRows.length > 0) {
		List<SubjectMap> subjectMapList = new ArrayList();
		for(int i = 0; i < selectedRows.length; i++) {
			subjectMapList.add((SubjectMap)mSubjectMapArray.get(selectedRows[i]));
		}
		exportSubjectMaps(subjectMapList);
	}
}
private void exportSubjectMap(SubjectMap pSubjectMap)
{
	if (pSubjectMap != null) {
		List<SubjectMap> subjectMapList = new ArrayList();
		subjectMapList.add(pSubjectMap);
		exportSubjectMaps(subjectMapList);
	}
}
private void exportSubjectMaps (List<SubjectMap> pSubjectMapList)
{
  // One chooser is made lazily and kept for later exports.
  if (mFileChooser == null) {
    mFileChooser = new JFileChooser();
  }
  mFileChooser.setDialogTitle("Export Selected Subject Maps");
  mFileChooser.setFileFilter(null); // Clear any filters that may have been set
  //
  // If have previously set the export directory
  // Start in that directory
  //
  String exportDirPath = sPrefs.get("MLD_dictionary_export_dir", null);
  if (exportDirPath != null) {
     File exportDir = new File(exportDirPath);
     mFileChooser.setCurrentDirectory(exportDir);
  }
  //
  // Figure out a sensible default name
	//
	File defaultFile = new File("selectedObjects");
  mFileChooser.setSelectedFile(defaultFile);
  // The chooser only accepts folders; "selectedObjects" is just the name it proposes.
  mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  File selectedDirectory = null;
  {
    boolean needDirectory = true;

    // The loop body runs once: approving ends it, and any other result returns without exporting.
    // mkdirs creates the chosen folder if it is missing.
    do {
      int returnVal = mFileChooser.showDialog(this, Resources.get("BUTTON_EXPORT"));

      if (returnVal != JFileChooser.APPROVE_OPTION) {
        return;
      }

      selectedDirectory = mFileChooser.getSelectedFile();
      selectedDirectory.mkdirs();
      needDirectory = false;
    }
    while (needDirectory);

  }

  if (selectedDirectory != null) {
    final File exportDirectory = selectedDirectory;
    //
    // Save the directory selected so that next export
    // will start in same place
    sPrefs.put("MLD_dictionary_export_dir", exportDirectory.getAbsolutePath());
    
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    LEKSKit.STATUS.set("Exporting selected Subject Maps...");
    LEKSKit.STATUS.showProgress(true);
    // go() starts task(). The wait cursor is restored in finally even if an export fails, but the
    // status bar is cleared only when every export succeeds.
    StatusTask task = new StatusTask(LEKSKit.STATUS) {
      public void  task()
        throws Exception
      {
        try {
        	File subjectMapDir = null;
        	Iterator it = pSubjectMapList.iterator();
        	while(it.hasNext()) {
        		SubjectMap subjectMap = (SubjectMap)(it.next());
        		if (subjectMap != null) {
        			// The SUBJECT_MAP subfolder is created on the first non-null map, so a list
        			// holding only nulls creates nothing.
        			if (subjectMapDir == null) {
        				subjectMapDir = new File(exportDirectory, "SUBJECT_MAP");
        				subjectMapDir.mkdirs();
        			}
        			if (subjectMapDir != null) {
        				Roster.exportDictionaryObject(subjectMap, subjectMapDir);
        				System.err.println("Exported Subject Map " + subjectMap.getName());
        			}
        		}
        	}
        	LEKSKit.STATUS.showProgress(false);
        	LEKSKit.STATUS.clear();
        }
        catch(Exception ex) {
          Kit.handleProgramException(ex);
        }
        finally {
          SubjectMapsFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }
    };
    task.go();
  }
}
/**
 * Set only while tableChanged is handling an event.
 */
private boolean mInTableChanged = false;
private JFileChooser mFileChooser;
//
// Internal class to provide a model for the table
//
class SMTableModel extends DefaultTableModel
{
	public SMTableModel(Object[] pColumnNames, int pRowCount) {
		super(pColumnNames, pRowCount);
	}
	public SMTableModel(Object[][] pData, Object[] pColumnNames) {
		super(pData, pColumnNames);
	}
	//
	// Column class is taken from the value in the first row
	//
  public Class getColumnClass(int pColumn)
  {
	 // Each column's class is taken from its value in row 0, so the table picks renderers by the
	 // actual type, such as the icon object in column 0.
	 return getValueAt(0, pColumn).getClass();
  }
}
}
