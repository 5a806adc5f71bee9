/*
 * Progress window for the concept import. It passes the seven step names to StepProgressFrame
 * together with a new ImportConcepts task, and records itself in a static field so the task can
 * find it as the parent for its dialogs. The step constants serve both as indices into sStepNames
 * and as the step values handled by ImportConcepts.updateProgress, so their order must match the
 * names.
 */
package com.renrevia.workbench.language.importconcepts;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.LEKSKit;

import java.io.File;

public class ImportConceptsFrame extends StepProgressFrame
{
	public final static int LOAD_FILES = 0;

	public final static int VALIDATE_CONCEPTS = 1;

	public final static int VALIDATE_SYNSETS = 2;

	public final static int VALIDATE_CLUSTERS = 3;

	public final static int ADD_CONCEPTS = 4;

	public final static int ADD_SYNSETS = 5;

	public final static int ADD_CLUSTERS = 6;

	public final static String[] sStepNames = { "  " + Resources.get("IMPORT_STEP_LOAD_FILES"),
			"  " + Resources.get("IMPORT_STEP_VALIDATE_CONCEPTS"),
			"  " + Resources.get("IMPORT_STEP_VALIDATE_SYNSETS"),
			"  " + Resources.get("IMPORT_STEP_VALIDATE_CLUSTERS"), "  " + Resources.get("IMPORT_STEP_ADD_CONCEPTS"),
			"  " + Resources.get("IMPORT_STEP_ADD_SYNSETS"), "  " + Resources.get("IMPORT_STEP_ADD_CLUSTERS") };

	/**
	 * Holds the most recently constructed frame; getInstance returns null until one exists, and in
	 * that case the import asks no questions.
	 */
	private static ImportConceptsFrame sImportConceptsFrame = null;

	public ImportConceptsFrame(File pConceptsDir) throws Exception
	{
		super(Resources.get("IMPORT_FRAME_TITLE"), Resources.get("IMPORT_MESSAGES_LABEL"), sStepNames,
				new ImportConcepts(pConceptsDir));
		sImportConceptsFrame = this;
	}

	public static void createFrame(File pConceptsDir) throws Exception
	{
		ImportConceptsFrame frame = new ImportConceptsFrame(pConceptsDir);
		frame.setSize(800, 500);
		LEKSKit.center(frame, true);
		frame.setVisible(true);
	}

	public static ImportConceptsFrame getInstance()
	{
		return sImportConceptsFrame;
	}
}
