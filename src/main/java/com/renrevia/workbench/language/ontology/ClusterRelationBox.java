/*
 * A concept relation box that shows one cluster a concept belongs to, as a read-only list with an
 * edit button that opens or reuses a ClusterFrame. populate loads the cluster's concepts, sizes
 * the list and labels it with the cluster name, prefixed by the cluster's domain when that differs
 * from the concept's domain. getCluster creates a cluster under an unused name when none is set,
 * and it always copies the list's concept names into the cluster before returning it.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ClusterRelationBox
        extends ConceptRelationBox
{
    /**
     * Cluster shown by this box: a copy when set by populate, the given object when set by
     * setCluster, or a new one made by getCluster.
     */
    private ClusterData mCluster;

    public ClusterRelationBox (ConceptFrame pConceptFrame)
    {
        super (pConceptFrame);
        Action editClusterAction = new AbstractAction ("")
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                getFrame ();
                // Any frame already open for this cluster's UUID is reused; mCluster must be set
                // before the button is used.
                DomainDataObjectFrame ddoFrame = ConceptFrame.findObjectFrame (mCluster.getUuid ());
                if (ddoFrame != null)
                {
                    // somebody is already editing this object, so reuse that frame
                    DomainDataObjectFrame.frontAndCenterFrame (ddoFrame);
                }
                else
                {
                    try
                    {
                        // A new frame is populated from mCluster, centered, added to the desktop
                        // and shown; any failure is reported instead of thrown.
                        ddoFrame = new ClusterFrame ();
                        ddoFrame.populateFromObject (mCluster);
                        LEKSKit.center (ddoFrame, true);
                        LEKSKit.DESKTOP.add (ddoFrame);
                        ddoFrame.setVisible (true);
                    }
                    catch (Exception ex)
                    {
                        Kit.handleProgramException (ex);
                    }
                }
            }
        };
        mEditButton.addActionListener (editClusterAction);
        mEditButton.setVisible (true);
    }


    public void setCluster (ClusterData pCluster)
    {
        mCluster = pCluster;
    }


    public ClusterData getCluster ()
    {
        if (mCluster == null)
        {
            try
            {
                DomainDataService dds = Execution.context ().ontologyDomainDataService ();
                Domain domain = getFrame ().getDomain ();
                String conceptName = getName ();
                // Tries the box's name first, then appends _1, _2 and so on; if tree and tree_1
                // already exist in the domain, the loop settles on tree_2.
                String newClusterName = conceptName;
                // make sure that name is not being used anywhere
                boolean clusterNameUsed = true;
                int sequenceNo = 0;
                do
                {
                    ClusterData existingCluster = (ClusterData)dds.get ("CLUSTER", domain, newClusterName);
                    if (existingCluster != null)
                    {
                        // Pre-increment, so the first suffix tried is _1.
                        newClusterName = conceptName + "_" + (++sequenceNo);
                    }
                    else
                    {
                        clusterNameUsed = false;
                    }
                }
                while (clusterNameUsed);
                mCluster = (ClusterData)dds.create
                        ("CLUSTER", domain, newClusterName);
            }
            catch (Exception ex)
            {
                Kit.handleProgramException (ex);
            }
        }
        // Runs on every call, so the returned cluster always carries the list's current concept
        // names.
        mCluster.setConcepts (getConceptNames ());
        return mCluster;
    }


    public void populate (ClusterData pCluster)
    {
        // Works on a copy; the list is cleared before concepts are added.
        mCluster = (ClusterData)pCluster.copy ();
        clear ();
        if (pCluster != null)
        {
            Collection clusterConceptNames = mCluster.getConcepts ();
            Iterator ci = clusterConceptNames.iterator ();
            while (ci.hasNext ())
            {
                try
                {
                    ConceptData concept = OntologyKit.getConceptByName ((String)ci.next ());
                    if (concept != null)
                    {
                        addItem (concept);
                    }
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException (ex);
                }
            }
        }
        // Visible rows are held between 1 and 5 at 16 pixels each plus 5: 3 items give 53, 12
        // items give 85 and an empty list gives 21.
        int visibleRows = Math.max (Math.min (mRelationList.listSize (), 5), 1);
        int preferredHeight = (visibleRows * 16) + 5;
        mRelationScrollPane.setMinimumSize (new Dimension (0, preferredHeight));
        // Sorted once, after all concepts are added.
        alphabetize ();

        mRelationComboBox.setVisible (false);

        // label the section with the name of the relation
        String clusterName = mCluster.getName ();
        String conceptDomainName = getFrame ().getDomain ().getName ();
        String clusterDomainName = mCluster.getDomain ().getName ();
        // A cluster c in domain d2 shown for a concept in domain d1 is labelled d2.c.
        if (!clusterDomainName.equals (conceptDomainName))
        {
            clusterName = clusterDomainName + "." + clusterName;
        }           
        mRelationLabel.setText (Resources.get ("RELATION_CLUSTER", new String [] {clusterName}) + ":");
        mRelationLabel.setVisible (true);
        // disable the add list item icon
        mAddItemPanel.setVisible (false);
        // Membership cannot be edited here; the add panel is hidden and the list is read-only, so
        // changes go through the ClusterFrame opened by the edit button.
        mRelationList.setReadOnly (true);
    }
}
