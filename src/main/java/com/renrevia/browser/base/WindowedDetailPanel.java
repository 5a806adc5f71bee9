/*
 * Detail view that shows each open node's panel in a JInternalFrame on a desktop pane. Two lists,
 * nodes and frames, run in parallel: the node at index i owns the frame at index i, and display,
 * remove and the close listener add or remove at the same index in both. The desktop's selected
 * frame decides the current node and panel. A window closed by the user takes itself out of the
 * lists through its listener, while remove disposes a window from code.
 */
package com.renrevia.browser.base;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Detail view showing each open node in an internal window of a desktop; opening a node that
 * is open already brings its window to the front.
 */
public class WindowedDetailPanel extends DetailPanel {

    private static final long serialVersionUID = 8100L;

    private JDesktopPane desktop = new JDesktopPane();

    private List nodes = new ArrayList();

    private List frames = new ArrayList();

    public WindowedDetailPanel() {
        setLayout(new BorderLayout());
        add(desktop, BorderLayout.CENTER);
    }

    public JPanel display(final BrowserTreeNode node) {
        int index = nodes.indexOf(node);
        if (index < 0) {
            JPanel panel = node.getDetailPanel(this);
            // The four flags make the window resizable, closable, maximizable and iconifiable.
            JInternalFrame frame = new JInternalFrame(node.getText(), true, true, true, true);
            if (node.getIcon() != null)
                frame.setFrameIcon(node.getIcon());
            frame.getContentPane().add(panel, BorderLayout.CENTER);
            // each new window is placed a little below and right of the previous one
            int offset = 24 * (nodes.size() % 10);
            // The offset is 24 pixels per open window and wraps every ten, so with 12 open the new
            // one sits at 48,48. The size is two thirds of the desktop but at least 400 by 300.
            frame.setBounds(offset, offset, Math.max(400, desktop.getWidth() * 2 / 3),
                    Math.max(300, desktop.getHeight() * 2 / 3));
            // The listener looks the node up again on close, since earlier closes may have shifted
            // its index. It then releases the node's panel for this view.
            frame.addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameClosed(InternalFrameEvent e) {
                    int i = nodes.indexOf(node);
                    if (i >= 0) {
                        nodes.remove(i);
                        frames.remove(i);
                        node.clearDetailPanel(WindowedDetailPanel.this);
                    }
                }
            });
            desktop.add(frame);
            frame.setVisible(true);
            nodes.add(node);
            frames.add(frame);
            index = nodes.size() - 1;
        }
        select(index);
        // The node's panel is the first component of the frame's content pane, as added above.
        return (JPanel) ((JInternalFrame) frames.get(index)).getContentPane().getComponent(0);
    }

    private void select(int index) {
        JInternalFrame frame = (JInternalFrame) frames.get(index);
        frame.toFront();
        try {
            frame.setSelected(true);
        } catch (PropertyVetoException e) {
            // the window refused the focus; it is still in front
        }
    }

    public void remove(BrowserTreeNode node) {
        int index = nodes.indexOf(node);
        if (index >= 0) {
            JInternalFrame frame = (JInternalFrame) frames.get(index);
            nodes.remove(index);
            frames.remove(index);
            // dispose fires internalFrameClosed. The node has already left the list, so the
            // listener finds index -1 and does not clear the node's panel.
            frame.dispose();
            desktop.remove(frame);
            desktop.repaint();
        }
        super.remove(node);
    }

    public void clear() {
        // Works on a copy because remove changes the list while the loop runs.
        BrowserTreeNode[] open = getNodes();
        for (int i = 0; i < open.length; i++)
            remove(open[i]);
    }

    public BrowserTreeNode getCurrentNode() {
        JInternalFrame selected = desktop.getSelectedFrame();
        // A selected frame that is not in the list, or no selection at all, gives index -1 and
        // null.
        int index = frames.indexOf(selected);
        return index < 0 ? null : (BrowserTreeNode) nodes.get(index);
    }

    public void setCurrentNode(int index) {
        select(index);
    }

    public JPanel getCurrentPanel() {
        JInternalFrame selected = desktop.getSelectedFrame();
        if (selected == null || !frames.contains(selected))
            return null;
        return (JPanel) selected.getContentPane().getComponent(0);
    }

    public BrowserTreeNode[] getNodes() {
        return (BrowserTreeNode[]) nodes.toArray(new BrowserTreeNode[nodes.size()]);
    }

    public void setNodes(BrowserTreeNode[] newNodes) {
        clear();
        for (int i = 0; i < newNodes.length; i++)
            display(newNodes[i]);
    }
}
