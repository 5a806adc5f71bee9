/*
 * Drives the interactive concept import behind an ImportConceptsFrame. go starts a SwingWorker
 * whose construct builds an ImportTask, and the ImportTask constructor does the whole job on that
 * worker thread, asking the user questions through blocking dialogs on the GUI thread. State is
 * shared through static fields: the importer, the frame, the folder and one BufferedMessages
 * buffer that the task writes to and that setMessage, stepDone and updateProgress pass on to the
 * frame. Each mStarted flag is set as its phase begins, so updateProgress reports real percentages
 * only for phases under way. stop marks the task done and lets the frame be closed.
 */
package com.renrevia.workbench.language.importconcepts;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.swingx.sun.SwingWorker;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CancelImportException;
import com.renrevia.workbench.gui.IStepTask;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.search.Roster;
import com.renrevia.workbench.util.BufferedMessages;
import com.renrevia.workbench.wizard.WizardKit;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ImportConcepts implements IStepTask
{
	/**
	 * Static, so ImportTask and the static helpers all write to the frame from the most recent go
	 * call.
	 */
	public static StepProgressFrame sImportFrame;

	public static File sConceptsDir;

	/**
	 * Tick counter for the load-files step, which has no percentage of its own; updateProgress
	 * raises it by one per call and stepDone sets it back to 0.
	 */
	private static int sStepProgress;

	/**
	 * One buffer shared by the importer, which gets it as pMessages, and by updateProgress,
	 * stepDone and the task, which read it after each step.
	 */
	private static BufferedMessages sMessages = new BufferedMessages();

	/**
	 * Null until the task creates it after the validate-only question, which is why updateProgress
	 * checks it before asking for percentages.
	 */
	public static ImportConceptFile sConceptImporter = null;

	private boolean mStartedValidateConcepts = false;

	private boolean mStartedValidateSynsets = false;

	private boolean mStartedValidateClusters = false;

	private boolean mStartedAddConcepts = false;

	private boolean mStartedAddSynsets = false;

	private boolean mStartedAddClusters = false;

	private boolean mDone = false;

	/**
	 * Only resets static state; nothing runs until go is called.
	 */
	public ImportConcepts(File pConceptsDir) throws Exception
	{
		sConceptsDir = pConceptsDir;
		sStepProgress = 0;
	}

	/**
	 * Starts the import on a worker thread so that the GUI stays responsive
	 * and can show the progress of each step.
	 */
	public void go(StepProgressFrame pImportFrame)
	{
		sImportFrame = pImportFrame;
		mDone = false;
		// construct runs off the GUI thread, so the long import and its blocking dialogs do not
		// freeze the frame.
		SwingWorker worker = new SwingWorker()
		{
			@Override
			public Object construct()
			{
				// All of the import runs inside the ImportTask constructor; the returned object
				// carries no result.
				ImportTask task = null;
				try
				{
					task = new ImportTask(sMessages);
				}
				catch (Exception ex)
				{
					// Receives the exceptions the task does not catch itself (anything other than
					// CancelImportException and RenreviaException), after the task's finally block
					// has already called stop.
					Kit.handleProgramException(ex);
				}
				return task;
			}
		};
		worker.start();
	}

	public void updateProgress(int pStep)
	{
		int progress = 0;
		String msg = sMessages.readMessages();
		setMessage(msg);

		try
		{
			// Progress per step: load files counts calls (1, 2, 3...), while each later step stays
			// at 0 until its started flag is set and then asks the importer for that step's
			// percentage.
			switch (pStep)
			{
				case ImportConceptsFrame.LOAD_FILES:
					progress = ++sStepProgress;
					break;
				case ImportConceptsFrame.VALIDATE_CONCEPTS:
					if (mStartedValidateConcepts)
					{
						progress = sConceptImporter != null ? sConceptImporter.getPercentConceptsValidated() : 0;
					}
					break;
				case ImportConceptsFrame.VALIDATE_SYNSETS:
					if (mStartedValidateSynsets)
					{
						progress = sConceptImporter != null ? sConceptImporter.getPercentSynsetsValidated() : 0;
					}
					break;
				case ImportConceptsFrame.VALIDATE_CLUSTERS:
					if (mStartedValidateClusters)
					{
						progress = sConceptImporter != null ? sConceptImporter.getPercentClustersValidated() : 0;
					}
					break;
				case ImportConceptsFrame.ADD_CONCEPTS:
					if (mStartedAddConcepts)
					{
						progress = sConceptImporter != null ? sConceptImporter.getPercentConceptsAdded() : 0;
					}
					break;
				case ImportConceptsFrame.ADD_SYNSETS:
					if (mStartedAddSynsets)
					{
						progress = sConceptImporter != null ? sConceptImporter.getPercentSynsetsAdded() : 0;
					}
					break;
				case ImportConceptsFrame.ADD_CLUSTERS:
					if (mStartedAddClusters)
					{
						progress = sConceptImporter != null ? sConceptImporter.getPercentClustersAdded() : 0;
					}
					break;
			}
			// Unlike setMessage, this call is not posted to the GUI thread; it runs on whatever
			// thread called updateProgress.
			sImportFrame.setStepProgress(pStep, progress);
		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}
	}

	protected static Dialog getImportFrame()
	{
		return sImportFrame;
	}

	/**
	 * Shows a JOptionPane on the GUI thread and blocks the calling thread until the user answers.
	 * The one-element array carries the answer out of the anonymous Runnable, whose captured
	 * locals must be final. invokeAndWait throws an Error when called on the GUI thread itself, so
	 * callers must be off that thread, as ImportTask is.
	 */
	private static int showOptionDialogOnGuiThread(final Component pParent, final Object pMsg, final String pTitle,
			final int pOptionType, final int pMessageType, final Icon pIcon, final Object[] pOptions,
			final Object pInitial) throws Exception
	{
		final int[] result = new int[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				result[0] = JOptionPane.showOptionDialog(pParent, pMsg, pTitle, pOptionType, pMessageType, pIcon,
						pOptions, pInitial);
			}
		});
		return result[0];
	}

	/**
	 * ImportTask sets each started flag just before the matching importer call, which turns on
	 * percentage reporting for that step in updateProgress.
	 */
	protected void startedValidateConcepts()
	{
		mStartedValidateConcepts = true;
	}

	protected void startedValidateSynsets()
	{
		mStartedValidateSynsets = true;
	}

	protected void startedValidateClusters()
	{
		mStartedValidateClusters = true;
	}

	protected void startedAddConcepts()
	{
		mStartedAddConcepts = true;
	}

	protected void startedAddSynsets()
	{
		mStartedAddSynsets = true;
	}

	protected void startedAddClusters()
	{
		mStartedAddClusters = true;
	}

	/**
	 * This is called when the import task has finished.
	 */
	public void stop()
	{
		mDone = true;
		// Switching to dispose-on-close here lets the user close the frame once the task has
		// ended; it is reached through ImportTask's finally block after success, cancel or
		// failure.
		sImportFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	public boolean isDone()
	{
		return mDone;
	}

	public void setStatus(String pStatusKey)
	{
		LEKSKit.STATUS.set(Resources.get(pStatusKey));
	}

	public static void setMessage(final String pMsg)
	{
		final String msg = pMsg;
		SwingUtilities.invokeLater(new Runnable()
		{
			// this code is run on the GUI thread.
			public void run()
			{
				// Null or whitespace-only messages are dropped, so callers can pass readMessages
				// results straight through; anything else is trimmed before it is shown.
				if (msg != null)
				{
					String tmpMsg = msg.trim();
					if (tmpMsg.length() > 0)
					{
						sImportFrame.addMessage(tmpMsg);
					}
				}
			}
		});
	}

	/**
	 * Resets the load-files tick counter at once, then on the GUI thread passes on the buffered
	 * messages and marks the step done. Because setMessage posts another runnable, that text
	 * reaches the frame after setStepDone has run.
	 */
	public static void stepDone(final int pStep)
	{
		final int step = pStep;
		sStepProgress = 0;
		SwingUtilities.invokeLater(new Runnable()
		{
			// this code is run on the GUI thread.
			public void run()
			{
				String msg = sMessages.readMessages();
				setMessage(msg);
				sImportFrame.setStepDone(step);
			}
		});
	}

	/**
	 * Performs the whole import in its constructor. It clears earlier options, asks about
	 * validate-only, loads files, and validates concepts, synsets and clusters. It then lists
	 * missing and deprecated concepts and, when allowed, adds concepts, synsets and clusters and
	 * refreshes the caches. After each step, stepDone and the buffered messages update the frame.
	 */
	class ImportTask
	{
		public ImportTask(BufferedMessages pMessages) throws Exception
		{
			LEKSKit.STATUS.showProgress(true);
			try
			{
				// This is used to clear the vector of options previously
				// selected
				ConceptImportEntry.resetOptions();

				boolean validateOnly = false;

				// Check to see if they want to do an import check only;
				// the import frame is passed as parent for proper dialog location.
				ImportConceptsFrame importFrame = ImportConceptsFrame.getInstance();
				// With no frame registered there is no prompt and the run is a full import; the
				// dialog's default answer is No.
				if (importFrame != null)
				{
					String noLabel = Resources.get("BUTTON_NO");
					int validateOnlyOption = showOptionDialogOnGuiThread(importFrame,
							Resources.get("DM_VALIDATE_ONLY_IMPORT_MSG"),
							Resources.get("DM_VALIDATE_ONLY_IMPORT_TITLE"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, new String[] { Resources.get("BUTTON_YES"), noLabel },
							noLabel);
					if (validateOnlyOption == JOptionPane.YES_OPTION)
						validateOnly = true;
				}

				if (validateOnly)
				{
					setMessage("Importing Ontology Objects (Validate Only) -- " + new Date());
				}
				else
				{
					setMessage("Importing Ontology Objects -- " + new Date());
				}

				String folder = sConceptsDir.getPath();
				setMessage("from folder " + folder + "\n\n");
				setMessage("============================================================================================\n\n");

				// First parse the data files
				sConceptImporter = new ImportConceptFile(pMessages, validateOnly);
				// import the files
				if (validateOnly)
					sConceptImporter.setObjExistsAction(2);

				// The importer is stored in the static field before this step, so updateProgress
				// can read its percentages from here on; in validate-only mode it was also given
				// objExists action 2.
				boolean badEntries = sConceptImporter.importFiles(sConceptsDir);
				stepDone(ImportConceptsFrame.LOAD_FILES);
				setMessage(pMessages.readMessages());
				setMessage(Resources.get("IMPORT_END_LOAD_FILES_MSG"));

				// next validate all concepts
				startedValidateConcepts();
				setMessage("============================================================================================\n\n");
				// The validation result is only kept here, so all three checks run before the
				// decision to add.
				boolean badConcepts = sConceptImporter.validateConcepts(true);
				stepDone(ImportConceptsFrame.VALIDATE_CONCEPTS);
				setMessage(pMessages.readMessages());
				setMessage(Resources.get("IMPORT_END_VALIDATE_CONCEPTS_MSG"));

				// next validate synsets
				startedValidateSynsets();
				setMessage("============================================================================================\n\n");
				boolean badSynsets = sConceptImporter.validateSynsets(true);
				stepDone(ImportConceptsFrame.VALIDATE_SYNSETS);
				setMessage(pMessages.readMessages());
				setMessage(Resources.get("IMPORT_END_VALIDATE_SYNSETS_MSG"));

				// next validate clusters
				startedValidateClusters();
				setMessage("============================================================================================\n\n");
				boolean badClusters = sConceptImporter.validateClusters(true);
				stepDone(ImportConceptsFrame.VALIDATE_CLUSTERS);
				setMessage(pMessages.readMessages());
				setMessage(Resources.get("IMPORT_END_VALIDATE_CLUSTERS_MSG"));

				// now check to see if there were any missing or deprecated
				// concepts
				Set missingConcepts = sConceptImporter.getMissingConcepts();
				// Missing and deprecated concept names are only listed; they play no part in the
				// add decision below.
				if (missingConcepts != null && missingConcepts.size() > 0)
				{
					setMessage("============================================================================================\n\n");
					setMessage(Resources.get("IMPORT_MISSING_CONCEPTS_MSG"));
					Iterator it = missingConcepts.iterator();
					while (it.hasNext())
					{
						setMessage((String)it.next());
					}

				}

				Set deprecatedConcepts = sConceptImporter.getDeprecatedConcepts();
				if (deprecatedConcepts != null && deprecatedConcepts.size() > 0)
				{
					setMessage("============================================================================================\n\n");
					setMessage(Resources.get("IMPORT_DEPRECATED_CONCEPTS_MSG"));
					Iterator it = deprecatedConcepts.iterator();
					while (it.hasNext())
					{
						setMessage((String)it.next());
					}
				}

				// See if there were any errors
				boolean addConcepts = false;
				// Validate-only never adds, and a clean run always adds. A run with errors adds
				// only if a frame exists and the user picks the add button; that dialog defaults
				// to cancel.
				if (!validateOnly)
				{
					if (badEntries || badConcepts || badSynsets || badClusters)
					{
						if (importFrame != null)
						{
							String cancelLabel = Resources.get("BUTTON_CANCEL");
							int selectedOption = showOptionDialogOnGuiThread(importFrame,
									Resources.get("IMPORT_BAD_ONT_OBJECTS_MSG"),
									Resources.get("IMPORT_BAD_ONT_OBJECTS_TITLE"), JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE, WizardKit.warningIcon(),
									new String[] { Resources.get("IMPORT_BUTTON_ADD_ONTOLOGY"), cancelLabel },
								cancelLabel);
							if (selectedOption == JOptionPane.YES_OPTION)
							{
								addConcepts = true;
							}
						}
					}
					else
					{
						addConcepts = true;
					}
				}

				// add the validated concepts, synsets and clusters
				if (addConcepts)
				{
					startedAddConcepts();
					setMessage("============================================================================================\n\n");
					// Math.abs turns a negative count, which BatchImportConcepts treats as
					// failure, into its magnitude, so -3 is shown as "Imported 3 Concepts" and the
					// import carries on.
					int importedConceptsCount = Math.abs(sConceptImporter.addConcepts());
					stepDone(ImportConceptsFrame.ADD_CONCEPTS);
					setMessage(pMessages.readMessages());
					setMessage("Imported " + importedConceptsCount
							+ (importedConceptsCount == 1 ? " Concept" : " Concepts"));
					setMessage(Resources.get("IMPORT_END_ADD_CONCEPTS_MSG"));
					// The concept cache is cleared right after concepts are added, before synsets
					// and clusters go in, and again once all three are added.
					Execution.context().ontologyDomainDataService().clearCache("CONCEPT/");

					startedAddSynsets();
					setMessage("============================================================================================\n\n");
					int importedSynsetsCount = Math.abs(sConceptImporter.addSynsets());
					stepDone(ImportConceptsFrame.ADD_SYNSETS);
					setMessage(pMessages.readMessages());
					setMessage("Imported " + importedSynsetsCount
							+ (importedSynsetsCount == 1 ? " Synset" : " Synsets"));
					setMessage(Resources.get("IMPORT_END_ADD_SYNSETS_MSG"));

					startedAddClusters();
					setMessage("============================================================================================\n\n");
					int importedClustersCount = Math.abs(sConceptImporter.addClusters());
					stepDone(ImportConceptsFrame.ADD_CLUSTERS);
					setMessage(pMessages.readMessages());
					setMessage("Imported " + importedClustersCount
							+ (importedClustersCount == 1 ? " Cluster" : " Clusters"));
					setMessage(Resources.get("IMPORT_END_ADD_CLUSTERS_MSG"));
					
					Execution.context().ontologyDomainDataService().clearCache("CONCEPT/");
					// Rosters, the concept name map and the customer maps are refreshed only after
					// all three add steps have finished.
					Roster.refreshRosters();
					sConceptImporter.saveUpdatedSldToMldConceptNameMap();
					ImportUtil.resetCustomerMaps();
				}
			}
			catch (CancelImportException ex)
			{
				// expected when the user cancels the import
				setMessage(Resources.get("IMPORT_CANCELLED_BY_USER_MSG"));
			}
			catch (RenreviaException ex)
			{
				// Renrevia errors are reported here and the task still ends through finally; any
				// other exception type leaves the constructor and reaches the catch in go.
				Kit.handleProgramException(ex);
			}
			finally
			{
				// Reached after a normal finish, a cancel or any exception.
				LEKSKit.STATUS.showProgress(false);
				LEKSKit.STATUS.clear();
				stop();
			}
		}
	}

}
