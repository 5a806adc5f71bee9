package com.renrevia.workbench.language.versioning;

import com.renrevia.infra.Execution;
import com.renrevia.swingx.sun.SwingWorker;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.IStepTask;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.search.Roster;

import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Commit objects back to svn repository
 *
 */
public class Commit implements IStepTask {

    /**
     * These are static, so only one commit can report progress at a time; a second Commit would
     * overwrite the frame and counter of the first.
     */
    public static boolean sDone = false;
    public static StepProgressFrame sCommitFrame;
    static int sStepProgress;
    protected String mComment;

    public Commit(String pComment) throws Exception {
        sStepProgress = 0;
        mComment = pComment;
    }

    /**
     * Start processing the commit
     */
    public void go(StepProgressFrame pCommitFrame) {
        sCommitFrame = pCommitFrame;
        //Reset to signal that the thread is running
        sDone = false;
        SwingWorker worker = new SwingWorker() {

            // Copied into a final field so the worker thread reads the comment captured when go()
            // was called.
            final String comment = mComment;

            // Runs on the worker thread; the whole commit happens inside the CommitTask
            // constructor, and the returned task is null if it threw.
            public Object construct() {
                CommitTask task = null;
                try {
                    task = new CommitTask(comment);
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
                return task;
            }

        };
        worker.start();
    }

    /**
     *  Sets the status of the step based on the step's index.
     *
     * @param  pStep  zero based index to the process step
     */
    public void updateProgress(int pStep) {
        try {
            int progress = 0;

            switch (pStep) {
                case CommitFrame.UPDATE_OBJECTS:
                case CommitFrame.COMMIT_OBJECTS:
                    // Each call advances the shared counter by one, so three calls for a step show
                    // progress 1, 2, 3; stepDone resets it to zero for the next step.
                    progress = ++sStepProgress;
                    break;
            }
            // Steps other than the two known ones are set to progress 0.
            sCommitFrame.setStepProgress(pStep, progress);
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Stops the process
     */
    public void stop() {
        // signal the thread to stop
        sDone = true;
        //let the frame be disposed when it is closed
        sCommitFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     *  Indicates if the step task is done
     *
     *@return    true if the step task is done, false if it is still processing
     */
    public boolean isDone() {
        return sDone;
    }

    public static void setMessage(String pMsg) {
        final String msg = pMsg;
        // put the gui tweaks on the swing event thread
        SwingUtilities.invokeLater(
                new Runnable() {

                    public void run() {
                        // Null or blank messages are dropped so the message list gets no empty
                        // lines.
                        if (msg != null) {
                            String tempMsg = msg.trim();
                            if (tempMsg.length() > 0) {
                                sCommitFrame.addMessage(tempMsg);
                            }
                        }
                    }
                });
    }

    public static void stepDone(int pStep) {
        final int step = pStep;
        sStepProgress = 0;
        // put the gui tweaks on the swing event thread
        SwingUtilities.invokeLater(
                new Runnable() {

                    public void run() {
                        sCommitFrame.setStepDone(step);
                    }
                });
    }

    class CommitTask {

        /**
         * Do the actual commit
         */
        public CommitTask(String pComment)
                throws UserDataException, Exception {
            boolean commitFailed = false;
            boolean commitDone = false;

            LEKSKit.STATUS.showProgress(true);
            try {
            // The loop runs at most once in practice: every path either breaks on conflict or
            // failure, or sets commitDone after a successful commit.
            while (!commitDone) {
                // Update objects with repository
                setStatus("UPDATE_STATUS_UPDATING_DICT");
                //Update the in memory dictionary with the latest info
                Object[] svnUpdates = DictionaryUtilities.updateAllWithInfo();
                Set conflictSet = (Set) svnUpdates[0];
                Set updateSet = (Set) svnUpdates[1];
                if (updateSet != null && updateSet.size() > 0) {
                    // Log the updates
                    setMessage(Resources.get("UPDATE_UPDATES"));
                    Iterator i = updateSet.iterator();
                    while (i.hasNext()) {
                        DomainDataObject ddObject = (DomainDataObject)i.next();
                        String typeName;
                        int updateType = ddObject.getSVNUpdateType();
                        // Update types 0 to 3 map to modified, conflict, deleted and added; any
                        // other value is logged as OTHER rather than rejected.
                        if (updateType == 0)
                            typeName = Update.MODIFIED;
                        else if (updateType == 1)
                            typeName = Update.CONFLICT;
                        else if (updateType == 2)
                            typeName = Update.DELETED;
                        else if (updateType == 3)
                            typeName = Update.ADDED;
                        else
                            typeName = Update.OTHER;

                        setMessage(typeName + "\t" + ddObject.getName());
                    }
                } else {
                    setMessage(Resources.get("UPDATE_NO_UPDATES"));
                }
                // The update step is marked done before conflicts are checked, so a conflict still
                // shows step one as complete.
                stepDone(CommitFrame.UPDATE_OBJECTS);
                Roster.refreshRosters();
                // conflictSet is dereferenced without a null check, unlike updateSet, so the first
                // element returned by updateAllWithInfo must be a non-null set.
                if (conflictSet.size() > 0) {
                    // Display the conflicts dialog
                    setMessage(Resources.get("PLEASE_RESOLVE_CONFLICTS"));
                    // The frame is created on the event thread while the worker thread waits.
                    SwingUtilities.invokeAndWait(
                            new Runnable() {

                                public void run() {
                                    try {
                                        ConflictRosterFrame.createFrame(conflictSet);
                                    } catch (Exception ex) {
                                        Kit.handleProgramException(ex);
                                    }
                                }
                            });
                    // Flag that conflicts exist
                    DictionaryManager.getInstance().setConflictsExist(true);
                    // break out of loop
                    commitFailed = true;
                    break;
                }
                // Nothing is conflicting - commit
                setStatus("COMMIT_STATUS_COMMITTING_DICT");
                boolean success = false;
                try {
                    // Prefixing with the user's display name happens after this default, so an
                    // empty comment is committed as "Commit by <name>: no comment".
                    if (pComment == null || pComment.length() <= 0)
                        pComment = "no comment";
                    // insure comments are attributed to the user who's entering them
                    pComment = "Commit by " + Kit.getUser().getDisplayName()
                            + ": " + pComment;
                    // Commit project
                    DictionaryUtilities.commitAll(pComment);
                    success = true;
                } catch (UserDataException ex) {
                    Execution.context().log().event(
                            0, "DICTIONARY_COMMIT_ERROR", ex);
                    DictionaryUtilities.showActionFailedDialog(
                            Resources.get("COMMITALL_FAILED_TITLE"), Resources.
                            get("COMMIT_ACTION"),
                            ex.getMessage());
                }
                if (!success) {
                    // get up to speed
                    setMessage(Resources.get("COMMIT_PLEASE_UPDATE_DICT_MSG"));
                    // break out of loop
                    commitFailed = true;
                    break;
                }
                stepDone(CommitFrame.COMMIT_OBJECTS);
                // full happiness - we're commited to the repository
                commitDone = true;
            }
            // Need to refresh rosters again since the update status may have changed
            Roster.refreshRosters();
            // show the result message
            if (commitFailed) {
                setMessage(Resources.get("COMMIT_FAILED_MSG"));
                setStatus("COMMIT_STATUS_CANCELED_COMMIT");
            } else {
                setMessage(Resources.get("COMMIT_SUCCEEDED_MSG"));
                LEKSKit.STATUS.set("");
            }
            } finally {
            LEKSKit.STATUS.showProgress(false);
            Execution.context().rundown();
            // Marks the task done and lets the progress frame be closed; this runs after rundown,
            // so the frame must stay usable without the execution context.
            stop();
            }
        }

        public void setStatus(String pStatusKey) {
            LEKSKit.STATUS.set(Resources.get(pStatusKey));
        }
    }
}
