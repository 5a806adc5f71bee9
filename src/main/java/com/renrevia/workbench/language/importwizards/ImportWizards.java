/*
 * Runs a two-step import, shared fields and then process wizards, on a background SwingWorker and
 * reports its progress to a StepProgressFrame. go() stores the frame and starts the worker, whose
 * construct() does all the work inside the ImportTask constructor: it builds a WizardsImporter
 * over the import directory, runs both steps, and clears the domain cache for each step that
 * imported something. The static fields hold the frame, the directory, the message buffer and the
 * importer, and both the worker thread and updateProgress() use them. Buffered messages are read
 * back and posted to the frame on the event dispatch thread, and stop() marks the task done so the
 * frame can be disposed on close.
 */
package com.renrevia.workbench.language.importwizards;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.swingx.sun.SwingWorker;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CancelImportException;
import com.renrevia.workbench.gui.IStepTask;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.BufferedMessages;

import java.io.File;

import javax.swing.SwingUtilities;

public class ImportWizards implements IStepTask
{
	/**
	 * Static so the static setMessage() and stepDone() helpers can reach the frame; it is assigned
	 * in go(), so those helpers must not run before go().
	 */
	public static StepProgressFrame sImportFrame;
	public static File sImportDir;
	private static int sStepProgress;
	/**
	 * The importer appends messages here from the worker thread, and readMessages() returns them
	 * for display.
	 */
	private static BufferedMessages sMessages = new BufferedMessages();
	/**
	 * A new one is created by each ImportTask. Until then it is null, which updateProgress()
	 * checks for.
	 */
	public static WizardsImporter sWizardsImporter = null;

	private boolean mStartedSharedFieldsImport = false;
	private boolean mStartedWizardsImport = false;
	private boolean mDone = false;

	public ImportWizards(File pImportDir) throws Exception
	{
		sImportDir = pImportDir;
		// Resets the shared step progress for a new import; the frame is supplied later through
		// go().
		sStepProgress = 0;
	}

	//-------------------------------------------------------------------
	public void go(StepProgressFrame pImportFrame)
	{
		sImportFrame = pImportFrame;

		mDone = false;

		// construct() runs on a worker thread, so the whole import, which happens inside the
		// ImportTask constructor, stays off the event dispatch thread.
		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				ImportTask task = null;
				try
				{
					task = new ImportTask(sMessages);
				}
				catch (Exception ex)
				{
					// A failure to build the task is reported here; ImportTask calls stop()
					// itself, even when an exception escapes it.
					System.err.println("ImportWizards.go() catch() ex = " + ex.getClass().getName());
					Kit.handleProgramException(ex);
				}
				return task;
			}
		};
		worker.start();
	}

	//-------------------------------------------------------------------
	public void updateProgress(int pStep)
	{
		// Step 0 reports the shared-field percentage and step 1 the wizard percentage, each only
		// after its started flag is set; in every other case the step shows 0.
		int progress = 0;

		// Pending buffered messages are shown first, before the progress bar is updated.
		String msg = sMessages.readMessages();
		setMessage(msg);

		try
		{
			switch (pStep)
			{
				case 0 :
					if (mStartedSharedFieldsImport)
					{
						progress = (sWizardsImporter != null) ? sWizardsImporter.getPercentSharedFieldsImported() : 0;
					}
					break;

				case 1 :
					if (mStartedWizardsImport)
					{
						progress = (sWizardsImporter != null) ? sWizardsImporter.getPercentWizardsImported() : 0;
					}
					break;
				default :
					break;
			}

			sImportFrame.setStepProgress(pStep, progress);
		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}
	}

	//-------------------------------------------------------------------
	protected void startedSharedFieldsImport()
	{
		mStartedSharedFieldsImport = true;
	}

	//-------------------------------------------------------------------
	protected void startedWizardsImport()
	{
		mStartedWizardsImport = true;
	}

	//-------------------------------------------------------------------
	public void stop()
	{
		mDone = true;
		// Once the import has ended, the user can close the window and it is disposed.
		sImportFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	}

	//-------------------------------------------------------------------
	public boolean isDone()
	{
		return mDone;
	}

	//-------------------------------------------------------------------
	public void setStatus(String pStatusKey)
	{
		LEKSKit.STATUS.set(Resources.get(pStatusKey));
	}

	//-------------------------------------------------------------------
	public static void setMessage(final String pMsg)
	{
		final String msg = pMsg;

		// Callers run on the worker thread, so the frame update is queued to the event dispatch
		// thread; null or whitespace-only messages are dropped there.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (msg != null)
				{
					String tmpMsg = msg.trim();
					if (tmpMsg.length() > 0)
						sImportFrame.addMessage(tmpMsg);
				}
			}
		});
	}

	//-------------------------------------------------------------------
	public static void stepDone(final int pStep)
	{
		final int step = pStep;
		// Reset immediately on the calling thread, while marking the step done is queued for the
		// event dispatch thread.
		sStepProgress = 0;

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				String msg = sMessages.readMessages();
				setMessage(msg);
				sImportFrame.setStepDone(step);
			}
		});
	}

	//-------------------------------------------------------------------
	class ImportTask
	{
		/**
		 * Runs both import steps synchronously inside the constructor, on the SwingWorker thread
		 * that creates it.
		 */
		public ImportTask(BufferedMessages pMessages) throws Exception
		{
			LEKSKit.STATUS.showProgress(true);

			try
			{
				// ----------------------------------------------------------------------------
				// import shared fields
				// ----------------------------------------------------------------------------
				sWizardsImporter = new WizardsImporter(sImportDir, pMessages);

				int importedSharedFieldsCount = sWizardsImporter.importSharedFields();

				stepDone(0);
				setMessage(pMessages.readMessages());
				setMessage("Imported " + importedSharedFieldsCount + " Shared Fields");
				setMessage(Resources.get("IMPORT_FINISHED_SHARED_FIELDS"));
				// Lets updateProgress() start reporting the wizard percentage for step 1.
				startedWizardsImport();

				// ----------------------------------------------------------------------------
				// import Process Wizards
				// ----------------------------------------------------------------------------
				setMessage("============================================================================================\n\n");
				int importedWizardsCount = sWizardsImporter.importWizards();

				stepDone(1);
				setMessage(pMessages.readMessages());
				setMessage("Imported " + importedWizardsCount + " Process Wizards");
				setMessage(Resources.get("IMPORT_FINISHED_WIZARDS"));

				// clear the domain cache if changes were made
				DomainDataService dds = Execution.context().domainDataService();
				// The cache is cleared by key prefix, and only for object types of which at least
				// one object was imported.
				if (importedSharedFieldsCount > 0)
					dds.clearCache("SHAREDFIELD/");
				if (importedWizardsCount > 0)
					dds.clearCache("PROCESSWIZARD/");
			}
			catch (CancelImportException ex)
			{
				// A cancel from the exists dialog skips the rest of the import and is shown as a
				// message instead of an error.
				setMessage(Resources.get("IMPORT_CANCELLED_BY_USER_MSG"));
			}
			catch (RenreviaException ex)
			{
				Kit.handleProgramException(ex);
			}
			finally
			{
				// Runs after a cancel, a reported RenreviaException or any other exception too.
				LEKSKit.STATUS.showProgress(false);
				LEKSKit.STATUS.clear();

				stop();
			}
		}
	}
}
