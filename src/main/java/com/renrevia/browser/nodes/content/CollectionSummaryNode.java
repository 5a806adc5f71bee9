/*
 * Tree node that shows a sortable table of collection size figures gathered by a ContentSize
 * object, and offers CSV export and recalculation from its popup menu. The data is gathered once,
 * on the first detail panel request or on Recalculate, and reused after that. The export item is
 * built once in the constructor, starts disabled and is enabled only by calculate, so export needs
 * a Recalculate first even when the table is already shown.
 */
package com.renrevia.browser.nodes.content;

import com.renrevia.browser.Browser;
import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.BrowserUtils;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.content.ContentSize;
import com.renrevia.browser.models.content.CollectionSummaryTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class CollectionSummaryNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;
    /**
     * Cached size data; null until the first detail panel request or recalculation.
     */
    ContentSize data = null;
    JMenuItem exportMI = null;

    public CollectionSummaryNode()
    {
        super("Collection Summary", true, BrowserIcons.ENUM_ICON, BrowserIcons.ENUM_ICON, "Collection Summary");

        // Declared final so the anonymous listener below can refer to it.
        final JMenuItem mi = new JMenuItem("Export to CSV...");

        mi.setMnemonic('x');
        mi.setFont(MENU_FONT);
        mi.setEnabled(false);
        mi.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Any exception from choosing the file or writing the CSV is printed to
                    // standard error rather than shown to the user.
                    File file = Browser.getInstance().chooseSaveFile(mi);

                    data.exportToCSV(file);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace(System.err);
                }
            }
        });

        exportMI = mi;
    }

    public boolean hasDetailPanel()
    {
        return true;
    }

    public JPanel createDetailPanel()
    {
        try
        {
            // Collects only when nothing is cached, so reselecting the node reuses the same
            // figures until calculate replaces them.
            if (data == null)
            {
                data = new ContentSize();
                data.collectData();
            }

            return BrowserUtils.createSortablePanel(new CollectionSummaryTableModel(data), new CollectionSummaryTableModel.CellRenderer());
        }
        catch (Exception e)
        {
            // A failure during collection or table setup is shown as an error panel in place of
            // the table.
            return BrowserUtils.createPanel(e);
        }
    }

    /**
     * Replaces the cached data with a fresh collection and enables export; an already open detail
     * panel is not rebuilt by this method.
     */
    public void calculate()
    {
        data = new ContentSize();
        data.collectData();

        exportMI.setEnabled(true);
    }

    public JPopupMenu createPopupMenu()
    {
        JPopupMenu menu = super.createPopupMenu();

        menu.add(new JSeparator());

        JMenuItem mi = null;

        // The same export item instance goes into every menu, so its enabled state carries over
        // from one menu to the next.
        menu.add(exportMI);

        mi = new JMenuItem("Recalculate");
        mi.setFont(MENU_FONT);
        mi.setMnemonic('R');
        mi.setEnabled(true);
        mi.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                calculate();
            }
        });
        menu.add(mi);

        return menu;
    }
}
