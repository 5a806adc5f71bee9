package com.renrevia.browser.nodes.system;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.BrowserUtils;
import com.renrevia.browser.base.BrowserTreeNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * The Java system properties of the process, one row per property sorted by name; a refresh
 * reads them again.
 */
public class SystemPropertiesNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100L;

    public SystemPropertiesNode()
    {
        super("System Properties", false, BrowserIcons.PROPERTIES_ICON, BrowserIcons.PROPERTIES_ICON, "System Properties");
    }

    public boolean hasDetailPanel()
    {
        return true;
    }

    /**
     * The system properties sorted by name.
     */
    public static Map getProperties()
    {
        // A TreeMap keeps the keys sorted. It is filled anew on every call, so each detail panel
        // shows the current values.
        Map sorted = new TreeMap();
        Properties props = System.getProperties();
        for (Iterator i = props.keySet().iterator(); i.hasNext();)
        {
            // Keys are turned into strings because Properties can hold keys that are not strings.
            // getProperty gives null for any key or value that is not a String.
            String key = String.valueOf(i.next());
            sorted.put(key, props.getProperty(key));
        }
        return sorted;
    }

    public JPanel createDetailPanel()
    {
        return BrowserUtils.createSortablePanel(getProperties());
    }
}
