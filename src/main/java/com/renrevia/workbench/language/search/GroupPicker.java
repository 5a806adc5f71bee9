/*
 * Shows a pick-list of objects as check box items in a menu next to a read-only text field that
 * lists the current choices. Subclasses supply the objects and their display text, and setMenu
 * builds the menu, mapping each check box to its object in mMap. Each toggle calls
 * actionPerformed, which rebuilds the field text from getSelectedItems and lays out the enclosing
 * window again. setSelectedItems and clear change check states from code, and removeItem drops a
 * menu entry.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.util.StringKit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFormattedTextField;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

public abstract class GroupPicker extends JPanel implements ActionListener {

    /**
     * Maps each check box menu item to the object it stands for. getSelectedItems reads selections
     * back through this map, so a checked item that is not a key adds a null entry to the result.
     */
    protected HashMap mMap = new HashMap();
    protected JMenu mMenu = new JMenu(Resources.get("FIND_SET_LABEL"));
    protected JMenuBar mMenubar = new JMenuBar();
    /**
     * Read-only field that holds the comma-separated display strings of the checked items.
     */
    private JFormattedTextField mField = new JFormattedTextField();


    /**
     * setMenu, and through it getObjects, runs here before any subclass constructor body. Subclass
     * overrides therefore cannot rely on subclass instance fields that a constructor sets.
     */
    public GroupPicker() throws Exception {

        mMenu.setMargin(new Insets(0, 0, 0, 0));
        mMenubar.setMargin(new Insets(0, 0, 0, 0));
        mMenubar.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        setMenu();

        mField.setFont(Kit.PLAIN_FONT_12);
        mField.setEditable(false);
        mField.setOpaque(false);
        // Borrowing a plain text field's border makes the uneditable, transparent field look like
        // an ordinary input box.
        mField.setBorder(new JTextField().getBorder());

        mMenubar.add(mMenu);

        /*Container Setup*/
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridBag = new GridBagLayout();
        setLayout(gridBag);

        // Column 0 holds the field, which takes all extra width. Column 1 holds the menu bar at
        // its preferred size, anchored top right.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gridBag.setConstraints(mField, constraints);
        add(mField);

        constraints.gridx = 1;
        constraints.weightx = 0.0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        gridBag.setConstraints(mMenubar, constraints);
        add(mMenubar);

        // Initial fill of the field; the freshly built items are unchecked, so it starts empty.
        adjustDisplay();
    }

    public Map getMap() {

        return mMap;
    }

    /**
     * Collects the mapped object of every checked item, looking one level into submenus. Submenu
     * entries are cast to JCheckBoxMenuItem, so they must all be check boxes. Returns null rather
     * than an empty set when nothing is checked, so callers must test for null.
     */
    public Set getSelectedItems() {

        HashSet selectedSet = new HashSet();
        int menuItemCount = mMenu.getItemCount();
        for (int i = 0; i < menuItemCount; i++) {
            Object menuItem = mMenu.getItem(i);

            if (menuItem instanceof JCheckBoxMenuItem) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem) mMenu.getItem(i);
                if (item.getState()) {
                    selectedSet.add(mMap.get(item));
                }
            }
            else if (menuItem instanceof JMenu) {
                JMenu subMenu = (JMenu) menuItem;
                int subMenuItemCount = subMenu.getItemCount();
                for (int si = 0; si < subMenuItemCount; si++) {
                    menuItem = subMenu.getItem(si);

                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) subMenu.getItem(si);
                    if (item.getState()) {
                        selectedSet.add(mMap.get(item));
                    }
                }
            }
        }
        if (selectedSet.size() == 0) {
            selectedSet = null;
        }
        return selectedSet;
    }

    /**
     * Unchecks everything, then checks each item whose menu text is in the given set. The set is
     * matched against display text, not against mapped objects. A null or empty set leaves
     * everything unchecked, and the field is refreshed in either case.
     */
    public void setSelectedItems(Set pSelectedSet) {

        clear();

        if (pSelectedSet != null && pSelectedSet.size() > 0) {
            int menuItemCount = mMenu.getItemCount();
            for (int i = 0; i < menuItemCount; i++) {
                Object menuObject = mMenu.getItem(i);

                if (menuObject instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuObject;
                    if (pSelectedSet.contains(item.getText()))
                        item.setState(true);
                }
                else if (menuObject instanceof JMenu) {
                    JMenu menu = (JMenu) menuObject;
                    int subMenuItemCount = menu.getItemCount();
                    for (int j = 0; j < subMenuItemCount; j++) {
                        JCheckBoxMenuItem item = (JCheckBoxMenuItem) menu.getItem(j);
                        if (pSelectedSet.contains(item.getText())) {
                            item.setState(true);
                        }
                    }
                }
            }
        }

        adjustDisplay();
    }

    /**
     * Asks the subclass for objects, sorts them and replaces the menu with one flat check box per
     * object, registering this picker as each item's listener. With a null or empty list the
     * existing menu is kept and only the tooltip changes.
     */
    public void setMenu() throws Exception {

        List objects = getObjects();

        if (objects != null && objects.size() > 0) {
            /*sort the objects list*/
            StringKit.sortIgnoringCase(objects);
            mMenu.removeAll();
            Iterator i = objects.iterator();
            while (i.hasNext()) {

                Object object = i.next();
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(getDisplayString(object));
                mMap.put(item, object);
                mMenu.add(item);
                item.addActionListener(this);
            }
            mMenu.setToolTipText("Click 'Set'; then select/unselect item from displayed menu");
        }
        else {
            mMenu.setToolTipText("There are no items to pick!");
        }
    }

    /**
     * Sorts the selected objects, joins their display strings with ", " and puts the result in the
     * field. Two checked items shown as A and B give "A, B" in the order the sort leaves them, and
     * no checked items give an empty string.
     */
    public void adjustDisplay() {

        ArrayList selectedItems = new ArrayList();
        Set selectedSet = getSelectedItems();
        if (selectedSet != null) {
            selectedItems.addAll(selectedSet);
        }

        StringKit.sortIgnoringCase(selectedItems);
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        Iterator i = selectedItems.iterator();
        while (i.hasNext()) {
            if (first) {
                first = false;
            }
            else {
                sb.append(", ");
            }
            sb.append(getDisplayString(i.next()));
        }
        mField.setText(sb.toString());

        // The new text can change the preferred width, so the enclosing window, when there is one,
        // is revalidated and repainted.
        Window containingWindow = GUIKit.getWindow(this);
        if (containingWindow != null) {
            containingWindow.invalidate();
            containingWindow.validate();
            containingWindow.repaint();
        }
    }

    /**
     * Unchecks every check box, including those one submenu level down, and blanks the field
     * without calling adjustDisplay.
     */
    public void clear() {
        /*Clear Menu*/
        int menuItemCount = mMenu.getItemCount();
        for (int i = 0; i < menuItemCount; i++) {
            Object menuItem = mMenu.getItem(i);

            if (menuItem instanceof JCheckBoxMenuItem) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuItem;
                item.setState(false);
            }
            else if (menuItem instanceof JMenu) {
                JMenu subMenu = (JMenu) menuItem;
                int subMenuItemCount = subMenu.getItemCount();
                for (int si = 0; si < subMenuItemCount; si++) {
                    menuItem = subMenu.getItem(si);
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuItem;
                    item.setState(false);
                }
            }
        }
        /*Clear formatted text box*/
        mField.setText("");

    }

    /**
     * Finds the first entry whose text equals the item's display string, removes it from the menu
     * and refreshes the field. Matching is by display text, not by the mapped object; a null item
     * does nothing.
     */
    public void removeItem(Object pItem) {

        if (pItem != null) {
            String displayString = getDisplayString(pItem);
            int menuItemCount = mMenu.getItemCount();
            for (int i = 0; i < menuItemCount; i++) {
                Object menuItem = mMenu.getItem(i);

                if (menuItem instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuItem;
                    if (displayString.equals(item.getText())) {
                        mMenu.remove(i);
                        adjustDisplay();
                        break;
                    }

                }
                else if (menuItem instanceof JMenu) {
                    JMenu subMenu = (JMenu) menuItem;
                    int subMenuItemCount = subMenu.getItemCount();
                    for (int si = 0; si < subMenuItemCount; si++) {
                        menuItem = subMenu.getItem(si);
                        JCheckBoxMenuItem item = (JCheckBoxMenuItem) menuItem;
                        if (displayString.equals(item.getText())) {
                            subMenu.remove(si);
                            adjustDisplay();
                            break;
                        }
                    }

                }
            }


        }
    }


    /**
     * Supplies the objects on offer; setMenu calls it during construction.
     */
    public abstract List getObjects() throws Exception;

    /**
     * Returns the text shown for an object, used both as the menu label and in the field.
     */
    public abstract String getDisplayString(Object pObject);

    /**
     * Registered on every check box, so each toggle refreshes the field.
     */
    public void actionPerformed(ActionEvent e) {
        adjustDisplay();
    }
}
