/*
 * Builds and shows the progress frame for an update from the server, giving StepProgressFrame two
 * named steps and a new Update task that reports progress against them.
 */
package com.renrevia.workbench.language.versioning;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.LEKSKit;

/**
 * Frame showing the progress of the update from server process.
 *
 */

public class UpdateFrame extends StepProgressFrame
{
	public static final int	UPDATE_OBJECTS			= 0;
	public static final int	CHECK_CONFLICTS 	    = 1;

	/**
	 * The order must match the step indices 0 and 1 that Update passes to stepDone.
	 */
	static final String[] sStepNames =
		{
			"  " + Resources.get("UPDATE_STEP_UPDATE_DICT" ),
			"  " + Resources.get("UPDATE_STEP_CHECK_CONFLICTS")
		};

	public UpdateFrame()
		throws Exception
	{
		// Creating the Update resets its shared static step counter to zero.
		super( Resources.get("UPDATE_FRAME_TITLE"),
			   Resources.get("UPDATE_MESSAGES_LABEL"),
			   sStepNames, new Update() );
	}

	/**
	 * Factory method
	 */

	public static void createFrame()
		throws Exception
	{
		UpdateFrame frame = new UpdateFrame();
		LEKSKit.center( frame );
		frame.setVisible( true );
	}
}
