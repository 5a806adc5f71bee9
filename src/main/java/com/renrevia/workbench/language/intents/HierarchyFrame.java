/*
 * Desktop frame for editing an intent hierarchy: a name panel sits above a vertical split pane
 * that holds a tree table of the hierarchy and a table labelled unused intents, followed by a red
 * legend label. The frame works on a copy of any hierarchy passed to it. When none is given it
 * creates a new hierarchy whose root is either a copy of an existing intent named ROOT_INTENT_NAME
 * or a newly created and saved one. Both tables share mHierarchy and are reset together whenever
 * it is replaced. getDomainDataObject writes the name panel values back into that object, and
 * createFrame either reuses the open frame for the same UUID or builds and shows a new one.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.util.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Sets the frame for viewing/coding Intent Hierarchies
 */
public class HierarchyFrame extends DomainDataObjectFrame
/*-----------------------------------------------------*/
{
    /**
     * Used by the constructor and by createFrame; pack, queued through repack, can later change
     * the size.
     */
    static final int DEFAULT_FRAME_WIDTH = 680;
    static final int DEFAULT_FRAME_HEIGHT = 600;
    
    /**
     * Used both to look up an existing root intent and as the name and default-language display
     * name of one created here.
     */
    static final String ROOT_INTENT_NAME = "All Intents";
    /**
     * Language condition set only on a root intent created here; a root intent found by name keeps
     * its own condition.
     */
    static final String ALL_INTENTS_IML =
        "BEGIN test match all intent END\n" +
        "OR (<noun.telecom.product>\n" +
        "OR ALLCHILDREN(<noun.telecom.product>) )=#Parameter_Product";

    private static final Language sDefaultLanguage = Kit.DEFAULT_LANG;

    
    /**
     * Every assignment here sets mHierarchy and mDataObject to the same object, so the two fields
     * always refer to one hierarchy.
     */
    private Hierarchy mHierarchy;
    private HierarchyNamePanel mHierarchyNamePanel;
    private HierarchyTreeTable mHierarchyTreeTable;
    private HierarchyIntentsTable mHierarchyIntentsTable;
    private JSplitPane mSplitPane;
    
    
    public HierarchyFrame() throws Exception
    /*-----------------------------------*/
    {
        // Passing null makes the frame create a new hierarchy instead of copying one.
        this(null);
    }
    
    public HierarchyFrame(Hierarchy pHierarchy) throws Exception
    /*---------------------------------------------------------*/
    {
        super(Resources.get("NEW_HIERARCHY"), true, true, true, true);
        
        // Replace default name panel with Hierarchy one.
        mNamePanel = mHierarchyNamePanel = new HierarchyNamePanel(this);
        
        if (pHierarchy == null)
        {
            // Create a new Hierarchy object.
            try
            {
                // This path creates a fresh HIERARCHY object named "<New Intent Hierarchy>" in the
                // frame's domain.
                DomainDataService dds = Execution.context().domainDataService();
                mDataObject = mHierarchy =
                    (Hierarchy) dds.create("HIERARCHY",
                                           getDomain(),
                                           "<New Intent Hierarchy>");
                
                // Find or add the root Intent.
                Intent rootIntent = null;
                
                // A null iterator and an empty one are treated alike: the root intent is created
                // and saved, so later new hierarchies find it by name. Otherwise only the first
                // match is used, and a copy of it becomes the root.
                Iterator ii = dds.getAll("RULE/INTENT", ROOT_INTENT_NAME);
                if (ii == null || !ii.hasNext())
                {
                    rootIntent =
                        (Intent) dds.create("RULE/INTENT",
                                            getDomain(),
                                            ROOT_INTENT_NAME);

                    rootIntent.setDisplayName(ROOT_INTENT_NAME, sDefaultLanguage);

                    rootIntent.setLanguageCondition(ALL_INTENTS_IML);

                    rootIntent.save();
                }
                else
                {
                    // Make a copy of the current standard root intent.
                    rootIntent = (Intent) ((Intent) ii.next()).copy();   
                }
                
                // Set the root of the new hierarchy.
                mHierarchy.getRoot().setIntent(rootIntent);
            }
            catch (Exception ex)
            {
                // Construction continues after a failure, so the tables below may receive a null
                // hierarchy or one without a root intent.
                Kit.handleProgramException(ex);
            }
            
            // Disable Delete Menu Item.
            mDeleteMenuItem.setEnabled(false);
        }
        else
        {
            // Get a copy of the referenced hierarchy.
            mDataObject = mHierarchy = (Hierarchy) pHierarchy.copy();
            // The frame edits the object returned by copy(), not pHierarchy itself.
            populateGeneralValues(mDataObject);
        }

        // Both tables are built on the same mHierarchy.
        mHierarchyTreeTable = new HierarchyTreeTable(this, mHierarchy);
        mHierarchyIntentsTable = new HierarchyIntentsTable(this, mHierarchy);
        JScrollPane hierarchyScrollPane = new JScrollPane(mHierarchyTreeTable);
        JScrollPane intentsScrollPane  = new JScrollPane(mHierarchyIntentsTable);

        // Set up labels for the tree table.
        JLabel hierarchyLabel = new WLabel("Intent Hierarchy:");
        JLabel intentsLabel = new WLabel("Unused Intents:");
        // Shown in red beneath the split pane.
        JLabel undefinedLegend = new WLabel(Resources.get("NO_VALUE_FOR_SELECTED_LANGUAGE"));
        undefinedLegend.setForeground(Color.red);
        
        // Set up containing panels for the tables.
        JPanel treeTablePanel = new JPanel();
        JPanel intentsTablePanel = new JPanel();

        // Put the tree table and scroll pane together
        // into a specialized panel.

        treeTablePanel.setLayout(new BorderLayout());
        treeTablePanel.add(hierarchyLabel, BorderLayout.NORTH);
        treeTablePanel.add(hierarchyScrollPane, BorderLayout.CENTER);
        // The preferred width matches DEFAULT_FRAME_WIDTH.
        treeTablePanel.setPreferredSize(new Dimension(680, 300));
        
        // Do the same for the intents table.
        intentsTablePanel.setLayout(new BorderLayout());
        intentsTablePanel.add(intentsLabel, BorderLayout.NORTH);
        intentsTablePanel.add(intentsScrollPane, BorderLayout.CENTER);

        
        // Put the panels into the split pane component.
        mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                    treeTablePanel, intentsTablePanel);
        mSplitPane.setPreferredSize(new Dimension(680, 500));
        // This proportional setting is replaced by 0.7 each time repack runs its queued pack.
        mSplitPane.setDividerLocation(0.5);
        mSplitPane.setOneTouchExpandable(true);
                
        // Hide the menus not used here.
        mEditMenu.setVisible(false);
        mToolsMenu.setVisible(false);
        mAdvancedMenu.setVisible(false);

        //
        // Set up the body panel inside a scroll pane.
        //
        
        JPanel bodyPanel = new JPanel();
        GridBagConstraints bpConstraints = new GridBagConstraints();
        GridBagLayout bpGridBag = new GridBagLayout();
        
        // The body has three rows: the name panel stretched horizontally with no vertical weight,
        // the split pane taking all extra height, and the legend at its natural size.
        bodyPanel.setLayout(bpGridBag);
        bpConstraints.gridx = 0;
        bpConstraints.gridy = 0;
        bpConstraints.weightx = 1.0;
        bpConstraints.weighty = 0.0;
        bpConstraints.anchor = GridBagConstraints.NORTHWEST;
        bpConstraints.fill = GridBagConstraints.HORIZONTAL;
        bpConstraints.insets = new Insets(0, 5, 0, 5);
        
        bpGridBag.setConstraints(mHierarchyNamePanel, bpConstraints);
        bodyPanel.add(mHierarchyNamePanel);

        // Second row: the split pane fills both directions and is the only row with vertical
        // weight.
        bpConstraints.gridy += 1;
        bpConstraints.weighty = 1.0;
        bpConstraints.insets = new Insets(5, 10, 3, 10);
        bpConstraints.fill = GridBagConstraints.BOTH;

        bpGridBag.setConstraints(mSplitPane, bpConstraints);
        bodyPanel.add(mSplitPane);

        // Third row: the legend keeps its natural size.
        bpConstraints.gridy += 1;
        bpConstraints.weighty = 0.0;
        bpConstraints.insets = new Insets(0, 10, 0, 10);
        bpConstraints.fill = GridBagConstraints.NONE;

        bpGridBag.setConstraints(undefinedLegend, bpConstraints);
        bodyPanel.add(undefinedLegend);
        
        //
        // Arrange the frame components.
        //
        
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridBag = new GridBagLayout();
        
        // The content pane has two rows: mTopPanel, then a scroll pane that wraps the body.
        Container contentPane = getContentPane();
        contentPane.setLayout(gridBag);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 5, 0);
        
        gridBag.setConstraints(mTopPanel, constraints);
        contentPane.add(mTopPanel);

        JScrollPane bodyScrollpane = new JScrollPane(bodyPanel);
        constraints.gridy += 1;
        constraints.weightx = 1.0;
        // This is the only row with vertical weight, so it receives all extra height; the value
        // 2.0 acts the same as 1.0 here.
        constraints.weighty = 2.0;
        constraints.insets = new Insets(0, 0, 5, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        
        gridBag.setConstraints(bodyScrollpane, constraints);
        contentPane.add(bodyScrollpane);
        
        // Default size is currently fixed.
        setSize(new Dimension(DEFAULT_FRAME_WIDTH, DEFAULT_FRAME_HEIGHT));

        // Size correctly for all elements.
        repack();
    }
    
    
    /**
     * Packing is queued on the event queue so it runs after pending changes. The divider is set
     * again afterwards because pack resizes the split pane. Each call queues one more pack.
     */
    protected void repack()
    /*--------------------*/
    {
        // Perform the packing later on the event queue.
        Runnable doPack = new Runnable()
        {
            public void run()
            {
                pack();
                // Reset split pane.
                mSplitPane.setDividerLocation(0.7);
            }
        };
        SwingUtilities.invokeLater(doPack);
    }
    
    /**
     * Points both tables at the current mHierarchy again.
     */
    public void refresh()
    /*-----------------*/
    {
        mHierarchyTreeTable.setHierarchy(mHierarchy);
        mHierarchyIntentsTable.setHierarchy(mHierarchy);
    }
    
    /**
     * Resets only the unused-intents table, leaving the tree as it is.
     */
    public void refreshIntentsTable()
    /*-----------------------------*/
    {
        mHierarchyIntentsTable.setHierarchy(mHierarchy);
    }
    
    /**
     * Does nothing while no hierarchy exists.
     */
    public void renameIntent(String pOldName, String pNewName)
    /*-------------------------------------------------------*/
    {
        if (mHierarchy != null)
        {
            mHierarchy.renameIntent(pOldName, pNewName);
        }
    }

    public int getType()
    /*-----------------*/
    {
        return DisplayTypes.HIERARCHY;
    }
    
    protected Hierarchy getHierarchy()
    /*------------------------------*/
    {
        return mHierarchy;
    }
    
    protected HierarchyTreeTable getHierarchyTreeTable()
    /*------------------------------------------------*/
    {
        return mHierarchyTreeTable;
    }
    
    protected HierarchyIntentsTable getHierarchyIntentsTable()
    /*------------------------------------------------------*/
    {
        return mHierarchyIntentsTable;
    }
    
    
    /**
     * Creates a new HIERARCHY object when no hierarchy exists or pCreateNewID is true; otherwise
     * it updates the domain and name of the current one. In both cases the description, notes and
     * enabled flag are then copied from the name panel, and the same object is returned.
     */
    public DomainDataObject getDomainDataObject(boolean pCreateNewID) throws Exception
    /*------------------------------------------------------------------------------*/
    {
        if ((mHierarchy == null) || (pCreateNewID))
        {
            mDataObject = mHierarchy =
                    (Hierarchy) Execution.context().domainDataService().create(
                            "HIERARCHY",
                            getDomain(), getName());

            // The root is copied from the tree table's hierarchy, so the tree's contents carry
            // over into the new object before both tables switch to it.
            mHierarchy.setRoot(mHierarchyTreeTable.getHierarchy().getRoot().copy());
            
            // Reset tables to new Hierarchy object.
            mHierarchyTreeTable.setHierarchy(mHierarchy);
            mHierarchyIntentsTable.setHierarchy(mHierarchy);
        }
        else
        {
            // Keeps the existing object, and so its identity, and only refreshes its domain and
            // name.
            if (mHierarchy != null)
            {
                mHierarchy.setDomain(getDomain());
                mHierarchy.setName(getName());
            }
        }

        if ((mHierarchy != null) && (mHierarchy instanceof DomainDataObject))
        {
            mHierarchy.setDescription(getDescription());
            mHierarchy.setNotes(getNotes());
            mHierarchy.setEnabled(mNamePanel.isEnabled());
        }
        
        return mHierarchy;
    }
    
    /**
     * A null object is ignored. Otherwise the frame switches to a copy of the object, and the cast
     * throws if the object is not a Hierarchy.
     */
    public void populateFromObject(DomainDataObject pObject) throws Exception
    /*--------------------------------------------------------------------*/
    {
        if (pObject != null)
        {
            // Take a copy of the hierarchy.
            mDataObject = mHierarchy = (Hierarchy) pObject.copy();

            populateGeneralValues(mDataObject);
            
            mHierarchyTreeTable.setHierarchy(mHierarchy);
            mHierarchyIntentsTable.setHierarchy(mHierarchy);
            
            repack();
        }        
    }    
    
    /**
     * Only the general fields are considered, so a hierarchy tree with content still counts as
     * empty when those fields are empty.
     */
    public boolean isEmpty()
    /*--------------------*/
    {
        if (!isGeneralEmpty())
        {
            return false;
        }

        return true;
    }

   
    /**
     * Only the name is checked; the hierarchy's contents are not validated.
     */
    public boolean isHealthy(StringBuffer pMsgBuffer, String pType)
    /*---------------------------------------------*/
    {
        boolean healthy = true;
        
        // Check name.
        if (!isNameHealthy(pMsgBuffer))
        {
            healthy = false;
        }

        return healthy;
    }

    
    /**
     * An already open frame for the same UUID is brought to the front instead of being duplicated.
     * A null object or one that is not a Hierarchy opens a blank new hierarchy. A
     * MissingDataException while creating that blank frame is logged and no frame is shown; other
     * exceptions propagate.
     */
    public static void createFrame(DomainDataObject pObject) throws Exception
    /*---------------------------------------------------------------------*/
    {
        HierarchyFrame frame = null;
        
        if (pObject != null && pObject instanceof Hierarchy)
        {
            DomainDataObjectFrame ddoFrame = findObjectFrame(pObject.getUuid());

            if (ddoFrame != null)
            {
                // Entity frame already exists.
                frontAndCenterFrame(ddoFrame);
                return;
            }

            frame = new HierarchyFrame((Hierarchy) pObject);
        }
        else
        {
            try
            {
                frame = new HierarchyFrame();
            }
            catch (MissingDataException ex)
            {
                Debug.pl("Error creating Intent Hierarchy frame: " + ex.getMessage());
            }
        }
        
        if (frame != null)
        {
            // Default size is currently fixed.
            frame.setSize(new Dimension(DEFAULT_FRAME_WIDTH, DEFAULT_FRAME_HEIGHT));
            // The frame is centered before it is added to the desktop and shown.
            LEKSKit.center(frame);
            LEKSKit.DESKTOP.add(frame);
            frame.setVisible(true);
            
            try
            {
                // If selection is vetoed, the frame stays visible but unselected.
                frame.setSelected(true);
            }
            catch (PropertyVetoException ex) {}
        }
    }

} // HierarchyFrame()
/*--------------------------------------*/
