/*
 * Popup menu for one document: a disabled bold header, a disabled open item, and an Export to File
 * submenu. Each export item asks the Browser singleton for a save file and passes the menu's
 * document and a fixed data component, IQXML or RAW, to ContentUtils.writeDataToFile.
 */
package com.renrevia.browser.content;

import com.renrevia.browser.Browser;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DocumentContextMenu extends JPopupMenu
{
  private static final long serialVersionUID = 8100L;


  /**
   * doc is final and read by the export listeners when they fire, so it is set before init builds
   * them.
   */
  public DocumentContextMenu(Document doc)
  {
    this.doc = doc;

    init();
  }


  private void init()
  {
    // Disabled, so it acts as a title above the separator.
    JMenuItem menuItem = new JMenuItem("Document Actions");
    menuItem.setFont(BrowserTreeNode.BOLD_MENU_FONT);
    menuItem.setEnabled(false);
    add(menuItem);
    addSeparator();

    menuItem = new JMenuItem("Open in New Window");
    menuItem.setFont(BrowserTreeNode.BOLD_MENU_FONT);
    menuItem.setEnabled(false);
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
      }
    });
    add(menuItem);

    JMenu exportMenu = new JMenu("Export to File");
    exportMenu.setFont(BrowserTreeNode.BOLD_MENU_FONT);
    menuItem = new JMenuItem("IQXML...");
    menuItem.setFont(BrowserTreeNode.MENU_FONT);
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // The menu is passed as the dialog's parent; a null result means no file was chosen and
        // nothing is written.
        File file = Browser.getInstance().chooseSaveFile(DocumentContextMenu.this);
        if (file != null) {
          try {
            ContentUtils.writeDataToFile(file, doc, DataComponent.IQXML);
          }
          catch (Exception ex) {
            // Failures are only printed to stderr; the user sees no message.
            ex.printStackTrace(System.err);
          }
        }
      }
    });
    exportMenu.add(menuItem);
    menuItem = new JMenuItem("RAW...");
    menuItem.setFont(BrowserTreeNode.MENU_FONT);
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        File file = Browser.getInstance().chooseSaveFile(DocumentContextMenu.this);
        if (file != null) {
          try {
            // Same flow as the IQXML item, but writes the RAW component.
            ContentUtils.writeDataToFile(file, doc, DataComponent.RAW);
          }
          catch (Exception ex) {
            ex.printStackTrace(System.err);
          }
        }
      }
    });
    exportMenu.add(menuItem);
    add(exportMenu);
  }


  private final Document doc;
}
