package com.renrevia.browser.base;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Used by the Browser to manage the main UI panel in the
 * <code>BrowserFrame</code>. The panel consists of a tree on the left
 * ({@link #mainTree}), a main panel on the right ({@link #detailPanel}),
 * and a status panel ({@link #statusPanel}).
 */

public class BrowserPanel extends JPanel {

    private static final long serialVersionUID = 8100L;

    /**
     * Creates a browser panel.
     */

    public BrowserPanel() {

        // The components must exist before the selection setup and the detail style, which both
        // dereference fields created in initComponents.
        initComponents();
        postInitComponents();
        setDetailStyle(BrowserDetailPanel.STYLE_TAB);
    }

    /*
     * Set up tree selection behavior.
     */

    private void postInitComponents() {

        // Single selection keeps getLastSelectedPathComponent pointing at the one node shown in
        // the status label.
        mainTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        mainTree.setExpandsSelectedPaths(true);
    }

    /**
     * Sets the display style of the detail panel.
     */

    public void setDetailStyle(int style) {

        detailPanel.setStyle(style);
    }

    /**
     * Gets the display style of the detail panel.
     */

    public int getDetailStyle() {

        return detailPanel.getStyle();
    }

    /**
     * Returns the current display in the main component.
     */

    public DetailPanel getDetailPanel() {

        return detailPanel.getDetailPanel();
    }

    /**
     * Causes the given node to be displayed in the
     * detail panel.
     *
     * @return The current node panel.
     */

    public JPanel display(BrowserTreeNode node) {

        return detailPanel.display(node);
    }

    /**
     * Sets the split pane divider location.
     */

    public void setDividerLocation(int where) {

        treeDetailSplitPane.setDividerLocation(where);
    }

    /**
     * Toggles the status panel.
     */

    public void setStatusVisible(boolean value) {

        // The status panel is already added in initComponents; BorderLayout keeps one component
        // per region, so adding it again replaces rather than duplicates it.
        if (value) {
            add(statusPanel, BorderLayout.SOUTH);

        } else {
            remove(statusPanel);
        }

        // Adding or removing a child after the panel is shown needs revalidate and repaint to
        // update the layout.
        revalidate();
        repaint();
    }

    /**
     * Initializes the panel.
     */

    public void initialize() {

        // Popup triggers differ by platform, on press on some and on release on others, so both
        // handlers check isPopupTrigger.
        MouseListener mouseListener = new MouseAdapter() {

            public void mousePressed(MouseEvent e) {

                int row =
                    mainTree.getRowForLocation(e.getX(), e.getY());

                TreePath path =
                    mainTree.getPathForLocation(e.getX(), e.getY());

                // A row of -1 means the click missed every node, and path is then null, so the
                // node is only read inside this check.
                if (row != -1) {

                    // Every node in the tree is assumed to be a BrowserTreeNode; any other node
                    // type would throw ClassCastException here.
                    BrowserTreeNode node = (BrowserTreeNode)
                        path.getLastPathComponent();

                    if (e.getClickCount() == 1) {

                        status.setText(" " + node.getText());

                        if (e.isPopupTrigger()) {

                            JPopupMenu menu = node.getPopupMenu();
                            menu.show(e.getComponent(), e.getX(), e.getY());
                        }

                    } else if (e.getClickCount() == 2) {

                        // A double click opens the node only if it offers a detail panel.
                        if (node.hasDetailPanel()) {
                            detailPanel.display(node);
                        }
                    }
                }
            }

            public void mouseReleased(MouseEvent e) {

                int row =
                    mainTree.getRowForLocation(e.getX(), e.getY());

                TreePath path =
                    mainTree.getPathForLocation(e.getX(), e.getY());

                if (row != -1) {

                    BrowserTreeNode node = (BrowserTreeNode)
                        path.getLastPathComponent();

                    if (e.getClickCount() == 1) {

                        if (e.isPopupTrigger()) {

                            JPopupMenu menu = node.getPopupMenu();
                            menu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            }
        };

        mainTree.addMouseListener(mouseListener);

        mainTree
                .getSelectionModel()
                .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        TreeSelectionListener selectionListener =
            new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {

                BrowserTreeNode node = (BrowserTreeNode)
                    mainTree.getLastSelectedPathComponent();

                // Selection can be cleared, for example when the root is replaced, which leaves no
                // selected component.
                if (node == null) return;

                status.setText(" " + node.toString());
            }
        };

        mainTree.addTreeSelectionListener(selectionListener);

        TreeWillExpandListener expandListener =
            new TreeWillExpandListener() {

            public void treeWillExpand(TreeExpansionEvent event) {

                TreePath path = event.getPath();

                BrowserTreeNode node = (BrowserTreeNode)
                    path.getLastPathComponent();

                // Children are built lazily just before expansion, so a node's subtree is not
                // generated until the user first opens it.
                node.maybeGenerateChildren();
            }

            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        };

        mainTree.addTreeWillExpandListener(expandListener);

        // The renderer sets icons and the font based on
        // highlighting.

        mainTree.setCellRenderer(new BrowserNodeCellRenderer());
    }

    /**
     * Sets the root of the tree.
     */

    public void setRoot(BrowserTreeNode node) {

        // Clear out everything.

        detailPanel.clear();

        ((DefaultTreeModel) mainTree.getModel()).setRoot(node);

        // Setting the renderer again with each new root keeps the node-aware rendering in place.
        mainTree.setCellRenderer(new BrowserNodeCellRenderer());
        mainTree.invalidate();
    }

    /**
     * Gets the root of the tree.
     */

    public BrowserTreeNode getRoot() {

        return (BrowserTreeNode) mainTree.getModel().getRoot();
    }

    /**
     * Looks recursively for node that satisfies the matcher predicate.
     *
     * @return A tree path of all nodes from the root down to the target,
     * or <code>null</code> if nothing was found.
     */

    public TreePath find(BrowserTreeNodeFinder criterion) {

        // Throws NullPointerException if no root has been set.
        return getRoot().find(criterion);
    }

    /**
     * Gets the main tree in the panel.
     */

    public JTree getTree() {

        return mainTree;
    }

    /**
     * Builds the split pane with the tree on the left and the detail panel on the right, plus the
     * status bar along the bottom.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        treeDetailSplitPane = new JSplitPane();
        treePanel = new JPanel();
        treeScroller = new JScrollPane();
        mainTree = new JTree();
        detailPanel = new BrowserDetailPanel();
        statusPanel = new JPanel();
        status = new JLabel();

        setLayout(new BorderLayout());

        setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
        treeDetailSplitPane.setBorder(null);
        treeDetailSplitPane.setDividerLocation(200);
        treeDetailSplitPane.setDividerSize(8);
        treeDetailSplitPane.setContinuousLayout(true);
        treeDetailSplitPane.setLastDividerLocation(200);
        treeDetailSplitPane.setOneTouchExpandable(true);
        treePanel.setLayout(new BorderLayout());

        treeScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // A zero minimum size lets the divider collapse the tree pane completely.
        treeScroller.setMinimumSize(new Dimension(0, 0));
        mainTree.setFont(new Font("Dialog", Font.PLAIN, 11));
        // The root is hidden, so its children appear as the top-level rows and need root handles
        // to be expandable.
        mainTree.setRootVisible(false);
        mainTree.setShowsRootHandles(true);
        treeScroller.setViewportView(mainTree);

        treePanel.add(treeScroller, BorderLayout.CENTER);

        treeDetailSplitPane.setLeftComponent(treePanel);

        treeDetailSplitPane.setRightComponent(detailPanel);

        add(treeDetailSplitPane, BorderLayout.CENTER);

        statusPanel.setLayout(new GridBagLayout());

        statusPanel.setBorder(new EmptyBorder(new Insets(4, 0, 4, 0)));
        status.setFont(new Font("Dialog", Font.BOLD, 11));
        status.setText(" Ready");
        status.setBorder(new BevelBorder(BevelBorder.LOWERED, null, Color.lightGray, null, Color.lightGray));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        // Only one component sits in this row, so any positive weight makes the label take all the
        // spare width.
        gridBagConstraints1.weightx = 0.7;
        statusPanel.add(status, gridBagConstraints1);

        add(statusPanel, BorderLayout.SOUTH);

    }//GEN-END:initComponents

    private JPanel treePanel;
    private JScrollPane treeScroller;
    private JSplitPane treeDetailSplitPane;

    /**
     * The tree that holds the main application information.
     */

    private JTree mainTree;

    /**
     * The status panel.
     */

    private JPanel statusPanel;

    /**
     * The label in the status panel.
     */

    private JLabel status;

    /**
     * The right side of the panel.
     */

    private BrowserDetailPanel  detailPanel;
}
