/*
 * Static helpers for common Swing chores: appending text to text components, moving a frame's
 * content into a screen-sized window, expanding or collapsing every tree row, centring windows,
 * and wrapping a component in a scroll pane whose vertical bar is always shown.
 */
package com.renrevia.swingx;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;

public class SwingUtils
{
    private SwingUtils()
    {

    }

    public static void appendText(JTextArea textPane, String str)
    {
        textPane.append(str);
    }

    public static void appendText(JTextPane textPane, String str)
    {
        // Selecting the empty range at the end and replacing it inserts str there, then the caret
        // is moved past the new text so the view follows it.
        int length = textPane.getDocument().getLength();
        textPane.select(length, length);
        textPane.replaceSelection(str);
        textPane.setCaretPosition(textPane.getDocument().getLength());
    }

    public static JWindow setFullScreen(JFrame frame)
    {
        // The frame's content pane and menu bar are handed to the new window; since an AWT
        // component has only one parent, they leave the frame's root pane rather than being
        // copied.
        JWindow window = new JWindow(frame);
        Container content = frame.getContentPane();
        JMenuBar menubar = frame.getJMenuBar();
        window.getRootPane().setContentPane(content);
        window.getRootPane().setJMenuBar(menubar);
        window.setSize(frame.getToolkit().getScreenSize());
        window.setVisible(true);

        return window;
    }

    public static void expandAll(JTree tree)
    {
        // getRowCount is read again on each pass because expanding a row adds its children as new
        // rows below it, so those get expanded too.
        for(int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
    }

    public static void collapseAll(JTree tree)
    {
        // Runs from the last row upward so that collapsing a node, which removes the rows beneath
        // it, never shifts rows still to be visited.
        for(int row = tree.getRowCount() -1; row >= 0; row--)
            tree.collapseRow(row);
    }

    public static void centerOnScreen(Window window)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer halves: a 1920x1080 screen and a 400x300 window give location (760, 390).
        window.setLocation(screenSize.width / 2 - window.getWidth() / 2,
                screenSize.height / 2 - window.getHeight() / 2);
    }

    public static void centerOnParent(Window window, Window parent)
    {
        // Uses only the parent's size, not its position, so the result is an offset from the
        // parent's origin; centerOnParentAbsolute adds the parent's location to get screen
        // coordinates.
        window.setLocation(parent.getWidth() / 2 - window.getWidth() / 2,
                parent.getHeight() / 2 - window.getHeight() / 2);
    }

    public static void centerOnParentAbsolute(Window window, Window parent)
    {
        Point loc = parent.getLocation();
        window.setLocation(loc.x + parent.getWidth() / 2 - window.getWidth() / 2,
                loc.y + parent.getHeight() / 2 - window.getHeight() / 2);
    }

    public static JScrollPane createScroller(JComponent view)
    {
        JScrollPane scroller = new JScrollPane();
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroller.setViewportView(view);
        return scroller;
    }
}
