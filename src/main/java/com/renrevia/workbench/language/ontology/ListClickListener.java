/*
 * Mouse handling for a NodeDropList, whose selection it reads anew on each action. A double-click
 * opens a ConceptFrame for each selected item. A right-click popup offers Display, which shares
 * showItems with the double-click, and Remove. Remove appears only when the list is not read-only;
 * it asks for confirmation and then deletes the selected items from the list's DefaultListModel.
 * Exceptions from either path go to Kit.handleProgramException instead of propagating into the
 * event thread.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class ListClickListener extends MouseAdapter
{
    private NodeDropList     mList;
    private JInternalFrame   mParent;


    /**
     * The parent frame is fetched once here, so the list must already hold its frame when this
     * listener is built; NodeDropList assigns it before creating this listener.
     */
    public ListClickListener(NodeDropList pList)
    {
        mList = pList;
        mParent = mList.getParentFrame();
    }


    /**
     * Opens one ConceptFrame per selected item, so selecting three resolved items opens three
     * frames. An item whose NodeInfo has no ConceptData gets a message dialog built from its name
     * instead.
     */
    private void showItems(final MouseEvent pMouseEvent) throws Exception
    {
        for (int i = 0; i < mList.getSelectedValues().length; i++)
        {
            final NodeInfoListItem selectedItem = (NodeInfoListItem) mList.getSelectedValues()[i];
            final NodeInfo nodeInfo = selectedItem.getNodeInfo();
            final ConceptData concept = nodeInfo.getConcept();
            if (concept != null)
            {
                ConceptFrame.createFrame(concept);
            }
            else
            {
                final String conceptName = nodeInfo.getName();
                JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
                                              Resources.get("CONCEPT_NOT_FOUND_MSG", new String[] { conceptName }),
                                              Resources.get("CONCEPT_NOT_FOUND_TITLE"),
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }


    /**
     * Lists every selected item, one per line, in a confirmation dialog and removes them only if
     * the user confirms. The frame is revalidated either way.
     */
    private void removeItems(final MouseEvent pMouseEvent) throws Exception
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("Remove the following "+Resources.get("CONCEPTS")+" from this relationship?\n");
        for (int i = 0; i < mList.getSelectedValues().length; i++)
        {
            final NodeInfoListItem selectedItem = (NodeInfoListItem) mList.getSelectedValues()[i];
            sb.append("    " + selectedItem);
            // A newline goes only between entries, so three items give two newlines and the
            // message has no trailing blank line.
            if (i != mList.getSelectedValues().length - 1)
                sb.append("\n");
        }
        if (LEKSKit.confirmed(mParent,
                              sb.toString(),
                              "Confirm remove",
                              GUIKit.icon("DELETE_BIG")))

        {
            // The selection is copied into an array before any removal, because removing elements
            // from the model changes the list's selection while the loop runs.
            final Object[] selected_values = mList.getSelectedValues();
            for (int j = 0; j < selected_values.length; j++)
            {
                final NodeInfoListItem selectedItem = (NodeInfoListItem) selected_values[j];
                Debug.pl("Removing item "+j+": "+selectedItem);
                final DefaultListModel model = (DefaultListModel) mList.getModel();
                // removeElement deletes the first model element equal to the item.
                model.removeElement(selectedItem);
            }
        }

        mParent.validate();
    }


    /**
     * A double-click with nothing selected does nothing; single clicks are ignored here and left
     * to the press/release handlers.
     */
    public void mouseClicked(MouseEvent pMouseEvent)
    {
        // a click count of 2 means a double click
        if (pMouseEvent.getClickCount() == 2)
        {
            // double click in a relationship list - means bring up a new ConceptFrame
            if (mList.getSelectedValues().length > 0)
            {
                try
                {
                    showItems(pMouseEvent);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        }
    }


    /**
     * Shows the popup menu when the user right clicks in one of the
     * "relationship" list boxes.
     */
    public void mousePressed(MouseEvent pMouseEvent)
    {
        // The popup trigger is checked on both press and release because platforms differ in which
        // of the two events reports it. Double-clicks are excluded so they only open frames.
        if (pMouseEvent.isPopupTrigger() && mList.getSelectedValues().length > 0 && pMouseEvent.getClickCount() != 2)
            showPopup(pMouseEvent);
    }


    public void mouseReleased(MouseEvent pMouseEvent)
    {
        if (pMouseEvent.isPopupTrigger() && mList.getSelectedValues().length > 0 && pMouseEvent.getClickCount() != 2)
            showPopup(pMouseEvent);
    }


    /**
     * The event is captured in a final local so the anonymous actions can use it later. The menu
     * appears 10 pixels right of and below the click point.
     */
    private void showPopup(MouseEvent pMouseEvent)
    {
        final MouseEvent mouseEvent = pMouseEvent;
        final JPopupMenu popup = new JPopupMenu();

        // Menu item: Display
        final Action displayAction =
          new AbstractAction(Resources.get("MENU_DISPLAY"),
                             GUIKit.icon("FIND_SMALL"))
            {
                public void actionPerformed(ActionEvent pE)
                {
                    try {showItems(mouseEvent);} catch (Exception ex) {Kit.handleProgramException(ex);}
                }
            };
        popup.add(displayAction);

        // Menu item: Remove
        if (!mList.isReadOnly())
        {
            final Action removeAction =
              new AbstractAction(Resources.get("MENU_REMOVE"),
                                 GUIKit.icon("DELETE_SMALL"))
                {
                    public void actionPerformed(ActionEvent pE)
                    {
                        try {removeItems(mouseEvent);} catch (Exception ex) {Kit.handleProgramException(ex);}
                    }
                };
            popup.add(removeAction);
        }

        popup.show(mouseEvent.getComponent(), mouseEvent.getX()+10, mouseEvent.getY()+10);
    }

}
