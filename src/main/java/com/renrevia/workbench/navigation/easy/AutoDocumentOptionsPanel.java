/*
 * Builds a Swing panel where the user picks one of three ways to generate a taxonomy, from
 * collections, concepts or meta tags, and edits the lists that way uses. The constructor lays out
 * three radio buttons, each above its own hidden settings sub-panel. setSettings binds a
 * FacetSettings object, loads all five list editors from it and shows the sub-panel for its stored
 * option. After that, actionPerformed stores option 1, 2 or 3 and swaps the visible sub-panel, and
 * listChanged writes each edited list back, so setSettings must run before the user interacts.
 */
package com.renrevia.workbench.navigation.easy;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.IListEditorListener;
import com.renrevia.workbench.gui.ListEditorPanel;
import com.renrevia.workbench.language.ontology.ConceptNameValidator;
import com.renrevia.workbench.navigation.SetupUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Acts as its own listener for the three radio buttons and all five list editors, and both
 * handlers tell sources apart by object identity, so each component field must keep referring to
 * the component that was registered.
 */
public class AutoDocumentOptionsPanel extends JPanel implements ActionListener, IListEditorListener
{
    private static final long serialVersionUID = 8100L;
    private EasyFacetSetupPanel mSetupPanel;
    /**
     * The settings object being edited is null until the first setSettings call, and both event
     * handlers write into it, so they rely on that call having happened first.
     */
    private FacetSettings       mFacetSettings;
    /**
     * This background is applied in the constructor to the five list editors and the sub-panels,
     * but not to this panel itself or to its radio buttons.
     */
    private Color               mChildBgColor;
    /**
     * Groups the three option buttons so that selecting one clears the other two.
     */
    private ButtonGroup         mDocumentOptionsGroup;
    private JRadioButton        mCollectionTaxonomyButton;
    private JRadioButton        mConceptTaxonomyButton;
    private JRadioButton        mMetaTagTaxonomyButton;
    private JTextArea           mCollectionsDescription;
    private JTextArea           mConceptsDescription;
    private JTextArea           mMetaTagsDescription;
    private ListEditorPanel     mCollectionsListEditor;
    private ListEditorPanel     mAutoConceptsListEditor;
    private ListEditorPanel     mIncludeConceptsListEditor;
    private ListEditorPanel     mExcludeConceptsListEditor;
    private ListEditorPanel     mMetaTagsListEditor;
    /**
     * Each of these three sub-panels is visible only while its matching radio button is the chosen
     * option; setSettings and actionPerformed hide all three before showing one.
     */
    private JPanel              mCollectionTaxonomyPanel;
    private JPanel              mConceptTaxonomyPanel;
    private JPanel              mMetaTagTaxonomyPanel;
    
    /**
     * Every component is built once here, and later calls only change visibility, selection and
     * list contents. The panel itself starts hidden, and nothing in this class makes it visible
     * again.
     */
    public AutoDocumentOptionsPanel(EasyFacetSetupPanel pSetupPanel, Color pChildBgColor)
    {
        mSetupPanel = pSetupPanel;
        mChildBgColor = pChildBgColor;
       
        setVisible(false);
        
        JLabel optionsLabel = new JLabel("4) Select one of the following taxonomy generation options:");
        
        mCollectionTaxonomyButton = new JRadioButton("Generate a taxonomy hierarchy for one or more collections.");
        mConceptTaxonomyButton    = new JRadioButton("Generate a taxonomy of concepts.");
        mMetaTagTaxonomyButton    = new JRadioButton("Generate a taxonomy using HTML meta tags.");
        
        mDocumentOptionsGroup = new ButtonGroup();
        mDocumentOptionsGroup.add(mCollectionTaxonomyButton);
        mDocumentOptionsGroup.add(mConceptTaxonomyButton);
        mDocumentOptionsGroup.add(mMetaTagTaxonomyButton);
        
        // The buttons are registered here and again at the end of setSettings, which detaches them
        // first, so each button keeps exactly one registration of this listener.
        mCollectionTaxonomyButton.addActionListener(this);
        mConceptTaxonomyButton.addActionListener(this);
        mMetaTagTaxonomyButton.addActionListener(this);
        
        mCollectionsDescription = new JTextArea("Creates a multi-level taxonomy, using the directory structure of " +
                        "the documents in the selected collections, much as a file browser would do.");
        // Non-opaque so the child background of the enclosing sub-panel shows through; with
        // wrapping by word on and editing off, the text area works as a wrapped read-only label.
        mCollectionsDescription.setOpaque(false);
        mCollectionsDescription.setLineWrap(true);
        mCollectionsDescription.setWrapStyleWord(true);
        mCollectionsDescription.setFont(Kit.PLAIN_FONT_11);
        mCollectionsDescription.setEditable(false);
        mCollectionsDescription.setForeground(Color.blue.darker());
        
        JLabel collectionsListLabel = new JLabel("Select the collections to use:");
        
        // Unlike the concept and meta-tag editors, which pass null as the fourth argument, this
        // editor is given the list returned by SetupUtils.getCollectionsList(). Every editor
        // starts from its own empty ArrayList and gets its real contents from setSettings through
        // setValues.
        mCollectionsListEditor = new ListEditorPanel("Collections", "Collection", new ArrayList(), SetupUtils.getCollectionsList(), false);
        // Edits in this editor reach listChanged, which maps the editor back to the matching
        // FacetSettings list.
        mCollectionsListEditor.addListEditorListener(this);
        
        mCollectionTaxonomyPanel = new JPanel();
        // Stays hidden until option 1 is chosen, either restored by setSettings or clicked by the
        // user.
        mCollectionTaxonomyPanel.setVisible(false);
        mCollectionTaxonomyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                            "Settings for generating a taxonomy from selected collections.",
                                                                            TitledBorder.CENTER, TitledBorder.TOP));
        GridBagLayout ctpGridBag = new GridBagLayout();
        GridBagConstraints ctpConstraints = new GridBagConstraints();
        
        mCollectionTaxonomyPanel.setLayout(ctpGridBag);
        
        // Grid of the collections sub-panel: row 0 is the description spanning both columns, and
        // row 1 holds the label in column 0 and the editor in column 1.
        ctpConstraints.gridwidth = 2;
        ctpConstraints.gridx = 0;
        ctpConstraints.gridy = 0;
        // The description is the only cell here with horizontal weight and fill, so it takes any
        // extra width the sub-panel is given; the exact value 2 matters only relative to the zeros
        // of the other cells.
        ctpConstraints.weightx = 2.;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0,0,5,0);
        ctpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ctpConstraints.fill = GridBagConstraints.HORIZONTAL;
        ctpGridBag.setConstraints(mCollectionsDescription, ctpConstraints);
        mCollectionTaxonomyPanel.add(mCollectionsDescription);
        
        // One constraints object is reused for every cell, so each field is set again explicitly;
        // setConstraints keeps its own copy, so changing the object afterwards does not move cells
        // already placed.
        ctpConstraints.gridwidth = 1;
        ctpConstraints.gridx = 0;
        ctpConstraints.gridy++;
        ctpConstraints.weightx = 0.0;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0,0,5,0);
        ctpConstraints.anchor = GridBagConstraints.WEST;
        ctpConstraints.fill = GridBagConstraints.NONE;
        ctpGridBag.setConstraints(collectionsListLabel, ctpConstraints);
        mCollectionTaxonomyPanel.add(collectionsListLabel);
        
        ctpConstraints.gridwidth = 1;
        // gridy is not advanced here, so the editor lands on row 1 beside the label rather than
        // below it.
        ctpConstraints.gridx = 1;
        ctpConstraints.weightx = 0.0;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0,0,5,0);
        ctpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ctpConstraints.fill = GridBagConstraints.NONE;
        ctpGridBag.setConstraints(mCollectionsListEditor, ctpConstraints);
        mCollectionTaxonomyPanel.add(mCollectionsListEditor);
        
        // Like the other two descriptions, this text only informs the user; none of the behaviour
        // it describes is carried out in this panel.
        mConceptsDescription = new JTextArea("Creates a multi-level taxonomy, using dictionary concepts, specified " +
                        "explicitly or by pattern.  All concepts explicitly selected or which match one of the patterns " +
                        "entered will be listed as subfacets of the currently selected facet.  Each concept's 'has a' " +
                        "concepts, if any, will be listed as child facets of itself.   If a concept's description in the " +
                        "RenreVia dictionary is short enough, it will be used as the facet name, otherwise, the concept " +
                        "name, without the part-of-speech, will be used.");
        mConceptsDescription.setOpaque(false);
        mConceptsDescription.setLineWrap(true);
        mConceptsDescription.setWrapStyleWord(true);
        mConceptsDescription.setFont(Kit.PLAIN_FONT_11);
        mConceptsDescription.setEditable(false);
        mConceptsDescription.setForeground(Color.blue.darker());
        JLabel conceptListsLabel = new JLabel("Enter the Concepts(s) to use:");
        
        // One validator object is handed to all three concept editors, which differ only in their
        // titles; each starts empty and receives its list from setSettings.
        ConceptNameValidator conceptValidator = ConceptNameValidator.getInstance();
        mAutoConceptsListEditor = new ListEditorPanel("Auto-detect Concepts", "Concept", new ArrayList(), null, false, conceptValidator);
        mIncludeConceptsListEditor = new ListEditorPanel("Include Concepts", "Concept", new ArrayList(), null, false, conceptValidator);
        mExcludeConceptsListEditor = new ListEditorPanel("Exclude Concepts", "Concept", new ArrayList(), null, false, conceptValidator);
        
        mAutoConceptsListEditor.addListEditorListener(this);
        mIncludeConceptsListEditor.addListEditorListener(this);
        mExcludeConceptsListEditor.addListEditorListener(this);
        
        // These labels sit between the concept editors in the single-column grid below, which runs
        // auto-detect, plus, include, less, exclude on rows 0 to 4 as gridy is incremented.
        JLabel plusLabel = new JLabel("plus");
        JLabel lessLabel = new JLabel("less");
        plusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        lessLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        JPanel conceptsPanel = new JPanel();
        GridBagLayout cpGridBag = new GridBagLayout();
        GridBagConstraints cpConstraints = new GridBagConstraints();
        conceptsPanel.setLayout(cpGridBag);
        
        cpConstraints.gridwidth = 1;
        cpConstraints.gridx = 0;
        cpConstraints.gridy = 0;
        // All five rows share weight 1 and horizontal fill, so the editors and the centred labels
        // stretch to the full width of the column.
        cpConstraints.weightx = 1.;
        cpConstraints.weighty = 0.0;
        cpConstraints.insets = new Insets(0,0,5,0);
        cpConstraints.anchor = GridBagConstraints.NORTHWEST;
        cpConstraints.fill = GridBagConstraints.HORIZONTAL;
        cpGridBag.setConstraints(mAutoConceptsListEditor, cpConstraints);
        conceptsPanel.add(mAutoConceptsListEditor);
        
        cpConstraints.gridwidth = 1;
        cpConstraints.gridx = 0;
        cpConstraints.gridy++;
        cpConstraints.weightx = 1.;
        cpConstraints.weighty = 0.0;
        cpConstraints.insets = new Insets(0,0,5,0);
        cpConstraints.anchor = GridBagConstraints.NORTH;
        cpConstraints.fill = GridBagConstraints.HORIZONTAL;
        cpGridBag.setConstraints(plusLabel, cpConstraints);
        conceptsPanel.add(plusLabel);
        
        cpConstraints.gridwidth = 1;
        cpConstraints.gridx = 0;
        cpConstraints.gridy++;
        cpConstraints.weightx = 1.;
        cpConstraints.weighty = 0.0;
        cpConstraints.insets = new Insets(0,0,5,0);
        cpConstraints.anchor = GridBagConstraints.NORTHWEST;
        cpConstraints.fill = GridBagConstraints.HORIZONTAL;
        cpGridBag.setConstraints(mIncludeConceptsListEditor, cpConstraints);
        conceptsPanel.add(mIncludeConceptsListEditor);
        
        cpConstraints.gridwidth = 1;
        cpConstraints.gridx = 0;
        cpConstraints.gridy++;
        cpConstraints.weightx = 1.;
        cpConstraints.weighty = 0.0;
        cpConstraints.insets = new Insets(0,0,5,0);
        cpConstraints.anchor = GridBagConstraints.NORTH;
        cpConstraints.fill = GridBagConstraints.HORIZONTAL;
        cpGridBag.setConstraints(lessLabel, cpConstraints);
        conceptsPanel.add(lessLabel);
        
        cpConstraints.gridwidth = 1;
        cpConstraints.gridx = 0;
        cpConstraints.gridy++;
        cpConstraints.weightx = 1.;
        cpConstraints.weighty = 0.0;
        cpConstraints.insets = new Insets(0,0,5,0);
        cpConstraints.anchor = GridBagConstraints.NORTHWEST;
        cpConstraints.fill = GridBagConstraints.HORIZONTAL;
        cpGridBag.setConstraints(mExcludeConceptsListEditor, cpConstraints);
        conceptsPanel.add(mExcludeConceptsListEditor);
        
        mConceptTaxonomyPanel = new JPanel();
        // Stays hidden until option 2 is chosen.
        mConceptTaxonomyPanel.setVisible(false);
        mConceptTaxonomyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Settings for generating a taxonomy from selected concepts",
                TitledBorder.CENTER, TitledBorder.TOP));
        GridBagLayout otpGridBag = new GridBagLayout();
        GridBagConstraints otpConstraints = new GridBagConstraints();
        
        mConceptTaxonomyPanel.setLayout(otpGridBag);
        
        // Same pattern as the collections sub-panel, except that the label and the nested concepts
        // panel are stacked on rows 1 and 2 in column 0 instead of side by side.
        otpConstraints.gridwidth = 2;
        otpConstraints.gridx = 0;
        otpConstraints.gridy = 0;
        otpConstraints.weightx = 2.;
        otpConstraints.weighty = 0.0;
        otpConstraints.insets = new Insets(0,0,5,0);
        otpConstraints.anchor = GridBagConstraints.NORTHWEST;
        otpConstraints.fill = GridBagConstraints.HORIZONTAL;
        otpGridBag.setConstraints(mConceptsDescription, otpConstraints);
        mConceptTaxonomyPanel.add(mConceptsDescription);
        
        otpConstraints.gridwidth = 1;
        otpConstraints.gridx = 0;
        otpConstraints.gridy++;
        otpConstraints.weightx = 0.0;
        otpConstraints.weighty = 0.0;
        otpConstraints.insets = new Insets(0,0,5,0);
        otpConstraints.anchor = GridBagConstraints.NORTHWEST;
        otpConstraints.fill = GridBagConstraints.NONE;
        otpGridBag.setConstraints(conceptListsLabel, otpConstraints);
        mConceptTaxonomyPanel.add(conceptListsLabel);
        
        otpConstraints.gridwidth = 1;
        otpConstraints.gridx = 0;
        otpConstraints.gridy++;
        otpConstraints.weightx = 0.0;
        otpConstraints.weighty = 0.0;
        otpConstraints.insets = new Insets(0,0,5,0);
        otpConstraints.anchor = GridBagConstraints.NORTHWEST;
        otpConstraints.fill = GridBagConstraints.NONE;
        otpGridBag.setConstraints(conceptsPanel, otpConstraints);
        mConceptTaxonomyPanel.add(conceptsPanel);
        
        mMetaTagsDescription = new JTextArea("Creates a multi-level taxonomy, using the unique values of each entered " +
                        "meta tag to create subfacets of the preceding meta tag.  The unique values of the first " +
                        "meta tag will appear as subfacets of this facet.  Thus specifying 3 meta tags will result " +
                        "in a 4-level taxonomy including this facet.");
        mMetaTagsDescription.setOpaque(false);
        mMetaTagsDescription.setLineWrap(true);
        mMetaTagsDescription.setWrapStyleWord(true);
        mMetaTagsDescription.setFont(Kit.PLAIN_FONT_11);
        mMetaTagsDescription.setEditable(false);
        mMetaTagsDescription.setForeground(Color.blue.darker());
        JLabel metaTagsListLabel = new JLabel("Enter the Meta Tag(s) to use:");
        
        // The last constructor argument is true here while the other four editors pass false; like
        // the concept editors this one gets no list in the fourth argument, and unlike them it
        // gets no validator.
        mMetaTagsListEditor = new ListEditorPanel("Meta Tags", "Meta Tag", new ArrayList(), null, true);
        mMetaTagsListEditor.addListEditorListener(this);
        
        mMetaTagTaxonomyPanel = new JPanel();
        // Stays hidden until option 3 is chosen.
        mMetaTagTaxonomyPanel.setVisible(false);
        mMetaTagTaxonomyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Settings for generating a taxonomy from HTML document Meta Tags",
                TitledBorder.CENTER, TitledBorder.TOP));
        GridBagLayout mtpGridBag = new GridBagLayout();
        GridBagConstraints mtpConstraints = new GridBagConstraints();
        
        mMetaTagTaxonomyPanel.setLayout(mtpGridBag);
        
        mtpConstraints.gridwidth = 2;
        mtpConstraints.gridx = 0;
        mtpConstraints.gridy = 0;
        mtpConstraints.weightx = 2.;
        mtpConstraints.weighty = 0.0;
        mtpConstraints.insets = new Insets(0,0,5,0);
        mtpConstraints.anchor = GridBagConstraints.NORTHWEST;
        mtpConstraints.fill = GridBagConstraints.HORIZONTAL;
        mtpGridBag.setConstraints(mMetaTagsDescription, mtpConstraints);
        mMetaTagTaxonomyPanel.add(mMetaTagsDescription);
        
        mtpConstraints.gridwidth = 1;
        mtpConstraints.gridx = 0;
        mtpConstraints.gridy++;
        mtpConstraints.weightx = 0.0;
        mtpConstraints.weighty = 0.0;
        mtpConstraints.insets = new Insets(0,0,5,0);
        mtpConstraints.anchor = GridBagConstraints.WEST;
        mtpConstraints.fill = GridBagConstraints.NONE;
        mtpGridBag.setConstraints(metaTagsListLabel, mtpConstraints);
        mMetaTagTaxonomyPanel.add(metaTagsListLabel);
        
        mtpConstraints.gridwidth = 1;
        // As in the collections sub-panel, gridy is left unchanged, so the meta-tag editor sits on
        // row 1 to the right of its label.
        mtpConstraints.gridx = 1;
        mtpConstraints.weightx = 0.0;
        mtpConstraints.weighty = 0.0;
        mtpConstraints.insets = new Insets(0,0,5,0);
        mtpConstraints.anchor = GridBagConstraints.NORTHWEST;
        mtpConstraints.fill = GridBagConstraints.NONE;
        mtpGridBag.setConstraints(mMetaTagsListEditor, mtpConstraints);
        mMetaTagTaxonomyPanel.add(mMetaTagsListEditor);
         
        // Applied after every child exists; the nested concepts panel is coloured as well as its
        // three editors, so the whole concept sub-panel shares one background.
        mMetaTagsListEditor.setBackground(mChildBgColor);
        mAutoConceptsListEditor.setBackground(mChildBgColor);
        mIncludeConceptsListEditor.setBackground(mChildBgColor);
        mExcludeConceptsListEditor.setBackground(mChildBgColor);
        mCollectionsListEditor.setBackground(mChildBgColor);
        mMetaTagTaxonomyPanel.setBackground(mChildBgColor);
        conceptsPanel.setBackground(mChildBgColor);
        mConceptTaxonomyPanel.setBackground(mChildBgColor);
        mCollectionTaxonomyPanel.setBackground(mChildBgColor);
        
        // The top-level grid is one column of seven rows, traced by gridy++: 0 the heading, 1 and
        // 2 the collection button and panel, 3 and 4 the concept button and panel, 5 and 6 the
        // meta-tag button and panel. Buttons use a left inset of 10 and panels 30, so each panel
        // is indented 20 pixels past its button.
        GridBagLayout hpGridBag = new GridBagLayout();
        GridBagConstraints hpConstraints = new GridBagConstraints();
        setLayout(hpGridBag);
        
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy = 0;
        hpConstraints.weightx = 0.;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0,0,5,0);
        hpConstraints.anchor = GridBagConstraints.NORTHWEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(optionsLabel, hpConstraints);
        add(optionsLabel);
        
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0,10,0,0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mCollectionTaxonomyButton, hpConstraints);
        add(mCollectionTaxonomyButton);
        
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0,30,0,0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mCollectionTaxonomyPanel, hpConstraints);
        add(mCollectionTaxonomyPanel);
        
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0,10,0,0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mConceptTaxonomyButton, hpConstraints);
        add(mConceptTaxonomyButton);
        
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0,30,0,0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mConceptTaxonomyPanel, hpConstraints);
        add(mConceptTaxonomyPanel);
        
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0,10,0,0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mMetaTagTaxonomyButton, hpConstraints);
        add(mMetaTagTaxonomyButton);
        
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0,30,0,0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mMetaTagTaxonomyPanel, hpConstraints);
        add(mMetaTagTaxonomyPanel);
    }
    
    /**
     * Binds this panel to pFacetSettings and refreshes the display from it. It can be called again
     * for another settings object, after which both handlers write into the new object only.
     */
    public void setSettings(FacetSettings pFacetSettings)
    {
        mFacetSettings = pFacetSettings;
        
        // The listeners stay detached until the last lines of this method, so no action event from
        // the buttons reaches actionPerformed while the selection is being restored from the
        // stored option.
        mCollectionTaxonomyButton.removeActionListener(this);
        mConceptTaxonomyButton.removeActionListener(this);
        mMetaTagTaxonomyButton.removeActionListener(this);
        
        // Hiding all three first means that at most the sub-panel for the stored option ends up
        // visible.
        mCollectionTaxonomyPanel.setVisible(false);
        mConceptTaxonomyPanel.setVisible(false);
        mMetaTagTaxonomyPanel.setVisible(false);
        
        // Option codes are 1 for collections, 2 for concepts and 3 for meta tags, the same mapping
        // actionPerformed writes; any other value shows no sub-panel and leaves the button group's
        // selection as it was.
        int option = mFacetSettings.getAutoDocumentOption();
        
        // Every option's editors are loaded, so switching to another option shows the lists of
        // this settings object, not those of the previous one.
        mCollectionsListEditor.setValues(mFacetSettings.getSiteGraphList());
        mAutoConceptsListEditor.setValues(mFacetSettings.getAutoConceptsList());
        mIncludeConceptsListEditor.setValues(mFacetSettings.getIncludeConceptsList());
        mExcludeConceptsListEditor.setValues(mFacetSettings.getExcludeConceptsList());
        mMetaTagsListEditor.setValues(mFacetSettings.getMetaTagsList());
        
        // Example: option 2 selects the concept button and shows only the concept sub-panel, while
        // the collection and meta-tag editors still hold this object's lists behind their hidden
        // panels.
        if ( option == 1 )
        {
            mCollectionTaxonomyButton.setSelected(true);
            mCollectionTaxonomyPanel.setVisible(true);
        }
        else if ( option == 2 )
        {
            mConceptTaxonomyButton.setSelected(true);
            mConceptTaxonomyPanel.setVisible(true);
        }
        else if ( option == 3 )
        {
            mMetaTagTaxonomyButton.setSelected(true);
            mMetaTagTaxonomyPanel.setVisible(true);
        }
        
        // Reattached only once the selection is final, restoring one registration per button.
        mCollectionTaxonomyButton.addActionListener(this);
        mConceptTaxonomyButton.addActionListener(this);
        mMetaTagTaxonomyButton.addActionListener(this);
    }
    
    /**
     * Handles clicks on the three option buttons: the new choice is written to the bound settings
     * object at once, and the matching sub-panel replaces whichever one was shown.
     */
    public void actionPerformed(ActionEvent pEvent)
    {
        Object source = pEvent.getSource();
        
        // Only the three option buttons are registered for action events, and this check ignores
        // any other source.
        if ( source instanceof JRadioButton )
        {
            // Everything is hidden before one panel is shown again, so clicking the button that is
            // already selected just shows the same sub-panel and rewrites the same option.
            mCollectionTaxonomyPanel.setVisible(false);
            mConceptTaxonomyPanel.setVisible(false);
            mMetaTagTaxonomyPanel.setVisible(false);
            
            if ( source == mCollectionTaxonomyButton )
            {
                // The codes written here must stay in step with the checks in setSettings, which
                // reads them back to restore the choice.
                mFacetSettings.setAutoDocumentOption(1);
                mCollectionTaxonomyPanel.setVisible(true);
            }
            else if ( source == mConceptTaxonomyButton )
            {
                mFacetSettings.setAutoDocumentOption(2);
                mConceptTaxonomyPanel.setVisible(true);
            }
            else if ( source == mMetaTagTaxonomyButton )
            {
                mFacetSettings.setAutoDocumentOption(3);
                mMetaTagTaxonomyPanel.setVisible(true);
            }
            
            // Showing a different sub-panel changes this panel's height, so the area from
            // getBounds is passed up through the parent chain to any enclosing scroll pane, to
            // keep the options in view.
            scrollRectToVisible(getBounds());
        }
    }
    
    /**
     * Copies an edited list into the FacetSettings field that matches the reporting editor; for
     * example, an edit in the Exclude Concepts editor calls setExcludeConceptsList. pValueList
     * goes straight to the setter, and a source that is none of the five editors is ignored.
     */
    public void listChanged(Object pSource, List pValueList)
    {
        if ( pSource == mCollectionsListEditor )
            mFacetSettings.setSiteGraphList(pValueList);
        else if ( pSource == mAutoConceptsListEditor )
            mFacetSettings.setAutoConceptsList(pValueList);
        else if ( pSource == mIncludeConceptsListEditor )
            mFacetSettings.setIncludeConceptsList(pValueList);
        else if ( pSource == mExcludeConceptsListEditor )
            mFacetSettings.setExcludeConceptsList(pValueList);
        else if ( pSource == mMetaTagsListEditor )
            mFacetSettings.setMetaTagsList(pValueList);
    }
}
