/*
 * Provides an internal frame for editing a spell check list: a table of misspelling, correction
 * and keep-case rows, plus the name, language and enabled state held by the shared name panel.
 * createFrame either brings an open frame for the same object to the front or builds and shows a
 * new one. getDomainDataObject and populateFromObject move data between the table and a
 * SpellCheckList. CSV import and export run through file choosers whose last-used directories
 * persist in user preferences. Most public methods first commit any cell still being edited, so
 * that the table model holds current values before it is read.
 */
package com.renrevia.workbench.language;

import au.com.bytecode.opencsv.CSVReader;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.spellcheck.SpellCheckList;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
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
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

public class SpellCheckListFrame extends DomainDataObjectFrame {

	/**
	 * Preference keys that remember the last export and import directories, so each file chooser
	 * reopens where the user last was.
	 */
	private static final String EXPORT_DIR_PREF = "spellchecklist_export_dir";
	private static final String IMPORT_DIR_PREF = "spellchecklist_import_dir";

	/**
	 * Export always writes with this charset, whatever encoding is selected in the import chooser.
	 */
	private static String sCharsetName = CharacterEncoding.UTF_8().getName();
	private static Preferences sPrefs =
		Preferences.userNodeForPackage(Launcher.class);

	/**
	 * Applied by createFrame after construction, so it overrides the LEKSKit.FRAME_SIZE set at the
	 * end of the constructor.
	 */
	private static Dimension DEFAULT_FRAME_SIZE = new Dimension(600, 600);
	private SpellCheckList mSpellCheckList;
	private SpellingCorrectionsTable mCorrectionsTable;
	private SpellCheckListNamePanel mLocalNamePanel;
	/**
	 * Encoding picker shown beside the import chooser; it is created once and keeps its selection
	 * across imports.
	 */
	private JList mEncodingList;
	private JFileChooser mExportFileChooser;

	private JFileChooser mImportFileChooser;
	private JLabel mFootNote;

	private JTextArea mNoteExplainer;

	/**
	 * Looks up an open frame by the object's UUID first, so each object gets at most one frame
	 * from this method; a match is only brought to the front. A null object yields a new empty
	 * frame. The frame is sized, centered and added to the desktop before it is made visible, and
	 * a veto of the selection is ignored.
	 */
	public static void createFrame(DomainDataObject pObject)
		throws Exception
	{
		SpellCheckListFrame slf = null;
		if (pObject != null) {
			DomainDataObjectFrame ddof = findObjectFrame(pObject.getUuid());
			if (ddof != null) {
				frontAndCenterFrame(ddof);
				return;
			} else {
				slf = new SpellCheckListFrame();
				// Populating works on a copy of the object, so edits in the frame do not touch
				// pObject.
				slf.populateFromObject(pObject);
			}
		} else {
			try {
				slf = new SpellCheckListFrame();
			} catch (MissingDataException ex) {
				Kit.handleProgramException(ex);
			}
		}
		if (slf != null) {
			slf.setSize(DEFAULT_FRAME_SIZE);
			LEKSKit.center(slf);
			LEKSKit.DESKTOP.add(slf);
			slf.setVisible(true);
			try {
				slf.setSelected(true);
			} catch (PropertyVetoException e) { ; }
		}
	}

	/**
	 * Creates a new, empty spell check list frame.
	 */
	public SpellCheckListFrame() throws Exception {
		super(Resources.get("NEW_SPELLCHECK_LIST"), true, true, true, true);
		// Both fields hold the same panel; the local field keeps the SpellCheckList-specific type
		// for calls such as getLanguage.
		mNamePanel = mLocalNamePanel = new SpellCheckListNamePanel(this);
		mNoteExplainer = new JTextArea();
		mNoteExplainer.setText(Resources.get("SPELLTABLE_KEEP_CASE_EXPLAINER"));
		mNoteExplainer.setEditable(false);
		mNoteExplainer.setOpaque(false);
		mNoteExplainer.setFont(Kit.PLAIN_FONT_11);
		mNoteExplainer.setForeground(Color.blue.darker());
		mNoteExplainer.setLineWrap(true);
		mNoteExplainer.setWrapStyleWord(true);
		JButton addLineButton =
			new JButton(Resources.get("LIST_ADD_A_LINE"));
		addLineButton.setMargin(new Insets(0, 2, 0, 2));
		addLineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mCorrectionsTable.addNewRow();
			}
		});
		Action exportFileAction = new AbstractAction(Resources.get("LIST_MENU_EXPORT_TO_FILE")) {
			public void actionPerformed(ActionEvent pEvent) {
				exportToFile();
			}
		};
		Action importFileAction = new AbstractAction(Resources.get("LIST_MENU_IMPORT_FROM_FILE")) {
			public void actionPerformed(ActionEvent pEvent) {
				importFromFile();
			}
		};
		mCorrectionsTable = new SpellingCorrectionsTable(this);
		mCorrectionsTable.setIsEditable(true);
		// Starts with no lexicon, so a new frame shows an empty table.
		mCorrectionsTable.setLexicon(null);
		JScrollPane correctionsScrollPane =
			new JScrollPane(mCorrectionsTable);

		mFootNote = new WLabel(Resources.get("SPELL_LIST_FOOTNOTE"));
		
		// Set up menus
		mFileMenu.remove(mRenameMenuItem);
		mDeleteMenuItem.setVisible(true);
		mDeleteMenuItem.setEnabled(false);
		mEditMenu.add(mCutItem);
		mEditMenu.add(mCopyItem);
		mEditMenu.add(mPasteItem);
		mToolsMenu.add(exportFileAction);
		mToolsMenu.add(importFileAction);
		mAdvancedMenu.setVisible(false);
		
		// position the components and display
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gridBag = new GridBagLayout();
		Container cp = getContentPane();
		cp.setLayout(gridBag);

		// first row
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 0);
		gridBag.setConstraints(mTopPanel, gbc);
		cp.add(mTopPanel);

		// second row
		gbc.weighty = 0;
		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 0, 5);
		gridBag.setConstraints(mLocalNamePanel, gbc);
		cp.add(mLocalNamePanel);
		gbc.gridx = 1;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, 2, 5);
		gridBag.setConstraints(addLineButton, gbc);
		cp.add(addLineButton);
		gbc.gridy++;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(mNoteExplainer, gbc);
		add(mNoteExplainer);

		// Only the table row has weighty 1, so the table takes all extra vertical space when the
		// frame is resized.
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 5, 5, 5);
		gridBag.setConstraints(correctionsScrollPane, gbc);
		cp.add(correctionsScrollPane);

		gbc.gridy++;
		gbc.weighty = 0;
		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(mFootNote, gbc);
		add(mFootNote);
		setSize(LEKSKit.FRAME_SIZE);
	}

	public int getType() {
		return DisplayTypes.SPELLCHECK_LIST;
	}

	protected JTable getCorrectionsTable() {
		return mCorrectionsTable;
	}

	/**
	 * Commits any pending cell edit first, so that the lexicon taken from the table includes it. A
	 * new SpellCheckList is created through the domain data service when pCreateNewID is true or
	 * when none exists yet. Otherwise the existing one is renamed and re-domained in place. The
	 * domain is derived from the list name.
	 */
	public DomainDataObject getDomainDataObject(boolean pCreateNewID)
		throws Exception
	{
		saveChangeInEditedCell();
		String listName = getName();
		Domain listDomain = DictionaryUtilities.assureLanguageDomain(listName);
		if (pCreateNewID || mSpellCheckList == null) {
			mDataObject = mSpellCheckList =
				(SpellCheckList)Execution.context().domainDataService()
					.create("SPELLCHECK_LIST", listDomain, listName);
		} else {
			mSpellCheckList.setName(listName);
			mSpellCheckList.setDomain(listDomain);
		}
		mSpellCheckList.setDescription(getDescription());
		mSpellCheckList.setNotes(getNotes());
		mSpellCheckList.setEnabled(mNamePanel.isEnabled());
		mSpellCheckList.setCorrectLexicon(mCorrectionsTable.getLexicon());
		return mSpellCheckList;
	}

	public void populateFromObject(DomainDataObject pObject)
		throws Exception
	{
		// Keeps a copy rather than the caller's object, so changes reach storage only through
		// save.
		mDataObject = mSpellCheckList = (SpellCheckList)pObject.copy();
		populateGeneralValues(mDataObject);
		mCorrectionsTable.setLexicon(mSpellCheckList.getCorrectLexicon());
	}

	/**
	 * Returns the language for SSCE validation.
	 * @return the language for SSCE validation as an integer.
	 */
	protected int getSSCELanguage() {
		// Default code returned when the name panel has no language selected.
		int ssceLanguageCode = 30840;
		Language language = mLocalNamePanel.getLanguage();
		if (language != null) {
			ssceLanguageCode = SpellCheckList.getSSCELanguage(language.getName());
		}
		return ssceLanguageCode;
	}
	
	/**
	 * Indicates if this object is "empty", i.e. has no content.
	 */
	public boolean isEmpty() {
		saveChangeInEditedCell();
		if (!isGeneralEmpty()) {
			return false;
		}
		int wordCount =
			mCorrectionsTable != null ? mCorrectionsTable.getRowCount() : 0;
		return wordCount == 0;
	}

	/**
	 * Indicates whether the name is healthy and the corrections table has
	 * no duplicates, appending any issues to pMsgBuffer.
	 * @param pMsgBuffer the message buffer to append issues
	 * @return true if no issues were found
	 */
	public boolean isHealthy(StringBuffer pMsgBuffer, String pType) {
		saveChangeInEditedCell();
		boolean healthy = true;
		if (!isNameHealthy(pMsgBuffer)) {
			healthy = false;
		}
		// next section onwards only if this list is enabled (in use)
		boolean isEnabled = getNamePanel().isEnabled();
		if (isEnabled && mCorrectionsTable != null) { 
			DefaultTableModel tableModel =
				mCorrectionsTable.getTableModel();
			if (tableModel != null) { 
				Vector dataVector = tableModel.getDataVector();
				if (dataVector != null) {
					Set wordSet = new HashSet();
					for (Enumeration rows = dataVector.elements(); rows.hasMoreElements();) {
						Vector row = (Vector)rows.nextElement();
						if (row.size() >= 3) {
							String word = ((String)row.get(0)).trim();
							if (word.length() > 0 && !wordSet.add(word)) {
								pMsgBuffer.append(
									Resources.get("SPELL_LIST_DUPLICATE_MSG",
										new String[] { word }));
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
	 * Saves the spell check list.
	 * @param pConfirm boolean indicating whether or not to popup a confirmation
	 * dialog.
	 * @return boolean indicating whether the spell check list was saved.
	 */
	public boolean save(boolean pConfirm)
		throws Exception
	{
		boolean succeeded = super.save(pConfirm);
		if (succeeded) {
			Execution.context().domainDataService().clearCache("SPELLCHECK_LIST/");
			mLocalNamePanel.setName(mSpellCheckList.getName());
		}
		return succeeded;
	}

	private void saveChangeInEditedCell() {
		GUIKit.saveChangeInEditedCell(mCorrectionsTable);
	}


	
	/**
	 * pOtherFrame must be a SpellCheckListFrame, or the cast throws. Both frames commit pending
	 * edits so that the comparison sees current cell values.
	 */
	public void highlightConflicts(DomainDataObjectFrame pOtherFrame) {
		saveChangeInEditedCell();
		((SpellCheckListFrame)pOtherFrame).saveChangeInEditedCell();
		compareComponents(this, pOtherFrame, null, -1);
	}



	/**
	 * Exports only the selected rows; with no selection it shows a message and returns. If the
	 * chosen file exists and the user declines to overwrite it, the chooser opens again.
	 * Cancelling at any point returns without writing. On confirmation the existing file is
	 * deleted before the background task writes a new one.
	 */
	private void exportToFile() {
		int[] selectedRows = mCorrectionsTable.getSelectedRows();
		if (selectedRows == null || selectedRows.length <= 0) {
			JOptionPane.showMessageDialog(this,
				Resources.get("LIST_EXPORT_NO_SELECTION_MSG"),
				Resources.get("LIST_EXPORT_FAILED_TITLE"),
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (mExportFileChooser == null) {
			mExportFileChooser = new JFileChooser();
		}
		mExportFileChooser.setDialogTitle(
			Resources.get("SPELL_LIST_EXPORT_CHOOSER_TITLE"));
		mExportFileChooser.setFileFilter(null);
		String exportDirPath = sPrefs.get(EXPORT_DIR_PREF, null);
		if (exportDirPath != null) {
			File exportDir = new File(exportDirPath);
			mExportFileChooser.setCurrentDirectory(exportDir);
		}
		File defaultFile = new File("exportedSpellCheckList.csv");
		mExportFileChooser.setSelectedFile(defaultFile);
		mExportFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		File selectedFile = null;
		boolean needFile = true;
		do {			
			int returnVal = mExportFileChooser.showDialog(this, Resources.get("BUTTON_EXPORT"));
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFile = mExportFileChooser.getSelectedFile();
				if (selectedFile.exists()) {
					if (LEKSKit.confirmed(this,
							Resources.get("LIST_EXPORT_FILE_EXISTS_MSG"),
							Resources.get("LIST_EXPORT_FILE_EXISTS_TITLE"))) {
						selectedFile.delete();
						needFile = false;
					}
				} else {
					needFile = false;
				}
			} else {
				return;
			}
		} while (needFile);
		if (selectedFile != null) { // just to make sure
			final File exportFile = selectedFile;
			File newExportDir = exportFile.getParentFile();
			if (!newExportDir.exists()) {
				newExportDir.mkdirs();
			}
			// The export directory is remembered only once a file has been accepted.
			sPrefs.put(EXPORT_DIR_PREF, newExportDir.getAbsolutePath());
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			LEKSKit.STATUS.set(Resources.get(("SPELL_LIST_EXPORT_STATUS")));
			LEKSKit.STATUS.showProgress(true);
			final int[] rows = selectedRows;
			// Writing runs in a StatusTask so that the status bar can show progress. The cursor
			// and status are reset inside the task once writing finishes.
			StatusTask task = new StatusTask(LEKSKit.STATUS) {
				public void task() throws Exception {
					try {
						OutputStreamWriter listOut = null;
						// Rows are written in the reverse of the order getSelectedRows returns
						// them. Each line has the form "misspelling","correction",true|false.
						for (int i = rows.length - 1; i >= 0; i--) {
							int row = rows[i];
							String misspelling =
								(String)mCorrectionsTable.getValueAt(row, 0);
							String correction =
								(String)mCorrectionsTable.getValueAt(row, 1);
							Boolean keepCase =
								(Boolean)mCorrectionsTable.getValueAt(row, 2); 
							// Rows with any null cell are skipped. The writer opens on the first
							// complete row, so no new file appears if no selected row is complete.
							if (misspelling != null && correction != null
								&& keepCase != null)
							{
								if (listOut == null) {
									listOut = new OutputStreamWriter(
										new FileOutputStream(exportFile),
											sCharsetName);
								}
								listOut.write(
										csvEncodeString(misspelling) + ","
										+ csvEncodeString(correction) + ","
										+ (keepCase.booleanValue()
										  ? "true" : "false") + "\n");
							}
						}
						if (listOut != null) {
							listOut.close();
						}
						LEKSKit.STATUS.showProgress(false);
						LEKSKit.STATUS.clear();
						SpellCheckListFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					} catch (Exception ex) {
						Kit.handleProgramException(ex);
					}
				}
			};
			task.go();
			
		}
	}

	/**
	 * Encodes a string for output to the CSV file.
	 * @param pString the string to encode.
	 * @return the encoded string.
	 */
	private String csvEncodeString(String pString) {
		// Wraps the value in double quotes and doubles any embedded quote. Example: ab"c becomes
		// "ab""c".
		return '"' + pString.replaceAll("\"", "\"\"") + '"';
	}

	/**
	 * Imports the data in the form of a CSV file.
	 * If there are errors detected, they will be sent to a dialog.
	 */
	private void importFromFile() {
		try {
			if (mImportFileChooser == null) {
				JPanel encodingPanel = new JPanel();
				if (mEncodingList == null) {
					mEncodingList = GUIKit.getEncodingList();
					// The encoding list starts on ISO-8859-1, but reading falls back to UTF-8 when
					// no entry is selected or the map has no match.
					mEncodingList.setSelectedValue("ISO-8859-1", true);
				}
				encodingPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				encodingPanel.setLayout(new BorderLayout());
				encodingPanel.add(new JLabel(
						"  " + Resources.get("LIST_FILE_ENCODING_LABEL") + ":"),
						BorderLayout.NORTH);
				encodingPanel.add(new JScrollPane(mEncodingList),
						BorderLayout.CENTER);
				mImportFileChooser = new JFileChooser();
				mImportFileChooser.setDialogTitle(
					Resources.get("SPELL_LIST_IMPORT_CHOOSER_TITLE"));
				mImportFileChooser.setFileFilter(new TextFilter());
				mImportFileChooser.setAccessory(encodingPanel);
			}
			String importDirPath = sPrefs.get(IMPORT_DIR_PREF, null);
			if (importDirPath != null) {
				File import_dir = new File(importDirPath);
				mImportFileChooser.setCurrentDirectory(import_dir);
			}
			int returnVal = mImportFileChooser.showDialog(this,
				Resources.get("BUTTON_IMPORT"));
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = mImportFileChooser.getSelectedFile();
				sPrefs.put(IMPORT_DIR_PREF, file.getParentFile().getAbsolutePath());
				mCorrectionsTable.removeNewRow();
				BufferedReader br = null;
				try {
					// set up the encoding
					String charsetName = CharacterEncoding.UTF_8().getName();
					if (mEncodingList != null) {
						String encodingKey = 
							(String)mEncodingList.getSelectedValue();
						if (encodingKey != null) {
							HashMap encodingMap = GUIKit.getEncodingMap();
							if (encodingMap != null) {
								CharacterEncoding encoding =
									(CharacterEncoding)encodingMap.get(encodingKey);
								if (encoding != null)
									charsetName = encoding.getName();
							}
						}
					}
					InputStreamReader inputReader = new InputStreamReader(
						new FileInputStream(file), charsetName);
					br = new BufferedReader(inputReader);
					// This is the table model's own data vector, so new rows are appended to the
					// existing rows rather than replacing them, and they are then passed to
					// importData.
					Vector dataVector = mCorrectionsTable.getTableModel().getDataVector();
					StringBuffer errBuffer = new StringBuffer();
					CSVReader csvReader = new CSVReader(br);
					String[] values;
					// lineNo counts CSV records as returned by readNext, which can differ from
					// physical lines when a quoted field contains a newline.
					int lineNo = 0;
					while ((values = csvReader.readNext()) != null) {
						lineNo++;
						// Only records with exactly three values are used. Example: teh,the,TRUE
						// becomes the row [teh, the, Boolean.TRUE, DELETE_LABEL], because keepCase
						// is compared ignoring case. A record like x,y is reported and skipped.
						if (values.length == 3) {
							String misspelling = (values[0] != null) ? values[0].trim() : null;
							String correction = (values[1] != null) ? values[1].trim() : null;
							String keepCase = (values[2] != null) ? values[2].trim() : null;
							if (misspelling == null) {
								errBuffer.append("WARNING: line " + lineNo + " IGNORED -- NO KEY\n");
							} else if (correction == null) {
								errBuffer.append("WARNING: line " + lineNo + " IGNORED -- NO VALUE\n");
							} else {
								Vector rowVector = new Vector();
								rowVector.add(misspelling);
								rowVector.add(correction);
								rowVector.add(
									keepCase.equalsIgnoreCase("true")
									? Boolean.TRUE : Boolean.FALSE);
								// The fourth cell holds the table's delete-button label, so
								// imported rows have the same shape as rows added in the table.
								rowVector.add(SpellingCorrectionsTable.DELETE_LABEL);
								dataVector.add(rowVector);
							}
						} else {
							errBuffer.append("WARNING: line " + lineNo + " IGNORED -- MORE or LESS than 3 VALUES\n");
						}
					}
					// Warnings are shown together in one dialog after the whole file is read, and
					// the valid rows are still imported.
					if (errBuffer.length() > 0) {
						JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
							Resources.get("LIST_IMPORT_ERRORS_MSG",
								new String[] { errBuffer.toString() } ),
							Resources.get("SPELL_LIST_IMPORT_ERRORS_TITLE"),
							JOptionPane.WARNING_MESSAGE);
					}
					if (dataVector != null && dataVector.size() > 0) {
						mCorrectionsTable.importData(dataVector);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException ex2) { ; }
					}
				}
			}
		} catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
	}

	/**  File Filter subclass for file types supported. */
	public class TextFilter extends FileFilter {
		/**
		 * Directories are always accepted so the user can navigate. Files pass only when
		 * Kit.getExtension returns exactly "csv", and a null extension is rejected.
		 */
		public boolean accept(File pFile) {
			if (pFile.isDirectory())
				return true;
			String extension = Kit.getExtension(pFile);
			if (extension != null) {
				return extension.equals("csv");
			}
			return false;
		}

		public String getDescription() {
			return "CSV Files";
		}
	}
}
