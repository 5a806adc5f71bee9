/*
 * Builds and runs one synset editor inside a concept frame: a styled synonym list (one synonym per
 * line), preferred synonym and abbreviation fields, and an IML pane, stacked in a vertical split
 * pane under a delete button. setSynset loads an edited synset together with a base synset and an
 * "any" synset, merges all their synonyms into the display and styles each line by where it came
 * from. getSynset reads the editor back into the synset object and keeps only the lines that are
 * not inherited from the base or any sets. The sorted copies mAnySet and mBaseSet are shared by
 * the styling, the preferred-value checks and that extraction. isHealthy and isIMLHealthy validate
 * the IML and check it for cycles; isHealthy switches the services' default domain list while
 * checking and then sets it back to the active list.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.AttributeIterator;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.util.Sort;
import com.renrevia.nlp.LanguageAnalysisService;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteStyledPane;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.Validate;
import com.renrevia.workbench.util.StringKit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Registers itself as listener on the synonym document, so every insert or removal schedules a
 * relayout and inserts that begin with a newline are restyled.
 */
public class SynsetBox extends RelationBox implements DocumentListener {

    /**
     * Created when the field is initialized, before the constructor body runs, so getSynonymsPanel
     * can take its document right away.
     */
    private CutAndPasteStyledPane mSynonymsPane = new CutAndPasteStyledPane(false);

    /**
     * Three styles mark where a synonym came from: bold for this synset's own synonyms, dark gray
     * italic for base-set synonyms, and lighter gray plain text for any-set synonyms.
     */
    private StyledDocument mSynonymDoc;
    private Style          mBoldStyle;
    private Style          mItalicStyle;
    private Style          mPlainStyle;

    private Domain         mDomain;
    private SynsetData     mSynset;
    /**
     * The base and any synsets are kept so that setAnySynset and the focus-loss reload can call
     * setSynset again with them.
     */
    private SynsetData     mAnySynset;
    private SynsetData     mBaseSynset;
    /**
     * Sorted copies of the any-set and base-set synonyms, rebuilt by each setSynset call. Each
     * stays null when its synset or that synset's synonym set is null, which is why every use
     * checks for null first.
     */
    private SortedSet      mAnySet;
    private SortedSet      mBaseSet;

    private WLabel         mSynonymsMsg;
    private JLabel         mSynonymsLabel;

    private JPanel         mPreferredPanel;
    private JLabel         mPreferredSynLabel;
    private JLabel         mPreferredAbbrevLabel;
    private JTextField     mPreferredSynField;
    private JTextField     mPreferredAbbrevField;

    private JLabel         mIMLLabel;
    private NodeDropPane   mIMLPane;

    private JSplitPane     mSplitPane;

    /**
     * Lays out the delete button in row 0 and the synonyms/IML split pane in row 1. The IML panel
     * is built first, so mIMLPane exists before the synonyms pane gets its focus listener.
     */
    public SynsetBox(ConceptFrame pConceptFrame) {
        super(pConceptFrame);

        Action deleteAction = new AbstractAction("", GUIKit.icon("REMOVE_ELEMENT")) {
            public void actionPerformed(ActionEvent e) {
                // The confirmation text names the box by getName, which returns the language
                // suffix of the domain name.
                if (LEKSKit.confirmed(mConceptFrame,
                                      Resources.get("CONCEPT_DELETE_SYNSET_ACTION_MSG", new String[] { getName() }),
                                      Resources.get("CONFIRM_DELETE_TITLE"),
                                      GUIKit.icon("DELETE_BIG"))) {
                    // The frame removes this box; nothing in this class clears its own state on
                    // delete.
                    mConceptFrame.removeSynsetBox(SynsetBox.this);
                }
            }
        };

        JButton deleteButton = new JButton(deleteAction);
        deleteButton.setToolTipText(Resources.get("CONCEPT_TOOLTIP_DELETE_SYNSET"));
        deleteButton.setBorder(null);

        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridBag = new GridBagLayout();
        setLayout(gridBag);

        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(0, 0, 0, 3);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        gridBag.setConstraints(deleteButton, constraints);
        add(deleteButton);

        JScrollPane imlScrollPane = new JScrollPane(getImlPanel());
        // Synonyms go on top and IML below. The second argument turns on continuous layout while
        // the divider is dragged.
        mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, getSynonymsPanel(), imlScrollPane);
        mSplitPane.setDividerSize(6);
        mSplitPane.setOneTouchExpandable(true);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1.0;
        // Row 1 gets all the extra vertical space, because the button row keeps the default
        // weighty of 0.
        constraints.weighty = 2.0;
        gridBag.setConstraints(mSplitPane, constraints);
        add(mSplitPane);

    }

    private JPanel getSynonymsPanel() {
        // The listener is attached here. appendSynonym and the newline fix-up in insertUpdate
        // detach it around their own inserts so that those inserts do not re-enter insertUpdate.
        mSynonymDoc = (StyledDocument)mSynonymsPane.getDocument();
        mSynonymDoc.addDocumentListener(this);
        // Each style copies the pane's current font family, so styled text keeps the editor's font
        // and changes only weight, slant and color.
        String fontFamilyName = mSynonymsPane.getFont().getFamily();

        mBoldStyle = mSynonymDoc.addStyle("BoldStyle", null);
        StyleConstants.setFontFamily(mBoldStyle, fontFamilyName);

        mItalicStyle = mSynonymDoc.addStyle("ItalicStyle", null);
        StyleConstants.setFontFamily(mItalicStyle, fontFamilyName);
        StyleConstants.setForeground(mItalicStyle, Color.lightGray.darker().darker());
        StyleConstants.setItalic(mItalicStyle, true);

        mPlainStyle = mSynonymDoc.addStyle("PlainStyle", null);
        StyleConstants.setFontFamily(mPlainStyle, fontFamilyName);
        StyleConstants.setForeground(mPlainStyle, Color.lightGray.darker());
        StyleConstants.setBold(mPlainStyle, false);

        mSynonymsMsg = new WLabel(Resources.get("CONCEPT_SYNSET_BOX_MSG"));
        mSynonymsLabel = new JLabel(Resources.get("RELATION_SYNSET_SYNONYMS") + ':');
        mSynonymsLabel.setFont(Kit.BOLD_FONT_12);

        mPreferredSynLabel = new JLabel(Resources.get("CONCEPT_PREF_SYNONYM_LABEL") + ':');
        mPreferredAbbrevLabel = new JLabel(Resources.get("CONCEPT_PREF_ABBREV_LABEL") + ':');
        // The abbreviation label and field are hidden, but setSynset still fills the field and
        // getSynset still reads it.
        mPreferredAbbrevLabel.setVisible(false);

        mPreferredSynField = new JTextField(30);
        mPreferredSynField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Pressing Enter and losing focus both run the same check, so a preferred value
                // that is not in the list gets added as a synonym either way.
                assurePreferredValueIsSynonym(mPreferredSynField);
            }
        });
        mPreferredSynField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                assurePreferredValueIsSynonym(mPreferredSynField);
            }
        });

        mPreferredAbbrevField = new JTextField(10);
        mPreferredAbbrevField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                assurePreferredValueIsSynonym(mPreferredAbbrevField);
            }
        });
        mPreferredAbbrevField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                assurePreferredValueIsSynonym(mPreferredAbbrevField);
            }
        });
        mPreferredAbbrevField.setVisible(false);

        mPreferredPanel = new JPanel();
        mPreferredPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                   Resources.get("CONCEPT_PREFERRED_LABEL")));
        mPreferredPanel.add(mPreferredSynLabel);
        mPreferredPanel.add(mPreferredSynField);
        mPreferredPanel.add(new JLabel("   "));
        mPreferredPanel.add(mPreferredAbbrevLabel);
        mPreferredPanel.add(mPreferredAbbrevField);

        // Leaving the synonyms pane commits the text to the synset and redisplays it, unless the
        // IML does not parse. This restyles and re-sorts the lines as a side effect.
        mSynonymsPane.addFocusListener(new FocusListener() {

            // Nothing happens on focus gain; only leaving the pane commits its text.
            public void focusGained(FocusEvent pEvent) {
            }

            public void focusLost(FocusEvent pEvent) {
                // getSynset() is evaluated first, so the user's edits are captured before
                // setSynset clears the document. IML that does not parse is not stored, so a
                // reload would erase its text from the editor.
                SynsetData synset = getSynset();
                // Even when the reload is skipped, getSynset has already written the editor's
                // synonyms, preferred values and parsed IML into mSynset.
                try {
                    if (synset.getIML() != null || mIMLPane.getText().trim().length() == 0)
                        setSynset(synset, mBaseSynset, mAnySynset);
                } catch (Exception ex) {
                    // Any failure during the reload is passed to the program's exception handler
                    // and the editor keeps the text it has.
                    Kit.handleProgramException(ex);
                }
            }
        });

        JPanel synonymPane = new JPanel();
        GridBagConstraints spConstraints = new GridBagConstraints();
        GridBagLayout spGridBag = new GridBagLayout();
        synonymPane.setLayout(spGridBag);

        spConstraints.anchor = GridBagConstraints.NORTHWEST;
        spConstraints.fill = GridBagConstraints.BOTH;
        spConstraints.gridx = 0;
        spConstraints.gridy = 0;
        spConstraints.weightx = 1;
        spConstraints.weighty = 1;
        spGridBag.setConstraints(mSynonymsPane, spConstraints);
        synonymPane.add(mSynonymsPane);

        JScrollPane synScrollPane = new JScrollPane(synonymPane);

        JPanel synonymsPanel = new JPanel();
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridBag = new GridBagLayout();
        synonymsPanel.setLayout(gridBag);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        gridBag.setConstraints(mPreferredPanel, constraints);
        synonymsPanel.add(mPreferredPanel);

        constraints.gridy++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(0, 3, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        gridBag.setConstraints(mSynonymsLabel, constraints);
        synonymsPanel.add(mSynonymsLabel);
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(0, 0, 0, 3);
        constraints.gridx++;
        constraints.weightx = 1;
        gridBag.setConstraints(mSynonymsMsg, constraints);
        synonymsPanel.add(mSynonymsMsg);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 2, 3);
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        gridBag.setConstraints(synScrollPane, constraints);
        synonymsPanel.add(synScrollPane);

        // Sets the starting height of the synonyms side; the split pane can still move the
        // divider.
        synonymsPanel.setPreferredSize(new Dimension(500, 140));

        return synonymsPanel;
    }

    /**
     * Puts the relayout on the event queue, so it runs after the current document event has been
     * fully processed.
     */
    private void updateFrame() {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mSynonymsPane.invalidate();
                mSplitPane.invalidate();
                mConceptFrame.validate();
            }
        });

    }

    private JPanel getImlPanel() {

        mIMLLabel = new JLabel(Resources.get("RELATION_SYNSET_IML") + ':');
        mIMLLabel.setFont(Kit.BOLD_FONT_12);
        mIMLPane = new NodeDropPane();

        JPanel imlPanel = new JPanel();
        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridBag = new GridBagLayout();
        imlPanel.setLayout(gridBag);

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(0, 3, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        gridBag.setConstraints(mIMLLabel, constraints);

        imlPanel.add(mIMLLabel);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 0, 2, 3);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        gridBag.setConstraints(mIMLPane, constraints);

        imlPanel.add(mIMLPane);

        return imlPanel;
    }

    /**
     * True when the synonym text and the IML text, after trimming, are both empty.
     */
    public boolean isEmpty() {
        // getSynonymText never returns null, so the IML text is checked only when there are no
        // synonyms.
        String syns = getSynonymText();
        return (syns.equals("") ? mIMLPane.getText().trim().equals("") : false);
    }

    private void assurePreferredValueIsSynonym(JTextField pField) {
        // make sure the preferred synonym is also a synonym
        String prefSynonym = pField.getText().trim();

        // An empty or blank preferred value needs no synonym and adds nothing.
        if (prefSynonym.length() > 0) {
            if (mAnySet != null && mAnySet.contains(prefSynonym)) {
                return;
            }

            // Inherited synonyms are already shown in the editor after setSynset, so these set
            // checks find them without scanning the text.
            if (mBaseSet != null && mBaseSet.contains(prefSynonym)) {
                return;
            }

            // The match is exact and case-sensitive against each trimmed line. For example, with
            // lines "car" and "auto", the value "Car" does not match and is appended.
            String synonymText = getSynonymText();
            if (synonymText != null) {
                ArrayList synonymList = StringKit.splitByCR(getSynonymText());

                for (int j = 0; j < synonymList.size(); j++) {
                    String synonym = (String)synonymList.get(j);
                    synonym = synonym.trim();
                    if (synonym.length() > 0) {
                        if (synonym.equals(prefSynonym)) {
                            return;
                        }
                    }
                }
            }

            if (synonymText == null || synonymText.length() == 0) {
                synonymText = prefSynonym;
            } else {
                // Lines are joined with '\n', the same separator splitByCR splits on. For example,
                // "car\nauto" plus "vehicle" gives "car\nauto\nvehicle", and alphabetize then
                // shows auto, car, vehicle, with vehicle in bold.
                synonymText += '\n' + prefSynonym;
            }
            mSynonymsPane.setText(synonymText);
            alphabetize();
        }
    }

    public String getSynonymText() {
        return (mSynonymsPane != null ? mSynonymsPane.getText().trim() : "");
    }

    public void setDomain(Domain pDomain) {
        mDomain = pDomain;
    }

    public Domain getDomain() {
        return mDomain;
    }

    /**
     * Returns the part of the domain name after its last dot. For example, a domain named
     * "Root.French" gives "French". A missing domain (tested as "UNKNOWN"), a name with no dot, or
     * a name whose only dot is at index 0 gives "English". A name that ends with a dot gives an
     * empty string.
     */
    public String getLanguage() {
        String fullName = (mDomain != null ? mDomain.getName() : "UNKNOWN");

        String languageName;

        int dotIndex = fullName.lastIndexOf('.');
        if (dotIndex > 0) {
            languageName = fullName.substring(dotIndex + 1);
        } else {
            // default to English
            languageName = "English";
        }

        return languageName;
    }

    /**
     * Overrides the component name with the language, so the delete confirmation and other callers
     * of getName see text such as "French".
     */
    public String getName() {
        return getLanguage();
    }

    /**
     * Inserts at the end of the document in the given style. The listener is detached first, so
     * these inserts, which start with '\n' for every line after the first, do not trigger
     * insertUpdate's restyling and relayout.
     */
    public void appendSynonym(String pSynonym, Style pStyle) {
        if (mSynonymDoc != null && pSynonym != null) {
            try {
                mSynonymDoc.removeDocumentListener(this);
                mSynonymDoc.insertString(mSynonymDoc.getLength(), pSynonym, pStyle);
                mSynonymDoc.addDocumentListener(this);
            } catch (BadLocationException ex) {
                Kit.handleProgramException(ex);
            }
        }
    }

    public Border getListBorder() {
        // When the pane is missing, returns an empty border with zero insets.
        return (mSynonymsPane != null ? mSynonymsPane.getBorder() : BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    public void setListBorder(Border pBorder) {
        if (mSynonymsPane != null) {
            mSynonymsPane.setBorder(pBorder);
        }
    }

    /**
     * Loads a synset into the editor. It clears the document, merges the synonyms of the edited,
     * any and base synsets into one TreeSet (which removes duplicates), writes the preferred
     * fields and the IML, and then places the divider. For example, own {"Car"}, any {"auto"} and
     * base {"car"} are shown case-insensitively sorted: "auto" plain, "Car" bold, "car" italic.
     */
    public void setSynset(SynsetData pSynset, SynsetData pBaseSynset, SynsetData pAnySynset) {
        mSynset = pSynset;
        mBaseSynset = pBaseSynset;
        mAnySynset = pAnySynset;
        // The cached sets are reset before anything else, so sets from an earlier synset never
        // style or filter the new one.
        mBaseSet = null;
        mAnySet = null;

        // we should always have a domain set but just in case...
        if (mDomain == null && pSynset != null) {
            // The synset's domain is used only when no domain was set through setDomain.
            mDomain = pSynset.getDomain();
        }

        // Clearing happens after the sets are reset, while the listener is still attached, so
        // removeUpdate schedules a relayout.
        clear();

        boolean hasSynonyms = false;
        boolean hasIML = false;

        SortedSet synonymSet = new TreeSet();

        if (pSynset != null) {
            Set hashSet = pSynset.getSynonyms();
            if (hashSet != null) {
                synonymSet.addAll(hashSet);
            }
        }

        if (pAnySynset != null) {
            Set anyHashSet = pAnySynset.getSynonyms();
            if (anyHashSet != null) {
                mAnySet = new TreeSet();
                mAnySet.addAll(anyHashSet);
                synonymSet.addAll(mAnySet);
            }
        }

        if (pBaseSynset != null) {
            Set baseHashSet = pBaseSynset.getSynonyms();
            if (baseHashSet != null) {
                mBaseSet = new TreeSet();
                mBaseSet.addAll(baseHashSet);
                synonymSet.addAll(mBaseSet);
            }
        }

        if (synonymSet.size() > 0) {
            String synonymString = StringKit.joinByCR(synonymSet);
            // The TreeSet puts the lines in natural order, where uppercase comes before lowercase.
            // alphabetize then sorts them again ignoring case and gives each line its style.
            mSynonymsPane.setText(synonymString);
            hasSynonyms = true;
            alphabetize();
        }

        try {
            String prefSynonym = (pSynset != null ? pSynset.getPreferredSynonym() : null);
            String prefAbbrev = (pSynset != null ? pSynset.getPreferredAbbreviation() : null);

            // Preferred values are shown as stored, without checking them against the synonym
            // list; that check runs only on Enter or focus loss.
            mPreferredSynField.setText(prefSynonym != null ? prefSynonym : "");
            mPreferredAbbrevField.setText(prefAbbrev != null ? prefAbbrev : "");
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }

        //
        // IML
        //

        try {
            // A synset without IML leaves the pane empty, so hasIML stays false and the IML half
            // is collapsed.
            String synsetIML = (pSynset != null ? pSynset.getIML() : null);
            if (synsetIML != null) {
                mIMLPane.setText(synsetIML);
                hasIML = true;
            } else {
                mIMLPane.setText("");
            }
            // scroll the pane up to the top
            mIMLPane.setCaretPosition(0);
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }

        // The flags are copied into finals so the deferred Runnable can read them.
        final boolean showSynonyms = hasSynonyms;
        final boolean showIML = hasIML;
        
        // Runs later because a proportional divider location is computed from the split pane's
        // current size. Both parts present gives 0.5. IML only gives 0.0 and collapses the
        // synonyms. Synonyms only, or neither, gives 1.0 and collapses the IML.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (showSynonyms && showIML) {
                    mSplitPane.setDividerLocation(0.5);
                } else if (showIML) {
                    mSplitPane.setDividerLocation(0.0);
                } else {
                    mSplitPane.setDividerLocation(1.0);
                }
            }
        });
        
        
    }

    /**
     * Reloads from the stored mSynset and base synset, not from the editor. Edits that getSynset
     * has not committed are replaced by the stored values.
     */
    public void setAnySynset(SynsetData pAnySynset) {
        setSynset(mSynset, mBaseSynset, pAnySynset);
    }

    /**
     * Writes the editor state into a synset and returns it. The cached synset is reused only when
     * its name equals the frame's current name; otherwise a new "SYNSET" object is created through
     * the ontology domain data service. Synonyms, preferred values and IML are all replaced, and
     * nothing is persisted here.
     */
    public SynsetData getSynset() {
        ConceptFrame frame = getFrame();
        Domain domain = getDomain();
        String name = frame.getName();

        if (mSynset != null && mSynset.getName().equals(name)) {
            mSynset.setDomain(domain);
            mSynset.setName(name);
        } else {
            try {
                DomainDataService dds = Execution.context().ontologyDomainDataService();
                mSynset = (SynsetData)dds.create("SYNSET", domain, name);
            } catch (Exception ex) {
                Kit.handleProgramException(ex);
            }
        }

        // The raw split lines are kept, because the preferred-value checks below compare against
        // them rather than against the cleaned synonyms.
        ArrayList synonymList = StringKit.splitByCR(getSynonymText());

        Set synonymSet = new HashSet();
        for (int j = 0; j < synonymList.size(); j++) {
            String synonym = (String)synonymList.get(j);
            synonym = synonym.trim();
            // Hyphens are stored as spaces. For example, the line "e-mail" is saved as "e mail",
            // and the inherited-set exclusion below compares the converted form.
            synonym = synonym.replace('-', ' ');

            if (synonym.length() > 0) {
                // Synonyms that are in the base or any set are left out, so only this synset's own
                // synonyms are saved, even when the user retypes an inherited one.
                if (mBaseSet == null || !mBaseSet.contains(synonym)) {
                    if (mAnySet == null || !mAnySet.contains(synonym)) {
                        synonymSet.add(synonym);
                    }
                }
            }
        }

        if (synonymSet.size() > 0) {
            mSynset.setSynonyms(synonymSet);
        } else {
            // An empty result is stored as null rather than as an empty set.
            mSynset.setSynonyms(null);
        }

        // clear out the old IML
        mSynset.setIMLExpression(null);

        // now get the new preferred synonym
        String prefSyn = mPreferredSynField.getText().trim();
        // The preferred value must equal one of the lines exactly as split, before the trim and
        // hyphen replacement. A preferred "e-mail" is therefore kept as "e-mail" while the synonym
        // is saved as "e mail". A value equal to an inherited line is also accepted.
        if (prefSyn.length() > 0 && synonymList.contains(prefSyn)) {
            mSynset.setPreferredSynonym(prefSyn);
        } else {
            // clear out the attribute
            mSynset.setPreferredSynonym(null);
        }

        String prefAbbrev = mPreferredAbbrevField.getText().trim();
        if (prefAbbrev.length() > 0 && synonymList.contains(prefAbbrev)) {
            mSynset.setPreferredAbbreviation(prefAbbrev);
        } else {
            // clear out the attribute
            mSynset.setPreferredAbbreviation(null);
        }

        // now set the new IML
        IMLExpression imlExpression = null;
        // The IML is parsed for the box's language. The domain suffix "Any" passes a null language
        // to the parser.
        try {
            String iml = mIMLPane.getText().trim();
            if (iml.length() > 0) {
                String languageName = getLanguage();

                Language language = null;
                if (!languageName.equals("Any")) {
                    language = LanguageComboBox.getLanguage(languageName);
                }

                imlExpression = IMLExpression.fromString(iml, language);
            }
        } catch (Exception ex) {
            // A parse failure leaves imlExpression null, so the synset is saved with no IML. The
            // synonym pane's focus handler detects this through getIML() returning null.
            ; // do nothing
        }

        mSynset.setIMLExpression(imlExpression);

        return mSynset;
    }

    //
    // Check the IML syntax, variables and references so we won't have a
    // precompilation error.
    //
    public boolean isIMLHealthy(StringBuffer pMsgBuffer) {
        // Appends a message for each problem to pMsgBuffer and returns false if any was found. An
        // embedded newline is reported but does not stop the later checks. The variable and
        // reference checks run only when the text parses both as a question expression and as an
        // index expression.
        boolean isHealthy = true;

        String iml = mIMLPane.getText().trim();
        if (iml.length() > 0) {
            String languageName = getLanguage();

            int newlineIndex = iml.indexOf('\n');
            if (newlineIndex >= 0) {
                pMsgBuffer.append("IML for '" + languageName + "' has an embedded newline at position " + newlineIndex
                                  + "\n");
                isHealthy = false;
            }

            StringBuffer imlErrorBuffer = new StringBuffer();
            if (!IMLExpression.isValidQuestionExpression(iml, imlErrorBuffer)
                || !IMLExpression.isValidIndexExpression(iml, imlErrorBuffer)) {
                // The syntax message is the localized header for this language, then the parser's
                // error text indented on the next line, then a blank line.
                String errMsg = Resources.get("CONCEPT_SYNSET_IML_ERROR_MSG", new String[] { languageName });
                pMsgBuffer.append(errMsg);
                pMsgBuffer.append(":\n    ");
                pMsgBuffer.append(imlErrorBuffer);
                pMsgBuffer.append("\n\n");
                isHealthy = false;
            } else {
                // The enabled state of the concept's name panel is passed to both Validate checks.
                boolean conceptIsEnabled = mConceptFrame.getNamePanel().isEnabled();

                List errorMsgs = new ArrayList();

                DictionaryManager dm = DictionaryManager.getInstance();
                DomainList targetDomainList = dm.getDomainList();

                // make sure the globals are up to date
                Validate.resetCache();
                // The cache is reset just before the global variables are read, so checks use
                // values computed from the current state rather than from an earlier cached
                // result. The four returned sets are passed on positionally.
                Set[] s = Validate.getGlobalVariables(targetDomainList);

                // check the variable references
                Validate.checkImlVariables(mDomain, errorMsgs, iml, s[0], s[1], s[2], s[3], targetDomainList, true,
                                           conceptIsEnabled);

                // check the references
                Validate.checkImlReferences(errorMsgs, "", iml, null, s[0], mDomain, targetDomainList, conceptIsEnabled);

                // Each reference error becomes its own line with the language and an "IML
                // Reference Error" prefix.
                if (errorMsgs.size() > 0) {

                    String msgPrefix = languageName + " Synset -- IML Reference Error: ";

                    for (Iterator mi = errorMsgs.iterator(); mi.hasNext();) {
                        pMsgBuffer.append(msgPrefix);
                        pMsgBuffer.append(mi.next());
                        pMsgBuffer.append("\n");
                    }

                    isHealthy = false;
                }

            }
        }

        return isHealthy;
    }

    public boolean isHealthy(ConceptData pConcept, StringBuffer pMsgBuffer) {
        // Runs the IML checks when there is IML, and otherwise requires at least one synonym line.
        // In both cases it then restores the active domain list on the rules, intents, ontology
        // and language analysis services.
        boolean isHealthy = true;

        String iml = mIMLPane.getText().trim();
        if (iml.length() > 0) {

            isHealthy = isIMLHealthy(pMsgBuffer);

            // perform a cycle check on the concept
            if (isHealthy) {
                try {
                    Domain conceptDomain = getDomain();

                    // A missing domain-list collection skips the cycle check, and the result stays
                    // healthy.
                    List dgList = DictionaryUtilities.getAllObjectsOfType("DOMAIN_LIST");
                    if (dgList != null) {
                        DomainDataService dds = Execution.context().domainDataService();
                        OntologyService ontology = Execution.context().ontology();

                        LanguageAnalysisService analysis = ((LanguageAnalysisService)Execution.context().languageanalysis());

                        // getSynset is called once before the loop, so mSynset is updated from the
                        // editor as a side effect of this check. The same synset is checked in
                        // every matching domain list.
                        SynsetData synset = getSynset();

                        // check for IML cycles in every domain list that contains the concept's domain
                        for (Iterator dgi = dgList.iterator(); dgi.hasNext();) {
                            DomainList domainList = (DomainList)dgi.next();

                            Collection domains = domainList.getDomains(dds);
                            String domainListName = domainList.getName();

                            if (domains != null) {
                                if (domains.contains(conceptDomain)) {
                                    // Both services are pointed at this domain list before the IML
                                    // attributes are read, so the ontology data reflects that
                                    // list. This is why the block at the end of the method
                                    // restores the defaults.
                                    ontology.setDefaultDomainList(domainListName);
                                    analysis.setDefaultDomainList(domainListName);

                                    // get all the IML
                                    AttributeIterator it = ontology.getData().getAllNotSortedAttributes(2,
                                                                                                        OntologyAttribute.IML);
                                    // Checks one domain list at a time. A SortException from any
                                    // list ends the loop, so later lists are not checked.
                                    Sort.findCycle(it, pConcept, synset);
                                }
                            }
                        }

                    }
                } catch (OntologyException ex) {
                    pMsgBuffer.append("Failed to load IML concepts: " + ex.getMessage());
                    isHealthy = false;
                } catch (Sort.SortException ex) {
                    String cycle = ex.getMessage();
                    // Only the text after the last ']' is kept. For example, a message "[x] A -> B
                    // -> A" is reduced to " A -> B -> A".
                    cycle = cycle.substring(cycle.lastIndexOf("]") + 1);
                    pMsgBuffer.append(cycle);
                    isHealthy = false;
                } catch (Exception ex) {
                    pMsgBuffer.append(ex.getMessage());
                    isHealthy = false;
                }
            }
        } else {
            // if there's no IML then make sure there's a synonym
            ArrayList synonymList = StringKit.splitByCR(getSynonymText());
            // An editor whose synonyms and IML are both empty fails with the localized "empty
            // synset" message for this language.
            if (synonymList.size() == 0) {

                pMsgBuffer.append(Resources.get("CONCEPT_SYNSET_EMPTY_MSG", new String[] { getLanguage() }));
                pMsgBuffer.append("\n");
                isHealthy = false;
            }
        }

        try {
            // always restore the normal domain group
            DictionaryManager dm = DictionaryManager.getInstance();
            // This block also runs when no domain list was switched, so all four services end up
            // on the active list. A failure here marks the box unhealthy.
            DomainList activeDomainList = dm.getDomainList();

            String domainList = activeDomainList.getName();

            Execution.context().rules().setDefaultDomainList(domainList);
            Execution.context().intents().setDefaultDomainList(domainList);
            Execution.context().ontology().setDefaultDomainList(domainList);
            ((LanguageAnalysisService)Execution.context().languageanalysis()).setDefaultDomainList(domainList);
        } catch (Exception ex) {
            isHealthy = false;
            Kit.handleProgramException(ex);
        }

        return isHealthy;
    }

    /**
     * Removes all text but leaves the listener attached, so removeUpdate fires and a relayout is
     * scheduled.
     */
    public void clear() {
        try {
            mSynonymDoc.remove(0, mSynonymDoc.getLength());
        } catch (BadLocationException ex) {
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Rebuilds the document in case-insensitive order, restyling every line. When a line is in
     * both sets, the any set wins, so it is shown plain rather than italic.
     */
    public void alphabetize() {
        // pull out the items and sort using case ignored comparison
        ArrayList synonyms = StringKit.splitByCR(getSynonymText());
        StringKit.sortIgnoringCase(synonyms);

        clear();
        boolean first = true;
        for (Iterator i = synonyms.iterator(); i.hasNext();) {
            String synonym = (String)i.next();
            Style style;

            if (mAnySet != null && mAnySet.contains(synonym)) {
                style = mPlainStyle;
            } else if (mBaseSet != null && mBaseSet.contains(synonym)) {
                style = mItalicStyle;
            } else {
                style = mBoldStyle;
            }

            // Every line after the first is appended with a leading '\n', so the newline takes
            // that line's style.
            if (!first) {
                synonym = '\n' + synonym;
            } else {
                first = false;
            }

            appendSynonym(synonym, style);
        }

        // Lays out this box and the frame right away, unlike the deferred updateFrame used by the
        // listener methods.
        validate();
        mConceptFrame.validate();
    }

    /**
     * Attribute-only changes, such as restyling, need no reaction.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    public void insertUpdate(DocumentEvent e) {
        // insertUpdate is only called for inserts, so this test always passes; the work is in the
        // newline check below.
        if (e.getType() == DocumentEvent.EventType.INSERT) {
            try {
                final int length = e.getLength();
                final int offset = e.getOffset();
                final String text = mSynonymDoc.getText(offset, length);
                // Text typed in a JTextPane takes the style of the character before it. A line
                // started with Enter after an italic or plain inherited synonym would take that
                // style, so inserted text that begins with a newline is rewritten in the bold
                // style for own synonyms.
                if (text.startsWith("\n")) {
                    final StyledDocument doc = mSynonymDoc;
                    final Style style = mBoldStyle;

                    // The rewrite is deferred because a Swing document cannot be changed while it
                    // is notifying its listeners. The listener is detached around the rewrite so
                    // the re-insert does not trigger this method again.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                mSynonymDoc.removeDocumentListener(SynsetBox.this);
                                doc.remove(offset, length);
                                // A space is appended and then removed again at offset+length,
                                // the place it was put, so only the inserted text remains.
                                doc.insertString(offset, text + " ", style);
                                // The offset and length were captured when the event fired, so the
                                // rewrite assumes no other edit happened before it runs.
                                doc.remove(offset + length, 1);
                                mSynonymDoc.addDocumentListener(SynsetBox.this);
                            } catch (BadLocationException ex) {
                                Kit.handleProgramException(ex);
                            }
                        }
                    });

                }
            } catch (BadLocationException ex) {
                Kit.handleProgramException(ex);
            }
        }
        // Every insert, whether restyled or not, schedules a relayout so the pane can grow with
        // its content.
        updateFrame();
    }

    public void removeUpdate(DocumentEvent e) {
        // Removals also schedule a relayout, so the layout follows the content as it shrinks.
        updateFrame();
    }
}
