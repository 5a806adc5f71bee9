package com.renrevia.workbench.language.testdrive;

import com.renrevia.log.LogEntry;
import com.renrevia.util.StringHashList;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

public abstract class LogView extends JPanel {

    /** The set of relevant module names. */
    Set mRelevantModules = new HashSet();
    Set mRelevantIDs = new HashSet();
    Set mIrrelevantIDs = new HashSet();

    StringHashList mModuleNames = new StringHashList();

    /**
     * Constructs a log view.
     *
     * @param pRelevantModules the module IDs for log entries that should always be
     *                         displayed. In total the log view should define all
     *                         module names, to ensure that no new log
     *                         entries are ignored.
     */
    protected LogView(String[] pRelevantModules) {
        // With no extra or excluded IDs, relevance depends on the module alone.
        this(pRelevantModules, new String[0], new String[0]);
    }

    /**
     * Constructs a log view.
     *
     * @param pRelevantModules the module IDs for log entries that should always be
     *                         displayed. In total the log view should define all
     *                         module names, to ensure that no new log
     *                         entries are ignored.
     * @param pRelevantIDs the IDs for log entries from other modules that are
     *                     also to be relevant for this view.
     * @param pIrrelevantIDs the IDs for log entries from the relevant modules
     *                       that are NOT to be relevant for this view.
     */
    protected LogView(String[] pRelevantModules, String[] pRelevantIDs,
            String[] pIrrelevantIDs) {

        // Module names are kept both as a set for lookup and as a list in insertion order for
        // prefix matching.
        for (int i = 0; i < pRelevantModules.length; i++) {
            mRelevantModules.add(pRelevantModules[i]);
            mModuleNames.put(pRelevantModules[i]);
        }
        for (int i = 0; i < pRelevantIDs.length; i++) {
            mRelevantIDs.add(pRelevantIDs[i]);
        }
        for (int i = 0; i < pIrrelevantIDs.length; i++) {
            mIrrelevantIDs.add(pIrrelevantIDs[i]);
        }
    }

    /**
     * Displays a relevant log entry.
     *
     * @param pLogEntry the log entry to display.
     */
    protected abstract void setView(LogEntry pLogEntry);

    /** Clears the display. */
    protected abstract void clear();

    /**
     * Adds a log entry to the view if relevant.
     *
     * @param pEntry the log entry.
     */
    public void addLogEntry(LogEntry pEntry) {
        if (pEntry != null && isRelevant(pEntry)) {
            setView(pEntry);
        }
    }

    /**
     * Gets the relevant modules.
     *
     * @return A set of module names.
     */
    public Set getRelevantModules() {
        return mRelevantModules;
    }

    /**
     * Answers if a log entry is relevant to the log view.
     *
     * @param pEntry the log entry.
     * @return <code>true</code> if the log view is relevant, <code>false</code>
     *         otherwise.
     */
    public boolean isRelevant(LogEntry pEntry) {
        boolean isRelevant = false;
        if (pEntry != null) {
            String id = pEntry.getMessageID();
            String module = "";
            // A message ID belongs to the first listed module whose name followed by "_" prefixes
            // it, e.g. "RULES_ENGINE_START" belongs to "RULES".
            for (int i = 0; i < mModuleNames.size(); i++) {
                String moduleName = mModuleNames.get(i);
                if (id.startsWith(moduleName + "_")) {
                    module = moduleName;
                    break;
                }
            }
            // An entry is shown if its module or its ID is listed, unless its ID is explicitly
            // excluded; exclusion always wins.
            isRelevant = ((mRelevantModules.contains(module) || mRelevantIDs.contains(id)) && !mIrrelevantIDs.contains(id));
        }
        return isRelevant;
    }
}
