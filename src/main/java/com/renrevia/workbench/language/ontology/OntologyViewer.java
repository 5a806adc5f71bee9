/*
 * Frame that draws a ConceptGraphPanel for one selected concept, with controls for size-to-fit,
 * part or type hierarchy, synonym language and a File menu for printing and closing. A static
 * field holds the open frame: getInstance reuses it or builds one through createFrame, which
 * restores size and position from user preferences and shows it. setSelectedConcept feeds the
 * graph and enables the hierarchy buttons; until it is called, the checkbox, radio buttons and
 * Print do nothing. quit saves the geometry, clears the static field and disposes the frame, so
 * the next getInstance builds a fresh one.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.swingx.PrintUtility;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ColorIcon;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageSelectionPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

public class OntologyViewer extends JFrame
{
    /**
     * Set by the constructor and cleared by quit; getInstance returns it while it is non-null.
     */
    private static OntologyViewer sOntologyViewer = null;

    // Preferences variables
    private static Preferences sPrefs = Preferences.userNodeForPackage(Launcher.class);

    /**
     * Preference keys for the last location and size, stored as doubles under the node for
     * Launcher's package; written only by quit and read only by createFrame.
     */
    private static final String FRAME_LOC_X_PREF = "oe_x_loc";
    private static final String FRAME_LOC_Y_PREF = "oe_y_loc";
    private static final String FRAME_SIZE_X_PREF = "oe_x_size";
    private static final String FRAME_SIZE_Y_PREF = "oe_y_size";

    /**
     * Size used when no size has been saved yet.
     */
    private static final int DEFAULT_WIDTH = 1200;
    private static final int DEFAULT_HEIGHT = 600;

    /**
     * Floor applied both when restoring a saved size and on every resize.
     */
    private static final int MINIMUM_WIDTH = 900;
    private static final int MINIMUM_HEIGHT = 600;
    
    // Main gui declaration

    private JMenuBar mMenuBar;
    private JMenu mFileMenu;
    private JMenu mToolsMenu;

    private JMenuItem mPrintItem;
    private JMenuItem mCloseItem;
    
    /**
     * Concept currently shown; null until setSelectedConcept, and every control listener that
     * checks it is a no-op while it is null.
     */
    private ConceptData mConcept;
    private ConceptGraphPanel mConceptGraphPanel;
    private JCheckBox mSizeToFitCheckBox;
    private JRadioButton mTypeButton;
    private JRadioButton mPartButton;
    private LanguageSelectionPanel mLanguageSelectionPanel;
    
    /**
     * Public constructor
     */
    public OntologyViewer( )
    {
        setTitle("Ontology Viewer");

        Image image = GUIKit.icon("CONCEPT_TREE_SMALL").getImage();
        setIconImage(image);

        // Closing is routed through quit so the geometry is saved and the static instance cleared,
        // instead of Swing closing the frame directly.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent pEvent)
            {
                quit();
            }
        });

        // create the graph panel
        mConceptGraphPanel = new ConceptGraphPanel();
        JScrollPane graphScrollPane = new JScrollPane(mConceptGraphPanel);
        
        mSizeToFitCheckBox = new JCheckBox(Resources.get("SIZE_TO_FIT_CHECKBOX_NAME"));
        // The listener below pushes the checkbox state to the panel only on a click and only once
        // a concept is shown; construction itself does not call setSizeToFit.
        mSizeToFitCheckBox.setSelected(true);
        String tipText = getToolTip(Resources.get("SIZE_TO_FIT_CHECKBOX_TOOLTIP"));
        mSizeToFitCheckBox.setToolTipText(tipText);
        mSizeToFitCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(mConcept != null && mConceptGraphPanel != null)
                {
                    mConceptGraphPanel.setSizeToFit(mSizeToFitCheckBox.isSelected());
                }
            }
        });
        
        mLanguageSelectionPanel = new LanguageSelectionPanel(null);
        mLanguageSelectionPanel.setToolTipText("Select display language for synonyms");
        mLanguageSelectionPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(mConceptGraphPanel != null)
                    mConceptGraphPanel.setSynonymLanguage(mLanguageSelectionPanel.getSelectedLanguage().getLabel());
            }
        });
        
        // Applies the initial language selection once, so the panel matches the selector before
        // any change event fires.
        mConceptGraphPanel.setSynonymLanguage(mLanguageSelectionPanel.getSelectedLanguage().getLabel());
        
        mPartButton = new JRadioButton("Part Hierarchy");
        mTypeButton = new JRadioButton("Type Hierarchy");
        
        // The group keeps at most one of the two buttons selected; Type Hierarchy starts selected.
        ButtonGroup viewButtonGroup = new ButtonGroup();
        viewButtonGroup.add(mPartButton);
        viewButtonGroup.add(mTypeButton);
        
        mTypeButton.setSelected(true);
        
        mPartButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(mConcept != null && mConceptGraphPanel != null)
                {
                    // 1 is the part hierarchy view mode
                    mConceptGraphPanel.setViewMode(ConceptGraphPanel.PART_VIEW);
                }
            }
        });

        mTypeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(mConcept != null && mConceptGraphPanel != null)
                {
                    // 0 is the type hierarchy view mode
                    mConceptGraphPanel.setViewMode(ConceptGraphPanel.TYPE_VIEW);
                }
            }
        });
        
        JPanel checkboxPanel = new JPanel();
        checkboxPanel.add(mSizeToFitCheckBox);
        
        JPanel viewPanel = new JPanel();
        viewPanel.add(new JLabel("  View Mode:"));
        viewPanel.add(mPartButton);
        viewPanel.add(mTypeButton);
        viewPanel.add(mLanguageSelectionPanel);
        
        JPanel posPanel = new JPanel();
        posPanel.add(new JLabel("  Part of Speech: "));
        posPanel.add(new JLabel("Any", new ColorIcon(Color.green), SwingConstants.RIGHT));
        posPanel.add(new JLabel("Noun", new ColorIcon(Color.cyan), SwingConstants.RIGHT));
        posPanel.add(new JLabel("Adjective", new ColorIcon(Color.magenta), SwingConstants.RIGHT));
        posPanel.add(new JLabel("Verb", new ColorIcon(Color.yellow), SwingConstants.RIGHT));
        posPanel.add(new JLabel("Adverb", new ColorIcon(Color.pink), SwingConstants.RIGHT));
        
        // Colour legend on the left, view controls in the centre, size-to-fit checkbox on the
        // right.
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        southPanel.add(posPanel, BorderLayout.WEST);
        southPanel.add(viewPanel, BorderLayout.CENTER);
        southPanel.add(checkboxPanel, BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(graphScrollPane, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        
        createMenus();

        // record own reference for later use
        sOntologyViewer = this;

        // Only asks the graph panel for its concept and discards the result.
        validateActions();

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event)
            {
                // Snaps the frame back up to the minimum after a resize, for example a drag to
                // 700x500 becomes 900x600.
                setSize(Math.max(MINIMUM_WIDTH, getWidth()), Math.max(MINIMUM_HEIGHT, getHeight()));
            }
        });
        
        // set the initial delay time of showing a tooltip
        ToolTipManager toolTipMgr = ToolTipManager.sharedInstance();
        // The ToolTipManager is shared, so this one-second delay applies to every tooltip in the
        // application, not only this frame's.
        toolTipMgr.setInitialDelay(1000);
   }
    
    /**
     * Helper class holding the view mode and name
     */
    public class ViewModeItem
    {
        /**
         * Pairs a view-mode number with a display name; getName and toString both return that
         * name.
         */
        private int mViewMode;
        private String mModeName;
        
        /**
         * Constructor
         * 
         * @param pViewMode
         * @param pModeName
         */
        public ViewModeItem(int pViewMode, String pModeName)
        {
            mViewMode = pViewMode;
            mModeName = pModeName;
        }
        
        /**
         * Obtains view mode
         * 
         * @return
         */
        public int getMode()
        {
            return mViewMode;
        }
        
        /**
         * obtains view mode name
         * 
         * @return
         */
        public String getName()
        {
            return mModeName;
        }

        /**
         * Obtains item name
         */
        public String toString( )
        {
            return mModeName;
        }
    }

    /**
     * Builds the single File menu; Print is a no-op until a concept is set, and Close takes the
     * same quit path as the window's close button.
     */
    private void createMenus()
    {
        /*
        	File menu
        	|---- Print 
        	|---- Close
        */

        mMenuBar = new JMenuBar();

        mFileMenu = new JMenu(Resources.get("MENU_FILE"));
        mFileMenu.setMnemonic('F');

        mPrintItem = new JMenuItem(Resources.get("MENU_PRINT"));
        mPrintItem.setMnemonic('P');
        mPrintItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(mConcept != null)
                {
                    PrintUtility.printComponent(mConceptGraphPanel);
                }
            }
        });

        mCloseItem = new JMenuItem(Resources.get("MENU_CLOSE"));
        mCloseItem.setMnemonic('C');
        mCloseItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                quit();
            }
        });

        mFileMenu.add(mPrintItem);
        mFileMenu.add(mCloseItem);

        mMenuBar.add(mFileMenu);

        setJMenuBar(mMenuBar);
    }
    
    private String getToolTip(String pText)
    {
        // Turns the resource text into an HTML tooltip through GUIKit before it is set on the
        // checkbox.
        return GUIKit.getHtmlToolTip(pText);
    }
    
    public void validateActions( )
    {
        if (mConceptGraphPanel != null)
        {
            mConceptGraphPanel.getConcept();
        }
    }
    
    public void setSelectedConcept(ConceptData pConcept)
    {
        // The concept is stored even when the panel is null, so getSelectedConcept reflects it
        // either way.
        mConcept = pConcept;
        if(mConceptGraphPanel != null)
        {
            mConceptGraphPanel.setConcept(pConcept);
            
            // view mode 1 is the part hierarchy, 0 the type hierarchy
            Collection partParents = mConceptGraphPanel.getParentsForConcept(pConcept, 1);
            Collection partChildren = mConceptGraphPanel.getChildrenForConcept(pConcept, 1);
            Collection typeParents = mConceptGraphPanel.getParentsForConcept(pConcept, 0);
            Collection typeChildren = mConceptGraphPanel.getChildrenForConcept(pConcept, 0);
            
            // Each hierarchy button is enabled only when the concept has at least one parent or
            // child in that hierarchy; a concept with no part relations leaves Part Hierarchy
            // disabled.
            mPartButton.setEnabled((partParents.size() > 0) || (partChildren.size() > 0));
            mTypeButton.setEnabled((typeParents.size() > 0) || (typeChildren.size() > 0));           
            
            // Brings the reused frame forward whenever a new concept is chosen.
            toFront();
        }
    }
    
    public ConceptData getSelectedConcept()
    {
        return mConcept;
    }
    
    private void quit()
    {
        // Geometry is saved only when the frame is wider than 400, so a width of 350 leaves the
        // earlier saved values in place.
        if (getSize().getWidth() > 400)
        {
            // save size immediately
            sPrefs.putDouble(FRAME_LOC_X_PREF, getLocation().getX());
            sPrefs.putDouble(FRAME_LOC_Y_PREF, getLocation().getY());
            sPrefs.putDouble(FRAME_SIZE_X_PREF, getSize().getWidth());
            sPrefs.putDouble(FRAME_SIZE_Y_PREF, getSize().getHeight());
        }
    
        // Clearing the static field before dispose makes the next getInstance create a new frame
        // rather than return this disposed one.
        sOntologyViewer = null;
        dispose();
    }
    
    public static OntologyViewer getInstance()
    {
        if (sOntologyViewer == null)
        {
            try
            {
                // If creation throws, the exception goes to Kit.handleProgramException and the
                // method returns whatever the static field holds at that point.
                sOntologyViewer = createFrame();
            }
            catch(Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        return sOntologyViewer;
    }

    public static OntologyViewer createFrame() throws Exception
    {
        // The constructor already registers itself in the static field, so a direct call to
        // createFrame also becomes the instance getInstance returns.
        OntologyViewer ontologyFrame = new OntologyViewer();

        int x_loc = (int) sPrefs.getDouble(FRAME_LOC_X_PREF, 0);
        int y_loc = (int) sPrefs.getDouble(FRAME_LOC_Y_PREF, 0);
        // Stored doubles are cast to int, truncating any fraction.
        int x_size = (int) sPrefs.getDouble(FRAME_SIZE_X_PREF, DEFAULT_WIDTH);
        int y_size = (int) sPrefs.getDouble(FRAME_SIZE_Y_PREF, DEFAULT_HEIGHT);

        // A saved width of 800 is raised to 900 here, and a saved height below 600 is raised to
        // 600.
        if (x_size < MINIMUM_WIDTH)
        {
            x_size = MINIMUM_WIDTH;
        }

        if (y_size < MINIMUM_HEIGHT)
        {
            y_size = MINIMUM_HEIGHT;
        }

        ontologyFrame.setSize(x_size, y_size);

        // set the position and size of the frame
        if (x_loc == 0 && y_loc == 0)
        {
            // Both coordinates being 0 is also the default when nothing was saved, so a first
            // launch centres the frame.
            Kit.center(ontologyFrame);
        }
        else
        {
            ontologyFrame.setLocation(x_loc, y_loc);
        }
        
        // The frame is shown here, before it is returned to the caller.
        ontologyFrame.setVisible(true);
        
        return ontologyFrame;
    }

    public static void main(String[] pArgs)
    {
        // The event thread inherits no context and ends when idle without a window: it takes the
        // boot context and builds the frame in one runnable.
        final com.renrevia.infra.ArchExecution bootContext = com.renrevia.infra.ArchExecution.context();
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { com.renrevia.infra.ArchExecution.setContext(bootContext);
        try
        {
            OntologyViewer ontologyViewer = OntologyViewer.createFrame();
            ontologyViewer.show();
        }
        catch(Exception ex)
        {
        	// In this standalone entry point failures are only printed to standard error, not
        	// passed to Kit.handleProgramException.
        	ex.printStackTrace();
        }
        } });
    }
}
