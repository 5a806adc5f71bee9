/*
 * Leaf node labelled Test Drive whose detail panel request constructs a TestDrive and returns an
 * empty panel.
 */
package com.renrevia.browser.nodes;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.workbench.language.testdrive.TestDrive;

import javax.swing.JPanel;

public class TestDriveNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;

    public TestDriveNode()
    {
        super("Test Drive", false, BrowserIcons.TEST_DRIVE_ICON, BrowserIcons.TEST_DRIVE_ICON, "Test Drive");
    }

    public boolean hasDetailPanel()
    {
        return true;
    }

    public JPanel createDetailPanel()
    {
        try
        {
            // The TestDrive instance is not kept; a failure while constructing it is printed to
            // standard error and the empty panel is still returned.
            new TestDrive();
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }

        return new JPanel();
    }
}
