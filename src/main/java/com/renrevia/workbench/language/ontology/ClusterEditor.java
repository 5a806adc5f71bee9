/*
 * Swing panel that edits one cluster: a bold caption, a scrolled drop list of concept items, and
 * an entry field for adding concepts by name. A typed name has its angle brackets stripped, is
 * looked up through OntologyKit and, if found, is added unless already listed; the list is then
 * alphabetized. populate fills the list from a ClusterData's concept names and sizes the scroll
 * area. getCluster returns the held cluster, first creating one under an unused name in the
 * frame's domain if none is held, and always writes the list's current concept names into it. The
 * static flag sActionInProgress is shared by every instance and stops the add action from running
 * again while it is already running.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.util.StringKit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class ClusterEditor
		extends JPanel {

    /**
     * Static, so one flag covers every ClusterEditor; while it is true, any further add action
     * event is ignored rather than repeating the lookup.
     */
    static boolean sActionInProgress = false;
    /**
     * Null until setCluster, populate or getCluster assigns it; getCluster creates a cluster when
     * it is still null.
     */
    private ClusterData mCluster;
    private ClusterFrame mClusterFrame;
    private JLabel mRelationLabel = new JLabel();
    private JPanel mHorizontalBrace = new JPanel();
    private NodeDropList mConceptList;
    private CutAndPasteField mAddConceptField = new CutAndPasteField(30);
    private JScrollPane mRelationScrollPane;
    private JPanel mAddItemPanel = new JPanel();

    public ClusterEditor(ClusterFrame pClusterFrame) {
        mClusterFrame = pClusterFrame;

        mRelationLabel.setFont(Kit.BOLD_FONT_12);

        Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 0, 0);
        Border bevelBorder = BorderFactory.createRaisedBevelBorder();
        Border compoundBorder = BorderFactory.createCompoundBorder(bevelBorder, emptyBorder);
        setBorder(compoundBorder);

        // Lets the field shrink to 50 pixels wide while keeping whatever height it reports at
        // construction time.
        mAddConceptField.setMinimumSize(new Dimension(50, (int) (mAddConceptField.getSize().getHeight())));

        mConceptList = new NodeDropList(mClusterFrame);
        mConceptList.setOpaque(false);
        mRelationScrollPane = new JScrollPane(mConceptList);
        mRelationScrollPane.setBorder(BorderFactory.createEtchedBorder());

        /////////////////////////////////////////////////////////////////////////////////////////
        // Action code
        /////////////////////////////////////////////////////////////////////////////////////////
        final Action addItemAction = new AbstractAction("") {

            // Runs on Enter in the field and also when the field loses focus, so the same typed
            // text can arrive twice; the flag plus clearing the field on success keep that from
            // adding anything extra.
            public void actionPerformed(ActionEvent ae) {
                if (!sActionInProgress) {
                    sActionInProgress = true;
                    try {
                        String text = mAddConceptField.getText();
                        // Angle brackets are removed before trimming, so "<dog> " is looked up as
                        // "dog".
                        text = StringKit.replaceChars(text, ">", "");
                        text = StringKit.replaceChars(text, "<", "");
                        text = text.trim();
                        // Text that is empty after trimming is ignored silently, so leaving an
                        // empty field does nothing.
                        if (!text.equals("")) {
                            ConceptData concept = OntologyKit.getConceptByName(text);
                            if (concept != null) {
                                // The duplicate check happens inside addItem; the field is cleared
                                // only on success, so an unknown name stays in the field for
                                // correction.
                                addItem(concept);
                                alphabetize();
                                mClusterFrame.validate();
                                mAddConceptField.setText("");
                            } else {
                                JOptionPane.showMessageDialog(mClusterFrame, "Sorry, the " + Resources.get("CONCEPT") + " '" + text + "' was not found.", "Not found", JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                    } catch (Exception ex) {
                        Kit.handleProgramException(ex);
                    }
                    // Reset after the catch, so an exception reported through Kit still leaves the
                    // action usable.
                    sActionInProgress = false;
                }
            }
        };

        mAddConceptField.addActionListener(addItemAction);
        mAddConceptField.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                // do nothing
            }

            // Leaving the field commits its text as if Enter were pressed; the event is posted
            // later on the event thread, after the focus change has finished.
            public void focusLost(FocusEvent e) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        mAddConceptField.postActionEvent();
                    }
                });
            }
        });

        WLabel addConceptLabel = new WLabel(Resources.get("CONCEPT_ADD_CONCEPT_LABEL") + ": ");

        mAddItemPanel = new JPanel();
        mAddItemPanel.setLayout(new BorderLayout());
        mAddItemPanel.add(addConceptLabel, BorderLayout.WEST);
        mAddItemPanel.add(mAddConceptField, BorderLayout.CENTER);

        // Row 0 holds the caption, row 1 the concept list, and row 2 the add panel spanning the
        // width.
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);

        // Add the label
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;
        constraints.weighty = 0;
        constraints.weightx = 0;
        constraints.gridx = 0;
        constraints.gridy = 0;
        gridbag.setConstraints(mRelationLabel, constraints);
        add(mRelationLabel);

        // Add the relation list
        constraints.fill = GridBagConstraints.BOTH;
        // Leaves a 2-pixel gap under the list.
        constraints.insets = new Insets(0, 0, 2, 0);
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        // Weight 1 in both directions makes the list absorb all extra space when the panel is
        // resized.
        constraints.weightx = 1;
        constraints.weighty = 1;
        gridbag.setConstraints(mRelationScrollPane, constraints);
        add(mRelationScrollPane);

        // Add a vertical spacer
        JPanel verticalBrace = new JPanel();
        verticalBrace.setPreferredSize(new Dimension(0, 25));
        verticalBrace.setBorder(null);
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0;
        constraints.weighty = 1;
        gridbag.setConstraints(verticalBrace, constraints);
        add(verticalBrace);

        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Indents the add panel 5 pixels on the left and keeps 3 pixels clear on the right and
        // bottom.
        constraints.insets = new Insets(0, 5, 3, 3);
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 0;
        gridbag.setConstraints(mAddItemPanel, constraints);
        add(mAddItemPanel);
    }

    public void setCluster(ClusterData pCluster) {
        // Holds the result of pCluster.copy() rather than pCluster itself; getCluster later writes
        // concept names into this held object. pCluster must not be null.
        mCluster = (ClusterData) pCluster.copy();
    }

    /**
     * Wraps the concept in a NodeInfoListItem and adds it only if the model has no equal item;
     * unlike the other overload it does not sort, so callers alphabetize afterwards.
     */
    public void addItem(ConceptData pConcept) {
        if (mConceptList != null) {
            NodeInfo node_info = new NodeInfo(pConcept);
            NodeInfoListItem item = new NodeInfoListItem(node_info, mClusterFrame);
            DefaultListModel model = (DefaultListModel) mConceptList.getModel();
            if (!model.contains(item)) {
                mConceptList.addItem(item);
            }
        }
    }

    /**
     * Adds without any duplicate check and re-sorts after every single addition.
     */
    public void addItem(NodeInfoListItem pItem) {
        if (mConceptList != null) {
            DefaultListModel model = (DefaultListModel) mConceptList.getModel();
            model.addElement(pItem);
            alphabetize();
        }
    }

    /**
     * Reports 0 when there is no list.
     */
    public int getConceptCount() {
        return (mConceptList != null) ? mConceptList.listSize() : 0;
    }

    public boolean contains(NodeInfoListItem pItem) {
        boolean containsItem = false;
        if (mConceptList != null) {
            DefaultListModel model = (DefaultListModel) mConceptList.getModel();
            containsItem = model.contains(pItem);
        }
        return containsItem;
    }

    public void clear() {
        if (mConceptList != null) {
            DefaultListModel model = (DefaultListModel) mConceptList.getModel();
            model.clear();
        }
    }

    public void alphabetize() {
        mConceptList.alphabetize();

        // Revalidates so the layout picks up the reordered contents.
        revalidate();
    }

    public Set getConceptNames() {
        // Gives an empty set when there is no list.
        return (mConceptList != null) ? mConceptList.getConceptNames() : new HashSet();
    }

    public ClusterData getCluster() {
        if (mCluster == null) {
            try {
                DomainDataService dds = Execution.context().ontologyDomainDataService();
                Domain domain = getFrame().getDomain();

                // The panel's component name is the base for a new cluster name.
                String conceptName = getName();
                String newClusterName = conceptName;

                boolean clusterNameUsed = true;
                int sequenceNo = 0;
                // Probes names until one is free: with base "animal", where "animal" and
                // "animal_1" already exist, it tries "animal_1", then "animal_2", and creates
                // "animal_2".
                do {
                    ClusterData existingCluster = (ClusterData) dds.get("CLUSTER", domain, newClusterName);
                    if (existingCluster != null) {
                        newClusterName = conceptName + "_" + (++sequenceNo);
                    } else {
                        clusterNameUsed = false;
                    }
                } while (clusterNameUsed);
                mCluster = (ClusterData) dds.create("CLUSTER", domain, newClusterName);
            } catch (Exception ex) {
                // Lookup or creation failures are reported through Kit.
                Kit.handleProgramException(ex);
            }
        }

        // Refreshed on every call, so the returned cluster matches the list at that moment,
        // whether it was just created or already held.
        mCluster.setConcepts(getConceptNames());

        return mCluster;
    }

    public Border getListBorder() {
        // Falls back to a zero-width empty border when there is no list.
        return (mConceptList != null) ? mConceptList.getBorder() : BorderFactory.createEmptyBorder(0, 0, 0, 0);
    }

    public void setListBorder(Border pBorder) {
        if (mConceptList != null) {
            mConceptList.setBorder(pBorder);
        }
    }

    public void populate(ClusterData pCluster) {
        // Holds pCluster itself, unlike setCluster; null is accepted and only skips loading.
        // Existing items are not cleared first, but addItem skips duplicates.
        mCluster = pCluster;
        if (pCluster != null) {
            Collection clusterConceptNames = pCluster.getConcepts();
            Iterator ci = clusterConceptNames.iterator();
            while (ci.hasNext()) {
                try {
                    // Names that resolve to no concept are dropped; a failure on one name is
                    // reported and the loop moves on to the next.
                    ConceptData concept = OntologyKit.getConceptByName((String) ci.next());
                    if (concept != null) {
                        addItem(concept);
                    }
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        }

        // Shows between 1 and 5 rows at 16 pixels each plus 5: 0 items gives 21 pixels, 3 gives
        // 53, and 8 is capped at 5 rows, giving 85.
        int visibleRows = Math.max(Math.min(mConceptList.listSize(), 5), 1);
        int preferredHeight = (visibleRows * 16) + 5;
        mRelationScrollPane.setMinimumSize(new Dimension(0, preferredHeight));

        alphabetize();
        // The caption is set and shown only once populate runs; before that the label is empty.
        mRelationLabel.setText(Resources.get("CLUSTER_CONCEPTS") + ":");
        mRelationLabel.setVisible(true);
    }

    public ClusterFrame getFrame() {
        return mClusterFrame;
    }
}
