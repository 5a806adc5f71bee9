package com.renrevia.browser.base;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.infra.Instance;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Default class for all nodes in the tree.
 */

public class BrowserTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 8100L;

    /**
     * The icon used to represent the node when it is closed. If <code>null
     * </code> then no icon is drawn.
     */

    private ImageIcon icon = null;

    /**
     * The icon used to represent folders when they are open. If <code>null
     * </code> then {@link #icon} is used.
     */

    private ImageIcon openIcon = null;

    /**
     * The text used to draw the node. This can be changed using
     * {@link #getText} and {@link #setText}. By default, this is
     * <code>null</code>.
     */

    private String text = null;

    /**
     * The current panel under this node. Use {@link #getDetailPanel()}
     * to fetch the detail panel, which will dynamically create it as
     * necessary.
     */

    private JPanel panel = null;

    private Map panels = new HashMap();

    /**
     * Whether the node is drawn highlighted.
     */

    private boolean highlight = false;

    /**
     * Constructs an empty node.
     */

    public BrowserTreeNode() {

    }

    /**
     * Constructs a new leaf node.
     */

    public BrowserTreeNode(Object userObject) {

        // A node made with this constructor is a leaf-style node with the default icon and no
        // separate open icon.
        super(userObject);

        setIcon(BrowserIcons.DEFAULT_ICON);
        setOpenIcon(null);
    }

    /**
     * Constructs a new folder or leaf node with the standard icons.
     */

    public BrowserTreeNode(Object userObject, boolean allowsChildren) {

        super(userObject, allowsChildren);

        // Folders get open and closed folder icons; leaves get the default icon, whose open form
        // falls back to the closed icon.
        if (allowsChildren) {

            setIcon(BrowserIcons.FOLDER_ICON);
            setOpenIcon(BrowserIcons.FOLDER_OPEN_ICON);

        } else {

            setIcon(BrowserIcons.DEFAULT_ICON);
            setOpenIcon(null);
        }
    }

    /**
     * Constructs a new folder or leaf node with the given icons and
     * display text.
     *
     * @param icon The closed icon.
     * @param openIcon The open icon, or <code>null</code> to use the
     * closed icon.
     */

    public BrowserTreeNode(
            Object userObject, boolean allowsChildren,
            ImageIcon icon, ImageIcon openIcon, String text) {

        super(userObject, allowsChildren);

        setIcon(icon);
        setOpenIcon(openIcon);
        setText(text);
    }

    /**
     * Returns whether the node is drawn highlighted.
     */

    public boolean isHighlighted() {

        return highlight;
    }

    public void setIsHighlighted(boolean value) {

        highlight = value;
    }

    /**
     * Uses the matcher predicate to search through the tree starting at
     * this node.
     *
     * @return A tree path of all nodes from the root down to the target,
     * or <code>null</code> if nothing was found.
     */

    public TreePath find(BrowserTreeNodeFinder criterion) {

        // A match at this node gives a one-element path, without searching the children.
        if (criterion.match(this)) {
            return new TreePath(this);
        }

        if (getChildCount() > 0) {

            List path = new ArrayList();

            // doFind appends nodes from the match upward to just below this node, so this node is
            // added last and the list is reversed into root-to-target order. For root R, child C
            // and match M the list builds as M, C, R and reverses to R, C, M.
            if (doFind(criterion, path)) {

                path.add(this);
                Collections.reverse(path);
                return new TreePath(path.toArray());
            }
        }

        return null;
    }

    /*
     * Used internally by {@link #find}.
     */

    protected boolean doFind(BrowserTreeNodeFinder criterion, List path) {

        // Search is depth-first in child order; the first match found wins and later siblings are
        // not visited.
        if (criterion.match(this)) {
            return true;
        }

        if (getChildCount() > 0) {

            for (int i = 0; i < getChildCount(); i++) {

                // Every child must be a BrowserTreeNode or the cast throws ClassCastException.
                BrowserTreeNode child =
                    (BrowserTreeNode) getChildAt(i);

                if (child.doFind(criterion, path)) {
                    path.add(child);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Generates children if necessary. Does not do anything if the
     * node is not marked as being able to have children or if the node
     * already has children.
     */

    public void maybeGenerateChildren() {

        // A node whose children were already built is left alone, so expanding it again does not
        // regenerate them; refresh forces regeneration.
        if (getAllowsChildren() && getChildCount() == 0) {
            generateChildren();
        }
    }

    /**
     * Override this to generate children. By default, does nothing.
     */

    public void generateChildren() {

    }

    /**
     * Regenerates all of the children and causes a refresh to happen.
     */

    public void refresh() {

        // Remove all the children.

        removeAllChildren();

        // Regenerate children.

        generateChildren();

        // Get rid of the detail panel so that it will be refreshed
        // automatically the next time it is used.

        panel = null;
    }

    /**
     * Override this method to do something useful.
     * Returns <code>false</code> by default. Used by {@link #createPopupMenu}
     * to determine whether or not "Open in New Window..." should be enabled.
     *
     * @return <code>true</code> if a detail panel is available for
     * this node.
     */

    public boolean hasDetailPanel() {

        return false;
    }

    /**
     * Override this method to do something useful. Returns an
     * empty panel by default.
     *
     * @return The Swing component for this node.
     */

    public JPanel createDetailPanel() {

        return new JPanel();
    }

    /**
     * Gets the detail panel associated with this node.
     *
     * @return The Swing component for this node.
     */

    public JPanel getDetailPanel() {

        if (panel == null) {
            panel = createDetailPanel();
        }

        return panel;
    }

    /**
     * Gets the keyed detail panel associated with this node. This is used if the
     * detail panel is to be associated with the view instead of
     * the node.
     *
     * @return The Swing component for this node.
     */

    public JPanel getDetailPanel(Object key) {

        // Each key, such as a view, gets its own lazily created panel, kept until clearDetailPanel
        // removes it.
        JPanel panel = (JPanel) panels.get(key);

        if (panel == null) {

            panel = createDetailPanel();
            panels.put(key, panel);
        }

        return panel;
    }

    /**
     * Clears the keyed detail panel associated with this node. This is used if the
     * detail panel is to be associated with the view instead of the node.
     */

    public void clearDetailPanel(Object key) {

        if (panels.containsKey(key)) {
            panels.remove(key);
        }
    }

    /**
     * Gets the icon used to represent the node. If <code>null</code> then
     * no icon is drawn.
     */

    public ImageIcon getIcon() {

        return icon;
    }

    /**
     * Gets the icon used to represent folders when they are open. If
     * the open icon was not set using {@link #setOpenIcon} or in
     * the constructor then the closed icon is returned.
     */

    public ImageIcon getOpenIcon() {

        // With no open icon set, the closed icon is returned, so an open folder looks the same as
        // a closed one.
        return openIcon != null ? openIcon : icon;
    }

    /**
     * Sets the default icon for the node. If this is called with a
     * value of <code>null</code> then no icon is drawn.
     */

    public void setIcon(ImageIcon icon) {

        this.icon = icon;
    }

    /**
     * Sets the open icon for folders. If this is called with a
     * value of <code>null</code> then the closed icon is also used
     * for the open icon.
     */

    public void setOpenIcon(ImageIcon icon) {

        this.openIcon = icon;
    }

    /**
     * Gets the text to be used to display the node.
     */

    public String getText() {

        return text;
    }

    /**
     * Sets the text to be used to display the node.
     */

    public void setText(String text) {

        this.text = text;
    }

    /**
     * The popup menu for this node.
     */

    private JPopupMenu popup = null;

    /**
     * Gets the node, for use from inner classes.
     */

    private BrowserTreeNode self() {

        return this;
    }

    /**
     * The menu font.
     */

    public static Font MENU_FONT = new Font("Dialog", Font.PLAIN, 11);

    /**
     * The bold menu font, for the item with the same name as the node.
     */

    public static Font BOLD_MENU_FONT = new Font("Dialog", Font.BOLD, 11);

    /**
     * Gets the context (pop-up) menu for this node. The default
     * menu includes a "Refresh" operation, an "Open in New Window..."
     * operation enabled only if {@link #hasDetailPanel} returns
     * <code>true</code>, and an "Explore in New Window..." operation
     * enabled only if the node has children.
     *
     * @see #refresh
     * @see #hasDetailPanel
     */

    public JPopupMenu getPopupMenu() {

        // The menu is built once and cached, so its enabled states reflect the node as it was when
        // first requested.
        if (popup == null)
            popup = createPopupMenu();

        return popup;
    }

    /**
     * Override this method to create menus. This method is
     * called once per node and the menu is cached by {@link #getPopupMenu}.
     *
     * @return A popup menu for <code>node</code>.
     */

    protected JPopupMenu createPopupMenu() {

        JPopupMenu menu = new JPopupMenu();

        JMenuItem mi = null;

        // The first item is a disabled bold heading with the node's text.
        mi = new JMenuItem(getText());
        mi.setEnabled(false);
        mi.setFont(BOLD_MENU_FONT);
        menu.add(mi);

        menu.add(new JSeparator());

        mi = new JMenuItem("Refresh");
        mi.setFont(MENU_FONT);
        menu.add(mi);
        mi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                refresh();
            }
        });

        mi = new JMenuItem("Open in New Window...");
        mi.setFont(MENU_FONT);
        mi.setEnabled(hasDetailPanel());
        menu.add(mi);
        mi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                BrowserDetailFrame frame = new BrowserDetailFrame();

                // If the instance name cannot be read, the exception text becomes the window title
                // instead of failing the action.
                try {
                    frame.setTitle(Instance.getInstance().getRawName() + ": " + getText());
                } catch (Exception ex) {

                    frame.setTitle(ex.toString());
                }

                frame.display(self());
                frame.pack();
                // The fixed size is applied after pack, so it overrides the packed size.
                frame.setSize(600, 400);
                frame.setVisible(true);
            }
        });

        mi = new JMenuItem("Explore in New Window...");
        mi.setFont(MENU_FONT);
        // Enabled from the child count when the menu is built and again each time it is shown, so
        // children generated after the menu was cached are taken into account.
        mi.setEnabled(self().getChildCount() > 0);
        final JMenuItem exploreItem = mi;
        menu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                exploreItem.setEnabled(self().getChildCount() > 0);
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

            }

            public void popupMenuCanceled(PopupMenuEvent e) {

            }
        });
        menu.add(mi);
        mi.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                SubBrowserFrame frame = new SubBrowserFrame();

                frame.setRoot(self());
                frame.pack();
                frame.setSize(600, 400);
                frame.setVisible(true);
            }
        });

        return menu;
    }
}
