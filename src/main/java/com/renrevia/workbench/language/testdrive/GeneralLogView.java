/*
 * Shows every non-null log entry as translated text in a read-only area, and turns a few message
 * IDs into a status line on the test drive. setView translates each entry with the default locale,
 * cuts off its leading part, and appends the rest on the event thread. Select All and Copy buttons
 * let the user copy the text, but selections of COPY_LIMIT characters or more are refused with a
 * warning.
 */
package com.renrevia.workbench.language.testdrive;

import com.renrevia.log.LogEntry;
import com.renrevia.log.LogException;
import com.renrevia.log.MessageTranslator;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteArea;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Implements the general output display in the test drive.
 */
public class GeneralLogView extends LogView {

    /**
     * Determines maximum number of characters that can be selected for copying.
     */
    static final int COPY_LIMIT = 5000000;

    /** The basic text area. */
    CutAndPasteArea mMsgArea = new CutAndPasteArea();

    public GeneralLogView() {
        // Only STRUCTURED is passed as a module, but isRelevant is overridden below, so this list
        // never restricts what is shown.
        super(new String[] { "STRUCTURED" });
        setLayout(new BorderLayout());
        mMsgArea.setEditable(false);
        mMsgArea.setFont(Kit.PLAIN_FONT_12);
        JButton selectAllButton = new JButton(Resources.get(
                "TD_SELECT_ALL_LABEL"));
        selectAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int docLength = mMsgArea.getDocument().getLength();
                    mMsgArea.select(0, docLength);
                    mMsgArea.selectAll();
                }
            });
        JButton copyButton = new JButton(Resources.get(
                "TD_COPY_TO_CLIPBOARD_LABEL"));
        copyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int startIndex = mMsgArea.getSelectionStart();
                    int endIndex = mMsgArea.getSelectionEnd();
                    int selectionSize = endIndex - startIndex;
                    // Copies only when the selection is shorter than COPY_LIMIT; e.g. a
                    // 6000000-character selection shows a warning with both counts instead.
                    if (selectionSize < COPY_LIMIT) {
                        mMsgArea.copy();
                    } else {
                        JOptionPane.showMessageDialog(GeneralLogView.this,
                            Resources.get("TD_COPY_EXCEEDS_LIMIT_MSG",
                                new String[] { Integer.toString(selectionSize),
                                    Integer.toString(COPY_LIMIT) }),
                            Resources.get("TD_COPY_EXCEEDS_LIMIT_TITLE"),
                            JOptionPane.WARNING_MESSAGE);
                    }
                }
            });
        JPanel button_panel = new JPanel();
        button_panel.add(selectAllButton);
        button_panel.add(copyButton);
        add(new JScrollPane(mMsgArea), BorderLayout.CENTER);
        add(button_panel, BorderLayout.SOUTH);
    }

    protected void setView(LogEntry pLogEntry) {
        /* Display the general part of the message in a scrolling text area. */
        try {
            MessageTranslator translator = new MessageTranslator(Locale.
                getDefault());
            final String message = translator.translate(pLogEntry);
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Drops everything up to and including the first ']' plus the two
                            // characters after it; e.g. "[A] - text" becomes "text". Without a
                            // ']', indexOf gives -1 and the first two characters are dropped.
                            mMsgArea.append(message.substring(message.indexOf(
                                    ']') + 3));
                        }
                    });
            /* Set the test drive status for log entries that are considered interesting. */
            String statusMsg = null;
            String messageID = pLogEntry.getMessageID();
            // Only these progress IDs set a status text; any other ID leaves the test drive status
            // unchanged.
            if (messageID.equals("ONTOLOGY_SERVICE_LOADALL_STARTED")) {
                statusMsg = Resources.get("TD_STATUS_LOADING_ONTOLOGY");
            } else if (messageID.equals("RULES_ENGINE_START_MATCH")) {
                statusMsg = Resources.get("TD_STATUS_MATCHING_RULES");
            } else if (messageID.equals("INDEX_EVALUATING_SEARCH_COMPONENTS")) {
                statusMsg = Resources.get("TD_STATUS_DOING_RANKING_SEARCH");
            } else if (messageID.equals("INDEX_EVALUATING_DIRECT_IML")) {
                statusMsg = Resources.get("TD_STATUS_DOING_DIRECT_IML_SEARCH");
            } else if (messageID.equals("RESPONSE_GOT_RESULT")) {
                statusMsg = Resources.get("TD_STATUS_GETTING_EXCERPTS");
            }
            if (statusMsg != null) {
                // The status is skipped when no TestDrive instance exists.
                TestDrive td = TestDrive.getInstance();
                if (td != null) {
                    td.setStatus(statusMsg);
                }
            }
        } catch (LogException ex) {
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Replaces the module and ID filtering of LogView, so every non-null entry is relevant here
     * whatever its message ID.
     */
    public boolean isRelevant(LogEntry pEntry) {
        return pEntry != null;
    }

    public void clear() {
        // Runs on the event thread after any appends setView has already queued, so those are
        // cleared too.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    mMsgArea.setText("");
                }
            });
    }

    public String toString() {
        return Resources.get("TD_LOG_TAB_NAME");
    }
}
