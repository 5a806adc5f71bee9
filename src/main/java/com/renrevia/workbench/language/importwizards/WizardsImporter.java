/*
 * Imports shared fields from the "sharedFields" subdirectory and process wizards from the import
 * directory itself, reading .xml files. For each file it loads the object and looks up an existing
 * object with the same id. On a clash, objectExists() asks through an ObjectExistsDialog how to
 * resolve it, and the object is then migrated with the uuid it returns. Other exceptions are
 * caught per file, logged to the message buffer and reported, and the loop goes on; a cancel from
 * the dialog ends the step by throwing CancelImportException. The total and imported counts feed
 * the percentage getters that ImportWizards reads.
 */
package com.renrevia.workbench.language.importwizards;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.userdata.domain.XMLDomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.dialog.ProcessWizard;
import com.renrevia.workbench.dialog.SharedField;
import com.renrevia.workbench.gui.CancelImportException;
import com.renrevia.workbench.gui.ObjectExistsDialog;
import com.renrevia.workbench.util.BufferedMessages;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JOptionPane;

public class WizardsImporter
{

	/**
	 * Marker returned by <code>objectExists()</code> when an existing object is to be skipped.
	 */
	private static final String IGNORE = "_IGNORE_";
	
	private static final String sCharsetName = CharacterEncoding.UTF_8().getName();

	/**
	 * A file filter that accepts files with the suffix <code>.xml</code>.
	 */
	private static final FileFilter sXmlFileFilter = new FileFilter()
	{
		/**
		 * Accepts <code>pFile</code> if it is not a directory and ends with <code>.xml</code>.
		 */
		public boolean accept(File pFile)
		{
			// The suffix match is case-sensitive, so a file named "A.XML" is not picked up.
			return !pFile.isDirectory() && pFile.getName().endsWith(".xml");
		}
	};
	
	
	private File mImportDir;
	private BufferedMessages mMessages;
	
	//-------------------------------------------------------------------
	public static void main(String[] pArgs)
	{
			
		// Command-line entry point: it logs in with the given user id and password, sets
		// language-development mode and that user on the context, checks the path, and constructs
		// an importer without a message buffer.
		if (pArgs.length != 3)
		{
			System.out.println("\nUSAGE: WizardsImporter <userName> <password> <import directory path>");
			return;
		}
		
		boolean verifyOnly = false;

		String userName = pArgs[0];
		String password = pArgs[1];

		String importDirPath = pArgs[2];
		
		try
		{
			FieldValue[] values = new FieldValue[2];
			values[0] = new FieldValue("USER_ID", userName);
			values[1] = new FieldValue("PASSWORD", password);

			IUser user = ArchExecution.context().aas().login(values);

			System.out.println("user: " + user);
			System.out.println("user.getLoginId( ): " + user.getLoginId());
			
			ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
			ArchExecution.context().setUser(user);
			
			File importDir = new File(importDirPath);
			
			if( !importDir.exists() )
			{
				System.out.println("Import Directory '" + importDirPath + "' NOT FOUND.");
			}
			else if( !importDir.isDirectory() )
			{
				System.out.println("Import Path '" + importDirPath + "' NOT A DIRECTORY.");
			}
			else
			{
				@SuppressWarnings("unused")
				WizardsImporter importer = new WizardsImporter(importDir, null);				
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	//=========================================================
	// <code>ObjectExistsDialog</code> to display options for an existing object.
	private ObjectExistsDialog mOptionsDialog = new ObjectExistsDialog(ImportWizardsFrame.getInstance());

	//----------------------------------
	// number of "importable" objects
	private int mTotalSharedFieldsToImport = 0;
	private int mTotalWizardsToImport = 0;
	
	//----------------------------------
	// number of imported objects
	private int mImportedSharedFieldCount = 0;
	private int mImportedWizardCount = 0;

	//----------------------------------
	private boolean mIgnoreAllExists = false;		// if user chooses "Ignore All" on ObjectExists Dialog
	private boolean mSuffixAllExists = false;		// if user chooses "Suffix All" on ObjectExists Dialog
	private boolean mReplaceAllExists = false;		// if user chooses "Replace All" on ObjectExists Dialog
	/**
	 * Only read while mSuffixAllExists is set.
	 */
	private String mSuffix = null;				// if user chooses "Suffix All" on ObjectExists Dialog

	//-------------------------------------------------------------------
	/**
	 * Constructs a <code>WizardsImporter</code> object.
	 */
	public WizardsImporter(File pImportDir, BufferedMessages pMessages)
	{
		mImportDir = pImportDir;
		mMessages = pMessages;
	}

	//-----------------------------------
	private void resetOptions()
	{
		mIgnoreAllExists = false;
		mSuffixAllExists = false;
		mReplaceAllExists = false;
		mSuffix = null;
		mOptionsDialog.reset();
	}
	
	//-----------------------------------
	public int importSharedFields() throws CancelImportException
	{
		resetOptions();
		mImportedSharedFieldCount = 0;
		
		mOptionsDialog.setTitle(Resources.get("IMPORT_SHARED_FIELD_EXISTS_TITLE"));

		File sharedFieldsDir = new File(mImportDir, "sharedFields");
		if (sharedFieldsDir.exists() && sharedFieldsDir.isDirectory())
		{
			File[] files = sharedFieldsDir.listFiles(sXmlFileFilter);

			// Set only when the subdirectory exists; otherwise it keeps its earlier value,
			// initially 0, and the percentage getter then reports 100.
			mTotalSharedFieldsToImport = files.length;

			if (mTotalSharedFieldsToImport > 0)
			{
				for (int i = 0; i < mTotalSharedFieldsToImport; i++)
				{
					File sharedFieldFile = files[i];

					try
					{
						SharedField oldSharedField = SharedField.loadSharedField(sharedFieldFile);

						if (oldSharedField != null)
						{
							// see if the shared field exists
							SharedField existingSharedField = SharedField.getField(oldSharedField.getId());

							// objectExists() is consulted only on a clash, so a null uuid here
							// means a new object.
							String uuid = existingSharedField != null ? objectExists("Shared Field", oldSharedField,
									existingSharedField) : null;

							// IGNORE skips the file. Otherwise migrate() gets null for a new or
							// renamed object, or the existing object's uuid when it is replaced.
							if (uuid == null || !uuid.equals(IGNORE))
							{
								oldSharedField.migrate(uuid);
								mImportedSharedFieldCount++;

								mMessages.addMessage("Shared Field '" + oldSharedField.getLabel()
										+ "' was successfully imported");
							}
						}
						else
						{
							mMessages.addMessage("Shared Field in file '" + sharedFieldFile.getPath()
									+ "' import FAILED");
						}
					}
					catch (CancelImportException ex)
					{
						// Caught before the generic handler, so a cancel is not logged as a file
						// failure; it leaves the loop and abandons the remaining files.
						throw new CancelImportException("User Cancelled Import");
					}
					catch (Exception ex)
					{
						// Any other failure is logged against its file and the loop moves on to
						// the next one.
						mMessages.addMessage("Shared Field in file '" + sharedFieldFile.getPath()
								+ "' import FAILED: " + ex.getMessage());
						Kit.handleProgramException(ex);
					}
				}
			}
		}

		return mImportedSharedFieldCount;
	}

	//-----------------------------------
	public int importWizards() throws CancelImportException
	{
		resetOptions();
		
		mOptionsDialog.setTitle(Resources.get("IMPORT_WIZARD_EXISTS_TITLE"));

		if (mImportDir.exists() && mImportDir.isDirectory())
		{
			// Only top-level files are read, because the filter rejects directories, including
			// "sharedFields".
			File[] files = mImportDir.listFiles(sXmlFileFilter);

			mTotalWizardsToImport = files.length;

			if (mTotalWizardsToImport > 0)
			{
				for (int i = 0; i < mTotalWizardsToImport; i++)
				{
					File wizardFile = files[i];

					try
					{
						ProcessWizard oldWizard = ProcessWizard.loadWizard(wizardFile);

						if (oldWizard != null)
						{
							// see if the wizard exists
							ProcessWizard existingWizard = ProcessWizard.getWizard(oldWizard.getId());

							String uuid = existingWizard != null ? objectExists("Process Wizard", oldWizard,
									existingWizard) : null;

							if (uuid == null || !uuid.equals(IGNORE))
							{
								oldWizard.migrate(uuid);
								mImportedWizardCount++;

								mMessages.addMessage("Process Wizard '" + oldWizard.getLabel()
										+ "' was successfully imported");
							}
						}
						else
						{
							mMessages.addMessage("Process Wizard in file '" + wizardFile.getPath()
									+ "' import FAILED");
						}
					}
					catch (CancelImportException ex)
					{
						throw new CancelImportException("User Cancelled Import");
					}
					catch (Exception ex)
					{
						mMessages.addMessage("Process Wizard in file '" + wizardFile.getPath()
								+ "' import FAILED: " + ex.getMessage());
						Kit.handleProgramException(ex);
					}
				}
			}
		}

		return mImportedWizardCount;
	}

	//-----------------------------------
	private String objectExists(String pTypeName, XMLDomainDataObject pImportObject,
			XMLDomainDataObject pExistingObject) throws CancelImportException
	{
		boolean objectExists = true;
		boolean ignore = false;
		boolean replace = false;
		String msgPrefix = null;
		String newName = null;
		String objectName = null;
		String uuid = null;

		SharedField sharedField = null;
		ProcessWizard wizard = null;
		XMLDomainDataObject existingObject = pExistingObject;

		if (pImportObject instanceof ProcessWizard)
		{
			wizard = (ProcessWizard) pImportObject;
			objectName = wizard.getId();
		}
		else if (pImportObject instanceof SharedField)
		{
			sharedField = (SharedField) pImportObject;
			objectName = sharedField.getId();
		}
		else
			return IGNORE;

		msgPrefix = pTypeName + " '" + objectName + "' exists; it will be ";

		do
		{
			uuid = null;
			newName = null;
			objectName = (wizard != null) ? wizard.getId() : sharedField.getId();

			// The dialog is shown only while no "All" choice is in effect.
			if (!mIgnoreAllExists && !mSuffixAllExists && !mReplaceAllExists)
			{
				mOptionsDialog.setObjectName(objectName);
				mOptionsDialog.show();

				int action = mOptionsDialog.getAction();

				if (action == ObjectExistsDialog.ACTION_CANCEL_IMPORT)			// cancel the import
					throw new CancelImportException("User Cancelled Import");
				else if (action == ObjectExistsDialog.ACTION_IGNORE)		// ignore this object
					ignore = true;
				else if (action == ObjectExistsDialog.ACTION_IGNORE_ALL)		// ignore all existing objects
					mIgnoreAllExists = true;
				else if (action == ObjectExistsDialog.ACTION_RENAME)		// rename to the entered name
					newName = mOptionsDialog.getNewName();
				else if (action == ObjectExistsDialog.ACTION_SUFFIX)		// append the entered suffix
					newName = objectName + mOptionsDialog.getSuffix();
				else if (action == ObjectExistsDialog.ACTION_SUFFIX_ALL)		// append the entered suffix to all existing objects
				{
					mSuffixAllExists = true;
					mSuffix = mOptionsDialog.getSuffix();
				}
				else if (action == ObjectExistsDialog.ACTION_REPLACE)		// replace this object
					replace = true;
				else if (action == ObjectExistsDialog.ACTION_REPLACE_ALL)		// replace all existing objects
					mReplaceAllExists = true;
			}

			// Ignore takes precedence, then Suffix All, then replace; a rename or a single suffix
			// was already set in newName above.
			if (ignore || mIgnoreAllExists)
			{
				mMessages.addMessageLine(msgPrefix + "IGNORED");
				uuid = IGNORE;
			}
			else if (mSuffixAllExists)
				newName = objectName + mSuffix;
			else if (replace || mReplaceAllExists)
				uuid = pExistingObject.getUuid();

			if (newName != null)
			{
				try
				{
					// The rename target is checked only against existing objects of the same type.
					existingObject = (wizard != null) ? (XMLDomainDataObject) ProcessWizard.getWizard(newName)
							: (XMLDomainDataObject) SharedField.getField(newName);

					objectExists = existingObject != null;
				}
				catch (Exception ex)
				{
					// If the lookup of the new name fails, the object is skipped rather than
					// risking a clash.
					Kit.handleProgramException(ex);
					return IGNORE;
				}

				if (objectExists)
				{
					String args[] =
					{
						pTypeName, objectName, newName
					};
					JOptionPane.showMessageDialog(mOptionsDialog, Resources.get("IMPORT_OBJECT_EXISTS_MSG", args),
							Resources.get("IMPORT_OBJECT_EXISTS_TITLE", new String[] { pTypeName }),
							JOptionPane.WARNING_MESSAGE);

					// Clearing Suffix All makes the next pass ask again; a single rename asks
					// again anyway, because newName is reset at the top of the loop.
					mSuffixAllExists = false;
				}
			}
			else
				objectExists = false;

		} while (objectExists);

		// After the loop, a non-null newName is a free name, so the id is changed before migrate()
		// runs.
		if (newName != null)
		{
			mMessages.addMessageLine(msgPrefix + "RENAMED to '" + newName + "'");

			if (wizard != null)
				wizard.setId(newName);
			else
				sharedField.setId(newName);
		}

		return uuid;
	}

	//-------------------------------------------------------------------
	public int getPercentSharedFieldsImported()
	{
		// The float cast avoids integer division. For example, 3 of 8 gives 0.375 * 100, which
		// truncates to 37; with nothing to import the result is 100.
		return (mTotalSharedFieldsToImport > 0) ? (int) (((float) mImportedSharedFieldCount / mTotalSharedFieldsToImport) * 100)
				: 100;
	}

	//-------------------------------------------------------------------
	public int getPercentWizardsImported()
	{
		return (mTotalWizardsToImport > 0) ? (int) (((float) mImportedWizardCount / mTotalWizardsToImport) * 100) : 100;
	}
}
