/*
 * Edits one ontology concept in an internal frame. populateFromObject fills the checkboxes and a
 * single scrolling column of boxes: synset boxes, then type-of, part-of, has-types and has-parts
 * relation boxes, then cluster boxes. getDomainDataObject reads that column back into the concept.
 * Each synset box is tied to a per-language domain named after the concept's domain; a box made
 * before the concept has a domain keeps its language in mPendingLanguages until the concept is
 * built. Synsets taken from the boxes wait in mPendingSynsets, and synsets of removed boxes wait
 * in mRemovedSynsets, until save or update succeeds for the concept itself. A state string of
 * flags, relations and synonym text, taken at load and after each successful save, is what
 * isChanged compares against.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.ScrollablePanel;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Editor frame of a concept (the Dictionary Manager's concept editor): its name panel, its
 * attributes (indexed, open class, subsuming), a synset box per language, its relations to
 * other concepts (type of, part of; has types and has parts read only) and its clusters.
 * Synsets live in domains named "conceptDomain.Language" and are saved with the concept.
 */
public class ConceptFrame
        extends DomainDataObjectFrame
{
    /** the frame type (see DisplayTypes) */
    public static final int CONCEPT_TYPE = 12;

    /**
     * The concept being edited; null for a new concept until getDomainDataObject creates one, and
     * set together with the inherited mDataObject wherever it is assigned here.
     */
    private ConceptData mConcept;
    /**
     * One column holding every box of the editor; the boxes helper finds synset, relation and
     * cluster boxes by class in this panel, so the panel itself is what getDomainDataObject,
     * isHealthy and isChanged read.
     */
    private ScrollablePanel mRelationsPanel = new ScrollablePanel();
    private GridBagLayout mRelationsGridBag = new GridBagLayout();
    /**
     * Shared constraints whose gridy is the next free row: addRelationBox uses it and then adds
     * one, and populateFromObject sets it back to 0 after emptying the panel.
     */
    private GridBagConstraints mRelationsConstraints = new GridBagConstraints();
    private JCheckBox mIndexedCB = new JCheckBox(Resources.get("CONCEPT_INDEXED_LABEL"));
    private JCheckBox mOpenclassCB = new JCheckBox(Resources.get("CONCEPT_OPENCLASS_LABEL"));
    private JCheckBox mSubsumesCB = new JCheckBox(Resources.get("CONCEPT_SUBSUMES_LABEL"));
    /**
     * Holds the names of the enabled languages; the selected one is the language a new synset box
     * is made for.
     */
    private JComboBox mLanguageCombo = new JComboBox();
    /** synsets whose boxes were removed; deleted on the next save */
    private List mRemovedSynsets = new ArrayList();
    /** synsets taken from the boxes by getDomainDataObject; saved after the concept */
    private List mPendingSynsets = new ArrayList();

    /**
     * The relations kept on other concepts (RelationItem.HAS_TYPES and HAS_PARTS, each a Set of
     * concept names) as loaded; save-as adds the new concept to them.
     */
    public Map mRelationMap;

    /** the state as loaded, for isChanged */
    private String mOldState;

    public ConceptFrame() throws Exception
    {
        super(Resources.get("NEW_CONCEPT"), true, true, true, true);
        setFrameIcon(GUIKit.icon("CONCEPT_SMALL"));
        mNamePanel = new ConceptNamePanel(this);

        mRelationsPanel.setLayout(mRelationsGridBag);
        mRelationsConstraints.anchor = GridBagConstraints.NORTHWEST;
        mRelationsConstraints.fill = GridBagConstraints.HORIZONTAL;
        mRelationsConstraints.insets = new Insets(5, 5, 0, 5);
        mRelationsConstraints.gridx = 0;
        mRelationsConstraints.gridy = 0;
        mRelationsConstraints.weightx = 1.0;

        // attributes and the buttons that add boxes
        JPanel attributes = new JPanel(new FlowLayout(FlowLayout.LEFT));
        attributes.add(mIndexedCB);
        attributes.add(mOpenclassCB);
        attributes.add(mSubsumesCB);
        List languages = com.renrevia.util.i18n.Language.getEnabledLanguages();
        for (int i = 0; i < languages.size(); i++)
            mLanguageCombo.addItem(((com.renrevia.util.i18n.Language) languages.get(i)).getName());
        JButton addSynsetButton = new JButton(Resources.get("CONCEPT_ADD_SYNSET_LABEL"));
        addSynsetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // No synset is given, so the box gets the concept's language domain when the
                // concept has a domain, or waits in mPendingLanguages until getDomainDataObject.
                addSynsetBox((String) mLanguageCombo.getSelectedItem(), null);
            }
        });
        JButton addRelationButton = new JButton(Resources.get("CONCEPT_ADD_RELATION_LABEL"));
        addRelationButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A new relation box starts as type of with no concepts.
                ConceptRelationBox box = new ConceptRelationBox(ConceptFrame.this);
                box.populate(RelationItem.TYPE_OF, null);
                addRelationBox(box);
            }
        });
        JButton addClusterButton = new JButton(Resources.get("CONCEPT_ADD_CLUSTER_LABEL"));
        addClusterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Clusters need a concept, and mConcept stays null until one is loaded or built by
                // getDomainDataObject, so an unsaved concept shows a message instead.
                if (mConcept == null)
                {
                    JOptionPane.showMessageDialog(ConceptFrame.this, Resources.get("CONCEPT_SAVE_BEFORE_CLUSTER_MSG"));
                    return;
                }
                try
                {
                    ClusterDialog.createFrame(ConceptFrame.this);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        });
        attributes.add(mLanguageCombo);
        attributes.add(addSynsetButton);
        attributes.add(addRelationButton);
        attributes.add(addClusterButton);

        JScrollPane relationsScrollPane = new JScrollPane(mRelationsPanel);
        relationsScrollPane.setBorder(null);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        getContentPane().setLayout(gridbag);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 5, 0);
        c.weightx = 1.0;
        gridbag.setConstraints(mTopPanel, c);
        getContentPane().add(mTopPanel);
        c.insets = new Insets(0, 5, 0, 5);
        c.gridy++;
        gridbag.setConstraints((Component) mNamePanel, c);
        getContentPane().add((Component) mNamePanel);
        c.gridy++;
        gridbag.setConstraints(attributes, c);
        getContentPane().add(attributes);
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.gridy++;
        // Only the relations row gets vertical weight, so extra height goes to the box column
        // while the rows above keep their preferred height.
        c.weighty = 1.0;
        gridbag.setConstraints(relationsScrollPane, c);
        getContentPane().add(relationsScrollPane);

        // a new concept starts with a synset box for the default language
        addSynsetBox(Kit.DEFAULT_LANG.getName(), null);
        // A first size only; createFrame packs the frame later, which replaces it with the
        // preferred size.
        setSize(new Dimension(650, 550));
    }

    public ConceptData getConcept()
    {
        return mConcept;
    }

    public int getType()
    {
        return CONCEPT_TYPE;
    }

    /**
     * The domain holding the concept's synsets of a language, "conceptDomain.Language", made
     * (in the CONCEPT layer) when there is none.
     */
    public static Domain assureSynsetDomain(Domain pConceptDomain, String pLanguage) throws Exception
    {
        // Example: a concept domain named food and the language English give the domain
        // food.English; the first call creates it and later calls find it by name.
        DomainDataService dds = Execution.context().domainDataService();
        String name = pConceptDomain.getName() + "." + pLanguage;
        Domain domain = dds.getDomainByName(name);
        if (domain == null)
        {
            // Created and saved at once, even when the concept that needs it is never saved.
            domain = (Domain) dds.create("DOMAIN", null, name);
            domain.setLayer(Domain.CONCEPT);
            domain.save();
        }
        return domain;
    }

    /**
     * Appends a box as the next row of the relations panel.
     */
    public void addRelationBox(JComponent pBox)
    {
        mRelationsGridBag.setConstraints(pBox, mRelationsConstraints);
        mRelationsPanel.add(pBox);
        // Advancing the row keeps each new box below the previous one.
        mRelationsConstraints.gridy++;
        // Boxes are added after the frame is laid out, so the layout is redone for the new row to
        // show.
        revalidate();
        repaint();
    }

    private SynsetBox addSynsetBox(String pLanguage, SynsetData pSynset)
    {
        SynsetBox box = new SynsetBox(this);
        // Three cases: a loaded synset keeps its own domain; a new box for a concept with a domain
        // gets that concept's language domain; otherwise the language is parked in
        // mPendingLanguages, keyed by the box.
        if (pSynset != null)
        {
            box.setDomain(pSynset.getDomain());
            box.setSynset(pSynset, null, null);
        }
        else if (mConcept != null && mConcept.getDomain() != null)
        {
            try
            {
                // On failure the box stays without a domain and has no parked language, so
                // getDomainDataObject later gives it the default language's domain.
                box.setDomain(assureSynsetDomain(mConcept.getDomain(), pLanguage));
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
        else
        {
            // mPendingLanguages is set by an instance field initializer, so it exists before the
            // constructor's own call here even though it is declared below.
            mPendingLanguages.put(box, pLanguage);
        }
        addRelationBox(box);
        return box;
    }

    /** languages of synset boxes made before the concept had a domain */
    private Map mPendingLanguages = new HashMap();

    /**
     * Removes a synset box; its synset is deleted when the concept is saved.
     */
    public void removeSynsetBox(SynsetBox pBox)
    {
        SynsetData synset = null;
        try
        {
            // Only a box with a domain and content can yield a stored synset; an empty or
            // domain-less box has nothing to delete.
            if (pBox.getDomain() != null && !pBox.isEmpty())
                synset = pBox.getSynset();
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        // For a new concept nothing was saved yet, so the synset simply goes with its box;
        // otherwise saveSynsets deletes it after the next successful save.
        if (synset != null && mConcept != null)
            mRemovedSynsets.add(synset);
        // Drops a parked language so the map keeps no boxes that are no longer shown.
        mPendingLanguages.remove(pBox);
        mRelationsPanel.remove(pBox);
        revalidate();
        repaint();
    }

    private List boxes(Class pClass)
    {
        List list = new ArrayList();
        for (int i = 0; i < mRelationsPanel.getComponentCount(); i++)
        {
            Component comp = mRelationsPanel.getComponent(i);
            // Asking for ConceptRelationBox leaves cluster boxes out, so cluster members are never
            // read as type-of or part-of relations, counted by isEmpty or checked for self
            // relation.
            if (pClass.isInstance(comp) && (pClass != ConceptRelationBox.class || !(comp instanceof ClusterRelationBox)))
                list.add(comp);
        }
        return list;
    }

    public void populateFromObject(DomainDataObject pObject) throws Exception
    {
        // mConcept and the inherited mDataObject are both set to the result of copy, not to the
        // object passed in.
        mDataObject = mConcept = (ConceptData) pObject.copy();
        populateGeneralValues(pObject);
        setTitle(mConcept.getName());
        mIndexedCB.setSelected(mConcept.isIndexed());
        mOpenclassCB.setSelected(mConcept.isOpenclass());
        mSubsumesCB.setSelected(mConcept.isSubsuming());

        // Emptying the panel and resetting the row counter, parked languages and removed synsets
        // lets a reload start from a clean column.
        mRelationsPanel.removeAll();
        mRelationsConstraints.gridy = 0;
        mPendingLanguages.clear();
        mRemovedSynsets.clear();

        boolean hasSynset = false;
        for (Iterator i = mConcept.getSynsets(); i.hasNext();)
        {
            // A loaded synset brings its own domain, so no language is needed.
            addSynsetBox(null, (SynsetData) i.next());
            hasSynset = true;
        }
        // A concept without synsets still shows one empty box for the default language;
        // getDomainDataObject skips it while it is empty.
        if (!hasSynset)
            addSynsetBox(Kit.DEFAULT_LANG.getName(), null);

        addConceptRelation(RelationItem.TYPE_OF, mConcept.getRelations(OntologyRelation.ISA));
        addConceptRelation(RelationItem.PART_OF, mConcept.getRelations(OntologyRelation.PART));
        // Has types and has parts are kept by name for save-as and shown as boxes, but
        // getDomainDataObject only writes type-of and part-of back.
        mRelationMap = new HashMap();
        mRelationMap.put(RelationItem.HAS_TYPES, names(mConcept.getHasTypes()));
        mRelationMap.put(RelationItem.HAS_PARTS, names(mConcept.getHasParts()));
        addConceptRelation(RelationItem.HAS_TYPES, (Set) mRelationMap.get(RelationItem.HAS_TYPES));
        addConceptRelation(RelationItem.HAS_PARTS, (Set) mRelationMap.get(RelationItem.HAS_PARTS));

        // addCluster also adds each cluster to the concept again, and it shows at most one box per
        // cluster uuid.
        for (Iterator i = mConcept.getClusters(); i.hasNext();)
            addCluster((ClusterData) i.next());

        // Must come after the checkboxes are set and the synset boxes added, because state reads
        // them; taken earlier, isChanged would report a freshly loaded concept as changed.
        mOldState = state(mConcept);
        revalidate();
        LEKSKit.STATUS.clear();
    }

    private static Set names(Collection pConcepts)
    {
        Set names = new HashSet();
        if (pConcepts != null)
        {
            for (Iterator i = pConcepts.iterator(); i.hasNext();)
            {
                Object o = i.next();
                // Objects give their name and anything else its string form; a null collection
                // gives an empty set.
                names.add(o instanceof UserDataObject ? ((DomainDataObject) o).getName() : String.valueOf(o));
            }
        }
        return names;
    }

    private void addConceptRelation(RelationItem pRelation, Collection pNames)
    {
        // A relation with no concepts gets no box.
        if (pNames == null || pNames.isEmpty())
            return;
        ConceptRelationBox box = new ConceptRelationBox(this);
        box.populate(pRelation, pNames);
        addRelationBox(box);
    }

    public DomainDataObject getDomainDataObject(boolean pCreateNewID) throws Exception
    {
        DomainDataService dds = Execution.context().ontologyDomainDataService();
        // A new concept, or save-as when pCreateNewID is set, creates a fresh concept in the
        // panel's domain; otherwise the loaded concept is renamed and moved in place.
        if (pCreateNewID || mConcept == null)
        {
            ConceptData created = (ConceptData) dds.create("CONCEPT", getDomain(), getName());
            if (mConcept != null)
            {
                // save as: the new concept keeps the relations and clusters of the old one
                created.setRelations(OntologyRelation.ISA, mConcept.getRelations(OntologyRelation.ISA));
                created.setRelations(OntologyRelation.PART, mConcept.getRelations(OntologyRelation.PART));
            }
            mDataObject = mConcept = created;
        }
        else
        {
            mConcept.setDomain(getDomain());
            mConcept.setName(getName());
        }
        mConcept.setAuthor(getAuthor());
        mConcept.setDate(getDate());
        mConcept.setDescription(getDescription());
        mConcept.setNotes(getNotes());
        mConcept.setEnabled(mNamePanel.isEnabled());
        mConcept.setIndexed(mIndexedCB.isSelected());
        mConcept.setOpenclass(mOpenclassCB.isSelected());
        mConcept.setSubsuming(mSubsumesCB.isSelected());

        // Relations are rebuilt from the type-of and part-of boxes only; several boxes with the
        // same relation are merged, and repeated names collapse in the sets.
        Set typeOf = new HashSet();
        Set partOf = new HashSet();
        for (Iterator i = boxes(ConceptRelationBox.class).iterator(); i.hasNext();)
        {
            ConceptRelationBox box = (ConceptRelationBox) i.next();
            if (RelationItem.TYPE_OF.equals(box.getRelation()))
                typeOf.addAll(box.getConceptNames());
            else if (RelationItem.PART_OF.equals(box.getRelation()))
                partOf.addAll(box.getConceptNames());
        }
        mConcept.setRelations(OntologyRelation.ISA, typeOf);
        mConcept.setRelations(OntologyRelation.PART, partOf);

        // synsets: one per box with synonyms or IML, in the box's language domain
        mPendingSynsets.clear();
        // Only uuids are stored on the concept. The synsets themselves wait in mPendingSynsets for
        // saveSynsets, and each call rebuilds that list from the boxes.
        Set synsetIds = new HashSet();
        for (Iterator i = boxes(SynsetBox.class).iterator(); i.hasNext();)
        {
            SynsetBox box = (SynsetBox) i.next();
            // A box made before the concept had a domain gets one now, from the name panel's
            // domain and its parked language, or the default language when none was parked.
            if (box.getDomain() == null)
            {
                String language = (String) mPendingLanguages.get(box);
                box.setDomain(assureSynsetDomain(getDomain(), language != null ? language : Kit.DEFAULT_LANG.getName()));
            }
            // Empty boxes add no synset, so their synsets are left out of the concept's ids.
            if (box.isEmpty())
                continue;
            SynsetData synset = box.getSynset();
            if (synset != null)
            {
                mPendingSynsets.add(synset);
                synsetIds.add(synset.getUuid());
            }
        }
        mConcept.setSynsets(synsetIds);
        return mConcept;
    }

    public boolean isHealthy(StringBuffer pMsgBuffer, String pAction)
    {
        boolean healthy = true;
        String name = getName();
        // A blank name or a missing domain is reported in place of the validity check, so a blank
        // name does not also get an invalid-name message.
        if (name.equals("") || getDomain() == null)
        {
            pMsgBuffer.append(Resources.get("CONCEPT_NAME_HAS_BLANK_PARTS_MSG"));
            healthy = false;
        }
        else if (!OntologyKit.isConceptNameValid(name))
        {
            pMsgBuffer.append(Resources.get("CONCEPT_NAME_INVALID_MSG", new String[] { name }));
            healthy = false;
        }
        // The duplicate check runs only for a new or renamed concept; a concept found with the
        // same uuid is this one and is not a duplicate.
        if (mConcept == null || !mConcept.getName().equals(name))
        {
            try
            {
                ConceptData found = OntologyKit.getConceptByName(name);
                if (found != null && (mConcept == null || !found.getUuid().equals(mConcept.getUuid())))
                {
                    pMsgBuffer.append(Resources.get("DUPLICATE_NAME_ERROR", new String[] { Resources.get("CONCEPT"), name }));
                    healthy = false;
                }
            }
            catch (Exception ex)
            {
                // A failed lookup is reported and counts as unhealthy.
                Kit.handleProgramException(ex);
                healthy = false;
            }
        }
        // a concept may not be a type or part of itself
        for (Iterator i = boxes(ConceptRelationBox.class).iterator(); i.hasNext();)
        {
            ConceptRelationBox box = (ConceptRelationBox) i.next();
            // Every relation box is checked, has types and has parts included, and each box naming
            // the concept adds its own message.
            if (box.getConceptNames().contains(name))
            {
                pMsgBuffer.append(Resources.get("CONCEPT_RELATED_TO_ITSELF_MSG", new String[] { name }));
                healthy = false;
            }
        }
        for (Iterator i = boxes(SynsetBox.class).iterator(); i.hasNext();)
        {
            SynsetBox box = (SynsetBox) i.next();
            // Non-empty synset boxes are checked against the concept only once one exists; for a
            // new concept they are not checked here.
            if (!box.isEmpty() && mConcept != null && !box.isHealthy(mConcept, pMsgBuffer))
                healthy = false;
        }
        return healthy;
    }

    public boolean isEmpty()
    {
        // The frame is empty only with no name, description, notes, synset content or related
        // concept.
        if (getName().length() > 0 || getDescription().length() > 0 || getNotes().length() > 0)
            return false;
        for (Iterator i = boxes(SynsetBox.class).iterator(); i.hasNext();)
        {
            if (!((SynsetBox) i.next()).isEmpty())
                return false;
        }
        for (Iterator i = boxes(ConceptRelationBox.class).iterator(); i.hasNext();)
        {
            if (((ConceptRelationBox) i.next()).getConceptCount() > 0)
                return false;
        }
        return true;
    }

    /**
     * Whether the attributes, relations or synonyms differ from the concept as loaded.
     */
    public boolean isChanged() throws Exception
    {
        // A new concept has no loaded state, so any entered content counts as a change.
        if (mConcept == null)
            return !isEmpty();
        StringBuffer now = new StringBuffer();
        // Built in the same format as state so the two strings compare. For example, an indexed
        // concept of type animal with one box whose text is dog gives
        // truefalsefalse[animal][]|dog.
        now.append(mIndexedCB.isSelected()).append(mOpenclassCB.isSelected()).append(mSubsumesCB.isSelected());
        Set typeOf = new HashSet();
        Set partOf = new HashSet();
        for (Iterator i = boxes(ConceptRelationBox.class).iterator(); i.hasNext();)
        {
            ConceptRelationBox box = (ConceptRelationBox) i.next();
            if (RelationItem.TYPE_OF.equals(box.getRelation()))
                typeOf.addAll(box.getConceptNames());
            else if (RelationItem.PART_OF.equals(box.getRelation()))
                partOf.addAll(box.getConceptNames());
        }
        // Sorted sets make the order in which related concepts were added irrelevant.
        now.append(new java.util.TreeSet(typeOf)).append(new java.util.TreeSet(partOf));
        for (Iterator i = boxes(SynsetBox.class).iterator(); i.hasNext();)
            now.append('|').append(((SynsetBox) i.next()).getSynonymText());
        // Removing a synset box counts as a change even when the remaining text matches.
        return mOldState == null || !mOldState.equals(now.toString()) || !mRemovedSynsets.isEmpty();
    }

    private String state(ConceptData pConcept) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append(mIndexedCB.isSelected()).append(mOpenclassCB.isSelected()).append(mSubsumesCB.isSelected());
        // Relations come from the concept while flags and synonyms come from the widgets; a null
        // relation set counts as empty.
        Set typeOf = pConcept.getRelations(OntologyRelation.ISA);
        Set partOf = pConcept.getRelations(OntologyRelation.PART);
        sb.append(new java.util.TreeSet(typeOf != null ? typeOf : new HashSet()));
        sb.append(new java.util.TreeSet(partOf != null ? partOf : new HashSet()));
        for (Iterator i = boxes(SynsetBox.class).iterator(); i.hasNext();)
            sb.append('|').append(((SynsetBox) i.next()).getSynonymText());
        return sb.toString();
    }

    /**
     * Set while a save or update runs.
     */
    boolean mSaveInProgress = false;

    public synchronized boolean save(boolean pConfirm) throws Exception
    {
        boolean succeeded = false;
        // synchronized keeps other threads out, but the same thread could re-enter the monitor;
        // the flag makes such a nested call return false without saving.
        if (!mSaveInProgress)
        {
            mSaveInProgress = true;
            try
            {
                succeeded = super.save(pConfirm);
                // Synsets are saved only after the inherited save of the concept succeeded.
                if (succeeded)
                    saveSynsets();
            }
            finally
            {
                mSaveInProgress = false;
            }
        }
        return succeeded;
    }

    public synchronized boolean update(boolean pConfirm) throws Exception
    {
        boolean succeeded = false;
        if (!mSaveInProgress)
        {
            mSaveInProgress = true;
            try
            {
                succeeded = super.update(pConfirm);
                if (succeeded)
                    saveSynsets();
            }
            finally
            {
                mSaveInProgress = false;
            }
        }
        return succeeded;
    }

    /**
     * Saves the synsets taken from the boxes and deletes those of removed boxes.
     */
    private void saveSynsets() throws Exception
    {
        // Synsets taken by getDomainDataObject are saved now that the concept holding their ids is
        // saved.
        for (Iterator i = mPendingSynsets.iterator(); i.hasNext();)
            ((SynsetData) i.next()).save();
        mPendingSynsets.clear();
        for (Iterator i = mRemovedSynsets.iterator(); i.hasNext();)
        {
            SynsetData synset = (SynsetData) i.next();
            // A removed synset whose uuid is still among the concept's synset ids is kept, since a
            // box still names it.
            if (!mConcept.getSynsetIds().contains(synset.getUuid()))
                synset.remove();
        }
        mRemovedSynsets.clear();
        // A new baseline after saving, so isChanged reports false until the next edit.
        mOldState = state(mConcept);
    }

    public void setIndexedConcept(boolean pIndexed)
    {
        mIndexedCB.setSelected(pIndexed);
        // Keeps widget and concept in step; before a concept exists only the checkbox is set, and
        // getDomainDataObject copies it across.
        if (mConcept != null)
            mConcept.setIndexed(pIndexed);
    }

    public void setOpenclass(boolean pOpenclass)
    {
        mOpenclassCB.setSelected(pOpenclass);
        if (mConcept != null)
            mConcept.setOpenclass(pOpenclass);
    }

    public void setSubsumes(boolean pSubsumes)
    {
        mSubsumesCB.setSelected(pSubsumes);
        if (mConcept != null)
            mConcept.setSubsuming(pSubsumes);
    }

    /**
     * Shows a cluster the concept joined (saved by the cluster's editor).
     */
    public void addCluster(ClusterData pCluster)
    {
        try
        {
            // The concept gains the cluster first; a failure is reported, but the box is still
            // shown.
            if (mConcept != null)
                mConcept.addCluster(pCluster);
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        // At most one box per cluster uuid, so repeated calls such as those from updateCluster add
        // no duplicates.
        if (findClusterBox(pCluster) == null)
        {
            ClusterRelationBox box = new ClusterRelationBox(this);
            box.populate(pCluster);
            addRelationBox(box);
        }
    }

    /**
     * Takes away the box of a cluster the concept left.
     */
    public void removeCluster(ClusterData pCluster)
    {
        try
        {
            // When the frame shows no box for the cluster, only the concept is changed.
            if (mConcept != null)
                mConcept.removeCluster(pCluster);
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        ClusterRelationBox box = findClusterBox(pCluster);
        if (box != null)
        {
            mRelationsPanel.remove(box);
            revalidate();
            repaint();
        }
    }

    /**
     * Shows the cluster's current concepts.
     */
    public void updateCluster(ClusterData pCluster)
    {
        ClusterRelationBox box = findClusterBox(pCluster);
        // An existing box is refilled; a cluster not yet shown goes through addCluster, which also
        // adds it to the concept.
        if (box != null)
            box.populate(pCluster);
        else
            addCluster(pCluster);
    }

    private ClusterRelationBox findClusterBox(ClusterData pCluster)
    {
        for (Iterator i = boxes(ClusterRelationBox.class).iterator(); i.hasNext();)
        {
            ClusterRelationBox box = (ClusterRelationBox) i.next();
            // boxes here are always populated, so getCluster returns the cluster shown
            ClusterData shown = box.getCluster();
            // Matched by uuid, so a different object for the same cluster still finds its box.
            if (shown != null && shown.getUuid().equals(pCluster.getUuid()))
                return box;
        }
        return null;
    }

    /**
     * Opens the concept in an editor, or brings forward the one that has it open already; a
     * null concept opens an empty editor.
     */
    public static void createFrame(ConceptData pConcept) throws Exception
    {
        final ConceptData concept = pConcept;
        StatusTask task = new StatusTask(LEKSKit.STATUS)
        {
            public void task() throws Exception
            {
                if (concept != null)
                {
                    // An editor already open for this concept's uuid is brought forward instead of
                    // opening a second one.
                    DomainDataObjectFrame open = DomainDataObjectFrame.findObjectFrame(concept.getUuid());
                    if (open != null)
                    {
                        DomainDataObjectFrame.frontAndCenterFrame(open);
                        return;
                    }
                }
                final ConceptFrame frame = new ConceptFrame();
                if (concept != null)
                    frame.populateFromObject(concept);
                // Centered once before it is added and again after pack, because pack changes the
                // size the first centering used.
                LEKSKit.center(frame, true);
                LEKSKit.DESKTOP.add(frame);
                try
                {
                    frame.setSelected(true);
                }
                catch (PropertyVetoException ex)
                {
                    // opens without the focus
                }
                // Packing and showing are queued on the event dispatch thread, where Swing
                // components are meant to be changed.
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        frame.pack();
                        LEKSKit.center(frame, true);
                        frame.setVisible(true);
                    }
                });
            }
        };
        task.go();
    }
}
