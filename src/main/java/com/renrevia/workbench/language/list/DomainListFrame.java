/*
 * Shows the stored domain lists in one internal frame on the desktop and exports chosen lists to a
 * directory. createFrame reuses an open frame or builds a new one, and the constructor builds the
 * table and calls populate. populate loads, copies and sorts the lists, then fills a fresh model
 * whose rows line up index for index with mDomainListArray. Export starts either from a row's
 * actions button, through tableChanged, or from the right-click popup for all selected rows. Both
 * routes end in exportDomainLists, which asks for a directory, stores it in preferences and writes
 * the files inside a StatusTask.
 */
package com.renrevia.workbench.language.list;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Builds the GUI for the Domain List Editor.
 */
@SuppressWarnings("unchecked")
public class DomainListFrame extends JInternalFrame {

	/**
	 * Column headers. The first is a blank so the icon column has no title, and the order must
	 * match the index constants below.
	 */
	private static final String[] sColumnNames = { " "
			, Resources.get("DL_NAME_COLUMN")
			, Resources.get("LANGUAGE_LABEL")		
			, Resources.get ("LIST_ACTIONS_COLUMN_NAME")
	};
	/**
	 * Indices into each row array built in populate and into the column model; setColumnSizes and
	 * isCellEditable rely on them.
	 */
	private static final int ICON_COLUMN = 0;
	private static final int NAME_COLUMN = 1;
	private static final int Language_COLUMN = 2;
	private static final int ACTIONS_COLUMN = 3;
	/**
	 * Text shown on the actions-column button; tableChanged compares a committed cell value
	 * against it to decide whether to export.
	 */
	private static final String EXPORT_LABEL = Resources.get("BUTTON_EXPORT");

	/**
	 * Uses the preference node of DictionaryManager's package, where the last export directory is
	 * kept under "MLD_dictionary_export_dir".
	 */
	private static Preferences sPrefs = Preferences.userNodeForPackage( DictionaryManager.class );
	/**
	 * Assigned only by createFrame, so a frame built by calling the constructor directly is not
	 * returned by getInstance.
	 */
	private static DomainListFrame sInstance = null;

	/**
	 * Holds the copied DomainList objects in the same sorted order as the table rows, so a table
	 * row index is used directly as an index here.
	 */
	private ArrayList mDomainListArray;
	private AdminTableModel mTableModel;
	private JTable mDomainListsTable;
		
	public static DomainListFrame getInstance() {
		return sInstance;
	}
	
	/**
	 * Keeps a single frame of this class on the desktop: if one is already open it is brought to
	 * front and centred, and sInstance is left unchanged.
	 */
	public static void createFrame() throws Exception {
		// search for an existing instance, bring it to front
		// and center
		JInternalFrame[] open_frames = LEKSKit.DESKTOP.getAllFrames();
		if( open_frames != null ) {
			for (int i = 0; i < open_frames.length; i++) {
				JInternalFrame frame = open_frames[i];
				if( frame instanceof DomainListFrame ) {
					DomainDataObjectFrame.frontAndCenterFrame(frame);
					return;
				}
			}
		}
		// otherwise create a new Editor instance,
		DomainListFrame frame = new DomainListFrame();
		LEKSKit.center(frame);
		frame.setVisible(true);
		sInstance = frame;
		// add the instance to the desktop
		LEKSKit.DESKTOP.add(frame);	
		// A veto of maximize or select state is ignored; the frame is already added and visible
		// either way.
		try {
			frame.setMaximum(false);
			frame.setSelected(true);
		} catch (PropertyVetoException pve) {
			/* ignore if error */
		}
	}
		
	/**
	 * Set while tableChanged handles an event, so a model change fired during that handling still
	 * reaches the superclass but skips the export and selection logic.
	 */
	private boolean mInTableChanged = false;
	private JFileChooser mFileChooser;
	
	public DomainListFrame() throws Exception {
		super(Resources.get("DL_FRAME_TITLE"), true, true, true, true);
		this.setFrameIcon(GUIKit.icon("DOMAIN_SMALL"));
		JPanel main_panel = new JPanel();
		main_panel.setBorder(Kit.getStandardBorder());

		JPanel button_panel = new JPanel();
		JButton add_button = new JButton(Resources.get("DL_ADD_BUTTON"));
		add_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				try {
					// Adding is refused with a warning when no company-level domain exists;
					// otherwise the entry frame opens with no list and this frame as its parent.
					Domain company_domain = DomainListEntryFrame.getACompanyLevelDomain();
					if( company_domain == null ) {
						JOptionPane.showMessageDialog(null
								, Resources.get("CANT_ADD_WO_COMPANY_DOMAIN_MSG")
								, Resources.get("WARNING")
								, JOptionPane.WARNING_MESSAGE);
					} else {
						DomainListEntryFrame.createFrame( null, DomainListFrame.this );
					}
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		});
		button_panel.add(add_button);

		mDomainListsTable = new JTable() {
			// Only the actions column is editable, so only its button editor receives clicks and
			// the other cells are display-only.
			public boolean isCellEditable(int rowIndex, int vColIndex) {
				return (vColIndex == ACTIONS_COLUMN);
			}
			public void tableChanged(TableModelEvent pEvent) {
				super.tableChanged(pEvent);
				if( !mInTableChanged ) {
					mInTableChanged = true;
					// A single-cell update has a valid row and column; whole-table events such as
					// a new model report a column of -1 and are skipped here.
					int row = pEvent.getFirstRow();
					int column = pEvent.getColumn();
		             if( row >= 0 && column >= 0 ) {
	 					if( column == ACTIONS_COLUMN ) {
							// When the committed value equals the export label, the list at the
							// table's selected row is exported on its own; mousePressed has
							// normally just selected the clicked row.
							String action_name = (String)getValueAt( row, column );
							if( action_name != null ) {
								if( action_name.equals(EXPORT_LABEL) ) {
									int row_index = mDomainListsTable.getSelectedRow();
									if( row_index != -1 ) {
										DomainList domainList = (DomainList)mDomainListArray.get(row_index);

										exportDomainList( domainList );	
									}
								} 
							}// end of action != null
						}// end if row button column
						// Keeps a selection after the change. For example, an event on row 5 with
						// only 4 rows left selects row 3, and an empty table clears the selection.
						int rowCount = getRowCount();
						if( rowCount > 0 ) {
							if( row >= rowCount ) {
								row = rowCount -1;
							}
				            setRowSelectionInterval( row, row);
	 					} else {
	 						clearSelection();
	 					}
					} // end if row column >= 0
					mInTableChanged = false;
				}
			}// end of tableChanged
		}; // end of anonymous inner class (extends JTable)
		// Must run after mDomainListsTable is created, since populate sets the table's model and
		// column sizes.
		populate();
		mDomainListsTable.addMouseListener( new MouseListener() {

			public void mouseClicked(MouseEvent pMouseEvent) {
				try {
					Point point = pMouseEvent.getPoint();
					int row = mDomainListsTable.rowAtPoint(point);
					int column = mDomainListsTable.columnAtPoint(point);
					// A double-click on the name column opens the entry editor for the list in the
					// selected row.
					if( column == NAME_COLUMN && pMouseEvent.getClickCount() == 2 ) {
						if( row != -1 ) {
							int row_index = mDomainListsTable.getSelectedRow();
							if( row_index != -1 ) {
								DomainList domainList = (DomainList)mDomainListArray.get(row_index);
								DomainListEntryFrame.createFrame( domainList, DomainListFrame.this );
							}
						}// end if row clicked on != -1
					}// end if name column double-clicked
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}// end of mouse click

			public void mouseEntered(MouseEvent pMouseEvent) {}

			public void mouseExited(MouseEvent pMouseEvent) {}

			public void mousePressed(MouseEvent pMouseEvent) {
				Point point = pMouseEvent.getPoint();
				int row = mDomainListsTable.rowAtPoint( point );
				int column = mDomainListsTable.columnAtPoint( point );
				// A press on a row outside the current selection replaces the selection with that
				// row. A press inside an existing multi-row selection keeps it, so the popup acts
				// on every selected row.
				int[] selected_rows = mDomainListsTable.getSelectedRows();
				if( selected_rows != null ) {
					boolean select_row = true;
					for (int i = 0; i < selected_rows.length; i++) {
						if( selected_rows[i] == row) {
							select_row = false;
							break;
						}
					}// end of for each selected row
					if( select_row == true ) {
						mDomainListsTable.changeSelection(row, column, false, false);						}
				}// end of if row sel
				// The popup check is made on both press and release because the event that counts
				// as a popup trigger differs between platforms.
				if( pMouseEvent.isPopupTrigger() == true
					&& pMouseEvent.getClickCount() != 2 ) {
					if( mDomainListsTable.getSelectedRows() != null ) {
						reactToRightClick( pMouseEvent );
					}
				}
			}// end of mousePressed

			public void mouseReleased(MouseEvent pMouseEvent) {
				if( pMouseEvent.isPopupTrigger() == true
					&& pMouseEvent.getClickCount() != 2 ) {
					if( mDomainListsTable.getSelectedRows() != null ) {
						reactToRightClick( pMouseEvent );
					}
				}
			}// end of mouseReleased
		} ); // end of mouse listener
		// allow selection of multiple rows
		mDomainListsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scrollpane = new JScrollPane( mDomainListsTable );

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		main_panel.setLayout(gridbag);
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(button_panel, constraints);
		main_panel.add(button_panel );
		constraints.weighty = 1.0;
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(scrollpane, constraints);
		main_panel.add(scrollpane );
		getContentPane().add(main_panel);
		this.pack();

		// Stops the frame from being dragged above the desktop's top edge, so its title bar stays
		// reachable; the x position is left alone.
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent pEvent) {
				Point location = getLocation();
				if(location.y < 0) {
					location.y = 0;
					setLocation(location);
				}
			}
		});
	}

	/**
	 * Fix the widths of the icon and actions columns and install the
	 * button editor and renderer on the actions column.
	 */
	private void setColumnSizes( JTable pTable ) {
		// One editor instance and one renderer instance are shared by every cell of the actions
		// column.
		ButtonCellEditor buttonCellEditor = new ButtonCellEditor( );
		ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();
		TableColumnModel columnModel = mDomainListsTable.getColumnModel();
		TableColumn column = null;
		int columnCount = columnModel.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			column = columnModel.getColumn(i);
			if(i == ICON_COLUMN) {
				// Fixed widths: 20 pixels for the icon column and 45 pixels for the button column;
				// the other columns share the remaining width.
				column.setMinWidth(20);
				column.setMaxWidth(20);
			} else if(i == ACTIONS_COLUMN) {
				column.setMinWidth(45);
				column.setMaxWidth(45);
				column.setCellEditor(buttonCellEditor);
				column.setCellRenderer(buttonCellRenderer);			
			}
		}// end of for each column
	}// end setColumnSizes

	public void populate() throws Exception {
		mDomainListArray = new ArrayList();
		// Fetches every stored object of type "DOMAIN_LIST". A null iterator gives a model with
		// headers and zero rows.
		Iterator di = Execution.context().domainDataService().getAll("DOMAIN_LIST");
		if( di != null ) {
			// make a List of Domain List objects and sort them alphabetically
			ArrayList domainLists = new ArrayList();
			while( di.hasNext() ) {
				DomainList lDomainList = (DomainList) di.next();
				// The table and every export work on these copies, not on the objects the iterator
				// returned.
				domainLists.add( lDomainList.copy() );
			}// end of while dil has next domainlist
			
			// Both the row data and mDomainListArray are filled from this one sorted list, which
			// keeps their indices aligned.
			StringKit.sortIgnoringCase(domainLists);
			int columnCount = sColumnNames.length;
			Object data[][] = new Object[domainLists.size()][columnCount];
            int rowNo = 0;
			for (Iterator it = domainLists.iterator(); it.hasNext();) {
				DomainList domainList = (DomainList) it.next();
				Language lang = domainList.getLanguage();
				// fall back to the default language
				if( lang == null ) {
					lang = Kit.DEFAULT_LANG;
				}
				Object[] row = new Object[columnCount];
				row[ICON_COLUMN] = GUIKit.icon("DOMAIN_SMALL");
				row[NAME_COLUMN] = domainList.getName();
				row[Language_COLUMN] = lang.getLabel();
    			row[ACTIONS_COLUMN] = EXPORT_LABEL;
				data[rowNo++] = row;
				mDomainListArray.add(domainList);
			}// end of for each domain list iterator
			mTableModel = new AdminTableModel(data, sColumnNames);
		} else {
			mTableModel = new AdminTableModel(sColumnNames, 0);
		}// end of if domain lists exist
		// setModel rebuilds the column model from the new model, so widths, editor and renderer
		// are installed again after every populate.
		mDomainListsTable.setModel(mTableModel);
		setColumnSizes(mDomainListsTable);
	}// end populate

	public void reactToRightClick(MouseEvent pMouseEvent) {
		// The popup has a single Export item, which acts on every selected row rather than only
		// the clicked one.
		Action export_action = new AbstractAction(Resources.get("BUTTON_EXPORT")) {
			public void actionPerformed(ActionEvent pEvent) {
				try {
					exportSelectedDomainLists();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};

		//Build a context sensitive popup menu
		JPopupMenu popup = new JPopupMenu();
		popup.add(export_action);
		// Shown 10 pixels right of and below the click point.
		popup.show(pMouseEvent.getComponent(), pMouseEvent.getX() + 10, pMouseEvent.getY() + 10);
	}

	/**
	 * Prompt the user to choose a directory and export the selected
	 * Domain List objects into a sub-directory named "DOMAIN_LIST".
	 */
	private void exportSelectedDomainLists() {
		int[] selected_rows = mDomainListsTable.getSelectedRows();
		if( selected_rows != null && selected_rows.length > 0 ) {
			List<DomainList> domainListList = new ArrayList();
			for (int i = 0; i < selected_rows.length; i++) {
				// Each selected view index is used directly in mDomainListArray; no row sorter is
				// set on this table, so view and model order match.
				domainListList.add( (DomainList)mDomainListArray.get(selected_rows[i]));
			}// end of for each selected domain list

			exportDomainLists( domainListList );
		}// end of if we have selected rows		
	}
	/**
	 * Export the given Domain List.
	 */
	private void exportDomainList( DomainList pDomainList ) {
		if( pDomainList != null ) {
			List<DomainList> domainListList = new ArrayList();
			domainListList.add( pDomainList );
			exportDomainLists( domainListList );
		}
	}
	/**
	 * Shared by both export routes. Cancelling the chooser returns without exporting and without
	 * changing the stored directory.
	 */
	private void exportDomainLists(final List<DomainList> pDomainListList) {
		if( mFileChooser == null ) {
			mFileChooser = new JFileChooser();
		}
		mFileChooser.setDialogTitle("Export Selected Domain Lists");
		mFileChooser.setFileFilter(null);
		// get the remembered export directory (if any) from preferences and display it
		String exportDirPath = sPrefs.get( "MLD_dictionary_export_dir", null );
		if( exportDirPath != null ) {
			File exportDir = new File(exportDirPath);
			mFileChooser.setCurrentDirectory(exportDir );
		}
		// Preselects the name "selectedObjects" inside the current directory; if that name is
		// approved, mkdirs creates it when missing.
		File defaultFile = new File( "selectedObjects" );
		mFileChooser.setSelectedFile(defaultFile);
		mFileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		File selectedDirectory = null;
		boolean needDirectory = true;

		// The dialog is shown once: cancelling returns, and approving clears needDirectory, which
		// ends the loop.
		do {
			int returnVal = mFileChooser.showDialog( DomainListFrame.this, Resources.get("BUTTON_EXPORT"));
			if( returnVal != JFileChooser.APPROVE_OPTION ) {
				return;
			} else {
				selectedDirectory = mFileChooser.getSelectedFile();
				// Creates the chosen directory and any missing parents; the result of mkdirs is
				// not checked.
				selectedDirectory.mkdirs();
				needDirectory = false;
			}// end of approve selected
		} while( needDirectory );
		
		if( selectedDirectory != null ) {
			final File exportDirectory = selectedDirectory;
			// remember the directory for next time
			sPrefs.put( "MLD_dictionary_export_dir", exportDirectory.getAbsolutePath() );
			// The wait cursor and progress display are set before the task. The finally block
			// always restores the cursor, but the progress display is cleared only when all
			// exports succeed.
			DomainListFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			LEKSKit.STATUS.set("Exporting selected Domain Lists...");
			LEKSKit.STATUS.showProgress(true);
			StatusTask task = new StatusTask(LEKSKit.STATUS) {
				// Runs when task.go is called. The "DOMAIN_LIST" subdirectory is created on the
				// first non-null list, so input made up only of nulls creates no directory; each
				// list is then written there by Roster.exportDictionaryObject.
				public void task() throws Exception {
					try {
						File domainListDir = null;
						for (Iterator it = pDomainListList.iterator(); it.hasNext();) {
							DomainList domainList = (DomainList) it.next();

							if( domainList != null ) {
								if( domainListDir == null ) {
									domainListDir = new File(exportDirectory, "DOMAIN_LIST");
									domainListDir.mkdirs();
								}
								if( domainListDir != null ) {
									Roster.exportDictionaryObject( domainList, domainListDir );
									System.err.println("Exported Domain List " + domainList.getName());
								}
							}// end if domainList not null
						} // end of for each selected domainList

						LEKSKit.STATUS.showProgress(false);
						LEKSKit.STATUS.clear();
					} catch (Exception ex) {
						Kit.handleProgramException(ex);
					} finally {
						DomainListFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}// end finally
				}// end of task
			}; // end of subclass instance of StatusTask
			
			task.go();
		}// end if( selectedDirectory != null ) 
	}// end of exportDomainLists

	/**
	 * Built from the row arrays made in populate. Column classes come from the runtime class of
	 * the first row's values, so JTable picks each column's renderer from the actual cell type.
	 */
	class AdminTableModel extends DefaultTableModel {

		public AdminTableModel(Object[] pColumnNames, int pRowCount) {
			super( pColumnNames, pRowCount );
		}
		public AdminTableModel(Object[][] pData, Object[] pColumnNames) {
			super( pData, pColumnNames );
		}

		/**
		 * Override inherited method to provide column class
		 */
		public Class getColumnClass( int pColumn ) {
			return getValueAt(0, pColumn).getClass();
		}

	}// end AdminTableModel inner class

}// end of DomainListFrame class
