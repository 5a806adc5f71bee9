/*
 * The relation label, combo box and a hidden edit button sit on one grid row, with the concept
 * list below and the add field under that. Pressing Enter in the add field looks the typed name up
 * through OntologyKit, adds the concept unless it is listed, and re-sorts. populate does the same
 * for a whole collection of names after setting the relation. A relation the combo box does not
 * offer switches the box to read only, and setRelation never switches it back.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.util.StringKit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * One relation of the concept in a concept editor: the relation (type of, part of, ...) and
 * the list of related concepts. Concepts are added by name in the field under the list or by
 * dropping them on the list. Subclasses (ClusterRelationBox) reuse the list and its edit button.
 */
public class ConceptRelationBox
        extends RelationBox
{
    /**
     * Starts with RelationItem.getWorkbenchRelations; setRelation may append other relations.
     */
    protected JComboBox mRelationComboBox = new JComboBox(RelationItem.getWorkbenchRelations().toArray());
    protected NodeDropList mRelationList;
    protected JScrollPane mRelationScrollPane;
    protected JPanel mAddItemPanel = new JPanel(new BorderLayout());
    protected JButton mEditButton = new JButton(GUIKit.icon("CONCEPT_SMALL"));
    protected CutAndPasteField mAddConceptField = new CutAndPasteField(30);

    public ConceptRelationBox(ConceptFrame pConceptFrame)
    {
        super(pConceptFrame);
        mRelationList = new NodeDropList(pConceptFrame);
        mRelationList.setOpaque(false);
        mRelationScrollPane = new JScrollPane(mRelationList);
        mRelationScrollPane.setBorder(BorderFactory.createEtchedBorder());
        mEditButton.setVisible(false);
        mEditButton.setMargin(new Insets(0, 0, 0, 0));

        Action addItemAction = new AbstractAction("")
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    // "<name>" and "name" name the same concept
                    String text = StringKit.replaceChars(mAddConceptField.getText(), ">", "");
                    // Both brackets are removed before trimming, so " <name> " becomes "name".
                    text = StringKit.replaceChars(text, "<", "").trim();
                    // Blank input does nothing and shows no message.
                    if (text.length() == 0)
                        return;
                    ConceptData concept = OntologyKit.getConceptByName(text);
                    if (concept != null)
                    {
                        addItem(concept);
                        // Sorting after each add puts the new concept in order; validating the
                        // frame lays out the grown list.
                        alphabetize();
                        getFrame().validate();
                        // The field is cleared only on success, so a name that was not found stays
                        // for correcting.
                        mAddConceptField.setText("");
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(getFrame(), "Sorry, the " + Resources.get("CONCEPT") + " '" + text
                                + "' was not found.", "Not found", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        };
        mAddConceptField.addActionListener(addItemAction);
        mAddItemPanel.add(new WLabel(Resources.get("CONCEPT_ADD_CONCEPT_LABEL") + ": "), BorderLayout.WEST);
        mAddItemPanel.add(mAddConceptField, BorderLayout.CENTER);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridbag);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        gridbag.setConstraints(mRelationLabel, c);
        add(mRelationLabel);
        c.gridx = 1;
        gridbag.setConstraints(mRelationComboBox, c);
        add(mRelationComboBox);
        c.gridx = 2;
        c.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(mEditButton, c);
        add(mEditButton);

        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 2, 0);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 3;
        c.weightx = 1;
        c.weighty = 1;
        gridbag.setConstraints(mRelationScrollPane, c);
        add(mRelationScrollPane);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 5, 3, 3);
        c.gridy = 2;
        c.weighty = 0;
        gridbag.setConstraints(mAddItemPanel, c);
        add(mAddItemPanel);
    }

    /**
     * The relation the box shows.
     */
    public RelationItem getRelation()
    {
        return (RelationItem) mRelationComboBox.getSelectedItem();
    }

    /**
     * Shows the relation; one the combo box does not offer (e.g. has types) is added to it and
     * the box becomes read only, since such relations are kept on the other concepts.
     */
    public void setRelation(RelationItem pRelation)
    {
        boolean offered = false;
        for (int i = 0; i < mRelationComboBox.getItemCount(); i++)
        {
            // Matching uses equals, so an equal RelationItem instance counts as offered.
            if (mRelationComboBox.getItemAt(i).equals(pRelation))
                offered = true;
        }
        if (!offered)
        {
            // An unoffered relation is appended, and the box is made read only: combo disabled,
            // add field hidden, list read only.
            mRelationComboBox.addItem(pRelation);
            mRelationComboBox.setEnabled(false);
            mAddItemPanel.setVisible(false);
            mRelationList.setReadOnly(true);
        }
        mRelationComboBox.setSelectedItem(pRelation);
    }

    /**
     * Fills the box with the relation and the concepts of the given names (names no concept
     * has are left out).
     */
    public void populate(RelationItem pRelation, Collection pConceptNames)
    {
        setRelation(pRelation);
        // The list is emptied before filling, so populate replaces the concepts rather than adding
        // to them.
        clear();
        if (pConceptNames != null)
        {
            for (Iterator i = pConceptNames.iterator(); i.hasNext();)
            {
                try
                {
                    // Each name is looked up on its own, so a failing name is reported and the
                    // rest are still added.
                    ConceptData concept = OntologyKit.getConceptByName((String) i.next());
                    if (concept != null)
                        addItem(concept);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        }
        // 1 to 5 rows of 16 pixels
        int visibleRows = Math.max(Math.min(mRelationList.listSize(), 5), 1);
        mRelationScrollPane.setMinimumSize(new Dimension(0, (visibleRows * 16) + 5));
        alphabetize();
    }

    /**
     * Adds the concept unless the list holds it already.
     */
    public void addItem(ConceptData pConcept)
    {
        NodeInfoListItem item = new NodeInfoListItem(new NodeInfo(pConcept), getFrame());
        DefaultListModel model = (DefaultListModel) mRelationList.getModel();
        // DefaultListModel.contains compares with equals, so a concept counts as listed only when
        // a new NodeInfoListItem equals the one in the list.
        if (!model.contains(item))
            mRelationList.addItem(item);
    }

    public int getConceptCount()
    {
        return mRelationList.listSize();
    }

    public void clear()
    {
        ((DefaultListModel) mRelationList.getModel()).clear();
    }

    public void alphabetize()
    {
        mRelationList.alphabetize();
        revalidate();
    }

    public Set getConceptNames()
    {
        Set names = mRelationList.getConceptNames();
        // Never returns null; a missing set from the list becomes a new empty HashSet.
        return names != null ? names : new HashSet();
    }

    public Border getListBorder()
    {
        return mRelationList.getBorder();
    }

    public void setListBorder(Border pBorder)
    {
        mRelationList.setBorder(pBorder);
    }
}
