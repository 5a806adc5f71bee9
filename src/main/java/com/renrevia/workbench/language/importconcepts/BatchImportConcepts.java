/*
 * Runs a concept import from a directory without a GUI and reports the outcome as an exit-style
 * code. run parses the files with ImportConceptFile, validates concepts, synsets and clusters, and
 * prints the buffered messages. It then adds the three object kinds in that order, unless
 * validation failed or only validation was asked for. It returns 1 when validation errors stop the
 * import, which is checked before the validate-only exit. It returns 2 when an add step reports a
 * negative count or an exception is thrown, and 0 otherwise.
 */
package com.renrevia.workbench.language.importconcepts;

import com.renrevia.infra.RenreviaException;
import com.renrevia.workbench.util.BufferedMessages;

import java.io.File;

public class BatchImportConcepts
{
	private File mConceptsDir;

	private BufferedMessages mMessages;

	private ImportConceptFile mConceptImporter;

	private boolean mImportIfErrors;

	private boolean mValidateOnly;

	private int mObjExistsAction;

	/**
	 * The defaults assigned first are all replaced by the parameters below; the importer itself is
	 * only created in run.
	 */
	public BatchImportConcepts(File pConceptsDir, boolean pImportIfErrors, boolean pValidateOnly, int pObjExistsAction) throws Exception
	{
		mConceptsDir = null;
		mMessages = new BufferedMessages();
		mConceptImporter = null;

		mImportIfErrors = false;
		mValidateOnly = false;
		mObjExistsAction = 9;

		mConceptsDir = pConceptsDir;
		mImportIfErrors = pImportIfErrors;
		mValidateOnly = pValidateOnly;
		mObjExistsAction = pObjExistsAction;
		mMessages = new BufferedMessages();
	}

	public int run()
	{
		String messages = null;

		try
		{
			mConceptImporter = new ImportConceptFile(mMessages);

			// Now schedule an objExists action for any concepts that already
			// exist in the db with the same name.
			mConceptImporter.setObjExistsAction(mObjExistsAction);

			boolean badEntries = mConceptImporter.importFiles(mConceptsDir);

			// All three validations run even if an earlier one failed, so every problem is
			// reported in a single pass.
			boolean badConcepts = mConceptImporter.validateConcepts(true);
			boolean badSynsets = mConceptImporter.validateSynsets(true);
			boolean badClusters = mConceptImporter.validateClusters(true);

			System.out.println("\n*** Concept Import File -- Validation Started ***\n");
			messages = mMessages.readMessages();
			if (messages != null && messages.length() > 0)
			{
				System.out.println(messages);
			}
			System.out.println("*** Concept Import File -- Validation Completed ***");

			boolean addConcepts = false;
			// With pImportIfErrors set, errors are ignored here: for example, badSynsets true with
			// mImportIfErrors true still reaches the validate-only exit or the add phase.
			if ((badEntries || badConcepts || badSynsets || badClusters) && !mImportIfErrors)
			{
				System.out.println("\n*** Concept Import aborted due to validation errors ***");
				return 1;
			}
			else
			{
				addConcepts = true;
			}

			if (mValidateOnly)
			{
				return 0;
			}
			if (addConcepts)
			{
				System.out.println("\n*** Concept Import File -- Import Started ***");

				int conceptCount = mConceptImporter.addConcepts();
				int synsetCount = mConceptImporter.addSynsets();
				int clusterCount = mConceptImporter.addClusters();

				messages = mMessages.readMessages();
				if (messages != null && messages.length() > 0)
				{
					System.out.println(messages);
				}
				System.out.println("*** Concept Import File -- Import Completed ***");

				// A negative count from any add step maps to 2, even though the remaining add
				// steps still ran.
				if (conceptCount < 0 || synsetCount < 0 || clusterCount < 0)
				{
					return 2;
				}
				else
				{
					return 0;
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.err
					.println("******************************************************************************");
			System.err.println("FATAL Error: " + RenreviaException.toFullString(ex));
			System.err
					.println("******************************************************************************");
			return 2;
		}

		return 0;
	}
}
