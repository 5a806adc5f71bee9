/*
 * Shows structured retrieval details from "STRUCTURED" log entries in expandable text panes. A
 * begin-query entry fills the SQL and IML panes, which are laid out with labels in a TablePanel. A
 * modified-fields entry fills the removed, changed and new-IML panes. Pane updates from log
 * entries run on the Swing event thread, while clear() empties all five panes directly.
 */
package com.renrevia.workbench.language.testdrive;

import com.renrevia.log.LogEntry;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.ExpandoPane;
import com.renrevia.workbench.gui.TablePanel;
import com.renrevia.workbench.gui.WLabel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class StructuredLogView
    extends com.renrevia.workbench.language.testdrive.LogView
{
    ExpandoPane sql = new ExpandoPane(true);
    ExpandoPane iml = new ExpandoPane(true);
    ExpandoPane newIml = new ExpandoPane(true);
    ExpandoPane removed = new ExpandoPane(true);
    ExpandoPane changed = new ExpandoPane(true);

    public StructuredLogView()
    {
        super(new String[]{"STRUCTURED"});

        // Every pane uses the same 12-point plain font. Content types are set only on the text
        // panes that hold query text.
        Font font = Kit.PLAIN_FONT_12;
        sql.setFont(font);
        sql.setContentType("text/sql");
        iml.setFont(font);
        iml.setContentType("text/iml");
        newIml.setFont(font);
        newIml.setContentType("text/sql");
        removed.setFont(font);
        changed.setFont(font);
        TablePanel tp = new TablePanel(new Component[]{new WLabel(" SQL: "),
                new WLabel(" IML: ")}, new Component[]{sql, iml});
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridbag);
        c.insets = new Insets(10, 5, 5, 5);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        // Non-zero weights let the table panel take all spare space. The NORTHWEST anchor with
        // horizontal fill keeps it pinned to the top-left corner and stretched across the view.
        c.weighty = 1.0;
        gridbag.setConstraints(tp, c);
        add(tp);
    }

    /**
     * Any other message ID is ignored. For a begin-query entry, argument 1 is the SQL and argument
     * 2 is the IML; argument 0 is not used.
     */
    protected void setView(LogEntry pLogEntry)
    {
        if (pLogEntry.getMessageID().equals("STRUCTURED_BEGIN_QUERY")) {
            final Object[] args = pLogEntry.getArgs();
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    sql.setText((String) args[1]);
                    iml.setText((String) args[2]);
                }
            });
        } else if (pLogEntry.getMessageID().equals("STRUCTURED_MODIFIED_QUERY_FIELDS")) {
            // A modified-fields entry is expected to carry a Set of removed fields, a Map of
            // changed fields and the new IML string, in that order. The Set and Map are shown
            // through their toString output.
            final Object[] args = pLogEntry.getArgs();
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    removed.setText(((Set) args[0]).toString());
                    changed.setText(((Map) args[1]).toString());
                    newIml.setText((String) args[2]);
                }
            });
        }
    }

    /**
     * Resets all five panes to empty text, including those filled only by modified-fields entries.
     */
    public void clear()
    {
        sql.setText("");
        iml.setText("");
        newIml.setText("");
        removed.setText("");
        changed.setText("");
    }

    public String toString()
    {
        return "Structured Retrieval";
    }
}
