/*
 * Builds and shows the progress window for a dictionary commit. It hands StepProgressFrame two
 * step labels and a new Commit task, and Commit reports progress against the step constants here.
 */
package com.renrevia.workbench.language.versioning;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.LEKSKit;

/**
 * Shows the progress of a dictionary commit.
 *
 */
public class CommitFrame extends StepProgressFrame {


    /**
     * These values index sStepNames, so they must follow its order.
     */
    public static final int UPDATE_OBJECTS = 0;
    public static final int COMMIT_OBJECTS = 1;

    /**
     * Resolved once, when the class loads; the leading spaces indent each label.
     */
    static final String[] sStepNames = {
        "  " + Resources.get("COMMIT_STEP_UPDATE_DICT"),
        "  " + Resources.get("COMMIT_STEP_COMMIT_DICT")
    };

    /**
     * Building the Commit resets its shared static step counter to zero.
     */
    public CommitFrame(String pComment) throws Exception {
        super(Resources.get("COMMIT_FRAME_TITLE"),
                Resources.get("COMMIT_MESSAGES_LABEL"),
                sStepNames,
                new Commit(pComment));
    }

    public static void createFrame(String pComment) throws Exception {
        CommitFrame frame = new CommitFrame(pComment);

        LEKSKit.center(frame);
        frame.setVisible(true);
    }

}
