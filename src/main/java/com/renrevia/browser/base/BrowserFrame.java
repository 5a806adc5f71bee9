/*
 * Main console window that holds a MainBrowserPanel as its content and builds File, View, Window
 * and Help menus whose actions route to this frame's methods. The constructor builds the fixed
 * menus first. It then attaches a listener that fills the Window menu with one entry per open
 * detail node each time the menu opens, and strips those entries when it closes. File > Exit and
 * the window close button both end in shutdown on the Browser singleton. Full screen is a toggle:
 * the first call hands the frame to a full-screen window and remembers its size, and the second
 * restores both.
 */
package com.renrevia.browser.base;

import com.renrevia.browser.AboutDialog;
import com.renrevia.browser.Browser;
import com.renrevia.browser.BrowserPrefs;
import com.renrevia.browser.prefs.GeneralPreferencesPanel;
import com.renrevia.swingx.SwingUtils;
import com.renrevia.swingx.prefs.LookAndFeelPrefsPanel;
import com.renrevia.swingx.prefs.PrefsDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** The main browser console frame. Has the browser panel. */
public class BrowserFrame extends JFrame {

    private static final long serialVersionUID = 8100L;

    /** Creates new form BrowserFrame  */
    public BrowserFrame() {
        // The menus must exist before postInitComponents, because it attaches a listener to
        // windowMenu and that listener reads the Window menu items.
        initComponents();
        postInitComponents();
    }
    
    /**
     * Shared font for the node entries the Window menu listener adds at run time, matching the
     * size used for the fixed items.
     */
    static Font MENU_ITEM_FONT = new Font("Dialog",Font.PLAIN,11);

    public BrowserPanel getBrowserPanel() {
        return mainBrowserPanel;
    }

    /**
     * Attaches the listener that rebuilds the dynamic part of the Window menu each time the menu
     * opens.
     */
    private void postInitComponents() {       
        windowMenu.addMenuListener(
                new MenuListener() {
                    // Components this listener appended on the last open; only these are removed
                    // on close, so the fixed Close, Close All and arrange items stay.
                    List dynamicItems = new ArrayList();
                    // A cancelled menu is cleaned up the same way as a deselected one, so no
                    // appended entries are left behind.
                    public void menuCanceled(MenuEvent e) {
                       menuDeselected(e); 
                    }

                    public void menuDeselected(MenuEvent e) {
                        for (int i=0;i < dynamicItems.size(); i++) {
                            Component c = (Component)dynamicItems.get(i);
                            windowMenu.remove(c);
                        }
                        dynamicItems.clear();
                    }

                    // The detail view is fetched from the browser panel at each open rather than
                    // cached.
                    public void menuSelected(MenuEvent e) {
                        final DetailPanel detail = 
                            mainBrowserPanel.getDetailPanel();
                        BrowserTreeNode nodes[] = detail.getNodes();
                        // The three arrange items are enabled only for the desktop windows view.
                        cascadeMI.setEnabled(detail instanceof WindowedDetailPanel);
                        tileHorizMI.setEnabled(detail instanceof WindowedDetailPanel);
                        tileVertMI.setEnabled(detail instanceof WindowedDetailPanel);
                        // Close needs at least one node and a current panel, while Close All needs
                        // only at least one node.
                        closeMI.setEnabled(nodes.length>0 && detail.getCurrentPanel() != null);
                        closeAllMI.setEnabled(nodes.length>0);
                        // For example, with three open nodes this appends a separator and three
                        // items, four components in all, and menuDeselected removes all four.
                        if (nodes.length > 0) {
                            JSeparator sep = new JSeparator();
                            dynamicItems.add(sep);
                            windowMenu.add(sep);
                            for (int i=0;i<nodes.length;i++) {
                                BrowserTreeNode node = nodes[i];
                                // Copied into a final local so the anonymous listener can capture
                                // the node's position in the array as it was when the menu opened.
                                final int index = i;
                                JMenuItem mi = new JMenuItem(node.getText());
                                mi.setFont(MENU_ITEM_FONT);
                                mi.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        detail.setCurrentNode(index);
                                    }});
                                dynamicItems.add(mi);
                                windowMenu.add(mi);
                            }
                        }
                    }
                }
            );
    }

    
    /**
     * Non-null exactly while the frame is in full screen, and toggleFullScreen uses it to tell
     * which way to switch.
     */
    JWindow fullScreenWindow = null;
    /**
     * Frame size before entering full screen, restored on the way out.
     */
    Dimension savedSize = null;
    public void toggleFullScreen() {
        if (fullScreenWindow == null) {
            // The size is saved before the frame is handed to SwingUtils, which returns the window
            // it uses for full screen.
            savedSize = this.getSize();
            fullScreenWindow = SwingUtils.setFullScreen(this);
        }
        else {
            // Leave full screen
            fullScreenWindow.setVisible(false);
            // Leaving full screen moves the menu bar and content pane from the full-screen
            // window's root pane back onto this frame, then restores the saved size.
            this.setJMenuBar(
                fullScreenWindow.getRootPane().getJMenuBar());      
            this.setContentPane(fullScreenWindow.getContentPane());          
            this.setSize(savedSize);
            this.repaint();
            // The window is disposed only after its menu bar and content pane have been moved
            // back, and the field is cleared so the next call enters full screen again.
            fullScreenWindow.dispose();
            fullScreenWindow=null;
        }
    }

    /**
     * Shutdown is delegated to the Browser singleton; File > Exit and the window close button both
     * come through here.
     */
    public void shutdown() {
        Browser.getInstance().shutdown();
    }
    
    
    public void initialize() {
        mainBrowserPanel.initialize();

    }
    
    /**
     * Builds a preferences dialog holding the general panel and a look and feel panel. The look
     * and feel panel names the dialog as its owner, and this frame and the dialog as components to
     * update. The dialog is then shown centred on this frame.
     */
    public void editPreferences() {
        PrefsDialog d = new PrefsDialog(this,true);
        d.setTitle("General Preferences");
        d.setDescription("Set the general preferences for the Service Browser.");
        GeneralPreferencesPanel chartPrefs = new GeneralPreferencesPanel();
        d.addPreferencesPanel(chartPrefs);
        
        // LOOK & FEEL PREFS
        LookAndFeelPrefsPanel p = new LookAndFeelPrefsPanel();
        p.setOwner(d);
        p.setBorder(new EmptyBorder(6,6,6,6));
        p.addComponentToUpdate(this);
        p.addComponentToUpdate(d);
        d.addPreferencesPanel(p);
        
        // The preferences root is set before displayPreferences runs, and pack and centring
        // follow, so the dialog is measured and placed once its content is in place.
        d.setPreferencesRoot(BrowserPrefs.getPreferencesRoot());
        d.displayPreferences();        
        d.pack();
        SwingUtils.centerOnParentAbsolute(d,this);
        d.setVisible(true);    
    }

    JFrame memoryMonitorFrame=null;
    private JMenuItem cascadeMI;
    private JMenuItem closeAllMI;
    private JMenuItem closeMI;
    private JRadioButtonMenuItem desktopStyleMI;
    private JMenu detailStyleMenu;
    private JMenuItem editPrefsMI;
    private JMenuItem fileExitMI;
    private JMenu fileMenu;
    private JCheckBoxMenuItem fullScreenMI;
    private JMenuItem helpAboutMI;
    private JMenuItem helpContentsMI;
    private JMenu helpMenu;
    private JSeparator helpAboutSeparator;
    private JSeparator fileExitSeparator;
    private JSeparator viewPanelsSeparator;
    private JSeparator viewStyleSeparator;
    private JSeparator windowArrangeSeparator;
    private MainBrowserPanel mainBrowserPanel;
    private JMenuBar menubar;
    private ButtonGroup styleMenuButtonGroup;
    private JRadioButtonMenuItem tabbedStyleMI;
    private JMenuItem tileHorizMI;
    private JMenuItem tileVertMI;
    private JMenuItem viewConsoleMI;
    private JMenuItem viewLogMI;
    private JMenu viewMenu;
    private JMenu windowMenu;

    public void about() {
        AboutDialog d = new AboutDialog(this,true);
        d.pack();
        d.setResizable(true); 
        SwingUtils.centerOnParentAbsolute(d,this);
        d.go();
        d.setVisible(true);
    }

    
    /**
     * Creates every menu component first, then configures and assembles them. The File, View,
     * Window and Help menus go onto the menu bar in that order, and pack runs last so the frame is
     * sized with the menu bar in place.
     */
    private void initComponents() {
        styleMenuButtonGroup = new ButtonGroup();
        mainBrowserPanel = new MainBrowserPanel();
        menubar = new JMenuBar();
        fileMenu = new JMenu();
        editPrefsMI = new JMenuItem();
        fileExitSeparator = new JSeparator();
        fileExitMI = new JMenuItem();
        viewMenu = new JMenu();
        fullScreenMI = new JCheckBoxMenuItem();
        viewPanelsSeparator = new JSeparator();
        viewConsoleMI = new JMenuItem();
        viewLogMI = new JMenuItem();
        viewStyleSeparator = new JSeparator();
        detailStyleMenu = new JMenu();
        tabbedStyleMI = new JRadioButtonMenuItem();
        desktopStyleMI = new JRadioButtonMenuItem();
        windowMenu = new JMenu();
        closeMI = new JMenuItem();
        closeAllMI = new JMenuItem();
        windowArrangeSeparator = new JSeparator();
        cascadeMI = new JMenuItem();
        tileHorizMI = new JMenuItem();
        tileVertMI = new JMenuItem();
        helpMenu = new JMenu();
        helpContentsMI = new JMenuItem();
        helpAboutSeparator = new JSeparator();
        helpAboutMI = new JMenuItem();

        setTitle("Renrevia Service Browser");
        // The window close button is routed through exitForm to shutdown.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        mainBrowserPanel.setBorder(new EmptyBorder(new Insets(4, 4, 4, 4)));

        getContentPane().add(mainBrowserPanel, BorderLayout.CENTER);

        menubar.setFont(new Font("Dialog", Font.BOLD, 11));
        fileMenu.setMnemonic('F');
        fileMenu.setText("File");
        fileMenu.setFont(new Font("Dialog", Font.PLAIN, 11));
        editPrefsMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        editPrefsMI.setMnemonic('P');
        editPrefsMI.setText("Preferences...");
        editPrefsMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editPrefsMIActionPerformed(evt);
            }
        });

        fileMenu.add(editPrefsMI);

        fileMenu.add(fileExitSeparator);

        fileExitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
        fileExitMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        fileExitMI.setMnemonic('x');
        fileExitMI.setText("Exit");
        fileExitMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fileExitMIActionPerformed(evt);
            }
        });

        fileMenu.add(fileExitMI);

        menubar.add(fileMenu);

        viewMenu.setMnemonic('V');
        viewMenu.setText("View");
        viewMenu.setFont(new Font("Dialog", Font.PLAIN, 11));
        fullScreenMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
        fullScreenMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        fullScreenMI.setMnemonic('F');
        fullScreenMI.setText("Full Screen");
        fullScreenMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fullScreenMIActionPerformed(evt);
            }
        });

        viewMenu.add(fullScreenMI);

        viewMenu.add(viewPanelsSeparator);

        viewConsoleMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        viewConsoleMI.setMnemonic('C');
        viewConsoleMI.setText("System Console");
        viewConsoleMI.setEnabled(false);
        viewMenu.add(viewConsoleMI);

        viewLogMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        viewLogMI.setMnemonic('L');
        viewLogMI.setText("RenreVia Log");
        viewLogMI.setEnabled(false);
        viewMenu.add(viewLogMI);

        viewMenu.add(viewStyleSeparator);

        detailStyleMenu.setText("Detail Style");
        detailStyleMenu.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedStyleMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedStyleMI.setMnemonic('T');
        tabbedStyleMI.setText("Tabs");
        // Both style items share one button group, so choosing one deselects the other.
        styleMenuButtonGroup.add(tabbedStyleMI);
        tabbedStyleMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tabbedStyleMIActionPerformed(evt);
            }
        });

        detailStyleMenu.add(tabbedStyleMI);

        desktopStyleMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        desktopStyleMI.setMnemonic('W');
        desktopStyleMI.setText("Windows");
        styleMenuButtonGroup.add(desktopStyleMI);
        desktopStyleMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                desktopStyleMIActionPerformed(evt);
            }
        });

        detailStyleMenu.add(desktopStyleMI);

        viewMenu.add(detailStyleMenu);

        menubar.add(viewMenu);

        windowMenu.setMnemonic('W');
        windowMenu.setText("Window");
        windowMenu.setFont(new Font("Dialog", Font.PLAIN, 11));
        closeMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
        closeMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        closeMI.setMnemonic('C');
        closeMI.setText("Close");
        closeMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeMIActionPerformed(evt);
            }
        });

        windowMenu.add(closeMI);

        // CTRL_MASK and SHIFT_MASK are distinct single-bit flags, so their sum equals their
        // bitwise OR and binds Ctrl+Shift+W, while Close uses Ctrl+W alone.
        closeAllMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK+InputEvent.SHIFT_MASK));
        closeAllMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        closeAllMI.setMnemonic('A');
        closeAllMI.setText("Close All");
        closeAllMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeAllMIActionPerformed(evt);
            }
        });

        windowMenu.add(closeAllMI);

        windowMenu.add(windowArrangeSeparator);

        // The enabled state of Cascade and the two tile items is set by the Window menu listener
        // each time the menu opens, not here.
        cascadeMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        cascadeMI.setMnemonic('s');
        cascadeMI.setText("Cascade");
        windowMenu.add(cascadeMI);

        tileHorizMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        tileHorizMI.setMnemonic('H');
        tileHorizMI.setText("Tile Horizontally");
        windowMenu.add(tileHorizMI);

        tileVertMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        tileVertMI.setMnemonic('V');
        tileVertMI.setText("Tile Vertically");
        windowMenu.add(tileVertMI);

        menubar.add(windowMenu);

        helpMenu.setMnemonic('H');
        helpMenu.setText("Help");
        helpMenu.setFont(new Font("Dialog", Font.PLAIN, 11));
        helpContentsMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpContentsMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        helpContentsMI.setMnemonic('C');
        helpContentsMI.setText("Contents...");
        helpContentsMI.setEnabled(false);
        helpMenu.add(helpContentsMI);

        helpMenu.add(helpAboutSeparator);

        helpAboutMI.setFont(new Font("Dialog", Font.PLAIN, 11));
        helpAboutMI.setMnemonic('A');
        helpAboutMI.setText("About...");
        helpAboutMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helpAboutMIActionPerformed(evt);
            }
        });

        helpMenu.add(helpAboutMI);

        menubar.add(helpMenu);

        setJMenuBar(menubar);

        pack();
    }

    private void fullScreenMIActionPerformed(ActionEvent evt){
        toggleFullScreen();
    }

    /**
     * Clears every node from the current detail view, then repaints the whole browser panel.
     */
    private void closeAllMIActionPerformed(ActionEvent evt){
        DetailPanel detail = mainBrowserPanel.getDetailPanel();
        detail.clear();
        mainBrowserPanel.repaint();
    }

    private void closeMIActionPerformed(ActionEvent evt){
        // Removes whichever node is current; the menu listener disables Close when there are no
        // nodes or no current panel.
        DetailPanel detail = mainBrowserPanel.getDetailPanel();
        detail.remove(detail.getCurrentNode());
        detail.repaint();
    }

    private void desktopStyleMIActionPerformed(ActionEvent evt){
        // Switches the detail view through the main browser panel; nothing in this method writes
        // the detail_style preference.
        mainBrowserPanel.setDetailStyle(BrowserDetailPanel.STYLE_DESKTOP);
    }

    private void tabbedStyleMIActionPerformed(ActionEvent evt){
        mainBrowserPanel.setDetailStyle(BrowserDetailPanel.STYLE_TAB);
    }

    private void helpAboutMIActionPerformed(ActionEvent evt){
        about();
        
    }

    private void editPrefsMIActionPerformed(ActionEvent evt){
        editPreferences();
    }

    private void fileExitMIActionPerformed(ActionEvent evt){
        shutdown();
    }
    
    /** Exit the Application */
    private void exitForm(WindowEvent evt){
        shutdown();
    }
    
    /** 
     * @param args the command line arguments 
     */
    public static void main(String args[]) {
        BrowserFrame browser = new BrowserFrame();
        browser.setVisible(true);
    }
}
