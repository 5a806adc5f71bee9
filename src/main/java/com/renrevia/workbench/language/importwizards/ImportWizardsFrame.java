/*
 * Progress window for the wizard import: it builds a StepProgressFrame with two named steps and an
 * ImportWizards task for the chosen directory. The latest instance is kept statically so
 * WizardsImporter can parent its dialogs on it.
 */
package com.renrevia.workbench.language.importwizards;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.LEKSKit;

import java.io.File;

public class ImportWizardsFrame extends StepProgressFrame
{
	/**
	 * Step indexes in the order of sStepNames; ImportWizards reports steps 0 and 1 with them.
	 */
	public static final int IMPORT_SHARED_FIELDS = 0;
	public static final int IMPORT_WIZARDS = 1;

	public static final String[] sStepNames =
	{
		"  " + Resources.get("IMPORT_STEP_IMPORT_SHARED_FIELDS"), "  " + Resources.get("IMPORT_STEP_IMPORT_WIZARDS"),
	};

	private static ImportWizardsFrame sImportWizardsFrame = null;

	//-------------------------------------------------------------------
	public ImportWizardsFrame(File pImportDir) throws Exception
	{
		super(Resources.get("IMPORT_WIZARDS_FRAME_TITLE"), Resources.get("IMPORT_MESSAGES_LABEL"), sStepNames,
				new ImportWizards(pImportDir));
		sImportWizardsFrame = this;
	}

	//-------------------------------------------------------------------
	public static void createFrame(File pImportDir) throws Exception
	{
		ImportWizardsFrame frame = new ImportWizardsFrame(pImportDir);

		frame.setSize(800, 500);
		LEKSKit.center(frame, true);
		frame.setVisible(true);
	}

	//-------------------------------------------------------------------
	public static ImportWizardsFrame getInstance()
	{
		// Null until the first frame is built. WizardsImporter reads this when it is constructed.
		return sImportWizardsFrame;
	}
}
