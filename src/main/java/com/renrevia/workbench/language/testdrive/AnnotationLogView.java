/*
 * Shows the annotations logged for a sentence and lets the user browse them by type and token.
 * setView receives two kinds of entries: token entries append to the token list, and annotation
 * entries are renamed through the configured translation map, stored by type in mAnnotationMap,
 * and have their type inserted in sorted order into the type list. Selecting a type calls
 * setAnnotations, which fills the annotation list; selecting an annotation calls setTokens, which
 * redraws the token buttons with its span in red. Clicking a token sets or clears a focus that
 * filters the list, and a double-click opens the entry's concept or search component.
 */
package com.renrevia.workbench.language.testdrive;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogEntry;
import com.renrevia.util.GroupMap;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.TabListRenderer;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.ontology.ConceptFrame;
import com.renrevia.workbench.language.ontology.OntologyKit;

import gnu.trove.TObjectIntHashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements the annotation display in the test drive.
 */
public class AnnotationLogView extends LogView {
    /**
     * Translated type names this view tests for: Label lists are sorted by text, and the two
     * concept types open a concept frame on double-click and get a score prefix in their text.
     */
    private static final String SEARCH_COMPONENT_ANNOTATION = "Search Component";
    private static final String LABEL_ANNOTATION = "Label";
    private static final String CONCEPT_ANNOTATION = "Concept Synonyms";
    private static final String OPENCLASS_ANNOTATION = "Open Class Concepts";

    private static final String HIGH_CONCEPT = Resources.get("HIGH_CONCEPT");
    private static final String MEDIUM_CONCEPT = Resources.get("MEDIUM_CONCEPT");
    private static final String LOW_CONCEPT = Resources.get("LOW_CONCEPT");

    /**
     * Index of the focus token, or -1 for none; when set, setAnnotations lists only annotations
     * whose span covers this index.
     */
    private int mFocusToken = -1;
    /**
     * The map from language strings to display strings (see translation
     * tree).
     */
    private Map mTranslationMap;
    /**
     * The list of annotations given a type and index position.
     *
     * @uml.property name="mAnnotationList"
     * @uml.associationEnd
     */
    private JList mAnnotationList;
    /** The list of annotation types. */
    private JList mAnnotationTypeList;
    /** The model for the annotations. */
    private DefaultListModel mAnnotations =
        new DefaultListModel();
    /**
     * Type names in ascending order without duplicates, filled on the event thread by setView.
     */
    private DefaultListModel mAnnotationTypes = new DefaultListModel();
    private JPanel mTokenPanel = new JPanel();
    /**
     * Annotations grouped by translated type; setView writes it and setAnnotations and clear touch
     * it, each holding a lock on this map.
     */
    private GroupMap mAnnotationMap = new GroupMap(true);
    /**
     * Lets a token button's click handler recover the token index the button stands for.
     */
    private TObjectIntHashMap mTokenIndexMap = new TObjectIntHashMap();
    /**
     * Token strings in arrival order; a token's position here is the index that annotation spans
     * and mFocusToken are compared with.
     */
    private List mTokenList = new ArrayList();

    /**
     * LogView's isRelevant will admit IDs that begin with the module name
     * SENTENCE_ANNOTATION_LOG_2 plus an underscore, and the exact ID SENTENCE_ANNOTATION_LOG;
     * setView tells the two apart by message ID.
     */
    public AnnotationLogView() {
        super(new String[] { "SENTENCE_ANNOTATION_LOG_2" },
            new String[] { "SENTENCE_ANNOTATION_LOG" }, new String[0]);
        // If the configuration lookup throws, the error is reported and construction goes on.
        try {
            mTranslationMap = (Map) (Execution.context().
                config().get(new Key("testdrive.annotation")));
        } catch (ConfigException ex) {
            Kit.handleProgramException(ex);
        }
        WLabel annloc_label = new WLabel(Resources.get(
                "TD_ANNOTATIONS_LOCATION_LABEL") + ':');
        WLabel anntypes_label = new WLabel(Resources.get(
                "TD_ANNOTATIONS_TYPES_LABEL") + ':');
        WLabel ann_label = new WLabel(Resources.get(
                "TD_ANNOTATIONS_TEXT_LABEL") + ':');

        // Two-column grid: the location label and token strip span both columns in rows 0 and 1,
        // the two list labels sit in row 2, and the type list and annotation list fill row 4, the
        // only row given vertical weight.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(gridbag);

        mAnnotationList = new JList(mAnnotations);
        mAnnotationTypeList = new JList(mAnnotationTypes);
        mAnnotationTypeList.setOpaque(false);
        mAnnotationTypeList.setCellRenderer(new TabListRenderer());

        JScrollPane alScroll = new JScrollPane(mAnnotationList);
        JScrollPane altScroll = new JScrollPane(mAnnotationTypeList);
        altScroll.setBorder(null);
        JScrollPane tokenScroll = new JScrollPane(mTokenPanel);
        // Minimum and maximum sizes both ask for a height of 50 pixels, so the strip keeps one row
        // of buttons tall.
        tokenScroll.setMinimumSize(new Dimension(200, 50));
        tokenScroll.setMaximumSize(new Dimension(2000, 50));

        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(10, 5, 0, 0);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(annloc_label, constraints);
        add(annloc_label);

        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(tokenScroll, constraints);
        add(tokenScroll);

        constraints.gridwidth = 1;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(5, 5, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(anntypes_label, constraints);
        add(anntypes_label);

        constraints.gridx++;
        constraints.insets = new Insets(5, 0, 0, 0);
        gridbag.setConstraints(ann_label, constraints);
        add(ann_label);

        constraints.gridx = 0;
        // Two increments move from row 2 to row 4, leaving row 3 empty.
        constraints.gridy++;
        constraints.gridy++;
        constraints.weightx = 0.1;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(0, 5, 5, 5);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(altScroll, constraints);
        add(altScroll);

        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 0, 5, 5);
        gridbag.setConstraints(alScroll, constraints);
        add(alScroll);

        // A new type selection refills the annotation list for that type.
        mAnnotationTypeList.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    setAnnotations();
                }
            });
        // A new annotation selection redraws the token strip with that annotation's span
        // highlighted.
        mAnnotationList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    setTokens();
                }
            });
        mAnnotationList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // locationToIndex gives -1 on an empty list; openValue ignores any index
                        // outside the model.
                        int index = mAnnotationList.locationToIndex(e.getPoint());
                        openValue(index);
                    }
                }
            });
    }

    /** Sets the annotations. */
    protected void setAnnotations() {
        try {
            String type = (String) mAnnotationTypeList.getSelectedValue();
            synchronized (mAnnotationMap) {
                // With no collection for the type, the list is emptied and the token strip is not
                // redrawn.
                Collection c = (Collection) mAnnotationMap.get(type);
                mAnnotations.removeAllElements();
                if (c != null) {
                    List annotationsList = new ArrayList();
                    Iterator i = c.iterator();
                    while (i.hasNext()) {
                        Annotation annotation = (Annotation) i.next();
                        int start = annotation.mTokens[0];
                        int end = annotation.mTokens[annotation.mTokens.length -
                            1];
                        // Keeps an annotation when no focus is set or its span start..end includes
                        // the focus; e.g. focus 3 keeps span 2..4 but drops 4..6.
                        if (mFocusToken == -1 ||
                                !(start > mFocusToken || end < mFocusToken)) {
                            annotationsList.add(annotation);
                        }
                    }
                    if (annotationsList.size() > 0) {
                        // Only Label annotations are sorted, by their display text; other types
                        // keep the map's order.
                        if (type.equals(LABEL_ANNOTATION)) {
                            Collections.sort(annotationsList,
                                new Comparator() {
                                    public int compare(Object f, Object s) {
                                        return (((Annotation) f).toString()).compareTo((
                                            ((Annotation) s).toString()));
                                    };
                                });
                        }
                        Iterator annotationIterator = annotationsList.iterator();
                        while (annotationIterator.hasNext()) {
                            mAnnotations.addElement(annotationIterator.next());
                        }
                    }
                    // Selecting the first entry fires the selection listener, which calls
                    // setTokens; with an empty list setTokens is called directly so no stale span
                    // stays highlighted.
                    if (mAnnotations.getSize() > 0) {
                        mAnnotationList.setSelectedIndex(0);
                    } else {
                        setTokens();
                    }
                }
            }
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Rebuilds the strip as one button per token, in red when its index lies within the selected
     * annotation's span and white-backed when it is the focus; with no selection start and end
     * stay -1, so no token is red.
     */
    private void setTokens() {
        Annotation annotation = (Annotation) mAnnotationList.getSelectedValue();
        int start = -1;
        int end = -1;
        if (annotation != null) {
            start = annotation.mTokens[0];
            end = annotation.mTokens[annotation.mTokens.length - 1];
        }
        mTokenPanel.removeAll();
        Insets buttonMargin = new Insets(2, 2, 2, 2);
        for (int i = 0; i < mTokenList.size(); i++) {
            String token = (String) mTokenList.get(i);
            token = token.replaceAll("/", "&nbsp;/");
            if (start <= i && end >= i) {
                token = "<font color=\"red\">" + token + "</font>";
            }
            token = "<html>" + token + "</html>";
            JButton tokenButton = new JButton(token);
            tokenButton.setMargin(buttonMargin);
            if (i == mFocusToken) {
                tokenButton.setOpaque(true);
                tokenButton.setBackground(Color.white);
            }
            // The click handler reads the index back through this entry, keyed by the button
            // itself.
            mTokenIndexMap.put(tokenButton, i);
            // Clicking the focused token clears the focus; clicking any other makes it the focus;
            // either way setAnnotations then refilters the list for the new focus.
            tokenButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JButton button = (JButton)e.getSource();
                        int focus = mTokenIndexMap.get(button);
                        if (focus == mFocusToken) {
                            mFocusToken = -1;
                            button.setBorder(BorderFactory.createEtchedBorder());
                        } else {
                            button.setOpaque(true);
                            button.setBackground(Color.white);
                            mFocusToken = focus;
                        }
                        setAnnotations();
                        mTokenPanel.validate();
                    }
                });
            mTokenPanel.add(tokenButton);
        }
        validate();
    }

    /**
     * Opens the object at the given index.
     *
     * @param pIndex the index in the list.
     */
    private void openValue(int pIndex) {
        // Concept annotations whose value is a name open the dictionary manager and a frame for
        // that concept, when the ontology finds it; a search component value opens a dialog with
        // mRule, which is assigned only in Annotation.toString.
        if (mAnnotations != null && pIndex >= 0 &&
                pIndex < mAnnotations.getSize()) {
            try {
                Annotation annotation =
                    (Annotation) mAnnotations.getElementAt(pIndex);
                if ((annotation.mType.equals(CONCEPT_ANNOTATION) ||
                        annotation.mType.equals(OPENCLASS_ANNOTATION)) &&
                        annotation.mValue instanceof String) {
                    String conceptName = (String)annotation.mValue;
                    ConceptData concept = OntologyKit.getConceptByName(conceptName);
                    if (concept != null) {
                        startDictionaryManager();
                        ConceptFrame.createFrame(concept);
                    }
                } else if (annotation.mValue instanceof SearchComponent) {
                    new SearchComponentDialog(
                        (SearchComponent) (annotation.mValue), annotation.mRule);
                }
            } catch (Exception ex) {
                Kit.handleProgramException(ex);
            }
        }
    }

    /**
     * Creates the dictionary manager frame on first use, then shows it every time.
     */
    private void startDictionaryManager() throws Exception {
        if (DictionaryManager.getInstance() == null)
            DictionaryManager.createFrame();
        DictionaryManager.getInstance().setVisible(true);
    }

    protected void setView(LogEntry pLogEntry) {
        Object[] args = pLogEntry.getArgs();
        // Token entries carry the token text in args[2]; appending keeps arrival order, so a
        // token's list position is its index in the strip.
        if (pLogEntry.getMessageID().equals("SENTENCE_ANNOTATION_LOG")) {
            mTokenList.add(args[2]);
        } else {
            // Annotation entries carry type, value, start and end in args[0] to args[3]; the
            // AMBIGUOUS type and types absent from the translation map are dropped.
            String type = (String) args[0];
            if (type.equals("AMBIGUOUS") || !mTranslationMap.containsKey(type))
                return;
            type = (String) mTranslationMap.get(type);
            Object annotation = args[1];
            int start = ((Integer) args[2]).intValue();
            int end = ((Integer) args[3]).intValue();
            // Stored under the same lock that setAnnotations holds while reading the map.
            synchronized (mAnnotationMap) {
                mAnnotationMap.put(type, new Annotation(type,
                        new int[] { start, end }, annotation));
            }
            final String theType = type;
            // On the event thread, inserts the type before the first existing name not less than
            // it; e.g. adding Label to [Concept Synonyms, Search Component] puts it at index 1.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!mAnnotationTypes.contains(theType)) {
                            int i;
                            for (i = 0;
                                    i < mAnnotationTypes.size() &&
                                    theType.compareTo((String) mAnnotationTypes.get(i)) >
                                    0; i++);
                            mAnnotationTypes.add(i, theType);
                        }
                    }
                });
        }
    }

    /**
     * Empties the annotation list, grouped map, tokens and strip; the type list, focus token and
     * button index map are left as they are.
     */
    public void clear() {
        mAnnotations.removeAllElements();
        synchronized (mAnnotationMap) {
            mAnnotationMap.clear();
        }
        mTokenList.clear();
        mTokenPanel.removeAll();
        mTokenPanel.validate();
    }

    public String toString() {
        return Resources.get("TD_ANNOTATIONS_TAB_NAME");
    }

    /**
     * One annotation: its translated type, token span as {start, end}, the logged value, and
     * display text built on demand by toString.
     */
    private class Annotation {
        private String mType;
        private int[] mTokens;
        private Object mValue;
        private String mString = null;
        /**
         * Rule of a search component value; null until toString looks it up.
         */
        private ActionRule mRule = null;

        public Annotation(String pType, int[] pTokens, Object pValue) {
            mType = pType;
            mTokens = pTokens;
            mValue = pValue;
        }

        public String getType() {
            return mType;
        }

        /**
         * Builds the text once and caches it; when the concept is not found or building throws,
         * mString stays null, so this call returns null and the next call tries again.
         */
        public String toString() {
            if (mString == null) {
                if ((mType.equals(CONCEPT_ANNOTATION) ||
                        mType.equals(OPENCLASS_ANNOTATION)) &&
                        mValue instanceof String) {
                    try {
                        ConceptData concept = OntologyKit.getConceptByName((String)mValue);
                        if (concept != null) {
                            try {
                                int score = concept.getScore();
                                String scoreString;
                                // Scores 10, 100, 1000 and -1 pick a prefix and any other score
                                // none; e.g. score 100 for value x gives "Medium score concept:
                                // x".
                                if (score == 10)
                                    scoreString = "Low score concept: ";
                                else if (score == 100)
                                    scoreString = "Medium score concept: ";
                                else if (score == 1000)
                                    scoreString = "High score concept: ";
                                else if (score == - 1)
                                    scoreString = "Openclass concept: ";
                                else
                                    scoreString = "";

                                mString = scoreString + mValue;
                            }
                            catch (Exception ex) {
                                Kit.handleProgramException(ex);
                            }
                        }
                    }
                    catch (Exception ex) {
                        Kit.handleProgramException(ex);
                    }
                } else if (mValue instanceof SearchComponent) {
                    try {
                        SearchComponent sc = (SearchComponent) mValue;
                        // Fetches the rule by the component's rule ID, keeps it in mRule for
                        // openValue, and formats the rule name and importance name into the
                        // message.
                        mRule = (ActionRule) (Execution.context().
                            domainDataService().get("RULE",
                                sc.getRuleID()));
                        mString = Resources.get(
                            "TD_ANNOTATIONS_IMPORTANCE_MSG", new String[]
                            { mRule.getName(), sc.getImportance().getName() });
                    } catch (Exception ex) {
                        Kit.handleProgramException(ex);
                    }
                } else {
                    mString = mValue.toString();
                }
            }
            return mString;
        }
    }
}
