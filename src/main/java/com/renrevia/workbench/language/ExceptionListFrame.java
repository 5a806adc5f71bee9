package com.renrevia.workbench.language;

import au.com.bytecode.opencsv.CSVReader;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.util.Debug;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Editor window for stem exception lists.
 */
public class ExceptionListFrame extends DomainDataObjectFrame
{
	private static final String EXPORT_DIR_PREF = "exceptionlist_export_dir";
	private static final String IMPORT_DIR_PREF = "exceptionlist_import_dir";

	private static String sCharsetName = CharacterEncoding.UTF_8().getName();
	private static Preferences sPrefs = Preferences.userNodeForPackage(Launcher.class);

	private static Dimension DEFAULT_FRAME_SIZE = new Dimension (600, 600);

	private ExclusionList mExceptionList;
	private DefaultTableModel mTableModel;

	/** table for holding list data */
	private ExceptionListTable mTable;

	/** panel for list meta data */
	private ExceptionListNamePanel mLocalNamePanel;

	/** list of file encodings to choose from */
	private JList mEncodingList;

	/** file chooser to use when exporting data to a file */
	private JFileChooser mExportFileChooser;

	/** file chooser to use when importing data from a file */
	private JFileChooser mImportFileChooser;

	/**
	 * Create a new exception list frame for the given DomainDataObject
	 * @param pObject the exception list object
	 */
	public static void createFrame (DomainDataObject pObject)
		throws Exception
	{
		// An existing frame for the same object is brought forward instead of opening a second
		// editor on it.
		ExceptionListFrame frame = null;
		if(pObject != null) {
			DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame (pObject.getUuid ());
			if(ddoFrame != null) {
				DomainDataObjectFrame.frontAndCenterFrame (ddoFrame);
				return;
			}
			frame = new ExceptionListFrame ();
			frame.populateFromObject (pObject);
		} else {
			// Only the no-object path catches MissingDataException; with an object, construction
			// and population errors reach the caller.
			try {
				frame = new ExceptionListFrame ();
			} catch (MissingDataException ex) {
				Debug.pl ("Error creating alias list frame: " + ex.getMessage ());
			}
		}
		// Frame stays null only when the empty-frame constructor failed; then nothing is shown.
		if(frame != null) {
			frame.setSize (DEFAULT_FRAME_SIZE);
			LEKSKit.center (frame);
			LEKSKit.DESKTOP.add (frame);
			frame.setVisible (true);
			try {
				// A vetoed selection is ignored; the frame is already visible either way.
				frame.setSelected (true);
			} catch (java.beans.PropertyVetoException ex) {
			}

		}
	}

	/**
	 * Check the validity of an exception list entry.
	 * @param pStem the stem word or phrase for this entry
	 * @param pToken a token word or phrase to transform into the stem
	 * @param pStemWordCount the number of words in the stem value
	 * @param pTokenToStemMap map of token values to stems (for detecting tokens
	 * that transform into multiple stems)
	 * @param pMsgBuffer buffer for returning warning/error messages
	 * @return true if the given entry is valid, false if not
	 */
	private static boolean isEntryValid (String pStem, String pToken, int pStemWordCount, Map pTokenToStemMap, StringBuffer pMsgBuffer)
	{
		// Both checks run on every call, so one entry can add two messages to the buffer.
		boolean isValid = true;	//assume the token is valid
		//count the words in the token
		int tokenWordCount = (pToken.indexOf ( ' ' ) > 0) ? pToken.split (" ").length : 1;
		//if the token word count isn't the same as the stem...
		if (tokenWordCount != pStemWordCount) {
			//add an error message to the return buffer...
			pMsgBuffer.append (Resources.get ("EXCEPLIST_TOKEN_WORD_COUNT_ERROR", new String[] {pStem}));
			//and denote that the token is invalid
			isValid = false;
		}
		//look to see if there is an existing set of stems for this token...
		Set tokenStemSet = (Set)pTokenToStemMap.get (pToken);
		// A token already in the map belongs to an earlier stem, so every later occurrence is
		// reported, and the message lists all stems collected so far, including the current one.
		if (tokenStemSet != null) {
			//add this stem to the set of stems for the token...
			tokenStemSet.add (pStem);
			//add an error message to the return buffer
			pMsgBuffer.append (Resources.get ("EXCEPLIST_TOKEN_MULTI_STEM_ERROR", new String[] {pToken, tokenStemSet.toString ()}));
			//and denote that the token is invalid
			isValid = false;
		} else {
			//create a new tree set for holding stems for this token...
			tokenStemSet = new TreeSet ();
			//add the stem to the set
			tokenStemSet.add (pStem);
		}
		//update the entry in the map of token-to-stems
		pTokenToStemMap.put (pToken, tokenStemSet);

		// The map is updated whether or not the entry was valid, so the caller must pass the same
		// map for every entry of one list to catch tokens shared across stems.
		return isValid;
	}

	/**
	 * Create an exception list editor frame
	 */
	public ExceptionListFrame ()
		throws Exception
	{
		super (Resources.get ("NEW_EXCEPTION_LIST"), true, true, true, true);
		// The base class field and the local field point to the same panel, so the base class can
		// read name, description and enabled state while this class keeps the concrete type.
		mNamePanel = mLocalNamePanel = new ExceptionListNamePanel (this);
		//create the table component that will hold the array data
		mTable = new ExceptionListTable (this);
		mTable.setIsEditable (true);
		//start with an empty list
		mTable.setExceptionList (null);

		//get the table model from the list table...
		mTableModel = mTable.getTableModel ();
		//define the "add a line" button...
		JButton addLineButton = new JButton (Resources.get ("LIST_ADD_A_LINE"));
		addLineButton.setMargin (new Insets (0, 2, 0, 2));
		addLineButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e)
			{
				mTable.addNewRow ();
			}
		});
		//create an action for exporting the list to a CSV file...
		Action exportFileAction = new AbstractAction (Resources.get ("LIST_MENU_EXPORT_TO_FILE")) {
			public void actionPerformed (ActionEvent pEvent)
			{
				exportToFile ();
			}
		};
		//create an action for importing the list from a CSV file...
		Action importFileAction = new AbstractAction (Resources.get ("LIST_MENU_IMPORT_FROM_FILE")) {
			public void actionPerformed (ActionEvent pEvent)
			{
				importFromFile ();
			}
		};
		// Renaming has no menu entry here; the name is edited in the name panel and applied in
		// getDomainDataObject.
		mFileMenu.remove (mRenameMenuItem);
		//make sure the "Delete" menu item is visible...
		mDeleteMenuItem.setVisible (true);
		// Delete is shown but starts disabled.
		mDeleteMenuItem.setEnabled (false);
		//populate the "Edit" menu...
		mEditMenu.add (mCutItem);
		mEditMenu.add (mCopyItem);
		mEditMenu.add (mPasteItem);
		//populate the "Tools" menu...
		mToolsMenu.add (exportFileAction);
		mToolsMenu.add (importFileAction);
		//hide the "Advanced" menu for this frame...
		mAdvancedMenu.setVisible (false);

		JScrollPane scrollpane = new JScrollPane (mTable);
		GridBagConstraints constraints = new GridBagConstraints ();	//for use with grid bag layout manager
		GridBagLayout gridbag = new GridBagLayout ();
		getContentPane ().setLayout (gridbag);

		//add the top panel to the frame
		constraints.weightx = 1.0f;
		constraints.weighty = 0.0f;	//only width needs to expand
		constraints.gridx = 0;
		constraints.gridy = 0;	//first row
		constraints.gridwidth = 2;	//span two cells
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;	//use all horizontal space
		constraints.insets = new Insets (0, 0, 5, 0);	//pad the bottom
		gridbag.setConstraints (mTopPanel, constraints);
		getContentPane ().add (mTopPanel);

		//add the local name panel to the frame
		constraints.weighty = 0.0f;	//only width needs to expand
		// Weight and fill carry over from the top panel row, so the name panel also stretches only
		// horizontally.
		constraints.gridy++;	//next row
		constraints.insets = new Insets (0, 5, 0, 5);
		gridbag.setConstraints (mLocalNamePanel, constraints);
		getContentPane ().add (mLocalNamePanel);

		//add the "add a line" button to the frame
		constraints.gridy++;	//next row
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets (0, 0, 2, 5);
		gridbag.setConstraints (addLineButton, constraints);
		getContentPane ().add (addLineButton);

		//add the scrollable table to the frame
		constraints.weighty = 1.0f;	//height expands as well
		constraints.gridx = 0;
		constraints.gridy++;	//next row
		constraints.gridwidth = 2;	//span two cells
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;	//use both vertical and horizontal space
		constraints.insets = new Insets (0, 5, 5, 5);
		gridbag.setConstraints (scrollpane, constraints);
		getContentPane ().add (scrollpane);

		// This size is replaced by DEFAULT_FRAME_SIZE when the frame is opened through
		// createFrame.
		setSize (LEKSKit.FRAME_SIZE);
	}

	public int getType ()
	{
		return DisplayTypes.EXCEPTION_LIST;
	}

	protected JTable getTable ()
	{
		return mTable;
	}

	/**
	 * Retrieve the domain data object for this editor frame
	 * @param pCreateNewID -- if true, generate a new unique ID when returning the object
	 * @return the domain data object
	 */
	public DomainDataObject getDomainDataObject (boolean pCreateNewID)
		throws Exception
	{
		// A value still in an open cell editor is committed first, or it would be left out of the
		// saved list.
		saveChangeInEditedCell ();
		String listName = getName ();
		Domain listDomain = DictionaryUtilities.assureLanguageDomain (listName);
		// A new ID, or no list yet, creates a fresh object that becomes both mDataObject and
		// mExceptionList; otherwise the existing object is updated in place.
		if(pCreateNewID || mExceptionList == null) {
			//create a new exception list instance...
			mDataObject = mExceptionList = (ExclusionList)Execution.context ().domainDataService ()
				.create ("EXCEPTION_LIST/STEM", listDomain, listName);
		} else {
			mExceptionList.setName (listName);
			mExceptionList.setDomain (listDomain);
		}
		mExceptionList.setDescription (getDescription ());
		mExceptionList.setNotes (getNotes ());
		mExceptionList.setEnabled (mNamePanel.isEnabled ());
		//overwrite the metadata list with a list representation from the table
		//WARNING -- duplicate tokens for a stem are dropped
		boolean firstEntry = true;
		StringBuffer sb = new StringBuffer ();
		// Rows come from the list map, not the visible table, so ordering and any merging follow
		// the map.
		Vector dataVector = ExceptionListTable.getDataVectorFromMap (mTable.getListMap (), false);
		for (int i = 0; i < dataVector.size (); i++) {
			//get the current row of data from the table...
			Vector rowVector = (Vector)dataVector.elementAt (i);
			String stemValue = (String)rowVector.elementAt (0);
			String tokensValue = (String)rowVector.elementAt (1);
			stemValue = stemValue.trim ();
			tokensValue = tokensValue.trim ();
			//if either the stem or the tokens are empty...
			if (stemValue.equals ("") || tokensValue.equals ("")) {
				continue;	    //skip invalid entry
			}
			//if this isn't the 1st entry in the list...
			if (firstEntry) {
				firstEntry = false;	//don't write this again
			} else {
				sb.append ('\n');	//start each entry on a new line
			}
			//add the stem value to the list...
			if (stemValue.indexOf (' ') > 0) {
				//multi-word stem -- this would be a phrase
				//(so, add each word in the stem wrapped by single space delimiters)
				String[] stems = stemValue.split (" ");
				int stemCount = stems.length;
				for (int j = 0; j < stemCount; j++) {
					//for each non-empty stem...
					if (stems[j].length () > 0) {
						// The check is on j rather than on words written, so when a middle word is
						// empty the separator is skipped and doubled spaces collapse to one: "a
						// b" becomes "a b".
						if(j > 0) {
							//add leading space delimiters for any words after the first
							sb.append (' ');
						}
						sb.append (stems[j]);
					}
				}
			} else {
				//single word stem
				sb.append (stemValue);
			}
			//write the delimiter that separates stems and tokens...
			sb.append ('\t');
			//add the token values to the list...
			if (tokensValue.indexOf (',') > 0) {
				//multiple token values -- this could be multiple words (a phrase),
				//or multiple single-word values
				//(so, add each word or phrase as distinct comma separated values)
				TreeSet tokenSet = new TreeSet ();
				String[] tokens = tokensValue.split (",");
				int tokenCount = tokens.length;
				//just look for duplicate tokens and multiple words...
				for (int j = 0; j < tokenCount; j++) {
					//for each non-empty token value...
					if (tokens[j].length () > 0) {
						//add the token to the set
						tokenSet.add (tokens[j]);
					}
				}

				boolean firstToken = true;
				Iterator ti = tokenSet.iterator ();
				while (ti.hasNext ()) {
					//if this isn't the 1st entry in the list, write the delimiter
					if (firstToken) {
						firstToken = false;
					} else {
						sb.append (',');
					}
					sb.append ((String)ti.next ());
				}
			} else {
				//single token value -- likely to be a single one word token
				sb.append (tokensValue);
			}
		}
		// The table is reloaded from the stored text so it shows exactly what was kept after
		// dropping and sorting.
		mExceptionList.setList (sb.toString ());
		//reinitialize the tree table with the resulting list map
		mTable.setExceptionList (mExceptionList);
		return mExceptionList;
	}

	/**
	 * Put data values for the given domain data object into this editor frame
	 * @param pObject the value to copy
	 */
	public void populateFromObject (DomainDataObject pObject)
		throws Exception
	{
		// The frame edits a copy, so the given object is not changed until a save.
		mDataObject = mExceptionList = (ExclusionList)(pObject.copy ());
		populateGeneralValues (mDataObject);

		//load the list into the table...
		mTable.setExceptionList (mExceptionList);
		//refresh the table model reference
		mTableModel = mTable.getTableModel ();
	}

	/**
	 * Test for "emptiness" -- return true if no data has been input for this editor.
	 * @return boolean
	 */
	public boolean isEmpty ()
	{
		//save any change in the cell being edited before testing for "emptiness"
		saveChangeInEditedCell ();

		// Any name, description or notes counts as data even with no list rows.
		if (!isGeneralEmpty ()) {
			return false;
		}
		Map listMap = mTable.getListMap ();
		return (listMap == null || listMap.size () == 0);
	}

	/**
	 * Test the data to ensure it is valid, i.e., internally consistent. Scan
	 * each line of the list for exception matching stem-token pairs, count the
	 * words in each token, and scan for tokens that map onto multiple stems. If
	 * the data is internally inconsistent, append a message to the given buffer
	 * describing the error(s).
	 * @param pMsgBuffer the buffer to which to append an error message
	 * @return return true if the data is healthy
	 */
	public boolean isHealthy (StringBuffer pMsgBuffer, String pType)
	{
		//save any change in the cell being edited before testing for health
		saveChangeInEditedCell ();
		boolean healthy = true;
		if (!isNameHealthy (pMsgBuffer)) {
			healthy = false;
		}
		// A disabled list skips the entry checks, so it can be saved with no rows or with
		// conflicting tokens.
		boolean isEnabled = getNamePanel ().isEnabled ();
		//if the list is enabled...
		if (isEnabled) {
			Map listMap = mTable.getListMap ();
			// An enabled list must have at least one entry to be healthy.
			if(listMap.size () == 0) {
				pMsgBuffer.append (Resources.get ("LIST_NO_ENTRIES_MSG", new String[] {Resources.get ("EXCEPTION_LIST")}));
				healthy = false;
			} else {
				//create a map for looking for mutliple stems mapping onto the same token...
				Map tokenToStemMap = new HashMap ();
				//iterate through the list of stem-token pairs...
				Iterator iter = listMap.entrySet ().iterator ();
				while (iter.hasNext ()) {
					//get the current exception list entry...
					Map.Entry listEntry = (Map.Entry)iter.next ();
					//get the stem word or phrase for this entry...
					String stem = (String)listEntry.getKey ();
					//count the words in the stem word or phrase...
					int stemWordCount = (stem.indexOf (' ') > 0) ? stem.split (" ").length : 1;
					Object tokenObject = listEntry.getValue ();
					//if the token value is a single string...
					if (tokenObject instanceof String) {
						String token = (String)tokenObject;
						if(!isEntryValid (stem, token, stemWordCount, tokenToStemMap, pMsgBuffer)) {
							healthy = false;
						}
						//if the token value is a set of strings...
					} else if (tokenObject instanceof Set) {
						Set tokenSet = (Set)tokenObject;
						Iterator ti = tokenSet.iterator ();
						while (ti.hasNext ()) {
							String token = (String)ti.next ();
							if(!isEntryValid (stem, token, stemWordCount, tokenToStemMap, pMsgBuffer)) {
								healthy = false;
							}
						}
					}
				}
			}
		}
		return healthy;
	}

	/**
	 * Save the data object in to the database.
	 * @param pConfirm if true, ask the user before modifying or saving the
	 * data object; otherwise, just do it.
	 * @return true if the save succeeded
	 */
	public boolean save (boolean pConfirm)
		throws Exception
	{
		boolean succeeded = super.save (pConfirm);
		if(succeeded) {
			// The stem exception cache is cleared only after a successful save, so later lookups
			// read the saved list.
			Execution.context ().domainDataService ().clearCache ("EXCEPTION_LIST/STEM/");
			// The name panel shows the saved object's name.
			mLocalNamePanel.setName (mExceptionList.getName ());
		}
		return succeeded;
	}

	/**
	 * Save the value for a cell currently being edited.
	 */
	private void saveChangeInEditedCell ()
	{
		GUIKit.saveChangeInEditedCell (mTable);
	}

	/**
	 * Set up a comparison for detecting and displaying discrepancies between
	 * components of this frame and those of another frame.
	 * @param pOtherFrame the other frame to use for comparison
	 */
	public void highlightConflicts (DomainDataObjectFrame pOtherFrame)
	{
		//save any change in the cell being edited before starting any comparisons
		saveChangeInEditedCell ();
		((ExceptionListFrame)pOtherFrame).saveChangeInEditedCell ();
		compareComponents (this, pOtherFrame);
	}

	/**
	 * Export the selected table entries to a CSV file.
	 */
	private void exportToFile ()
	{
		//get an array of the selected rows...
		int[] selectedRows = mTable.getSelectedRows ();
		//make sure there are rows selected for export...
		if (selectedRows != null && selectedRows.length > 0) {
			//if the "Export" file chooser has not been initialized yet...
			if(mExportFileChooser == null) {
				//instantiate it...
				mExportFileChooser = new JFileChooser ();
			}
			//set the dialog title...
			mExportFileChooser.setDialogTitle (Resources.get ("EXCEPLIST_EXPORT_CHOOSER_TITLE"));
			// No filter is set for export, so any file name may be chosen.
			mExportFileChooser.setFileFilter (null);

			//get the preferences value for the last dir used for exporting to file...
			String exportDirPath = sPrefs.get (EXPORT_DIR_PREF, null);
			//make sure there is an export dir...
			if (exportDirPath != null) {
				//instantiate as a file the dir path...
				File exportDir = new File (exportDirPath);
				//set the default dir for the export chooser...
				mExportFileChooser.setCurrentDirectory (exportDir);
			}
			File defaultFile = new File ("exportedExceptionList.csv");
			mExportFileChooser.setSelectedFile (defaultFile);
			//set the mode to allow save to files only...
			mExportFileChooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
			File selectedFile = null;
			//the flag below is to make sure we only iterate once when the file
			//does not exist...
			boolean needFile = true;
			// The chooser is shown again whenever the user refuses to overwrite an existing file;
			// cancel leaves without exporting.
			do {
				int returnVal = mExportFileChooser.showDialog (this, Resources.get ("BUTTON_EXPORT"));
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					//get the selected file...
					selectedFile = mExportFileChooser.getSelectedFile ();
					//if the selected file exists...
					if (selectedFile.exists ()) {
						if (LEKSKit.confirmed (this, Resources.get ("LIST_EXPORT_FILE_EXISTS_MSG"),
								       Resources.get ("LIST_EXPORT_FILE_EXISTS_TITLE"))) {
							//delete the existing file...
							selectedFile.delete ();
							//don't need to get another file...
							needFile = false;
						}
					} else {
						//we got one that doesn't exist -- don't need to
						//try again...
						needFile = false;
					}
				} else {
					//got a cancel -- stop trying to get a file...
					return;
				}
			} while (needFile);
			//if a file was selected...
			if (selectedFile != null) {
				final File exportFile = selectedFile;
				//save the directory used for selecting the exported file...
				File newExportDir = exportFile.getParentFile ();
				// The chosen directory may not exist yet when the name was typed, so it is created
				// before its path is saved.
				if(!newExportDir.exists ()) {
					newExportDir.mkdirs ();
				}
				//save the prefs value for exporting
				sPrefs.put (EXPORT_DIR_PREF, newExportDir.getAbsolutePath ());

				//show the cursor busy mode for this module
				setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
				//show a task startup message in the status bar...
				LEKSKit.STATUS.set (Resources.get ("EXCEPLIST_EXPORT_STATUS"));
				//set the status bar into progress mode...
				LEKSKit.STATUS.showProgress (true);
				// The row indexes are copied when the task is set up; the task reads cell values
				// when it runs.
				final int[] rows = selectedRows;
				//create a task for writing the selected rows to the export file...
				new StatusTask (LEKSKit.STATUS) {
					public void task () throws Exception
					{
						// Rows are written from the last selected to the first, so the file lists
						// them in reverse selection order.
						try {
							//define a stream writer for outputting the list to the export file...
							OutputStreamWriter listOut = null;
							//for each of the selected rows...
							for (int i = rows.length - 1; i >= 0; i--) {
								//get the current row from the selected rows list
								int row = rows[i];
								//get the stem and tokens value for this row... and...
								String stems = (String)mTable.getValueAt (row, 0);
								// The file is created only when the first row with both values is
								// found, so a selection with no complete row leaves no file.
								String tokens = (String)mTable.getValueAt (row, 1);
								//make sure there is data for the stems and tokens...
								if (stems != null && tokens != null) {
									//make sure the output stream has been initialized...
									if(listOut == null) {
										//define the output stream for writing the export file...
										listOut = new OutputStreamWriter (new FileOutputStream (exportFile), sCharsetName);
									}
									//write the stems and tokens to the export file...
									listOut.write (csvEncodeString (stems) + "," + csvEncodeString (tokens) + "\n");
								}
							}
							//if the output stream was started...
							if (listOut != null) {
								//close the list output stream...
								listOut.close ();
							}
							// Progress and cursor are reset only on success; after an exception
							// the wait cursor and progress remain.
							LEKSKit.STATUS.showProgress (false);
							LEKSKit.STATUS.clear ();
							//return the mouse cursor to the default state...
							setCursor (Cursor.getPredefinedCursor (java.awt.Cursor.DEFAULT_CURSOR));
						} catch (Exception ex) {
							Kit.handleProgramException (ex);
						}
					}
				}.go (); //init and start the async process
			} //end if -- a file was selected
		} else {
			//no rows are selected for export -- display a warning...
			JOptionPane.showMessageDialog (this, Resources.get ("LIST_EXPORT_NO_SELECTION_MSG"),
						       Resources.get ("LIST_EXPORT_FAILED_TITLE"),
						       JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Encode a String value so it is delimited by double quotation marks for CSV files
	 */
	private String csvEncodeString (String pString)
	{
		// Quotes are doubled inside the value and the whole value is wrapped in quotes, so say "x"
		// becomes "say ""x""".
		return  '"' + pString.replaceAll ("\"", "\"\"") + '"';
	}

	/**
	 * Import data into the list table from a CSV file.
	 */
	private void importFromFile ()
	{
		try {
			//if the "Import" file chooser has not been initialized yet...
			if(mImportFileChooser == null) {
				//create the accessory panel for selecting file encoding...
				JPanel encodingPanel = new JPanel ();
				//if the list of encoding values hasn't been defined yet...
				if(mEncodingList == null) {
					//create the list of file encodings...
					mEncodingList = GUIKit.getEncodingList ();
					// The encoding list and panel are built once with the chooser and keep the
					// user's last choice.
					mEncodingList.setSelectedValue ("ISO-8859-1", true);
				}

				encodingPanel.setBorder (BorderFactory.createEmptyBorder (0, 5, 0, 0));
				encodingPanel.setLayout (new BorderLayout ());
				encodingPanel.add (new JLabel ("  " + Resources.get ("LIST_FILE_ENCODING_LABEL") + ":"), BorderLayout.NORTH);
				encodingPanel.add (new JScrollPane (mEncodingList), BorderLayout.CENTER);
				mImportFileChooser = new JFileChooser ();
				//set the dialog title...
				mImportFileChooser.setDialogTitle (Resources.get ("EXCEPLIST_IMPORT_CHOOSER_TITLE"));
				mImportFileChooser.setFileFilter (new TextFilter ());
				mImportFileChooser.setAccessory (encodingPanel);
			}
			//get the preferences value for the last dir used for importing from file...
			String importDirPath = sPrefs.get (IMPORT_DIR_PREF, null);
			//make sure there is an import dir...
			if(importDirPath != null) {
				//instantiate as a file the dir path...
				File import_dir = new File (importDirPath);
				//set the default dir for the import chooser...
				mImportFileChooser.setCurrentDirectory (import_dir);
			}

			int returnVal = mImportFileChooser.showDialog (this, Resources.get ("BUTTON_IMPORT"));
			//if the user approved a file selection...
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = mImportFileChooser.getSelectedFile ();
				//save the directory used for selecting the imported file...
				sPrefs.put (IMPORT_DIR_PREF, file.getParentFile ().getAbsolutePath ());
				//since we are importing rows, there's no point in retaining the
				//"add a row" row at the end...
				mTable.removeNewRow ();
				BufferedReader br = null;
				try {
					//get the default encoding...
					String charsetName = CharacterEncoding.UTF_8 ().getName ();
					//if the encoding list has been initialized...
					if (mEncodingList != null) {
						//get the selected file encoding from the encoding list...
						String encodingKey = (String)mEncodingList.getSelectedValue ();
						//if there is an encoding selected...
						if (encodingKey != null) {
							//get the map of character encodings...
							HashMap encodingMap = GUIKit.getEncodingMap ();
							//if the encoding map has been initialized...
							if(encodingMap != null) {
								//getting the encoding information for the selected value...
								CharacterEncoding encoding = (CharacterEncoding)encodingMap.get (encodingKey);
								//if there was an encoding...
								if(encoding != null) {
									//set the charset name to the selected encoding...
									charsetName = encoding.getName ();
								}
							}
						}
					}
					//define the reader used for reading the import file...
					InputStreamReader inputReader = new InputStreamReader (new FileInputStream (file), charsetName);
					br = new BufferedReader (inputReader);
					//get the Vector containing table data...
					Vector dataVector = mTableModel.getDataVector ();
					//create a string buffer for adding error messages...
					StringBuffer errBuffer = new StringBuffer ();
					CSVReader csvReader = new CSVReader (br);
					int lineNo = 0;
					String[] values;
					//read through each line of the imported file, looking
					//for exactly 2 values -- i.e. the stem and tokens...
					while((values = csvReader.readNext ()) != null) {
						lineNo++;
						//if there exactly 2 values...
						if(values.length == 2) {
							//get the stems and tokens values...
							String stems = values[0];
							if(stems != null) {
								stems = stems.trim ();
							}
							String tokens = values[1];
							if(tokens != null) {
								tokens = tokens.trim ();
							}

							//if the stems value is missing...
							if(stems == null) {
								//add a warning to the buffer...
								errBuffer.append ("WARNING: line " + lineNo + " IGNORED -- NO STEM(S)\n");
								//onto the next entry...
								continue;
							}
							//if the token value is missing...
							if(tokens == null) {
								errBuffer.append ("WARNING: line " + lineNo + " IGNORED -- NO TOKEN(S)\n");
								//onto the next entry...
								continue;
							}
							//create a vector containing the data the table requires...
							Vector rowVector = new Vector ();
							rowVector.add (stems);
							rowVector.add (tokens);
							// The third column holds the delete label, matching the layout of
							// table rows.
							rowVector.add (ExceptionListTable.DELETE_LABEL);
							//add the row vector to the data vector...
							dataVector.add (rowVector);
						} else {
							errBuffer.append ("WARNING: line " + lineNo + " IGNORED -- MORE or LESS than 2 VALUES\n");
						}
					} // end while -- more character sequences to parse line into values
					//if there were errors durng the import process...
					if(errBuffer.length () > 0) {
						//show the error messages to the user...
						JOptionPane.showMessageDialog (DictionaryManager.getInstance (),
									       Resources.get ("LIST_IMPORT_ERRORS_MSG", new String[] {errBuffer.toString ()}),
									       Resources.get ("EXCEPLIST_IMPORT_ERRORS_TITLE"), JOptionPane.WARNING_MESSAGE);
					}
					//if the import succeeded (i.e. there are values)...
					if(dataVector != null && dataVector.size () > 0) {
						//import the data...
						mTable.importData (dataVector);
					}
				} catch (IOException ex) {
					// Read errors only print a stack trace; rows already added before the error
					// stay.
					ex.printStackTrace ();
				} finally {
					try {
						if(br != null) {
							br.close ();
						}
					} catch (IOException ex) {
					}
				}
			} // end if -- the user approved a file selection
		} catch (Exception ex) {
			Kit.handleProgramException (ex);
		}
	}

	/**
	 * filter for choosing CSV files
	 */
	public class TextFilter extends FileFilter
	{
		//accept only directories and CSV files...
		public boolean accept (File pFile)
		{
			// Directories pass so the user can move through folders.
			if(pFile.isDirectory ()) {
				return true;
			}
			String extension = Kit.getExtension (pFile);
			if(extension != null) {
				// The extension must be exactly "csv"; the test is case sensitive as written.
				return extension.equals ("csv");
			}
			return false;
		}

		//provide a descriptor which shows up in Open/Save dialogs
		public String getDescription ()
		{
			return "CSV Files";
		}
	}
}
