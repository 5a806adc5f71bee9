/*
 * An internal editor window for one cluster: a top panel, a name panel and a scrolling relations
 * panel whose single ClusterEditor holds the cluster's concepts. populateFromObject copies the
 * given cluster, records its concept set as a baseline and fills the editor. getDomainDataObject
 * writes the form fields and the editor's concepts back into that copy. After a successful save,
 * update or delete, updateConcepts compares the baseline with the current concepts, then saves the
 * cluster link into each added or removed concept and updates any open ConceptFrame. createFrame
 * opens a new frame, or brings forward an existing one, from a status task and shows it on the
 * event queue.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.ScrollablePanel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.NamePanel;
import com.renrevia.workbench.language.search.Roster;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.text.JTextComponent;

public class ClusterFrame
        extends DomainDataObjectFrame
{
     /**
      * Working copy of the cluster being edited, also stored in mDataObject so the base class
      * works on the same object; null until populateFromObject or getDomainDataObject assigns it.
      */
     private ClusterData mCluster;
     private NamePanel mClusterNamePanel;
     /**
      * Holds relation boxes in one grid column; getDomainDataObject and addConcept expect the
      * ClusterEditor at component index 0.
      */
     private ScrollablePanel mRelationsPanel = new ScrollablePanel();
     /**
      * Shared by every addRelationBox call, which advances gridy so each box takes the next row;
      * populateFromObject resets gridy to 0 before adding its editor.
      */
     private GridBagConstraints mRelationsConstraints = new GridBagConstraints ();
     private GridBagLayout mRelationsGridBag = new GridBagLayout ();
     private Map mClusterMap;
     /**
      * Concept names linked to the cluster as last loaded or saved; isChanged and updateConcepts
      * compare it with the current set, and updateConcepts then replaces it.
      */
     private Set mOldConceptSet;

    /**
     * Builds the layout with the edit, tools and advanced menus removed, and starts with an empty
     * ClusterEditor so a blank frame can be filled in for a new cluster.
     */
    public ClusterFrame () throws Exception {
        super (Resources.get ("NEW_CLUSTER"), true, true, true, true);
        setFrameIcon (GUIKit.icon ("CLUSTER_SMALL"));
        mClusterNamePanel = new ClusterNamePanel (this);
        // The base class field now refers to this panel; getDomainDataObject reads the enabled
        // flag through it.
        mNamePanel = mClusterNamePanel;
        mMenuBar.remove (mEditMenu);
        mMenuBar.remove (mToolsMenu);
        mMenuBar.remove (mAdvancedMenu);
        mRelationsPanel.setLayout (mRelationsGridBag);
        mRelationsConstraints.anchor = GridBagConstraints.NORTHWEST;
        mRelationsConstraints.fill = GridBagConstraints.HORIZONTAL;
        mRelationsConstraints.insets = new Insets (0, 5, 0, 5);
        mRelationsConstraints.gridx = 0;
        mRelationsConstraints.gridy = 0;
        mRelationsConstraints.weightx = 1.0;
        mRelationsConstraints.weighty = 0.0;
        JScrollPane relations_scrollpane = new JScrollPane (mRelationsPanel);
        // Boxes added to the relations panel get this 5-pixel top gap; populateFromObject sets the
        // same value again after clearing the panel.
        mRelationsConstraints.insets = new Insets (5, 5, 0, 5);
        // This empty editor is removed and replaced by a populated one when populateFromObject
        // runs.
        addRelationBox (new ClusterEditor (this));
        relations_scrollpane.setBorder (null);
        GridBagConstraints constraints = new GridBagConstraints ();
        GridBagLayout gridbag = new GridBagLayout ();
        getContentPane ().setLayout (gridbag);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets (0, 0, 5, 0);
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        gridbag.setConstraints (mTopPanel, constraints);
        getContentPane ().add (mTopPanel);
        constraints.insets = new Insets (0, 5, 0, 5);
        constraints.weighty = 0.0;
        constraints.gridy++;
        gridbag.setConstraints (mClusterNamePanel, constraints);
        getContentPane ().add (mClusterNamePanel);
        constraints.insets = new Insets (0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1.0;
        // Rows are top panel (0), name panel (1) and relations scroll pane (2); only the scroll
        // pane has vertical weight, so it takes all extra height when the frame is resized.
        constraints.weighty = 1.0;
        gridbag.setConstraints (relations_scrollpane, constraints);
        getContentPane ().add (relations_scrollpane);
        // Starting size only; later calls to pack, in addRelationBox and in createFrame, recompute
        // the size from the preferred sizes.
        setSize (new Dimension (600, 450));
    }


    public ClusterData getCluster ()
    {
        return mCluster;
    }


    @Override
    public int getType ()
    {
        return 13;
    }


    /**
     * Puts pBox in the current row at full width with no vertical weight, advances the row, then
     * packs so the frame grows to fit the new box.
     */
    public void addRelationBox (JComponent pBox)
    {
        mRelationsConstraints.fill = GridBagConstraints.HORIZONTAL;
        mRelationsConstraints.weighty = 0.0;
        mRelationsGridBag.setConstraints (pBox, mRelationsConstraints);
        mRelationsPanel.add (pBox);
        mRelationsConstraints.gridy++;
        pack ();
        revalidate ();
    }


    @Override
    public void populateFromObject (DomainDataObject pCluster) throws Exception
    {
        // Edits go to a copy; the passed object is only read afterwards, by populateGeneralValues.
        mDataObject = mCluster = (ClusterData)pCluster.copy ();
        // Baseline that isChanged and updateConcepts compare against.
        mOldConceptSet = mCluster.getConcepts ();
        populateGeneralValues (pCluster);
        // The panel is cleared and the row counter reset so the new editor lands at index 0, where
        // getDomainDataObject and addConcept look for it.
        mRelationsPanel.removeAll ();
        mRelationsConstraints.gridy = 0;
        mRelationsConstraints.insets = new Insets (5, 5, 0, 5);
        setTitle (mCluster.getName ());
        ClusterEditor box = new ClusterEditor (this);
        box.populate (mCluster);
        addRelationBox (box);
        revalidate ();
        LEKSKit.STATUS.clear ();
    }


    /**
     * Creates a fresh cluster through the ontology data service when pCreateNewID is true or
     * nothing has been loaded; otherwise it only updates domain and name on the current copy. Both
     * paths then copy author, date, description, notes, enabled flag and the editor's concept
     * names into mCluster, which is also the value returned.
     */
    @Override
    public DomainDataObject getDomainDataObject (boolean pCreateNewID) throws Exception
    {
        DomainDataService dds = Execution.context ().ontologyDomainDataService ();
        if (pCreateNewID || mCluster == null)
        {
            mDataObject = mCluster = (ClusterData) dds.create("CLUSTER", getDomain (), getName ());
        }    
        else if (mCluster != null)
        {
            mCluster.setDomain (getDomain ());
            mCluster.setName (getName ());
        }
        mCluster.setAuthor (getAuthor ());
        mCluster.setDate (getDate ());
        mCluster.setDescription (getDescription ());
        mCluster.setNotes (getNotes ());
        mCluster.setEnabled (mNamePanel.isEnabled ());
        mClusterMap = new HashMap ();
        // Index 0 always holds a box, because both the constructor and populateFromObject add one;
        // a component that is not a ClusterEditor leaves the concept set untouched.
        JComponent box = (JComponent)mRelationsPanel.getComponent (0);
        if (box instanceof ClusterEditor )
        {
            ClusterEditor clusterBox = (ClusterEditor)box;
            ClusterData cluster = clusterBox.getCluster ();
            mCluster.setConcepts (cluster.getConcepts ());
        }
        return mCluster;
    }


    /**
     * Each failed rule appends its own message and clears healthy, so the caller can show every
     * problem at once; for example a blank name plus a single concept yields two messages.
     */
    @Override
    public boolean isHealthy (StringBuffer pMsgBuffer, String pAction)
    {
        boolean healthy = true;
        if (getName ().equals ("") || getDomain ().equals (""))
        {
            pMsgBuffer.append (Resources.get ("CONCEPT_NAME_HAS_BLANK_PARTS_MSG"));
            healthy = false;
        }
        // The duplicate-name lookup runs only while mCluster is null, that is, before this frame
        // has loaded or created a cluster.
        if (mCluster == null)
        {
            try
            {
                String clusterName = getName ();
                ClusterData foundCluster = OntologyKit.getClusterByName (clusterName);
                if (foundCluster != null)   //looks like we have a name conflict
                {
                    pMsgBuffer.append (Resources.get ("DUPLICATE_NAME_ERROR", new String [] {Resources.get ("CLUSTER"), clusterName}));
                    healthy = false;
                }
            }
            catch (Exception ex)
            {
                // A failed lookup is reported and counts as unhealthy.
                Kit.handleProgramException (ex);
                healthy = false;
            }
        }
        // Concepts are read from mCluster, so they reflect the editor as of the last
        // getDomainDataObject call.
        Set conceptSet = mCluster.getConcepts ();
        // A cluster needs at least two concepts: zero (or a null set) and exactly one each fail
        // with their own message.
        if (conceptSet == null || conceptSet.size () == 0)
        {
            pMsgBuffer.append (Resources.get ("CLUSTER_HAS_NO_CONCEPTS_MSG"));
            healthy = false;
        }
        else if (conceptSet.size () == 1)
        {
            pMsgBuffer.append (Resources.get ("CLUSTER_HAS_ONLY_ONE_CONCEPT_MSG"));
            healthy = false;
        }
        return healthy;
    }


    /**
     * True only when name, description and notes are all null or empty and no ClusterEditor in the
     * relations panel holds a concept; any text field with content makes it false at once.
     */
    @Override
    public boolean isEmpty ()
    {
        String name = getName ();
        String description = getDescription ();
        String notes = getNotes ();
        if (((name == null) || name.length () == 0)
            && ((description == null) || description.length () == 0)
            && ((notes == null) || notes.length () == 0))
        {
            for (int i = 0; i < mRelationsPanel.getComponentCount (); ++i)
            {
                JComponent box = (JComponent)mRelationsPanel.getComponent (i);
                if ((box instanceof ClusterEditor) && (((ClusterEditor)box).getConceptCount () > 0))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Only the concept set counts as a change. When both sets exist, set equality decides. When
     * one is null, the result is true only if the other is non-empty, so null against an empty set
     * is unchanged, while a null baseline against {a} is changed.
     */
    public boolean isChanged () throws Exception
    {
        Set newConceptSet = mCluster.getConcepts ();
        if (newConceptSet != null && mOldConceptSet != null)
        {
            return !mOldConceptSet.equals (newConceptSet);
        }
        else if ((newConceptSet != null && newConceptSet.size () != 0)
                 || (mOldConceptSet != null && mOldConceptSet.size () != 0))
        {
            return true;
        }
        return false;
    }


    /**
     * Compare the contents of this Compare Frame with pOtherFrame, which
     * is assumed to be of the same class, and highlight the Components
     * whose values differ.
     * @param pOtherFrame ClusterFrame
     */
    public void highlightConflicts (ClusterFrame pOtherFrame)
    {
        compareComponents (this, pOtherFrame);
    }


    /**
     * synchronized is reentrant, so this flag is what stops a nested save or update on the same
     * thread; such a call returns false without saving.
     */
    boolean mSaveInProgress = false;

    @Override
    public synchronized boolean save (boolean pConfirm) throws Exception
    {
        boolean succeeded = false;
        if (!mSaveInProgress)
        {
            mSaveInProgress = true;
            try
            {
            succeeded = super.save (pConfirm);
            if (succeeded)
            {
                // With the baseline cleared, updateConcepts treats every current concept as added,
                // so each one is saved with the cluster link; the removed set stays empty.
                mOldConceptSet = null;
                updateConcepts ();
            }
            }
            finally
            {
                // Reset in finally so that an exception from the base save does not block later
                // saves.
                mSaveInProgress = false;
            }
        }
        return succeeded;
    }
    

    @Override
    public synchronized boolean update (boolean pConfirm) throws Exception
    {
        boolean succeeded = false;
        if (!mSaveInProgress)
        {
            mSaveInProgress = true;
            try
            {
            succeeded = super.update (pConfirm);
            if (succeeded)
            {
                // The baseline is kept here, so only concepts added or removed since the last load
                // or save are rewritten.
                updateConcepts ();
            }
            }
            finally
            {
                mSaveInProgress = false;
            }
        }
        return succeeded;
    }

    
    /**
     * Fills mCluster from the form if needed and asks whether references to the cluster are open
     * elsewhere. It then gets confirmation, runs the permission and health checks and lets the
     * base class rename. On success the cluster is saved under the new name, its references are
     * renamed, the frame is reloaded and caches and rosters are refreshed. Any refusal returns
     * false, and a thrown exception is reported and also returns false.
     */
    @Override
    public synchronized boolean rename ()
    {
        boolean succeeded = false;
        try
        {
            if (mCluster == null)
            {
                getDomainDataObject (false);
            }    
            if (mCluster != null)
            {
                Container window = DictionaryManager.getInstance ().getContentPane ();
                // Wait cursors on both the desktop and this frame while references are checked;
                // both are reset right after the check.
                window.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                LEKSKit.STATUS.set (Resources.get ("CHECKING_FOR_OPEN_REFS_MSG"));
                OntologyKit.resetTypeCache ();
                boolean openReferences = OntologyKit.areClusterReferencesOpen (mCluster, "rename", this);
                setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                window.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                LEKSKit.STATUS.clear ();
                // When a reference is open, the method returns false without showing a dialog of
                // its own.
                if (!openReferences) 
                {
                    // confirm 
                    boolean confirmed = LEKSKit.confirmed
                        (this, Resources.get("CONFIRM_RENAME_CLUSTER_MSG"), 
                         Resources.get("CONFIRM_SAVE_TITLE"),
                         GUIKit.icon("SAVE_BIG"));

                    if (confirmed)
                    {
                        StringBuffer msgBuffer = new StringBuffer ();
                        if (isSavePermitted (msgBuffer, mDataObject, "rename") && isHealthy (msgBuffer, "rename"))
                        {
                            // The old name is read before super.rename and the new one after it,
                            // so the pair reflects whatever name that call set.
                            String oldName = getName ();
                            succeeded = super.rename ();
                            String newName = getName ();
                            if (succeeded)
                            {
                                window.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                                setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                                LEKSKit.STATUS.set (Resources.get ("PROGRESS_RENAME_MSG", new String [] {mTypeTitle, oldName, newName}));
                                // The data object is renamed and saved before references are
                                // rewritten, then the frame is repopulated from it, which also
                                // resets the concept baseline.
                                mCluster.setName (newName);
                                mCluster.setDate (new Date ());
                                mCluster.save ();
                                OntologyKit.renameClusterReferences (mCluster, oldName, newName, this);
                                populateFromObject (mCluster);
                                try
                                {
                                    // Clears cached clusters so later lookups see the new name; a
                                    // failure here is reported but leaves succeeded true.
                                    Execution.context ().ontologyDomainDataService ().clearCache ("CLUSTER/");
                                    Roster.refreshRosters (mDataObject);
                                }
                                catch (Exception ex)
                                {
                                    Kit.handleProgramException (ex);
                                }
                                setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                                window.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                                LEKSKit.STATUS.clear ();
                            }
                        }
                        else
                        {
                            // Shows every message collected by isSavePermitted and isHealthy.
                            LEKSKit.showHealthMessage
                                (Resources.get ("CANT_SAVE_TITLE"), 
                                 Resources.get ("CANT_SAVE_BECAUSE", new String [] {mTypeTitle}), 
                                 msgBuffer.toString ());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Kit.handleProgramException (ex);
        }
        return succeeded;
    }


    /**
     * Warns when other objects reference the cluster and lets the user cancel. Once the base
     * delete succeeds, the concept set is emptied and updateConcepts runs, so each concept in the
     * baseline has the cluster removed.
     */
    @Override
    public boolean delete () throws Exception
    {
        // normally the first thing to do is to see if any objects of the same type are referencing this one via relations
        LEKSKit.STATUS.set (Resources.get ("CHECKING_FOR_OBJECT_REFERENCES", new String [] {"cluster"}));
        OntologyKit.resetTypeCache ();
        String clusterName = getName ();
        // Null means no references were found; any other value is inserted as text into the
        // warning dialog.
        String refMsgs = (String)OntologyKit.getReferencesForCluster (clusterName, true);
        LEKSKit.STATUS.clear ();
        if (refMsgs != null)
        {
            int deleteCluster = JOptionPane.showConfirmDialog
                    (this, Resources.get ("SHOULDNT_DELETE_USED_OBJECT_MSG", new String [] {"Cluster", clusterName, refMsgs}),
                     Resources.get ("SHOULDNT_DELETE_OBJECT_TITLE", new String [] {"Cluster"}),
                     JOptionPane.OK_CANCEL_OPTION);
            // Cancel and closing the dialog both return false without deleting.
            if (deleteCluster != JOptionPane.OK_OPTION)
            {
                return false;
            }
        }

        boolean succeeded = super.delete ();
        if (succeeded)
        {
             // With an empty current set, every baseline concept counts as removed and none as
             // added.
             mCluster.setConcepts (new HashSet ());
             updateConcepts ();
        }
        return succeeded;
    }
    

    /**
     * Computes removed = old minus new and added = new minus old, then saves each such concept
     * with the cluster link dropped or added, the current date and the current user's login. Any
     * open ConceptFrame is updated to match. Concepts in both sets are not saved; their open
     * frames only get updateCluster. Example: old {a, b}, new {b, c} removes a, adds c and
     * refreshes b's open frame. A null old set makes all new concepts added, and a null new set
     * makes all old ones removed.
     */
    private void updateConcepts () throws Exception
    {
        Set newConceptSet = mCluster.getConcepts ();
        Set conceptsRemovedFromCluster = new HashSet ();
        Set conceptsAddedToCluster = new HashSet ();
        Set conceptsToUpdate = new HashSet ();
        // The same author and timestamp are used for every concept saved in this run.
        String updateAuthor = Kit.getUser ().getLoginId ();
        Date updateDate = new Date ();
        if (mOldConceptSet != null)
        {
            // have to update all concepts removed from this cluster
            if (newConceptSet != null)  //some are in common
            {
                for (Iterator i = mOldConceptSet.iterator (); i.hasNext ();)
                {
                    String conceptName = (String)i.next ();
                    if (!newConceptSet.contains (conceptName))
                    {
                        conceptsRemovedFromCluster.add (conceptName);
                    }
                }
            }
            else    //all concepts are being removed from this cluster
            {
                conceptsRemovedFromCluster.addAll (mOldConceptSet);
            }
            for (Iterator i = conceptsRemovedFromCluster.iterator (); i.hasNext ();)
            {
                String conceptName = (String)i.next ();
                // Names that no longer resolve to a concept are skipped.
                ConceptData concept = OntologyKit.getConceptByName (conceptName);
                if (concept != null)
                {
                    concept.removeCluster (mCluster);
                    concept.setDate (updateDate);
                    concept.setAuthor (updateAuthor);
                    concept.save ();
                    // Open frames are found by UUID; a concept without an open frame is only
                    // saved.
                    ConceptFrame conceptFrame = (ConceptFrame)findObjectFrame (concept.getUuid ());
                    if (conceptFrame != null)
                    {
                        conceptFrame.removeCluster (mCluster);
                    }
                }
            }

        }
        if (newConceptSet != null)
        {
            // have to update all concepts added to this cluster
            if (mOldConceptSet != null)
            {
                for (Iterator i = newConceptSet.iterator (); i.hasNext ();)
                {
                    String conceptName = (String)i.next ();
                    if (!mOldConceptSet.contains (conceptName))
                    {
                        conceptsAddedToCluster.add (conceptName);
                    }
                }
            }
            else
            {
                conceptsAddedToCluster.addAll (newConceptSet);
            }
            for (Iterator i = conceptsAddedToCluster.iterator (); i.hasNext ();)
            {
                String conceptName = (String)i.next ();
                ConceptData concept = OntologyKit.getConceptByName (conceptName);
                if (concept != null)
                {
                    concept.addCluster (mCluster);
                    concept.setDate (updateDate);
                    concept.setAuthor (updateAuthor);
                    concept.save ();
                    ConceptFrame conceptFrame = (ConceptFrame)findObjectFrame (concept.getUuid ());
                    if (conceptFrame != null)
                    {
                        conceptFrame.addCluster (mCluster);
                    }
                }
            }
        }
        if (newConceptSet != null)
        {
            conceptsToUpdate.addAll (newConceptSet);
        }
        // Removing the added set matters, because those names are still in the new set; with old
        // {a, b} and new {b, c}, only b remains.
        conceptsToUpdate.removeAll (conceptsRemovedFromCluster);
        conceptsToUpdate.removeAll (conceptsAddedToCluster);
        if (conceptsToUpdate.size () > 0)
        {
            for (Iterator i = conceptsToUpdate.iterator (); i.hasNext ();)
            {
                String conceptName = (String)i.next ();
                ConceptData concept = OntologyKit.getConceptByName (conceptName);
                if (concept != null)
                {
                    ConceptFrame conceptFrame = (ConceptFrame)findObjectFrame (concept.getUuid ());
                    if (conceptFrame != null)
                    {
                        conceptFrame.updateCluster (mCluster);
                    }
                }
            }
        }
        // The current set becomes the baseline for the next update and for isChanged.
        mOldConceptSet = newConceptSet;
    }


    /**
     * Adds the concept to the editor at index 0; if that box is not a ClusterEditor, nothing
     * happens.
     */
    public void addConcept (ConceptData pConcept)
    {
        JComponent box = (JComponent)mRelationsPanel.getComponent (0);
        if (box instanceof ClusterEditor)
        {
            ClusterEditor clusterBox = (ClusterEditor)box;
            clusterBox.addItem (pConcept);
        }
    }


    /**
     * Same as the two-argument form with no concept to add.
     */
    public static void createFrame (ClusterData pCluster) throws Exception
    {
        createFrame (pCluster, null);
    }


    /**
     * Runs in a StatusTask started by go(). If a frame is already open for the cluster's UUID, it
     * is brought forward and nothing else happens, so pConcept is not added to it. Otherwise a
     * frame is built, populated when pCluster is non-null, given the optional concept, centered,
     * added to the desktop and selected. The frame is then packed, re-centered and shown on the
     * event queue.
     */
    public static void createFrame (ClusterData pCluster, ConceptData pConcept) throws Exception
    {
        // Final locals so the anonymous task can capture them; they are not the instance field of
        // the same name.
        final ClusterData mCluster = pCluster;
        final ConceptData mConcept = pConcept;
        StatusTask task = new StatusTask (LEKSKit.STATUS)
        {
            @Override
            public void task () throws Exception
            {
                ClusterFrame frame = null;
                if (mCluster != null)
                {
                    // first be sure that another frame doesn't already exists for this Cluster
                    DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame (mCluster.getUuid ());
                    if (ddoFrame != null)
                    {
                        // somebody is already editing this object, so reuse that frame
                        DomainDataObjectFrame.frontAndCenterFrame (ddoFrame);
                        return;
                    }
                    frame = new ClusterFrame ();
                    frame.populateFromObject (mCluster);
                }
                else
                {
                    frame = new ClusterFrame ();
                }
                if (mConcept != null)
                {
                    frame.addConcept (mConcept);
                }
                LEKSKit.center (frame, true);
                LEKSKit.DESKTOP.add (frame);
                try
                {
                    // A vetoed selection is ignored; the frame is still shown.
                    frame.setSelected (true);
                }
                catch (PropertyVetoException ex)
                {
                }
                final ClusterFrame fFrame = frame;
                // Packing and showing are queued on the AWT event dispatch thread, where Swing
                // expects component changes.
                Runnable packFrame = new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        fFrame.pack ();
                        LEKSKit.center (fFrame, true);
                        fFrame.setVisible (true);
                    }
                };
                try
                {
                    EventQueue.invokeLater (packFrame);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException (ex);
                }
            }
        };
        task.go ();
    }


    /**
     * Put the highlight border around the specified component. Text
     * components and the list of a ClusterEditor get it as the outer part
     * of a compound border, unless they already have a compound border.
     * If pComponent is a container, then this routine is called for each
     * subcomponent.
     * @param pComponent Component
     */
    public static void highlightComponent (Component pComponent)
    {
        if (pComponent instanceof JTextComponent)
        {
            JTextComponent text_comp = (JTextComponent)pComponent;
            // A component that already has a compound border is left alone, so repeated calls do
            // not stack highlight borders.
            if (!(text_comp.getBorder () instanceof CompoundBorder))
            {
                text_comp.setBorder (BorderFactory.createCompoundBorder
                                     (GUIKit.HIGHLIGHT_BORDER, text_comp.getBorder ()));
            }
        }
        else if (pComponent instanceof JComboBox)
        {
            JComboBox box = (JComboBox)pComponent;
            box.setBorder (GUIKit.HIGHLIGHT_BORDER);
        }
        else if (pComponent instanceof JCheckBox)
        {
            JCheckBox box = (JCheckBox)pComponent;
            // Check boxes do not paint their border by default in Swing, so it is switched on for
            // the highlight to show.
            box.setBorderPainted (true);
            box.setBorder (GUIKit.HIGHLIGHT_BORDER);
        }
        else if (pComponent instanceof ClusterEditor)
        {
            ClusterEditor box = (ClusterEditor)pComponent;
            if (!(box.getListBorder () instanceof CompoundBorder))
            {
                box.setListBorder (BorderFactory.createCompoundBorder
                                   (GUIKit.HIGHLIGHT_BORDER, box.getListBorder ()));
            }
        }
        else if (pComponent instanceof Container)
        {
            // ClusterEditor is tested before Container, so its children are not visited; other
            // containers are searched recursively down to leaf components.
            Container subContainer = (Container)pComponent;
            Component subComps [] = subContainer.getComponents ();
            int subCount = subContainer.getComponentCount ();
            for (int i = 0; i < subCount; ++i)
            {
                highlightComponent (subComps [i]);
            }
        }
    }
}
