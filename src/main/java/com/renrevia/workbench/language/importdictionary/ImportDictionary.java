/*
 * Runs a dictionary import from a folder as a fixed sequence of thirteen steps on a background
 * SwingWorker, and reports progress and log messages to a step-progress frame. go starts the
 * worker, whose ImportTask does all the work in its constructor: it asks whether to only validate,
 * then runs each step through the shared DictionaryImporter. Progress data lives in static fields:
 * the frame, the import folder, the message buffer and the importer. These are shared between the
 * worker thread, the GUI thread and updateProgress, which reads the importer's percentages for a
 * step only once that step's started flag is set. Every frame update is posted to the Swing event
 * thread with invokeLater.
 */
package com.renrevia.workbench.language.importdictionary;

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
import com.renrevia.workbench.language.importconcepts.ImportUtil;
import com.renrevia.workbench.language.search.Roster;
import com.renrevia.workbench.util.BufferedMessages;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Acts as the IStepTask behind the import frame. Instance flags record which steps have begun, and
 * static state carries data between the worker thread and the GUI callbacks.
 */
public class ImportDictionary implements IStepTask {
    /**
     * Set by go. setMessage, stepDone, updateProgress and stop all dereference it, so go must run
     * before any of them.
     */
    public static StepProgressFrame sImportFrame;
    /**
     * Static so the inner task can read it; constructing another ImportDictionary replaces the
     * folder for everything that reads it afterwards.
     */
    public static File sImportDir;
    private static int sStepProgress;
    /**
     * One buffer shared by the importer, which writes to it, and by updateProgress, stepDone and
     * ImportTask, which all read it with readMessages.
     */
    private static BufferedMessages sMessages = new BufferedMessages();
    /**
     * Stays null until ImportTask creates it, which is why updateProgress checks it for null
     * before asking for any percentage.
     */
    public static DictionaryImporter sDictionaryImporter = null;
    /**
     * Each mStarted flag is set once by its startedX method when the matching step begins, and is
     * never cleared on this instance.
     */
    private boolean mStartedDomainImport = false;
    private boolean mStartedDomainListImport = false;
    private boolean mStartedSubjectMapImport = false;
    private boolean mStartedAliasListImport = false;
    private boolean mStartedExceptionListImport = false;
    private boolean mStartedSpellCheckListImport = false;
    private boolean mStartedIntentImport = false;
    private boolean mStartedHierarchyImport = false;
    private boolean mStartedTemplateImport = false;
    private boolean mStartedResponseImport = false;
    private boolean mStartedRuleImport = false;
    private boolean mStartedProfileImport = false;
    private boolean mStartedUserImport = false;
    /**
     * False from go until stop runs at the end of ImportTask; isDone reports it.
     */
    private boolean mDone = false;

    /**
     * Only stores the folder and zeroes the step counter; no import work starts until go is
     * called.
     */
    public ImportDictionary(File pImportDir) throws Exception {
        sImportDir = pImportDir;
        sStepProgress = 0;
    }

    /**
     * Returns at once. The import runs on the worker thread, while the caller's thread, usually
     * the GUI thread, stays free to repaint the frame.
     */
    public void go(final StepProgressFrame pImportFrame) {
        sImportFrame = pImportFrame;
        mDone = false;

        // construct runs off the event thread. The whole import happens inside it, because
        // ImportTask's constructor performs every step before it returns.
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                ImportTask task = null;
                try {
                    // The same static buffer is passed in, so messages the importer writes can be
                    // read back by the GUI-side callbacks.
                    task = new ImportTask(sMessages);
                } catch (Exception ex) {
                    // Gets any exception the ImportTask constructor does not catch itself.
                    // construct then returns null, and the finally block inside ImportTask has
                    // already reset the status bar and called stop.
                    Kit.handleProgramException(ex);
                }
                return task;
            }
        };

        worker.start();
    }

    /**
     * First shows any buffered messages, then picks the percentage getter for the requested step.
     * The result is 0 when the step has not started or the importer does not exist yet. For
     * example, step IMPORT_RULES before startedRuleImport runs sends 0 to the frame.
     */
    public void updateProgress(int pStep) {
        int progress = 0;

        // Reading the buffer here lets log output appear while a long step is still running, not
        // only when the step finishes.
        String msg = sMessages.readMessages();
        setMessage(msg);

        try {
            // The step numbers are the ImportDictionaryFrame constants, 0 to 12, in the order
            // ImportTask runs the steps.
            switch (pStep) {
                case ImportDictionaryFrame.IMPORT_DOMAINS:
                    if (mStartedAliasListImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentAliasListsImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_DOMAIN_LISTS:
                    if (mStartedAliasListImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentAliasListsImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_SUBJECT_MAPS:
                    if (mStartedSubjectMapImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentSubjectMapsImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_ALIAS_LISTS:
                    if (mStartedAliasListImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentAliasListsImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_EXCEPTION_LISTS:
                    if (mStartedExceptionListImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentExceptionListsImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_SPELLCHECK_LISTS:
                    if (mStartedSpellCheckListImport) {
                        progress = sDictionaryImporter != null
                                ? sDictionaryImporter.getPercentSpellCheckListsImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_PROFILES:
                    if (mStartedProfileImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentProfilesImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_INTENTS:
                    if (mStartedIntentImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentIntentsImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_HIERARCHIES:
                    if (mStartedHierarchyImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentHierarchiesImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_TEMPLATES:
                    if (mStartedTemplateImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentTemplatesImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_RESPONSES:
                    if (mStartedResponseImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentResponsesImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_RULES:
                    if (mStartedRuleImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentRulesImported() : 0;
                    }
                    break;
                case ImportDictionaryFrame.IMPORT_USERS:
                    if (mStartedUserImport) {
                        progress = sDictionaryImporter != null ? sDictionaryImporter.getPercentUsersImported() : 0;
                    }
                    break;
                // Unknown step numbers fall through with progress left at 0, and that 0 is still
                // sent to the frame.
                default:
                    break;
            }
            // Any exception from the getters or the frame is reported through Kit, not thrown, so
            // one failed refresh does not break the caller.
            sImportFrame.setStepProgress(pStep, progress);
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Called by ImportTask just before the matching import starts, so updateProgress begins asking
     * for that step's percentage.
     */
    protected void startedDomainImport() {
        mStartedDomainImport = true;
    }

    protected void startedDomainListImport() {
        mStartedDomainListImport = true;
    }

    protected void startedSubjectMapImport() {
        mStartedSubjectMapImport = true;
    }

    protected void startedAliasListImport() {
        mStartedAliasListImport = true;
    }

    protected void startedExceptionListImport() {
        mStartedExceptionListImport = true;
    }

    protected void startedSpellCheckListImport() {
        mStartedSpellCheckListImport = true;
    }

    protected void startedIntentImport() {
        mStartedIntentImport = true;
    }

    protected void startedHierarchyImport() {
        mStartedHierarchyImport = true;
    }

    protected void startedTemplateImport() {
        mStartedTemplateImport = true;
    }

    protected void startedResponseImport() {
        mStartedResponseImport = true;
    }

    protected void startedRuleImport() {
        mStartedRuleImport = true;
    }

    protected void startedProfileImport() {
        mStartedProfileImport = true;
    }

    protected void startedUserImport() {
        mStartedUserImport = true;
    }

    /**
     * Marks the task finished and lets the frame be disposed when the user closes it.
     */
    public void stop() {
        mDone = true;
        sImportFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    public boolean isDone() {
        return mDone;
    }

    /**
     * Takes a resource key rather than text, and shows the looked-up string in the shared status
     * bar.
     */
    public void setStatus(String pStatusKey) {
        LEKSKit.STATUS.set(Resources.get(pStatusKey));
    }

    /**
     * Safe to call from the worker thread, because the frame is only touched later on the event
     * thread. The message is copied into a final local so the anonymous Runnable can capture it.
     */
    public static void setMessage(String pMsg) {
        final String msg = pMsg;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A null message, or one that is empty after trimming, is dropped. For example, a
                // separator line of "=" characters followed by "\n\n" is added without its
                // trailing newlines, and a message of only "\n\n" adds nothing.
                if (msg != null) {
                    String tmpMsg = msg.trim();

                    if (tmpMsg.length() > 0) {
                        sImportFrame.addMessage(tmpMsg);
                    }
                }
            }
        });
    }

    /**
     * Resets the step counter at once on the calling thread, then queues the frame update for the
     * event thread.
     */
    public static void stepDone(int pStep) {
        final int step = pStep;
        sStepProgress = 0;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // This runs on the event thread, so setMessage queues a further Runnable; the
                // buffered messages therefore reach the frame after setStepDone has been applied.
                String msg = sMessages.readMessages();

                setMessage(msg);

                sImportFrame.setStepDone(step);
            }
        });
    }

    /**
     * Performs the full import in its constructor. Steps run in a fixed order, each one followed
     * by a cache clear, a step-done mark and a summary. A cancel or RenreviaException stops the
     * remaining steps, but the status reset and stop still always run.
     */
    class ImportTask {
        public ImportTask(BufferedMessages pMessages) throws Exception {
            // Turns on the status-bar progress indicator for the whole import; the finally block
            // below turns it off.
            LEKSKit.STATUS.showProgress(true);

            try {
                // Used after each step that imported something, to clear the cache entries under
                // that object type's key prefix.
                DomainDataService dds = Execution.context().domainDataService();

                // Replaces any earlier importer. From this point updateProgress can read real
                // percentages through the static field.
                sDictionaryImporter = new DictionaryImporter(sImportDir, pMessages);

                // Resets ImportUtil's concept counters before any step runs, because the missing
                // and deprecated concept sets are read from ImportUtil after the last step.
                ImportUtil.resetConceptCounts();

                // Stays false when no import frame exists, because the question is then never
                // asked and a full import runs.
                boolean validateOnly = false;
                ImportDictionaryFrame importFrame = ImportDictionaryFrame.getInstance();

                // The most recently built frame is the dialog's parent, so the question appears
                // centred over the import window.
                if (importFrame != null) {
                    String noLabel = Resources.get("BUTTON_NO");

                    // The modal dialog is shown on the GUI thread while the worker waits. "No" is
                    // the default, so closing the dialog (which returns CLOSED_OPTION) also means a
                    // full import.
                    final int[] validateOnlyOption = new int[1];
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            validateOnlyOption[0] = JOptionPane.showOptionDialog(importFrame, Resources
                                    .get("DM_VALIDATE_ONLY_IMPORT_MSG"), Resources.get("DM_VALIDATE_ONLY_IMPORT_TITLE"),
                                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{
                                            Resources.get("BUTTON_YES"), noLabel}, noLabel);
                        }
                    });

                    // Only the "Yes" button, at index 0 of the options array, maps to YES_OPTION
                    // and switches the importer into validate-only mode.
                    if (validateOnlyOption[0] == JOptionPane.YES_OPTION) {
                        validateOnly = true;
                        sDictionaryImporter.setValidateOnly(true);
                    }
                }

                // The header records the mode and the start time, so the log shows whether
                // anything was actually written.
                if (validateOnly) {
                    setMessage("Importing Dictionary Objects (Validate Only) -- " + new Date());
                } else {
                    setMessage("Importing Dictionary Objects -- " + new Date());
                }

                // The blank lines in this message are lost, because setMessage trims every
                // message.
                setMessage("from folder " + sImportDir.getPath() + "\n\n");

                // Import Domains
                startedDomainImport();
                // Each step follows one pattern: set the started flag, log a separator, import and
                // get a count, clear the cache only if the count is positive, mark the step done,
                // show the buffered messages, log the count and log the finished text. The later
                // steps repeat this pattern with their own prefix and labels.
                setMessage("============================================================================================\n\n");
                // A cancel inside any import call throws CancelImportException, and the steps
                // after it are skipped.
                int importedDomainCount = sDictionaryImporter.importDomains();
                // When nothing was imported the cache is left alone. For example, a count of 0
                // skips clearCache("DOMAIN/") but still marks the step done.
                if (importedDomainCount > 0) {
                    dds.clearCache("DOMAIN/");
                }
                // Queued before the summary lines, so the step shows as done while its messages
                // are still being appended.
                stepDone(ImportDictionaryFrame.IMPORT_DOMAINS);
                setMessage(pMessages.readMessages());
                // The label is singular only for exactly one: 1 gives "Imported 1 Domain", while 0
                // or 5 gives "Imported 0 Domains" or "Imported 5 Domains".
                setMessage("Imported " + importedDomainCount
                        + (importedDomainCount == 1 ? " Domain" : " Domains"));
                setMessage(Resources.get("IMPORT_FINISHED_DOMAINS"));

                // Import Domain Lists
                startedDomainListImport();
                setMessage("============================================================================================\n\n");
                int importedDomainListCount = sDictionaryImporter.importDomainLists();
                if (importedDomainListCount > 0) {
                    dds.clearCache("DOMAIN_LIST/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_DOMAIN_LISTS);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedDomainListCount
                        + (importedDomainListCount == 1 ? " Domain List" : " Domain Lists"));
                setMessage(Resources.get("IMPORT_FINISHED_DOMAIN_LISTS"));

                // Import Subject Maps
                startedSubjectMapImport();
                setMessage("============================================================================================\n\n");
                int importedSubjectMapCount = sDictionaryImporter.importSubjectMaps();
                if (importedSubjectMapCount > 0) {
                    dds.clearCache("SUBJECT_MAP/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_SUBJECT_MAPS);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedSubjectMapCount
                        + (importedSubjectMapCount == 1 ? " Subject Map" : " Subject Maps"));
                setMessage(Resources.get("IMPORT_FINISHED_SUBJECT_MAPS"));

                // Import Alias Lists
                startedAliasListImport();
                setMessage("============================================================================================\n\n");
                int importedAliasListCount = sDictionaryImporter.importAliasLists();
                if (importedAliasListCount > 0) {
                    dds.clearCache("ALIAS_LIST/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_ALIAS_LISTS);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedAliasListCount
                        + (importedAliasListCount == 1 ? " Alias List" : " Alias Lists"));
                setMessage(Resources.get("IMPORT_FINISHED_ALIAS_LISTS"));

                // Import Exception Lists
                startedExceptionListImport();
                setMessage("============================================================================================\n\n");
                int importedExceptionListCount = sDictionaryImporter.importExceptionLists();
                if (importedExceptionListCount > 0) {
                    dds.clearCache("EXCEPTION_LIST/STEM/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_EXCEPTION_LISTS);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedExceptionListCount
                        + (importedExceptionListCount == 1 ? " Exception List" : " Exception Lists"));
                setMessage(Resources.get("IMPORT_FINISHED_EXCEPTION_LISTS"));

                // Import Spell Check Lists
                startedSpellCheckListImport();
                setMessage("============================================================================================\n\n");
                int importedSpellCheckListCount = sDictionaryImporter.importSpellCheckLists();
                if (importedSpellCheckListCount > 0) {
                    dds.clearCache("SPELLCHECK_LIST/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_SPELLCHECK_LISTS);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedSpellCheckListCount
                        + (importedSpellCheckListCount == 1 ? " Spell Check List" : " Spell Check Lists"));
                setMessage(Resources.get("IMPORT_FINISHED_SPELLCHECK_LISTS"));

                // Import Profiles
                startedProfileImport();
                setMessage("============================================================================================\n\n");
                int importedProfileCount = sDictionaryImporter.importProfiles();
                if (importedProfileCount > 0) {
                    dds.clearCache("PROFILE/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_PROFILES);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedProfileCount
                        + (importedProfileCount == 1 ? " User Profile" : " User Profiles"));
                setMessage(Resources.get("IMPORT_FINISHED_PROFILES"));

                // Import Intents
                startedIntentImport();
                setMessage("============================================================================================\n\n");
                int importedIntentCount = sDictionaryImporter.importIntents();
                if (importedIntentCount > 0) {
                    // Intents and responses clear sub-prefixes under "RULE/"; the rules step later
                    // clears the "RULE/" prefix itself.
                    dds.clearCache("RULE/INTENT/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_INTENTS);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedIntentCount
                        + (importedIntentCount == 1 ? " Intent" : " Intents"));
                setMessage(Resources.get("IMPORT_FINISHED_INTENTS"));

                // Import Hierarchies
                startedHierarchyImport();
                setMessage("============================================================================================\n\n");
                int importedHierarchyCount = sDictionaryImporter.importHierarchies();
                if (importedHierarchyCount > 0) {
                    dds.clearCache("HIERARCHY/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_HIERARCHIES);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedHierarchyCount
                        + (importedHierarchyCount == 1 ? " Intent Hierarchy" : " Intent Hierarchies"));
                setMessage(Resources.get("IMPORT_FINISHED_HIERARCHIES"));

                // Import Response Templates
                startedTemplateImport();
                setMessage("============================================================================================\n\n");
                int importedTemplateCount = sDictionaryImporter.importTemplates();
                if (importedTemplateCount > 0) {
                    dds.clearCache("TEMPLATE/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_TEMPLATES);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedTemplateCount
                        + (importedTemplateCount == 1 ? " Response Template" : " Response Templates"));
                setMessage(Resources.get("IMPORT_FINISHED_TEMPLATES"));

                // Import Responses
                startedResponseImport();
                setMessage("============================================================================================\n\n");
                int importedResponseCount = sDictionaryImporter.importResponses();
                if (importedResponseCount > 0) {
                    dds.clearCache("RULE/ANSWER/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_RESPONSES);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedResponseCount
                        + (importedResponseCount == 1 ? " Intent Response" : " Intent Responses"));
                setMessage(Resources.get("IMPORT_FINISHED_RESPONSES"));

                // Import Rules
                startedRuleImport();
                setMessage("============================================================================================\n\n");
                int importedRuleCount = sDictionaryImporter.importRules();
                if (importedRuleCount > 0) {
                    dds.clearCache("RULE/");
                }
                stepDone(ImportDictionaryFrame.IMPORT_RULES);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedRuleCount + (importedRuleCount == 1 ? " Rule" : " Rules"));
                setMessage(Resources.get("IMPORT_FINISHED_RULES"));

                // Import Users
                startedUserImport();
                setMessage("============================================================================================\n\n");
                // Users is the only step that clears no cache, whatever its count.
                int importedUserCount = sDictionaryImporter.importUsers();
                stepDone(ImportDictionaryFrame.IMPORT_USERS);
                setMessage(pMessages.readMessages());
                setMessage("Imported " + importedUserCount + (importedUserCount == 1 ? " User" : " Users"));
                setMessage(Resources.get("IMPORT_FINISHED_USERS"));

                // Checked only after all steps have run. A null or empty set prints nothing, and
                // each element is cast to String and logged on its own line.
                Set missingConcepts = ImportUtil.getMissingConcepts();
                if (missingConcepts != null && missingConcepts.size() > 0) {
                    setMessage("============================================================================================\n\n");
                    setMessage(Resources.get("IMPORT_MISSING_CONCEPTS_MSG"));

                    for (Iterator it = missingConcepts.iterator(); it.hasNext(); ) {
                        setMessage((String) it.next());
                    }
                }

                // Same reporting as for missing concepts, with its own heading.
                Set deprecatedConcepts = ImportUtil.getDeprecatedConcepts();
                if (deprecatedConcepts != null && deprecatedConcepts.size() > 0) {
                    setMessage("============================================================================================\n\n");
                    setMessage(Resources.get("IMPORT_DEPRECATED_CONCEPTS_MSG"));

                    for (Iterator it = deprecatedConcepts.iterator(); it.hasNext(); ) {
                        setMessage((String) it.next());
                    }
                }

                // Refresh all rosters
                Roster.refreshRosters();

            } catch (CancelImportException ex) {
                // A cancel is logged as a normal message, not reported as an error.
                setMessage(Resources.get("IMPORT_CANCELLED_BY_USER_MSG"));
            } catch (RenreviaException ex) {
                // Other checked failures are handed to the program's error handler. Any other
                // exception leaves the constructor after the finally block runs and reaches the
                // worker's catch.
                Kit.handleProgramException(ex);
            } finally {
                // Always runs after the try, so the status bar is reset and the frame becomes closable
                // even after a cancel or any other error.
                LEKSKit.STATUS.showProgress(false);
                LEKSKit.STATUS.clear();
                ImportDictionary.this.stop();
            }
        }
    }
}
