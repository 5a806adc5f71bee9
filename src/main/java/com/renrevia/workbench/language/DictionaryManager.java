/*
 * Builds the dictionary manager's main window: a frame with menus and a toolbar of actions, a
 * selector for the active domain list, a desktop pane that hosts the internal editor frames, and a
 * bottom bar with status and launch panels. The constructor stores the desktop and status panel in
 * static LEKSKit fields, which the actions and the other frames then use. It stores itself in a
 * static field only as its last step, so getInstance returns null until construction has finished.
 * Most actions call a static createFrame on another frame and send any exception to
 * Kit.handleProgramException. The three import commands share one lazily created file chooser and
 * remember the last folder in preferences, and the window's location and size are saved on quit
 * and restored on the next start.
 */
package com.renrevia.workbench.language;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysisService;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.LaunchPanel;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.Splash;
import com.renrevia.workbench.StatusPanel;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.dialog.ProcessWizardEditor;
import com.renrevia.workbench.gui.DomainListComboBox;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.highlight.FacetRestrictionEditorKit;
import com.renrevia.workbench.language.highlight.IMLEditorKit;
import com.renrevia.workbench.language.highlight.SQLEditorKit;
import com.renrevia.workbench.language.highlight.VILEditorKit;
import com.renrevia.workbench.language.importconcepts.ImportConceptsFrame;
import com.renrevia.workbench.language.importdictionary.ImportDictionaryFrame;
import com.renrevia.workbench.language.importwizards.ImportWizardsFrame;
import com.renrevia.workbench.language.list.DomainListFrame;
import com.renrevia.workbench.language.list.SubjectMapsFrame;
import com.renrevia.workbench.language.ontology.ConceptDoubleTreeFrame;
import com.renrevia.workbench.language.search.RosterFrame;
import com.renrevia.workbench.language.search.SearchFrame;
import com.renrevia.workbench.language.versioning.CommitFrame;
import com.renrevia.workbench.language.versioning.ConflictFrame;
import com.renrevia.workbench.language.versioning.ConflictRosterFrame;
import com.renrevia.workbench.language.versioning.UpdateFrame;
import com.renrevia.workbench.navigation.NavigationFrame;
import com.renrevia.workbench.util.StringKit;
import com.renrevia.workbench.util.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.help.HelpBroker;
import javax.help.JHelp;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Main window of the dictionary manager.
 */

public class DictionaryManager extends JFrame implements ClipboardOwner
{
    /**
     * Registers a syntax-highlighting editor kit for each of four custom content types, once, when
     * the class is first initialised. After this, any JEditorPane given one of these types through
     * setContentType builds its document with the matching kit. Each kit is loaded by class name
     * through the class loader passed here, so a kit's name string and its class must stay in
     * step.
     */
    static 
    {
        JEditorPane.registerEditorKitForContentType("text/iml", "com.renrevia.workbench.language.highlight.IMLEditorKit", IMLEditorKit.class.getClassLoader());
        JEditorPane.registerEditorKitForContentType("text/facet-restrict", "com.renrevia.workbench.language.highlight.FacetRestrictionEditorKit", FacetRestrictionEditorKit.class.getClassLoader());
        JEditorPane.registerEditorKitForContentType("text/vil", "com.renrevia.workbench.language.highlight.VILEditorKit", VILEditorKit.class.getClassLoader());
        JEditorPane.registerEditorKitForContentType("text/sql", "com.renrevia.workbench.language.highlight.SQLEditorKit", SQLEditorKit.class.getClassLoader());
    }

    /**
     * File chooser filter that shows every directory and, among plain files, only those whose
     * extension, as reported by Kit.getExtension, equals the string "csv".
     */
    public class CsvFilter extends FileFilter
    {
        public boolean accept(File pFile)
        {
            // Directories always pass, so the user can still move through folders while the filter
            // is active.
            if (pFile.isDirectory())
                return true;

            String extension = Kit.getExtension(pFile);

            // A file for which Kit.getExtension returns null, for example one with no extension,
            // falls through to the final rejection.
            if (extension != null)
            {
                if (extension.equals("csv"))
                    return true;

                return false;
            }

            return false;
        }

        public String getDescription()
        {
            return "Comma-Separated Values (CSV) Files";
        }
    };

    /**
     * Preferences node for this class's package. It holds the active domain list name and the last
     * folder used by each of the three import commands. It is separate from mPrefs, which uses the
     * Launcher package node.
     */
    private static Preferences sPrefs = Preferences.userNodeForPackage(DictionaryManager.class);
    /**
     * Instance returned by getInstance. It is set only as the last statement of the constructor,
     * and each new construction replaces it.
     */
    private static DictionaryManager sDictionaryManager = null;

    /**
     * Default domain list name read from the ontology service when the class loads. The
     * constructor uses it as the fallback when no domain list has been saved in preferences.
     */
    public static String DEFAULT_DOMAIN_LIST = null;

    /**
     * Reads the default domain list once, at class load. A null or empty name is turned into a
     * UserDataException, but the same catch block takes that exception and any failure of
     * Execution.context(), prints the stack trace and lets the class finish loading. In those
     * cases DEFAULT_DOMAIN_LIST keeps whatever was read, null or empty.
     */
    static 
    {
        try
        {
            DEFAULT_DOMAIN_LIST = Execution.context().ontology().getDefaultDomainList();

            if (DEFAULT_DOMAIN_LIST == null || DEFAULT_DOMAIN_LIST.equals(""))
                throw new UserDataException("INVALID_DOMAIN_LIST", DEFAULT_DOMAIN_LIST);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Key under sPrefs that holds the name of the domain list the user last selected.
     */
    private static final String DOMAIN_LIST_PREF = "DictionaryManagerDomainList";
    
    /**
     * Created on first use by whichever import runs first, then reused by all three. Each import
     * sets its own title, filter and selection mode before showing it, so settings from an earlier
     * import do not carry over.
     */
    private JFileChooser mFileChooser;
    private HelpBroker mHelpBroker;
    /**
     * Toolbar button for the conflicts action. It is assigned in the constructor and shown or
     * hidden by setConflictsExist.
     */
    private JButton mConflictsButton;

    /**
     * Returns null until a constructor has completed, and otherwise the instance that was built
     * most recently.
     */
    public static DictionaryManager getInstance()
    {
        return sDictionaryManager;
    }

    /**
     * Receives every button that addToolBarButton creates in the constructor.
     */
    private JToolBar mToolBar = new JToolBar();
    private DomainListComboBox mDomainListComboBox = new DomainListComboBox(null, false);
    /**
     * Preferences node for the Launcher package. It stores this window's position and size and the
     * rule-setup check box states.
     */
    private Preferences mPrefs = Preferences.userNodeForPackage(Launcher.class);
    /**
     * Localised labels that serve as both the check box menu text and the mPrefs keys under which
     * each box's state is saved. If a label's resource text changes, the saved value is looked up
     * under a new key and falls back to false.
     */
    private String[] mNewRulePreferences = { Resources.get("MENU_SEARCH_COMPONENTS_PREF"), Resources.get("MENU_SUBSUME_PREF") };

    /**
     * Builds the window in a fixed order. The LEKSKit desktop and status fields are set before any
     * action can run, because the actions read them. The desktop is placed in the content pane
     * before the background tiles are added to it. Window geometry is restored before the
     * fast-find frame opens. The static instance is set last. Exceptions from user lookup, the
     * execution context or SearchFrame propagate to the caller.
     */
    public DictionaryManager() throws Exception
    {
        // The window title is a resource template filled in with the current user's id.
        setTitle(Resources.get("DM_TITLE", new String[] { Kit.getUser().getUserId() }));

        // set the main window icon
        Image image = GUIKit.icon("COMPANY_SMALL").getImage();
        setIconImage(image);

        // Cut, copy and paste act on whatever text component Kit.FOCUSED_TEXTCOMPONENT holds when
        // the action fires. When that field is null, the action does nothing.
        Action cutAction = new AbstractAction(Resources.get("MENU_CUT"), GUIKit.icon("CUT_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                JTextComponent text_comp = Kit.FOCUSED_TEXTCOMPONENT;

                if (text_comp != null)
                    text_comp.cut();
            }
        };

        Action copyAction = new AbstractAction(Resources.get("MENU_COPY"), GUIKit.icon("COPY_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                JTextComponent text_comp = Kit.FOCUSED_TEXTCOMPONENT;

                if (text_comp != null)
                    text_comp.copy();
            }
        };

        Action pasteAction = new AbstractAction(Resources.get("MENU_PASTE"), GUIKit.icon("PASTE_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                JTextComponent text_comp = Kit.FOCUSED_TEXTCOMPONENT;

                if (text_comp != null)
                    text_comp.paste();
            }
        };

        JMenuItem cutItem = new JMenuItem(cutAction);
        JMenuItem copyItem = new JMenuItem(copyAction);
        JMenuItem pasteItem = new JMenuItem(pasteAction);

        // Accelerators on the menu items let Ctrl+X, Ctrl+C and Ctrl+V trigger the shared actions
        // while this window has focus.
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));

        // Closing the window goes through quitLEKS, which asks for confirmation. The default close
        // operation set below does nothing, so the window stays open when the user declines.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent pEvent)
            {
                quitLEKS();
            }

            // help window whose icon and toolbar buttons have been adjusted
            Frame m_helpFrame = null;

            // Each time the main window loses focus while no help window has been styled yet,
            // every frame is scanned for a JFrame whose first content component is a JHelp. Each
            // match in that pass gets the help icon and borderless toolbar buttons, and the last
            // match stays in m_helpFrame. After that, later deactivations skip the scan.
            public void windowDeactivated(WindowEvent pEvent)
            {
                if (m_helpFrame == null)
                {
                    Frame[] frames = Frame.getFrames();

                    for (int k = 0; k < frames.length; k++)
                    {
                        if (frames[k] instanceof JFrame)
                        {
                            JFrame jf = ((JFrame) frames[k]);

                            // Checking the count first keeps getComponent(0) from throwing on a
                            // frame with an empty content pane.
                            if (jf.getContentPane().getComponentCount() > 0)
                            {
                                Component c = jf.getContentPane().getComponent(0);

                                if (c != null && c instanceof JHelp)
                                {
                                    m_helpFrame = jf;
                                    Image image = GUIKit.icon("HELP_SMALL").getImage();
                                    m_helpFrame.setIconImage(image);

                                    JHelp jh = (JHelp) c;

                                    // Only the direct children of the JHelp are searched for
                                    // toolbars. Toolbars nested deeper are not styled.
                                    for (int s = 0; s < jh.getComponentCount(); s++)
                                    {
                                        c = jh.getComponent(s);

                                        if (c != null && c instanceof JToolBar)
                                        {
                                            JToolBar jtb = (JToolBar) c;

                                            for (int i = 0; i < jtb.getComponentCount(); i++)
                                            {
                                                Component comp = jtb.getComponentAtIndex(i);

                                                if (comp instanceof JButton)
                                                {
                                                    JButton button = (JButton) comp;
                                                    button.setBorder(null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // create status/launch panel
        StatusPanel status_panel = new StatusPanel();
        // The key "DICTIONARY_PERMISSION" matches the one passed to LaunchPanel.appOpened in
        // createFrame and to appClosed in quitLEKS.
        LaunchPanel launch_panel = new LaunchPanel("DICTIONARY_PERMISSION");

        // create desktop and the menu bar
        LEKSKit.DESKTOP = new JDesktopPane();
        // Other frames reach the desktop and status panel through these static LEKSKit fields.
        // Each construction of this window overwrites them.
        LEKSKit.STATUS = status_panel;
        // Outline drag mode draws only a frame outline while an internal frame is being dragged,
        // instead of repainting its contents at every step.
        LEKSKit.DESKTOP.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);

        // allow the selected object editors to gracefully check for
        // unsaved modifications
        // when the user tries to quit the program
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);

        // Update is refused while any object editor frame is open on the desktop. Otherwise the
        // user must confirm before UpdateFrame is created.
        Action updateAction = new AbstractAction(Resources.get("MENU_UPDATE"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                if (anyOpenObjects())
                    JOptionPane.showMessageDialog(DictionaryManager.this, Resources.get("DM_CANT_UPDATE_WITH_OPEN_OBJS_MSG"),
                        Resources.get("DM_CANT_UPDATE_TITLE"), JOptionPane.WARNING_MESSAGE);
                else if (LEKSKit.confirmed(Resources.get("DM_CONFIRM_UPDATE_MSG"), Resources.get("DM_CONFIRM_UPDATE_TITLE")))
                {
                    try
                    {
                        UpdateFrame.createFrame();
                    }
                    catch (Exception ex)
                    {
                        Kit.handleProgramException(ex);
                    }
                }
            }
        };
        // Commit follows the same open-editor rule as update. It then asks for a comment, which is
        // passed to CommitFrame.
        Action commitAction = new AbstractAction(Resources.get("MENU_COMMIT"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                if (anyOpenObjects())
                    JOptionPane.showMessageDialog(DictionaryManager.this, Resources.get("DM_CANT_COMMIT_WITH_OPEN_OBJS_MSG"),
                        Resources.get("DM_CANT_COMMIT_TITLE"), JOptionPane.WARNING_MESSAGE);
                else
                {
                    String comment = JOptionPane.showInputDialog(DictionaryManager.this, // parent
                        Resources.get("DM_CONFIRM_COMMIT_PROMPT"), // message
                        Resources.get("DM_CONFIRM_COMMIT_TITLE"), // title
                        JOptionPane.QUESTION_MESSAGE);

                    // A null result means the dialog was cancelled, so nothing is committed. An
                    // empty or blank entry still commits, with an empty comment after trimming.
                    if (comment != null)
                    {
                        comment = comment.trim();

                        try
                        {
                            CommitFrame.createFrame(comment);
                        }
                        catch (Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }
                    }
                }
            }
        };

        Action conflicts_action;
        // Runs the conflict check as a StatusTask. The task shows a loading message, updates
        // everything through DictionaryUtilities and opens a conflict roster only when conflicts
        // come back. If there are none, it shows an information message instead.
        conflicts_action = new AbstractAction(Resources.get("DM_MENU_SHOW_CONFLICTS"), GUIKit.icon("CONFLICT_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                StatusTask task = new StatusTask(LEKSKit.STATUS)
                {
                    public void task()
                    {
                        LEKSKit.STATUS.set(Resources.get("DM_STATUS_LOADING_CONFLICTS"));

                        try
                        {
                            Object[] svnUpdates = DictionaryUtilities.updateAllWithInfo();
                            // Only the first element of the returned array is read here, as the
                            // set of conflicts. The Runnable below captures this variable, so it
                            // must not be reassigned.
                            Set conflicts = (Set) svnUpdates[0];

                            // An empty set leads to the "no conflicts" message instead of opening
                            // an empty roster.
                            if (conflicts.size() > 0)
                            {
                                // The frame is created on the event thread while the worker thread
                                // waits.
                                SwingUtilities.invokeAndWait(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            ConflictRosterFrame.createFrame(conflicts);
                                        }
                                        catch (Exception ex)
                                        {
                                            Kit.handleProgramException(ex);
                                        }
                                    }
                                });
                            }
                            else
                                JOptionPane.showMessageDialog(DictionaryManager.this, Resources.get("NO_CONFLICTS"), "", JOptionPane.INFORMATION_MESSAGE);
                        }
                        catch (Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }

                        // Clearing the status sits outside the try block, so the loading message
                        // is removed whether the update succeeds, finds conflicts or throws.
                        LEKSKit.STATUS.clear();
                    }
                };
                // The task's body runs only once go() is called.
                task.go();
            }
        };

        Action concepttree_action = new AbstractAction(Resources.get("DM_MENU_SHOW_CONCEPTS"), GUIKit.icon("CONCEPT_TREE_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // A null argument opens the concept tree frame without a preselected concept.
                    ConceptDoubleTreeFrame.createFrame(null);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        // display type of rules
        Action show_all_rules_action = new AbstractAction(Resources.get("DM_MENU_SHOW_RULES"), GUIKit.icon("ALL_RULES_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    showAllObjectsOfType(DisplayTypes.RULE);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        // display type of alias lists
        Action show_all_aliaslists_action = new AbstractAction(Resources.get("DM_MENU_SHOW_ALIAS_LISTS"), GUIKit.icon("ALL_ALIAS_LISTS_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    showAllObjectsOfType(DisplayTypes.ALIASLIST);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        // display type of exception lists
        Action show_all_exceptionlists_action = new AbstractAction(Resources.get("DM_MENU_SHOW_EXCEPTION_LISTS"), GUIKit.icon("ALL_EXCEPTION_LISTS_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    showAllObjectsOfType(DisplayTypes.EXCEPTION_LIST);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        // display type of spellcheck lists
        Action show_all_spellchecklists_action = new AbstractAction(Resources.get("DM_MENU_SHOW_SPELLCHECK_LISTS"),
            GUIKit.icon("ALL_SPELLCHECK_LISTS_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    showAllObjectsOfType(DisplayTypes.SPELLCHECK_LIST);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        // Quitting from the menu takes the same confirmation path as closing the window.
        Action quit_action = new AbstractAction(Resources.get("MENU_EXIT"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                quitLEKS();
            }
        };

        Action about_action = new AbstractAction(Resources.get("DM_MENU_ABOUT"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                createAboutFrame();
            }
        };

        Action edit_domains_action = new AbstractAction(Resources.get("MENU_DOMAINS"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    DomainFrame.createFrame();
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        Action edit_domain_lists_action = new AbstractAction(Resources.get("MENU_DOMAIN_LISTS"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    DomainListFrame.createFrame();
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        Action edit_subject_maps_action = new AbstractAction(Resources.get("MENU_SUBJECT_MAPS"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    SubjectMapsFrame.createFrame();
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        Action find_action = new AbstractAction(Resources.get("MENU_FIND_DEFINITIONS"), GUIKit.icon("FIND_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    SearchFrame.createFrame();
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };

        AbstractAction cascade_action = new
        AbstractAction(Resources.get("DM_MENU_CASCADE_WINDOWS"))
        {
            // Cascades the visible, non-iconified internal frames. Each placed frame moves the
            // next position 10 pixels right and 20 down. The loop runs from the end of the frame
            // array to the start, and each frame is brought to front, so the frame at index 0 ends
            // on top. Frames that are hidden or iconified are skipped and do not move the
            // position.
            public void actionPerformed(ActionEvent pEvent)
            {
                JDesktopPane desktop = LEKSKit.DESKTOP;

                if (desktop.getAllFrames() != null)
                {
                    Point point = new Point(0, 0);
                    JInternalFrame[] open_frames = desktop.getAllFrames();
                    JInternalFrame frame;
                    int deskTopHeight = desktop.getHeight();
                    int deskTopWidth = desktop.getWidth();

                    for (int i = open_frames.length - 1; i >= 0; i--)
                    {
                        frame = open_frames[i];

                        if (!frame.isIcon() && frame.isVisible())
                        {
                            frame.setLocation(point);
                            frame.toFront();

                            point.move((int) (point.getX() + 10.0), (int) (point.getY() + 20.0));

                            // The position wraps back to the top edge once it comes within 200
                            // pixels of the bottom. For example, on a 600-pixel-high desktop the
                            // 21st placed frame returns to y 0 at x 200. The position wraps to the
                            // left edge in the same way once it comes within 200 pixels of the
                            // right edge.
                            if (point.getY() >= deskTopHeight - 200)
                                point.setLocation(point.getX(), 0);

                            if (point.getX() >= deskTopWidth - 200)
                                point.setLocation(0, point.getY());
                        }
                    }
                }
            }
        };

        Action process_wizard_action = new AbstractAction(Resources.get("DM_MENU_PROCESS_WIZARD"), GUIKit.icon("PWE_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // This action is used both in the Tools menu and on the toolbar. Either way,
                // showProcessWizardEditor reuses an open editor instead of building a second one.
                showProcessWizardEditor();
            }
        };

        Action import_dictionary_action = new AbstractAction(Resources.get("MENU_IMPORT_DICTIONARY"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                importDictionary();
            }
        };

        Action import_ontology_action = new AbstractAction(Resources.get("MENU_IMPORT_CONCEPTS"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                importConcepts();
            }
        };

        Action import_wizards_action = new AbstractAction(Resources.get("MENU_IMPORT_PROCESS_WIZARDS"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                importProcessWizards();
            }
        };

        // The two taxonomy imports differ only in the boolean they pass to
        // NavigationFrame.importTaxonomy.
        Action import_sld_taxonomy_action = new AbstractAction(Resources.get("MENU_IMPORT_SLD_TAXONOMY"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                NavigationFrame.importTaxonomy(DictionaryManager.this, true);
            }
        };

        Action import_taxonomy_action = new AbstractAction(Resources.get("MENU_IMPORT_TAXONOMY"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                NavigationFrame.importTaxonomy(DictionaryManager.this, false);
            }
        };

        Action validate_dictionary_action = new AbstractAction(Resources.get("MENU_VALIDATE_DICTIONARY"), GUIKit.icon("BLANK_SMALL"))
        {
            public void actionPerformed(ActionEvent e)
            {
                validateDictionary();
            }
        };

        JMenu file_menu = new JMenu(Resources.get("MENU_FILE"));
        JMenu edit_menu = new JMenu(Resources.get("MENU_EDIT"));
        JMenu view_menu = new JMenu(Resources.get("MENU_VIEW"));
        JMenu tools_menu = new JMenu(Resources.get("MENU_TOOLS"));
        JMenu help_menu = new JMenu(Resources.get("MENU_HELP"));
        JMenuBar menu_bar = new JMenuBar();

        menu_bar.add(file_menu);
        menu_bar.add(edit_menu);
        menu_bar.add(view_menu);
        menu_bar.add(tools_menu);
        menu_bar.add(help_menu);

        // Submenu of check boxes, one for each entry in mNewRulePreferences. Each box starts from
        // its saved value, or false if none is saved, and writes its new state to mPrefs as soon
        // as it is toggled.
        JMenu advancedViewMenu = new JMenu(Resources.get("MENU_RULE_SETUP"));

        for (int i = 0; i < mNewRulePreferences.length; i++)
        {
            // A fresh final copy is made on each pass, so each anonymous action captures its own
            // preference key.
            final String name = mNewRulePreferences[i];
            boolean value = mPrefs.getBoolean(name, false);
            JCheckBoxMenuItem aitem = new JCheckBoxMenuItem(new AbstractAction(name)
            {
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBoxMenuItem m = ((JCheckBoxMenuItem) e.getSource());
                    mPrefs.putBoolean(name, m.getState());
                }
            });
            aitem.setState(value);
            advancedViewMenu.add(aitem);
        }

        final int alt = InputEvent.ALT_MASK;
        final int shift = InputEvent.SHIFT_MASK;
        final int ctrl = InputEvent.CTRL_MASK;

        // create the new object management actions
        for (int i = 0; i < DisplayTypes.TOOLBAR_OBJECTS.length; i++)
        {
            // For each toolbar object type, one action opens a new editor of that type. The same
            // Action object backs both the toolbar button and the File menu item, so enabling or
            // disabling it affects both. The menu text is built in code as "New " plus the type
            // title, while the tooltip comes from resources. DisplayTypes assigns the accelerator
            // for each type.
            final int objectType = DisplayTypes.TOOLBAR_OBJECTS[i];
            ImageIcon icon = DisplayTypes.getIcon(objectType, false);
            String title = DisplayTypes.getTitle(objectType);
            String tooltip = Resources.get("DM_MENU_NEW_OBJECT", new String[] { title });

            Action action = new AbstractAction("New " + title, icon)
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        DomainDataObjectFrame.createFrame(objectType, null);
                    }
                    catch (Exception ex)
                    {
                        Kit.handleProgramException(ex);
                    }
                }
            };

            addToolBarButton(action, tooltip);

            JMenuItem menuItem = file_menu.add(action);
            DisplayTypes.setAccelerator(objectType, menuItem);
        }

        // create the FILE menu options
        JMenuItem quit = file_menu.add(quit_action);
        quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, alt));
        quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ctrl));

        // Fixed-width gap that separates the new-object buttons from the browse buttons added
        // below.
        mToolBar.addSeparator(new Dimension(20, 1));

        // create the EDIT menu options
        JMenuItem find = edit_menu.add(find_action);
        find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ctrl));
        edit_menu.add(show_all_rules_action);
        edit_menu.add(concepttree_action);
        edit_menu.add(show_all_aliaslists_action);
        edit_menu.add(show_all_exceptionlists_action);
        edit_menu.add(show_all_spellchecklists_action);
        edit_menu.addSeparator();
        edit_menu.add(cutItem);
        edit_menu.add(copyItem);
        edit_menu.add(pasteItem);

        // The browse, find and process wizard actions are reused on the toolbar, with each tooltip
        // set to the action's menu label.
        addToolBarButton(show_all_rules_action, Resources.get("DM_MENU_SHOW_RULES"));
        addToolBarButton(concepttree_action, Resources.get("DM_MENU_SHOW_CONCEPTS"));
        addToolBarButton(show_all_aliaslists_action, Resources.get("DM_MENU_SHOW_ALIAS_LISTS"));
        addToolBarButton(show_all_exceptionlists_action, Resources.get("DM_MENU_SHOW_EXCEPTION_LISTS"));
        addToolBarButton(show_all_spellchecklists_action, Resources.get("DM_MENU_SHOW_SPELLCHECK_LISTS"));
        mToolBar.addSeparator(new Dimension(20, 1));
        addToolBarButton(find_action, Resources.get("DM_MENU_FIND"));
        mToolBar.addSeparator(new Dimension(20, 1));
        addToolBarButton(process_wizard_action, Resources.get("DM_MENU_PROCESS_WIZARD"));

        // build the VIEW menu
        view_menu.add(advancedViewMenu);
        view_menu.add(cascade_action);

        // create the TOOLS menu options
        tools_menu.add(commitAction);
        tools_menu.add(updateAction);
        tools_menu.add(conflicts_action);

        // The returned items are kept so that the permission check below can hide them.
        JMenuItem edit_domains_item = tools_menu.add(edit_domains_action);

        JMenuItem edit_domain_lists_item = tools_menu.add(edit_domain_lists_action);

        tools_menu.add(edit_subject_maps_action);
        tools_menu.add(process_wizard_action);

        tools_menu.add(import_dictionary_action);
        tools_menu.add(import_ontology_action);
        tools_menu.add(import_wizards_action);
        tools_menu.add(import_sld_taxonomy_action);
        tools_menu.add(import_taxonomy_action);
        tools_menu.add(validate_dictionary_action);

        // hide the domain menu items if the user does not have access
        boolean domainPermission = Execution.context().hasAccess("DOMAINS_PERMISSION");
        // Without "DOMAINS_PERMISSION", only the domain and domain list items are hidden. The
        // subject maps item stays visible.
        edit_domain_lists_item.setVisible(domainPermission);
        edit_domains_item.setVisible(domainPermission);

        help_menu.add(about_action);

        setJMenuBar(menu_bar);

        // build the tool bar
        mToolBar.addSeparator(new Dimension(20, 1));
        // The conflicts button is added last. Its starting visibility reflects
        // ConflictFrame.conflictsExist at startup, and setConflictsExist can change it later.
        mConflictsButton = addToolBarButton(conflicts_action, Resources.get("DM_MENU_SHOW_CONFLICTS"));

        if (!ConflictFrame.conflictsExist())
        {
            mConflictsButton.setVisible(false);
        }

        mToolBar.setBorderPainted(false);
        mToolBar.setFloatable(true);

        // update the global default domain list whenever the selection in mDomainListComboBox changes
        JPanel domainListPanel = new JPanel();
        domainListPanel.add(new WLabel("Active Domain List: "));
        domainListPanel.add(mDomainListComboBox);

        // When a domain list is selected, its name is pushed as the default to the rules, intents,
        // ontology and language analysis services, in that order, and then saved in sPrefs. If one
        // of these calls throws, the later services and the preference keep their old value. A
        // null selection changes nothing.
        mDomainListComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DomainList domainList = mDomainListComboBox.getDomainList();

                if (domainList != null)
                {
                    try
                    {
                        String domainListName = domainList.getName();

                        Execution context = Execution.context();

                        context.rules().setDefaultDomainList(domainListName);
                        context.intents().setDefaultDomainList(domainListName);
                        context.ontology().setDefaultDomainList(domainListName);
                        ((LanguageAnalysisService)context.languageanalysis()).setDefaultDomainList(domainListName);

                        // The name is saved only after all four services have accepted it, so the
                        // next start restores the last name they all accepted.
                        sPrefs.put(DOMAIN_LIST_PREF, domainListName);
                    }
                    catch (Exception ex)
                    {
                        Kit.handleProgramException(ex);
                    }
                }
            }
        });

        // set the active domain list to be the value from the preferences file
        mDomainListComboBox.setDomainListByName(sPrefs.get(DOMAIN_LIST_PREF, DEFAULT_DOMAIN_LIST));

        // North panel: the toolbar on the left and the active domain list selector on the right.
        JPanel toolbarPanel = new JPanel();
        toolbarPanel.setLayout(new BorderLayout());
        toolbarPanel.add(mToolBar, BorderLayout.WEST);
        toolbarPanel.add(domainListPanel, BorderLayout.EAST);

        // build bottom panel    
        JPanel bottom_panel = new JPanel();

        // In the bottom panel, the status panel sits in column 0 with weightx 1, so it takes all
        // extra width. The launch panel sits in column 1 with weight 0, anchored east with a
        // 50-pixel left inset. One constraints object is reused because
        // GridBagLayout.setConstraints stores a copy.
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();

        bottom_panel.setLayout(gridbag);

        // set up constraints
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.insets = new Insets(2, 1, 0, 2);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(status_panel, constraints);

        // add all components
        bottom_panel.add(status_panel);

        constraints.insets = new Insets(2, 50, 0, 2);
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.gridx++;
        gridbag.setConstraints(launch_panel, constraints);
        bottom_panel.add(launch_panel);

        // lay out the tool bar, the desktop and the bottom panel, then set the desktop background
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(toolbarPanel, BorderLayout.NORTH);
        getContentPane().add(LEKSKit.DESKTOP, BorderLayout.CENTER);
        getContentPane().add(bottom_panel, BorderLayout.SOUTH);

        // Background tiles are added to the desktop, so this must run after LEKSKit.DESKTOP has
        // been created.
        setBackgroundImage();

        // restore the user preferrences for the location and size of
        // this frame
        int x_loc = (int) mPrefs.getDouble("dictmgr_x_loc", 0);
        int y_loc = (int) mPrefs.getDouble("dictmgr_y_loc", 0);
        // Without saved values, the window opens at 0,0 at the full LEKSKit.SCREEN_SIZE. Values
        // are stored as doubles and truncated by the int casts.
        int x_size = (int) mPrefs.getDouble("dictmgr_x_size", LEKSKit.SCREEN_SIZE.width);
        int y_size = (int) mPrefs.getDouble("dictmgr_y_size", LEKSKit.SCREEN_SIZE.height);

        setLocation(x_loc, y_loc);
        setSize(x_size, y_size);

        // pop up fast find
        SearchFrame.createFrame();
        // Set only after everything above has succeeded, so a constructor that throws never
        // becomes the instance returned by getInstance.
        sDictionaryManager = this;
    }

    /**
     * Shows or hides the conflicts toolbar button built in the constructor.
     */
    public void setConflictsExist(boolean pConflictsExist)
    {
        mConflictsButton.setVisible(pConflictsExist);
    }

    /**
     * Returns true as soon as any internal frame on the shared desktop is an object editor. The
     * check includes iconified frames, because getAllFrames returns them too.
     */
    private boolean anyOpenObjects()
    {
        boolean openObjectFound = false;
        JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();

        for (int i = 0; i < allFrames.length; i++)
        {
            if (allFrames[i] instanceof DomainDataObjectFrame)
            {
                openObjectFound = true;
                break;
            }
        }

        return openObjectFound;
    }

    /**
     * Returns the selection in the active domain list selector, which may be null.
     */
    public DomainList getDomainList()
    {
        return mDomainListComboBox.getDomainList();
    }

    public void updateDomainListComboBox()
    {
        // Reloads the selector's list of domain lists.
        DomainListComboBox.loadDomainLists(mDomainListComboBox, null, false, false);
    }

    /**
     * Shows a modal-looking About splash whose text is a resource template filled in with the
     * current version. The splash closes either through its OK button or as soon as it loses
     * focus.
     */
    private void createAboutFrame()
    {
        final Splash about_splash = new Splash();
        about_splash.setTitle(Resources.get("DM_ABOUT_TITLE"));
        about_splash.setResizable(false);
        about_splash.setUndecorated(false);

        JPanel panel = new JPanel();
        panel.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();

        panel.setLayout(gridbag);

        JLabel text = new JLabel(Resources.get("DM_ABOUT_HTML", new String[] { Version.getVersion().toString() }));
        text.setForeground(Color.BLACK);
        text.setFont(Kit.PLAIN_FONT_13);
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        gridbag.setConstraints(text, constraints);
        panel.add(text);

        JButton close_button = new JButton(Resources.get("BUTTON_OK"));
        close_button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                about_splash.dispose();
            }
        });

        about_splash.addWindowListener(new WindowListener()
        {
            public void windowActivated(WindowEvent e)
            {
            }

            // Only deactivation does anything, so clicking anywhere outside the splash dismisses
            // it.
            public void windowDeactivated(WindowEvent e)
            {
                about_splash.dispose();
            }

            public void windowClosed(WindowEvent e)
            {
            }

            public void windowClosing(WindowEvent e)
            {
            }

            public void windowDeiconified(WindowEvent e)
            {
            }

            public void windowIconified(WindowEvent e)
            {
            }

            public void windowOpened(WindowEvent e)
            {
            }
        });

        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(close_button, constraints);
        panel.add(close_button);

        // The panel is filled in before validate, so the layout is computed before the splash is
        // centred and shown.
        about_splash.fill(panel);
        about_splash.validate();
        LEKSKit.center(about_splash);
        about_splash.setVisible(true);
    }

    /**
     * Tiles the desktop with a background image. The image comes from the
     * "workbench.dict-mgr-bg-image" config path when that is set and loads, and from the built-in
     * image otherwise.
     */
    protected void setBackgroundImage()
    {
        ImageIcon icon = null;

        try
        {
            String bg_string = (String) Execution.context().config().get(new Key("workbench.dict-mgr-bg-image"));

            if (bg_string != null)
            {
                icon = new ImageIcon(bg_string);
            }
        }
        catch (ConfigException ex)
        {
            Kit.handleProgramException(ex);
        }

        // ImageIcon reports a width or height of -1 when the image could not be loaded, so a bad
        // path also falls back to the built-in image.
        if (icon == null || icon.getIconWidth() == -1 || icon.getIconHeight() == -1)
        {
            icon = GUIKit.image("DICTMGR_BACKGROUND");
        }

        int icon_width = icon.getIconWidth();
        int icon_height = icon.getIconHeight();
        int desktop_width = (int) LEKSKit.SCREEN_SIZE.getWidth();
        int desktop_height = (int) LEKSKit.SCREEN_SIZE.getHeight();
        // One extra column and row beyond the whole-number fit cover the partial tile at the
        // screen edge. For example, a 500x400 image on a 1920x1080 screen gives 1920/500+1 = 4
        // columns and 1080/400+1 = 3 rows, so 12 labels.
        int icons_across = (desktop_width / icon_width) + 1;
        int icons_down = (desktop_height / icon_height) + 1;
        int loc_x = getX();
        int loc_y = getY();

        Integer minValue = new Integer(Integer.MIN_VALUE);

        for (int a = 0; a < icons_across; a++)
        {
            for (int d = 0; d < icons_down; d++)
            {
                JLabel label = new JLabel(icon);
                label.setBounds(0, 0, icon_width, icon_height);
                label.setLocation(new Point(loc_x, loc_y));
                // The labels go on layer Integer.MIN_VALUE, so they stay behind every internal
                // frame on the desktop.
                LEKSKit.DESKTOP.add(label, minValue);
                loc_y += icon_height;
            }

            loc_y = 0;
            loc_x += icon_width;
        }
    }

    /**
     * JToolBar.add(Action) creates a button bound to the action, so its icon, text and enabled
     * state follow the action. The button is made flat and bottom-aligned and is returned so that
     * the caller can keep it, as the constructor does for the conflicts button.
     */
    private JButton addToolBarButton(Action pAction, String pTooltip)
    {
        JButton button = mToolBar.add(pAction);
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setVerticalAlignment(SwingConstants.BOTTOM);
        button.setToolTipText(pTooltip);
        button.setMargin(new Insets(0, 2, 0, 2));

        return button;
    }

    /**
     * Adds the action to the menu, and to the toolbar with the same flat styling only when a
     * tooltip is given. It returns the menu item so the caller can set an accelerator.
     */
    private JMenuItem addAction(JToolBar pToolbar, Action pAction, String pTooltip, JMenu pMenu)
    {
        if (pTooltip != null)
        {
            JButton button = pToolbar.add(pAction);
            button.setOpaque(false);
            button.setBorderPainted(false);
            button.setVerticalAlignment(SwingConstants.BOTTOM);
            button.setToolTipText(pTooltip);
            button.setMargin(new Insets(0, 2, 0, 2));
        }
        return pMenu.add(pAction);
    }

    /**
     * Fetches every object of the type by its type name and treats a null result as an empty list.
     * It then reuses an existing roster when one matches both the window title and the
     * description. The fetch happens before that check, so it runs even when an existing roster is
     * only brought forward.
     */
    public void showAllObjectsOfType(int pType) throws Exception
    {
        List list = DictionaryUtilities.getAllObjectsOfType(DisplayTypes.getTypeName(pType));

        if (list == null)
            list = new ArrayList();

        String windowTitle = "All " + StringKit.plural(DisplayTypes.getTitle(pType));
        String searchDescription = Resources.get("DM_FIND_ALL_TYPE_TITLE", new String[] { StringKit.plural(DisplayTypes.getTitle(pType)) });

        if (RosterFrame.showExisting(windowTitle, searchDescription))
            return;

        // New rosters open at the desktop's top-left corner.
        RosterFrame.createFrame(new Point(0, 0), windowTitle, list, pType, null, searchDescription, null);
    }

    /**
     * Asks the domain data service whether unresolved conflicts exist and warns the user when they
     * do. The import commands call this first and stop on true. If the query throws, the error is
     * reported and the result stays false, so the import goes ahead.
     */
    public boolean conflictsExist()
    {
        LEKSKit.STATUS.set(Resources.get("DM_STATUS_CHECKING_FOR_CONFLICTS"));

        boolean conflictsExist = false;

        try
        {
            conflictsExist = Execution.context().domainDataService().conflictsExist();
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }

        if (conflictsExist)
            JOptionPane.showMessageDialog(this, Resources.get("DM_CONFLICTS__CANT_IMPORT_MSG"), Resources.get("DM_CONFLICTS__CANT_IMPORT_TITLE"),
                JOptionPane.WARNING_MESSAGE);

        // The status message set at the start is cleared on every path before returning.
        LEKSKit.STATUS.clear();

        return conflictsExist;
    }

    /**
     * Saves the window geometry to mPrefs before asking for confirmation, so it is stored even
     * when the user cancels the quit. On confirmation, it disposes the window, reports the app
     * closed to LaunchPanel and lets Launcher exit once no apps remain open.
     */
    private void quitLEKS()
    {
        // save user preferences for program size and location
        mPrefs.putDouble("dictmgr_x_loc", getLocation().getX());
        mPrefs.putDouble("dictmgr_y_loc", getLocation().getY());
        mPrefs.putDouble("dictmgr_x_size", getSize().getWidth());
        mPrefs.putDouble("dictmgr_y_size", getSize().getHeight());

        // ensure the user wants to quit
        boolean close_confirmed = LEKSKit.confirmed(Resources.get("DM_EXIT_MSG"), Resources.get("DM_EXIT_TITLE"));

        if (close_confirmed)
        {
            dispose();
            LaunchPanel.appClosed("DICTIONARY_PERMISSION");
            Launcher.exitIfNoLiveApps();
        }
    }

    /**
     * Brings an existing process wizard editor forward instead of building another one. If none is
     * found, it creates one inside a StatusTask with a wait cursor and a status message.
     */
    public void showProcessWizardEditor()
    {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
            Frame frame = frames[i];
            // Frame.getFrames can also return frames that have already been disposed, so
            // isDisplayable limits reuse to an editor that is still showing.
            if (frame instanceof ProcessWizardEditor && frame.isDisplayable())
            {
                // de-iconify and give focus to the previous frame
                int windowState = frame.getExtendedState();
                // Frame.ICONIFIED is 1 and the two maximized bits are 2 and 4. An editor that is
                // iconified while maximized, state 7, becomes 7 & 6 = 6 and comes back maximized.
                // Plain iconified, state 1, becomes 0, which is normal.
                final int deiconifyMask = Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT;
                windowState &= deiconifyMask; // keep only the maximized bits, clearing the iconified one
                frame.setExtendedState(windowState);

                // no need to recreate the ProcessWizardEditor
                frame.toFront();
                return;
            }
        }

        // create the process wizard editor
        StatusTask task = new StatusTask(LEKSKit.STATUS, false)
        {
            // Because invokeLater only queues the wait cursor and the status message, they may
            // appear after editor creation has begun. After createFrame, the status is cleared and
            // the cursor reset. That final step uses getInstance, so it relies on this window
            // having finished construction.
            public void task() throws Exception
            {
                try
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // turn the cursor into an hour glass
                            Container window = DictionaryManager.getInstance().getContentPane();
                            window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                            // show the loading message in the status panel
                            LEKSKit.STATUS.set(Resources.get("DM_STATUS_LOADING_PROCESS_WIZARDS"));
                        }
                    });
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }

                try
                {
                    ProcessWizardEditor.createFrame();
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }

                LEKSKit.STATUS.clear();

                // reset the cursor to a normal state
                Container window = DictionaryManager.getInstance().getContentPane();
                window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };

        task.go();
    }

    /**
     * Imports dictionary objects from a folder the user picks. It stops first if conflicts exist,
     * and then again unless the folder holds at least one of the thirteen known object-type
     * subdirectories.
     */
    public void importDictionary()
    {
        if (conflictsExist())
            return;

        if (mFileChooser == null)
            mFileChooser = new JFileChooser();

        mFileChooser.setDialogTitle("Import Dictionary Objects");
        // Clears any filter left by an earlier use of the shared chooser. With directory-only
        // mode, the user picks a folder.
        mFileChooser.setFileFilter(null);
        mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // The chooser opens in the last folder that was successfully validated, when one has been
        // saved.
        String importDirPath = sPrefs.get("DM_dictionary_import_dir", null);

        if (importDirPath != null)
        {
            File importDir = new File(importDirPath);
            mFileChooser.setCurrentDirectory(importDir);
        }

        int returnVal = mFileChooser.showDialog(this, Resources.get("DM_IMPORT_LABEL"));

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File importDir = mFileChooser.getSelectedFile();

            // Cancelling, or approving something that is not a directory, ends the method without
            // changes.
            if (importDir != null && importDir.isDirectory())
            {
                importDirPath = importDir.getAbsolutePath();

                File domainDir = new File(importDirPath + File.separatorChar + "DOMAIN");
                File domainListDir = new File(importDirPath + File.separatorChar + "DOMAIN_LIST");
                File subjectMapDir = new File(importDirPath + File.separatorChar + "SUBJECT_MAP");
                File aliasListDir = new File(importDirPath + File.separatorChar + "ALIAS_LIST");
                File answerDir = new File(importDirPath + File.separatorChar + "ANSWER");
                File exceptionListDir = new File(importDirPath + File.separatorChar + "EXCEPTION_LIST");
                File hierarchyDir = new File(importDirPath + File.separatorChar + "HIERARCHY");
                File intentDir = new File(importDirPath + File.separatorChar + "INTENT");
                File profileDir = new File(importDirPath + File.separatorChar + "PROFILE");
                File templateDir = new File(importDirPath + File.separatorChar + "TEMPLATE");
                File ruleDir = new File(importDirPath + File.separatorChar + "RULE");
                File spellCheckListDir = new File(importDirPath + File.separatorChar + "SPELLCHECK_LIST");
                File userDir = new File(importDirPath + File.separatorChar + "USER");

                // The import proceeds if any one of these subdirectories exists. A folder with
                // none of them gets a warning and is not remembered.
                if (!domainDir.isDirectory() && !domainListDir.isDirectory() && !subjectMapDir.isDirectory() && !aliasListDir.isDirectory()
                    && !answerDir.isDirectory() && !exceptionListDir.isDirectory() && !hierarchyDir.isDirectory()
                    && !intentDir.isDirectory() && !profileDir.isDirectory() && !templateDir.isDirectory() && !ruleDir.isDirectory()
                    && !spellCheckListDir.isDirectory() && !userDir.isDirectory())
                {
                    JOptionPane.showMessageDialog(this, Resources.get("DM_BAD_DICTIONARY_IMPORT_DIR_MSG"),
                        Resources.get("DM_BAD_DICTIONARY_IMPORT_DIR_TITLE"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // The folder is remembered only after it has passed the subdirectory check.
                sPrefs.put("DM_dictionary_import_dir", importDirPath);

                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                LEKSKit.STATUS.set("Importing dictionary objects...");
                LEKSKit.STATUS.showProgress(true);

                try
                {
                    ImportDictionaryFrame.createFrame(importDir);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }

                // These resets sit outside the try block, so the cursor and status return to
                // normal even when the import frame throws.
                LEKSKit.STATUS.showProgress(false);
                LEKSKit.STATUS.clear();
                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Imports concepts after the same conflict check. The chosen folder must contain at least one
     * of clusters.csv, concepts.csv or synsets.csv as a regular file. The last valid folder is
     * kept under its own preference key.
     */
    public void importConcepts()
    {
        if (conflictsExist())
            return;

        if (mFileChooser == null)
            mFileChooser = new JFileChooser();

        mFileChooser.setDialogTitle("Import Concept Objects");
        mFileChooser.setFileFilter(null);
        mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        String importDirPath = sPrefs.get("DM_concepts_import_dir", null);

        if (importDirPath != null)
        {
            File importDir = new File(importDirPath);
            mFileChooser.setCurrentDirectory(importDir);
        }

        int returnVal = mFileChooser.showDialog(this, Resources.get("DM_IMPORT_LABEL"));

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File importDir = mFileChooser.getSelectedFile();

            if (importDir != null && importDir.isDirectory())
            {
                importDirPath = importDir.getAbsolutePath();

                File clustersFile = new File(importDirPath + File.separatorChar + "clusters.csv");
                File conceptsFile = new File(importDirPath + File.separatorChar + "concepts.csv");
                File synsetsFile = new File(importDirPath + File.separatorChar + "synsets.csv");

                // Any one of the three CSV files is enough. The import frame receives the whole
                // folder, not the individual files.
                if (!conceptsFile.isFile() && !synsetsFile.isFile() && !clustersFile.isFile())
                {
                    JOptionPane.showMessageDialog(this, Resources.get("DM_BAD_CONCEPT_IMPORT_DIR_MSG"),
                        Resources.get("DM_BAD_CONCEPT_IMPORT_DIR_TITLE"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                sPrefs.put("DM_concepts_import_dir", importDirPath);

                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                LEKSKit.STATUS.set("Importing concept objects...");
                LEKSKit.STATUS.showProgress(true);

                try
                {
                    ImportConceptsFrame.createFrame(importDir);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }

                LEKSKit.STATUS.showProgress(false);
                LEKSKit.STATUS.clear();
                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Imports process wizards from a chosen folder. Unlike the other two imports, it does not
     * check for conflicts first.
     */
    public void importProcessWizards()
    {
        if (mFileChooser == null)
            mFileChooser = new JFileChooser();

        mFileChooser.setDialogTitle("Import Process Wizards");
        mFileChooser.setFileFilter(null);
        mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        String importDirPath = sPrefs.get("DM_wizards_import_dir", null);

        if (importDirPath != null)
        {
            File importDir = new File(importDirPath);
            mFileChooser.setCurrentDirectory(importDir);
        }

        int returnVal = mFileChooser.showDialog(this, Resources.get("DM_IMPORT_LABEL"));

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File importDir = mFileChooser.getSelectedFile();

            if (importDir != null && importDir.isDirectory())
            {
                importDirPath = importDir.getAbsolutePath();

                File sharedFieldsDir = new File(importDirPath + File.separatorChar + "sharedFields");

                // A folder without a "sharedFields" subdirectory ends the import with no message,
                // and that folder is not remembered.
                if (!sharedFieldsDir.isDirectory())
                {
                    return;
                }

                sPrefs.put("DM_wizards_import_dir", importDirPath);

                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                LEKSKit.STATUS.set("Importing Process Wizards...");
                LEKSKit.STATUS.showProgress(true);

                try
                {
                    ImportWizardsFrame.createFrame(importDir);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }

                LEKSKit.STATUS.showProgress(false);
                LEKSKit.STATUS.clear();
                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Appends a child element named pNodeName to pParent. The child has a "type" attribute set to
     * pType and a single text node holding pValue.
     */
    private void addNode(Document pDoc, Element pParent, String pNodeName, String pType, String pValue)
    {
        Element newElement = pDoc.createElement(pNodeName);
        newElement.setAttribute("type", pType);
        newElement.appendChild(pDoc.createTextNode(pValue));
        pParent.appendChild(newElement);
    }

    /**
     * Shows the validation options in an OK/Cancel dialog and opens a validation frame with the
     * chosen options only on OK. Cancelling or closing the dialog returns at once.
     */
    public void validateDictionary()
    {
        ValidationOptionsPanel validationOptions = new ValidationOptionsPanel();
        int returnVal = JOptionPane.showConfirmDialog(this, validationOptions, Resources.get("DM_VALIDATION_SETUP_TITLE"),
            JOptionPane.OK_CANCEL_OPTION);

        if (returnVal == JOptionPane.OK_OPTION)
        {
            try
            {
                ValidationFrame.createFrame(validationOptions);
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }

            getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            LEKSKit.STATUS.set("Validating dictionary...");
            LEKSKit.STATUS.showProgress(true);
            LEKSKit.STATUS.showProgress(false);
            LEKSKit.STATUS.clear();
            getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
	
	/**
	 * Called when another owner replaces this window's clipboard contents. It only prints a line
	 * to standard output.
	 */
	@Override
	public void lostOwnership(Clipboard pClipboard, Transferable pTransferable)
	{
		System.out.println("Lost ownership");
	}

	/**
	 * Entry point for opening the dictionary manager. It registers the new window with LaunchPanel
	 * under the same key quitLEKS later releases, and then shows it. If the constructor throws,
	 * nothing is registered or shown.
	 */
	public static void createFrame() throws Exception
	{
		DictionaryManager frame = new DictionaryManager();
		LaunchPanel.appOpened("DICTIONARY_PERMISSION", frame);
		frame.setVisible(true);
	}
}
