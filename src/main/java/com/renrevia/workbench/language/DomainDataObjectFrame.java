/*
 * Provides the abstract base for the internal editor frames that show one domain data object,
 * along with static helpers shared by every such frame. One group of static helpers walks two
 * frames' component trees side by side, a central copy and a local copy. It marks differing
 * widgets with a highlight border, differing table rows through IHighlightRowsTable, and tabs that
 * hold differences with a highlight colour. Another group opens or builds the matching frame
 * subclass for a display type. Each instance builds a File/Edit/Tools/Advanced menu bar whose
 * actions run through StatusTask, and drives the save, update, delete, rename and close steps. All
 * of these share the mSaveInProgress flag, and save picks between save and save-as from the save
 * item's text. Subclasses supply the type code, emptiness and health checks, object building and
 * population.
 */
package com.renrevia.workbench.language;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.ProcessWizardAnswer;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.spellcheck.SpellCheckList;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.language.intents.AnswerFrame;
import com.renrevia.workbench.language.intents.HierarchyFrame;
import com.renrevia.workbench.language.intents.IntentFrame;
import com.renrevia.workbench.language.intents.PWAnswerFrame;
import com.renrevia.workbench.language.intents.ProfileFrame;
import com.renrevia.workbench.language.intents.TemplateFrame;
import com.renrevia.workbench.language.list.DomainListEntryFrame;
import com.renrevia.workbench.language.ontology.ClusterFrame;
import com.renrevia.workbench.language.ontology.ClusterRelationBox;
import com.renrevia.workbench.language.ontology.ConceptFrame;
import com.renrevia.workbench.language.ontology.ConceptRelationBox;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.language.ontology.RelationBox;
import com.renrevia.workbench.language.ontology.RelationItem;
import com.renrevia.workbench.language.ontology.SynsetBox;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.search.Roster;
import com.renrevia.workbench.language.versioning.ConflictFrame;
import com.renrevia.workbench.util.Debug;
import com.renrevia.workbench.util.StringKit;

import gnu.trove.TIntHashSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Concrete frames must implement getType, isEmpty, isHealthy, getDomainDataObject and
 * populateFromObject. The constructor calls getType before any subclass field is initialised, so
 * getType has to answer from constants only.
 */
public abstract class DomainDataObjectFrame extends JInternalFrame {
    /**
     * Shared user preference node keyed to Launcher's package. save writes the "default_domain"
     * key here when a saved object's domain is in the COMPANY layer.
     */
    public static final Preferences prefs = Preferences.userNodeForPackage(Launcher.class);

    /**
     * The action strings below are compared with == in save and getNewName. Callers must therefore
     * pass these constants themselves, not equal strings built elsewhere.
     */
    public static final String SAVE_ACTION = "save";
    public static final String CLOSE_ACTION = "close";
    public static final String SAVEAS_ACTION = "save as";
    public static final String UPDATE_ACTION = "update";
    public static final String MATCH_ACTION = "match";
    public static final String RENAME_ACTION = "rename";
    /**
     * save tells a plain save from a save-as by checking whether mSaveMenuItem currently shows
     * SAVE_AS_MENU_TEXT. The item's text therefore works as state.
     */
    public static final String SAVE_MENU_TEXT = Resources.get("MENU_SAVE");
    public static final String SAVE_AS_MENU_TEXT = Resources.get("MENU_SAVEAS");
    
    /**
     * Status codes returned by getStatus. close uses them to decide whether to ask for a save-as,
     * ask for a save, or just dispose.
     */
    protected static final int IS_NEW = 0;
    protected static final int IS_CHANGED = 1;
    protected static final int IS_UNCHANGED = 2;
    
    /**
     * A single formatter is shared by every frame, with its pattern taken from the
     * DATE_FORMAT_FRAME resource.
     */
    protected static final SimpleDateFormat sDateFormat = new SimpleDateFormat(Resources.get("DATE_FORMAT_FRAME"));
    
    /**
     * Returns an empty string for a null date, so the last-edited header shows no date for objects
     * that have none.
     */
    public static String getDateString(Date pDate) {
        return (pDate != null) ? sDateFormat.format(pDate) : "";
    }
    
    // This is a centralized diff function that can be called recursively.
    
    public static boolean compareComponents(Container pCentralContainer, 
                                            Container pLocalContainer) {

        // Starts the recursion with no enclosing tabbed pane and tab index -1. No tab is coloured
        // until a JTabbedPane is met further down.
        return compareComponents(pCentralContainer, pLocalContainer, null, -1);
    }

    // This is a centralized diff function that can be called recursively.
    
    public static boolean compareComponents(Container pCentralContainer, 
                                            Container pLocalContainer,
                                            JTabbedPane pTabbedPane,
                                            int pTabIndex) {
        // Walks the children of both containers pair by pair, by index. Leaf editor widgets go to
        // highlightComponents, and other containers are recursed into. Tab titles are coloured,
        // and children past the end of the shorter list count as differences. The result is true
        // if any pair, or any extra child, differs.
        boolean different = false;
        boolean compsDiff = false;
        Component centralComps[] = pCentralContainer.getComponents();
        Component localComps[] = pLocalContainer.getComponents();
        Component centralComp;
        Component localComp;
        
        // The enclosing tabbed pane and tab index are handed down the recursion. This lets a
        // widget deep inside a tab page colour the tab that holds it.
        JTabbedPane tabbedPane = pTabbedPane;
        int tabIndex = pTabIndex;
        int i;
        int centralCount = pCentralContainer.getComponentCount();
        int localCount = pLocalContainer.getComponentCount();
        // When the central container is itself a tabbed pane, its children are the tab pages. The
        // index starts at -1 here and is set to each page's position in the loop below.
        if (pCentralContainer instanceof JTabbedPane) {
            tabbedPane = (JTabbedPane)pCentralContainer;
            tabIndex = -1;
        }

        // Only pairs up to the shorter child count. With 5 central and 3 local children, indexes 0
        // to 2 are compared here, and indexes 3 and 4 are left for the trailing loop.
        for (i = 0; i < centralCount && i < localCount; i++) {
            centralComp = centralComps[i];
            localComp = localComps[i];
            
            if (pCentralContainer instanceof JTabbedPane) {
                tabIndex = i;
            }
            
            // A field-by-field compare needs both sides to be the same class. Pairs of differing
            // classes go to the else branch, which only highlights.
            if (centralComp.getClass().equals(localComp.getClass())) {
                // These are the leaf kinds whose value highlightComponents knows how to compare.
                // Any other same-class pair is treated as a container and its children are
                // compared instead.
                if (!(
                      (centralComp instanceof JTextComponent) 
                      || (centralComp instanceof JCheckBox) 
                      || (centralComp instanceof JComboBox) 
                      || (centralComp instanceof JSlider) 
                      || (centralComp instanceof JTable) 
                      || (centralComp instanceof JList) 
                      || (centralComp instanceof JMenu)
                      || (centralComp instanceof RelationBox)
                      || (centralComp instanceof JRadioButton) 
                      )) {

                    // Every Swing JComponent is also a Container, so panels and other unlisted
                    // widgets reach this branch and are recursed into.
                    if (centralComp instanceof Container) {
                        Container centralContainer = (Container)centralComp;
                        Container localContainer = (Container)localComp;
                        compsDiff = compareComponents(centralContainer, localContainer, 
                            tabbedPane, tabIndex);
                        // Colours the tab by the whole page's result: highlight if anything in the
                        // page differs, black if not. Black also clears a highlight left by an
                        // earlier comparison.
                        if (pCentralContainer instanceof JTabbedPane) {
                            tabbedPane.setForegroundAt(tabIndex, compsDiff ? GUIKit.HIGHLIGHT_COLOR : 
                                                           Color.black);
                        }
                    }
                } else {
                    // A leaf pair directly or indirectly inside a tab colours that tab by this
                    // leaf alone. When the leaf sits within a page reached through recursion, the
                    // page-level colouring at the caller later overwrites it.
                    compsDiff = highlightComponents(centralComp, localComp);
                    if (
                        (tabbedPane != null) 
                        && (tabIndex >= 0)
                        ) {
                        tabbedPane.setForegroundAt(tabIndex, compsDiff ? GUIKit.HIGHLIGHT_COLOR : 
                                                          Color.black);
                    }
                }
                // A single differing pair is enough to report the whole container as different.
                if ( compsDiff ) {
                    different = true;
                }
            } else {
                // Handles pairs of different classes. A label centrally against another widget
                // locally highlights the local widget. Any other non-label central widget is
                // highlighted on the central side.
                if (
                    (centralComp instanceof JLabel) 
                    && (localComp instanceof JComponent)
                    ) {
                    setHighlight((JComponent) localComp, true);
                    different = true;
                } else if (
                           (centralComp instanceof JComponent) 
                           && (!(centralComp instanceof JLabel))
                           ) {
                    setHighlight((JComponent) centralComp, true);
                    different = true;
                } else if (
                           centralComp instanceof RelationBox
                           ) {
                    // todo: check to see local has this also
                    highlightComponent(centralComp);
                } else if (
                           centralComp instanceof Container 
                           && localComp instanceof Container
                           ) {
                    // Reached only when neither earlier branch applies, for example a central
                    // label paired with a local component that is not a JComponent. Both are then
                    // compared as containers.
                    Container centralContainer = (Container)centralComp;
                    Container localContainer = (Container)localComp;
                    different = compareComponents(centralContainer, localContainer, tabbedPane, tabIndex);
                }
            }
        }
        
        // Components no longer match.
        if (i < centralCount) {
            // Extra unsaved new rows.
            for (;i < centralCount; i++) {
                // highlightComponent does nothing, so the only marks for surplus central children
                // are the tab colour and the returned flag.
                highlightComponent(centralComps[i]);
                
                // Surplus central tab pages get their tab highlighted.
                if ( pCentralContainer instanceof JTabbedPane){
                    tabIndex = i;
                    if (
                        (tabbedPane != null) 
                        && (tabIndex >= 0)
                        ) {
                        tabbedPane.setForegroundAt(tabIndex, GUIKit.HIGHLIGHT_COLOR);
                    }
                } 
                different = true;
            }
        }

        // i carries over from the earlier loops, so at most one of the two trailing loops has work
        // to do.
        if (i < localCount) {
            // Extra saved vs. unsaved.
            for(;i < localCount; i++) {
                // todo: fix highlighting when panel creates more rows
                highlightComponent(localComps[i]);
                
                if (
                    (pLocalContainer instanceof JTabbedPane) 
                    ) {
                    // Here the tabbed pane comes from the local side, so the highlighted surplus
                    // tab is the one in the local view.
                    tabbedPane = (JTabbedPane)pLocalContainer;
                    tabIndex = i;
                    if (
                        (tabbedPane != null) 
                        && (tabIndex >= 0)
                        ) {
                        tabbedPane.setForegroundAt(tabIndex, GUIKit.HIGHLIGHT_COLOR);
                    }
                } 
                different = true;
            }
        }
        return different;
    }
    
    // todo: work on this = could be DropTargetListener
    public static void highlightComponent(Component pComponent) {
        // Highlighting of a single component is not implemented.
    }
    
    public static boolean highlightComponents(Component pCentralComp, 
                                              Component pLocalComp) {
        // Compares one pair of leaf widgets according to their kind and sets or clears the
        // highlight border to match. It returns whether they differ. Callers pass same-class
        // pairs, and the casts below rely on that. A null on either side counts as a difference.
        boolean different = false;
        if (
            (pCentralComp == null) 
            || (pLocalComp == null)
            ) {
            different = true;
        } else {
            if (pCentralComp instanceof JTextComponent) {
                JTextComponent textComp_1 = (JTextComponent)pCentralComp;
                JTextComponent textComp_2 = (JTextComponent)pLocalComp;
                // Text is compared after trimming, so " cat " and "cat" count as equal.
                // Differences inside the text still count.
                different = !textComp_1.getText().trim().equals(textComp_2.getText().trim());
            } else if (pCentralComp instanceof JComboBox) {
                JComboBox comboBox_1 = (JComboBox)pCentralComp;
                JComboBox comboBox_2 = (JComboBox)pLocalComp;
                Object selected_1 = comboBox_1.getSelectedItem();// text/object
                Object selected_2 = comboBox_2.getSelectedItem();// text/object
                
                // Exactly one null selection counts as a difference, while two null selections
                // count as equal. Two non-null selections of different classes leave different
                // false, so they are not reported.
                if (
                       (selected_1 == null 
                       && selected_2 != null) 
                       || (selected_1!= null 
                       && selected_2 == null)
                       ) {
                    different = true;
                } else if (
                           selected_1 != null 
                           && selected_1.getClass().equals(selected_2.getClass())
                           ) {
                    
                    // Selections of the same class are compared with equals, whatever their text.
                    different = !selected_1.equals(selected_2);
                }
            } else if (pCentralComp instanceof JCheckBox) {
                JCheckBox ckBox_1 = (JCheckBox)pCentralComp;
                JCheckBox ckBox_2 = (JCheckBox)pLocalComp;
                
                different = (ckBox_1.isSelected() != ckBox_2.isSelected());
            } else if (pCentralComp instanceof JSlider) {
                JSlider slider_1 = (JSlider)pCentralComp;
                JSlider slider_2 = (JSlider)pLocalComp;
                
                different = (slider_1.getValue() != slider_2.getValue());
            } else if (pCentralComp instanceof JTable) {
                JTable table_1 = (JTable)pCentralComp;
                JTable table_2 = (JTable)pLocalComp;
                // Tables are compared row by row in compareTableData. That method marks rows
                // rather than the border, which is why tables are skipped at the end of this
                // method.
                different = compareTableData(table_1, table_2);
            } else if (pCentralComp instanceof JList) {
                JList list_1 = (JList)pCentralComp;
                JList list_2 = (JList)pLocalComp;
                
                ListModel model_1 = list_1.getModel();
                ListModel model_2 = list_2.getModel();
             
                int size_1 = model_1.getSize();
                int size_2 = model_2.getSize();
                
                // A size mismatch settles the answer. Otherwise entries are compared in order by
                // their toString text, so [a, b] against [b, a] differs.
                different = (size_1 != size_2);
                
                if (!different) {
                    Object entry_1, entry_2;
                    for (int i = 0; i < size_1; i++) {
                        entry_1 = model_1.getElementAt(i);
                        entry_2 = model_2.getElementAt(i);
                        if (!entry_1.toString().equals(entry_2.toString())) {
                            different = true;
                            break;
                        }
                    }
                    if (!different) {
                        // Lists with the same entries can still differ in what is selected. The
                        // selected values are compared by count, then in order by text.
                        Object[] selected_1;
                        Object[] selected_2;
                        selected_1 = list_1.getSelectedValues();
                        selected_2 = list_2.getSelectedValues();
                        
                        int count_1 = selected_1.length;
                        int count_2 = selected_2.length;
                        different = (count_1 != count_2);
                        if (!different) {
                            for (int i = 0; i < count_1; i++) {
                                different = !selected_1[i].toString().equals(selected_2[i].toString());
                                if(different) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (pCentralComp instanceof JMenu) {
                JMenu menu1 = (JMenu)pCentralComp;
                JMenu menu2 = (JMenu)pLocalComp;
                // Menus with different item counts differ at once. Otherwise the items are
                // compared in pairs by class, then by text, then by check state for check-box
                // items. The loop stops at the first difference.
                int menuCount1 = menu1.getItemCount();
                int menuCount2 = menu2.getItemCount();
                if (menuCount1 == menuCount2) {
                    JMenuItem item1, item2;
                    Component menuComponent1, menuComponent2;
                    for (int i = 0; i < menuCount1; i++) {
                        menuComponent1 = menu1.getMenuComponent(i);
                        menuComponent2 = menu2.getMenuComponent(i);
                        if (!menuComponent1.getClass().equals(menuComponent2.getClass())) {
                            different = true;
                        } else {
                            if (menuComponent1 instanceof JMenuItem) {
                                item1 = (JMenuItem)menuComponent1;
                                item2 = (JMenuItem)menuComponent2;
                                if (!item1.getText().equals(item2.getText())) {
                                    different = true;
                                } else {
                                    if (menuComponent1 instanceof JCheckBoxMenuItem) {
                                        JCheckBoxMenuItem cbItem1 = (JCheckBoxMenuItem)item1;
                                        JCheckBoxMenuItem cbItem2 = (JCheckBoxMenuItem)item2;
                                        // Reached only when different is still false for this
                                        // menu, because the loop breaks as soon as it turns true.
                                        different = cbItem1.getState() != cbItem2.getState();
                                    }                                        
                                }
                            }
                        }
                        if (different) {
                            break;
                        }
                    }
                } else {
                    different = true;
                }
            } else if (pCentralComp instanceof SynsetBox) {
                SynsetBox synsetBox1 = (SynsetBox)pCentralComp;
                SynsetBox synsetBox2 = (SynsetBox)pLocalComp;
                
                // Synset boxes are compared by their synonym text. Cluster boxes are compared by
                // cluster, and concept relation boxes by relation plus concept names, each with
                // equals.
                different = !synsetBox1.getSynonymText().equals(synsetBox2.getSynonymText());
            } else if (pCentralComp instanceof ClusterRelationBox) {
                ClusterRelationBox clusterBox1 = (ClusterRelationBox)pCentralComp;
                ClusterRelationBox clusterBox2 = (ClusterRelationBox)pLocalComp;
                
                different = !clusterBox1.getCluster().equals(clusterBox2.getCluster());
            } else if (pCentralComp instanceof ConceptRelationBox) {
                ConceptRelationBox conceptBox1 = (ConceptRelationBox)pCentralComp;
                ConceptRelationBox conceptBox2 = (ConceptRelationBox)pLocalComp;
                
                different = !conceptBox1.getRelation().equals(conceptBox2.getRelation()) 
                    || !conceptBox1.getConceptNames().equals(conceptBox2.getConceptNames());
            } else if (pCentralComp instanceof JRadioButton) {
                JRadioButton radioButton1 = (JRadioButton)pCentralComp;
                JRadioButton radioButton2 = (JRadioButton)pLocalComp;
                
                different = radioButton1.isSelected() != radioButton2.isSelected();
                // A differing pair of radio buttons is made visible on both sides, so the
                // highlight border is shown even if either button was hidden.
                if (different) {
                    radioButton1.setVisible(true);
                    radioButton2.setVisible(true);
                }
            }
        }    
        
        // The cast assumes the widgets are Swing components. When the central side is null, the
        // local widget carries the mark instead.
        if (!(pCentralComp instanceof JTable)) {
            if (pCentralComp != null) {
                setHighlight((JComponent)pCentralComp, different);
            } else {
                setHighlight((JComponent)pLocalComp, different);
            }
        }

        return different;
    }
    
    public static void setHighlight(JComponent pComponent, boolean pHighlight) {
        // Highlighting wraps the current border in a CompoundBorder with GUIKit.HIGHLIGHT_BORDER
        // outside. A border that is already compound has its outer part replaced rather than
        // wrapped again. For example, B becomes (H, B), and highlighting (H, B) again still gives
        // (H, B).
        Border componentBorder = pComponent.getBorder();
        if (pHighlight) {
            CompoundBorder compoundBorder;
            if (!(componentBorder instanceof CompoundBorder)) {
                pComponent.setBorder(BorderFactory.createCompoundBorder(GUIKit.HIGHLIGHT_BORDER, componentBorder));
            } else {
                compoundBorder = (CompoundBorder)componentBorder;
                pComponent.setBorder(BorderFactory.createCompoundBorder(GUIKit.HIGHLIGHT_BORDER, 
                    compoundBorder.getInsideBorder()));
            }
            // Buttons such as check boxes and radio buttons do not paint their border unless told
            // to, so without this the highlight would stay invisible.
            if (pComponent instanceof AbstractButton) {
                ((AbstractButton) pComponent).setBorderPainted(true);
            }
        } else {
            // Unhighlighting only strips an outer border equal to HIGHLIGHT_BORDER. Any other
            // compound border, and any plain border, is left as it is.
            if (componentBorder instanceof CompoundBorder) {
                CompoundBorder compoundBorder = (CompoundBorder)componentBorder;
                // This component has a border. See if it is a compound border with highlighting.
                if (compoundBorder.getOutsideBorder().equals(GUIKit.HIGHLIGHT_BORDER)) {
                    // This is a highlight border so remove it and keep the inside border.
                    pComponent.setBorder(compoundBorder.getInsideBorder());
                    // Border painting is turned back off once the highlight is removed from a
                    // button.
                    if (pComponent instanceof AbstractButton) {
                        ((AbstractButton) pComponent).setBorderPainted(false);
                    }
                }
            }        
        }
    }
    
    public static boolean compareTableData(JTable pCentralTable, JTable pLocalTable) {
        // Turns every row into a colon-joined string and marks a row as added when its string does
        // not appear anywhere in the other table. The comparison ignores row order and repeated
        // rows. With central rows "x:1", "y:2" and local rows "y:2", "z:3", central row 0 and
        // local row 1 are marked, and both tables scroll to row 0.
        boolean different = false;
        TIntHashSet centralAdds = new TIntHashSet();
        TIntHashSet localAdds = new TIntHashSet();
        HashSet centralHash = new HashSet();
        HashSet localHash = new HashSet();
        List centralRows = new ArrayList();
        List localRows = new ArrayList();
        int firstDiffRow = -1;
        
        TableModel leftModel = pCentralTable.getModel();
        TableModel rightModel = pLocalTable.getModel();
        
        // DefaultTableModel extends AbstractTableModel, so default models take this first branch.
        // If the models are of neither kind, both row lists stay empty and the tables are reported
        // as equal.
        if ( leftModel instanceof DefaultTableModel && rightModel instanceof DefaultTableModel ) {
            DefaultTableModel centralModel = (DefaultTableModel) pCentralTable.getModel();
            DefaultTableModel localModel = (DefaultTableModel) pLocalTable.getModel();
            
            // The sorter types are tested on models already known to be DefaultTableModel. When
            // the sort column or direction differ, the local sorter is re-sorted to match the
            // central one. The rows of the wrapped models are then read instead of the sorters'
            // own.
            if  (centralModel instanceof TableSorter && localModel instanceof TableSorter) {
                // Sort the local table the same way as the central one, then compare the underlying models.
                TableSorter centralSorter = (TableSorter)centralModel;
                TableSorter localSorter = (TableSorter)localModel;
                int lastSortedColumn = centralSorter.getLastSortedColumn();
                if (
                    (lastSortedColumn != localSorter.getLastSortedColumn()) 
                    || (centralSorter.getAscending() != localSorter.getAscending())
                    ) {
                    localSorter.sortByColumn(lastSortedColumn, centralSorter.getAscending());
                }
                TableModel centralSorterModel = centralSorter.getModel();
                TableModel localSorterModel = localSorter.getModel();
                // If either wrapped model is not a DefaultTableModel, the sorters' own data
                // vectors are compared instead.
                if (
                    centralSorterModel instanceof DefaultTableModel
                    && localSorterModel instanceof DefaultTableModel
                    ) {
                    centralModel = (DefaultTableModel)centralSorterModel;
                    localModel = (DefaultTableModel)localSorterModel;
                }                    
            }
            
            Vector centralData = centralModel.getDataVector();
            Vector localData = localModel.getDataVector();
            Vector rowVector;
            String rowString;
            int colCount;
            // StringBuffer.append(Object) writes null cells as "null". Because the separator is a
            // colon, the rows ["a:b", "c"] and ["a", "b:c"] both become "a:b:c" and match.
            for (int row = 0; row < centralData.size(); row++) {
                rowVector = (Vector) centralData.elementAt(row);
                StringBuffer rowBuffer = new StringBuffer();
                colCount = rowVector.size();
                for (int col = 0; col < colCount; col++) {
                    if (col > 0) {
                        rowBuffer.append(':');
                    }
                    rowBuffer.append(rowVector.elementAt(col));
                }
                rowString = rowBuffer.toString();
                centralHash.add(rowString);
                centralRows.add(rowString);
            }
            for (int row = 0; row < localData.size(); row++) {
                rowVector = (Vector) localData.elementAt(row);
                StringBuffer rowBuffer = new StringBuffer();
                colCount = rowVector.size();
                for (int col = 0; col < colCount; col++) {
                    if (col > 0) {
                        rowBuffer.append(':');
                    }
                    rowBuffer.append(rowVector.elementAt(col));
                }
                rowString = rowBuffer.toString();
                localHash.add(rowString);
                localRows.add(rowString);
            }
        } else if ( leftModel instanceof AbstractTableModel && rightModel instanceof AbstractTableModel ) {
            AbstractTableModel centralModel = (AbstractTableModel) pCentralTable.getModel();
            AbstractTableModel localModel = (AbstractTableModel) pLocalTable.getModel();

            // Row counts come from each JTable, column counts from each model, and cells are read
            // from the model at those indexes.
            int rowCount = pCentralTable.getRowCount();
            int colCount = centralModel.getColumnCount();
            StringBuffer rowBuffer;
            String rowString;
            for (int row = 0; row < rowCount; row++) {
                rowBuffer = new StringBuffer();
                for (int col = 0; col < colCount; col++) {
                    if (col > 0) {
                        rowBuffer.append(':');
                    }
                    rowBuffer.append(centralModel.getValueAt(row,col));
                }
                rowString = rowBuffer.toString();
                centralHash.add(rowString);
                centralRows.add(rowString);
            }  
            rowCount = pLocalTable.getRowCount();
            colCount = localModel.getColumnCount();
            for (int row = 0; row < rowCount; row++) {
                rowBuffer = new StringBuffer();
                for (int col = 0; col < colCount; col++) {
                    if (col > 0) {
                        rowBuffer.append(':');
                    }
                    rowBuffer.append(localModel.getValueAt(row,col));
                }
                rowString = rowBuffer.toString();
                localHash.add(rowString);
                localRows.add(rowString);
            }
        }
                   
        // Central rows whose text is missing locally are marked, and the first of them becomes the
        // scroll target.
        int centralRowCount = centralRows.size();
        for (int row = 0; row < centralRowCount; row++) {
            if (!localHash.contains((String)centralRows.get(row))) {
                centralAdds.add(row);
                if (firstDiffRow == -1) firstDiffRow = row;
            }
        }
        // Local rows missing centrally are marked too. The scroll target becomes the smaller index
        // of the two sides. If the first central miss is at row 4 and the first local miss at row
        // 2, both tables scroll to row 2.
        int localRowCount = localRows.size();
        for (int row = 0; row < localRowCount; row++) {
            if (!centralHash.contains((String)localRows.get(row))) {
                localAdds.add(row);
                if (firstDiffRow == -1 || firstDiffRow > row) {
                    firstDiffRow = row;
                }
            }
        }
        
        // Only tables that implement IHighlightRowsTable show the row marks. Other tables still
        // scroll and still return the flag.
        if (pCentralTable instanceof IHighlightRowsTable) {
            ((IHighlightRowsTable) pCentralTable).setHighlightRows(centralAdds);
        }        
        if (pLocalTable instanceof IHighlightRowsTable) {
            ((IHighlightRowsTable) pLocalTable).setHighlightRows(localAdds);
        }
        // The same row index is scrolled into view in both tables.
        if (firstDiffRow >= 0) {
            pCentralTable.scrollRectToVisible(pCentralTable.getCellRect(firstDiffRow, 0, true));
            pLocalTable.scrollRectToVisible(pLocalTable.getCellRect(firstDiffRow, 0, true));
            
            different = true;
        }
        return different;
    }
    
    public static void createFrame(int pObjType, DomainDataObject pObject) throws Exception {
        // Opens an editor for the given type by handing off to that frame class's own createFrame.
        // Concept and cluster objects are cast to their data classes first. For ANSWER, the
        // object's class picks the frame, or the user is asked when there is no object.
        if (pObjType == DisplayTypes.RULE) {
            ActionFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.CONCEPT) {
            ConceptFrame.createFrame((ConceptData) pObject);
        } else if (pObjType == DisplayTypes.CLUSTER) {
            ClusterFrame.createFrame((ClusterData) pObject);
        } else if (pObjType == DisplayTypes.ALIASLIST) {
            AliasListFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.EXCEPTION_LIST) {
            ExceptionListFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.SPELLCHECK_LIST) {
            SpellCheckListFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.INTENT) {
            IntentFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.ANSWER) {
            // Answer type not specified. Pick one based on provided object type.
            if (pObject == null) {
                // Ask user what type of answer to create.
                String noLabel = Resources.get("BUTTON_NO");
				// Asks whether to make a process-wizard response, with No as the default button.
				// Closing the dialog returns CLOSED_OPTION, not CANCEL_OPTION, so it follows the
				// same path as No.
				int selectedOption = JOptionPane.showOptionDialog(DictionaryManager.getInstance(),
					Resources.get("ANS_CREATE_PW_RESPONSE_MSG"), Resources.get("ANS_CREATE_PW_RESPONSE_TITLE"),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new String[] {Resources.get("BUTTON_YES"), noLabel, Resources.get("BUTTON_CANCEL")},
            	    noLabel);

				if (selectedOption == JOptionPane.CANCEL_OPTION) {
					return;
				} else if (selectedOption == JOptionPane.YES_OPTION) {
					// Yes opens a process-wizard answer frame with no object, that is, a new one.
					PWAnswerFrame.createFrame(pObject);
				} else {
					// No builds a template-based answer for purpose 0. This needs a template name
					// for that purpose; without one, the warning below names the purpose.
					int purposeID = 0;
					String templateName = AnswerPart.getMatchedTemplateName(purposeID);
					if (templateName != null && templateName.length() > 0) {
						try {
							// Scans every TEMPLATE object and stops at the first whose name
							// matches. If none match, responseTemplate is left holding the last
							// template read, and that template is used.
							Iterator ti = Execution.context().domainDataService().getAll("TEMPLATE");
					
							if (ti != null && ti.hasNext()) {
								Template responseTemplate = null;
								while(ti.hasNext()) {
									responseTemplate = (Template) ti.next();
									if (templateName.equals(responseTemplate.getName())) {
										break;
									}
								}
								if (responseTemplate != null) {
									// The new answer is created under the "RULE/ANSWER/TEMPLATE"
									// kind with an empty name. It is then given the template, the
									// purpose, and the enabled flag before its frame opens.
									Answer newAnswer = (Answer) Execution.context().domainDataService().create("RULE/ANSWER/TEMPLATE", null, "");
									newAnswer.setTemplate(responseTemplate);
									if (newAnswer != null) {
										newAnswer.setPurpose(purposeID);
										newAnswer.setEnabled(true);
										AnswerFrame.createFrame(newAnswer);
									}
								}
							} else {
								// Shown when the data service returns no templates at all.
								JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
									Resources.get("ANS_CANT_CREATE_NO_TEMPLATES_MSG"), Resources.get("ANS_CANT_CREATE_NO_TEMPLATES_TITLE"),JOptionPane.WARNING_MESSAGE);			
                        
							}
						} catch (Exception ex) {
							Kit.handleProgramException(ex);
						}
					} else {
						String purposeName = AnswerPart.getPurposeTypeLabel(purposeID);
						String[] args =  {purposeName};
						JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
							Resources.get("ANS_CANT_CREATE_NO_TEMPLATE_MSG", args), Resources.get("ANS_CANT_CREATE_NO_TEMPLATE_TITLE", args),JOptionPane.WARNING_MESSAGE);
					}
				}
            } else if (pObject instanceof Answer) {
                AnswerFrame.createFrame(pObject);
            } else if (pObject instanceof ProcessWizardAnswer ) {
                PWAnswerFrame.createFrame(pObject);
            }
        } else if (pObject instanceof ProcessWizardAnswer) {
            PWAnswerFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.TEMPLATE) {
            TemplateFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.HIERARCHY) {
            HierarchyFrame.createFrame(pObject);
        } else if (pObjType == DisplayTypes.PROFILE) {
            ProfileFrame.createFrame(pObject);
        }
    }

    public static DomainDataObjectFrame findObjectFrame(String pObjectID) {
        // Linear scan over the desktop's internal frames that returns the first editor frame whose
        // object uuid equals pObjectID. Frames with no object have a null uuid and never match,
        // and the result is null when nothing matches.
        JInternalFrame[] frames = LEKSKit.DESKTOP.getAllFrames();
        DomainDataObjectFrame ddoFrame;
        String objectID;
        
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] instanceof DomainDataObjectFrame) {
                ddoFrame = (DomainDataObjectFrame) frames[i];
                objectID = ddoFrame.getUuid();
                if (objectID != null && objectID.equals(pObjectID)) {
                    return ddoFrame;
                }
            }
        }
        return null;
    }
    
    public static void frontAndCenterFrame(JInternalFrame pFrame) {
        if ( pFrame != null )  {
            // The frame is de-iconified before it is brought forward, centred and selected. A veto
            // from any step is swallowed, and the steps after it are skipped.
            try {
                pFrame.setIcon(false);
                pFrame.toFront();
                LEKSKit.center(pFrame);
                pFrame.setSelected(true);
            } catch (PropertyVetoException ex) {
            }
        }
    }

    // Construct and return an internal frame of the specified type, populated from pObject if given.
    public static DomainDataObjectFrame makeFrame(int pType, DomainDataObject pObject) throws Exception {
        
        // Unlike createFrame, this only constructs the frame and returns it without showing it.
        // Type codes not listed here give null. The frame is populated only when both the frame
        // and pObject are non-null.
        DomainDataObjectFrame frame = null;
        if (pType == DisplayTypes.CONCEPT) {
            frame = new ConceptFrame();
        } else if (pType == DisplayTypes.CLUSTER) {
            frame = new ClusterFrame();
        } else if (pType == DisplayTypes.RULE) {
            frame = new ActionFrame();
        } else if (pType == DisplayTypes.INTENT) {
            frame = new IntentFrame();
        } else if (pType == DisplayTypes.ANSWER) {
            frame = new AnswerFrame();
        } else if (pType == DisplayTypes.PW_ANSWER) {
            frame = new PWAnswerFrame();
        } else if (pType == DisplayTypes.ALIASLIST) {
            frame = new AliasListFrame();
        } else if (pType == DisplayTypes.EXCEPTION_LIST) {
            frame = new ExceptionListFrame();
        } else if (pType == DisplayTypes.SPELLCHECK_LIST) {
            frame = new SpellCheckListFrame();
        } else if (pType == DisplayTypes.DOMAINLIST) {
            frame = new DomainListEntryFrame(null);
        } else if (pType == DisplayTypes.HIERARCHY) {
            frame = new HierarchyFrame();
        } else if (pType == DisplayTypes.TEMPLATE) {
            frame = new TemplateFrame();
        } else if (pType == DisplayTypes.PROFILE) {
            frame = new ProfileFrame();
        }
        
        if (frame != null && pObject != null) {
            frame.populateFromObject(pObject);
        }
        
        return frame;
    }
    
    /**
     * The constructor places this bar in mTopPanel, not as the frame's own JMenuBar. It appears
     * wherever mTopPanel is placed.
     */
    protected JMenuBar mMenuBar = new JMenuBar();
    
    public JMenu mFileMenu = new JMenu(Resources.get("MENU_FILE"));
    protected JMenu mEditMenu = new JMenu(Resources.get("MENU_EDIT"));
    protected JMenu mToolsMenu = new JMenu(Resources.get("MENU_TOOLS"));
    protected JMenu mAdvancedMenu = new JMenu(Resources.get("MENU_ADVANCED"));
    /**
     * Shows "<author>   <date> " and is filled in by setLastEditedHeader.
     */
    private JLabel mLastEditLabel = new JLabel();
    /**
     * The enabled and visible states of these items track whether the object has been stored. Both
     * save and populateGeneralValues switch them into the saved-object layout.
     */
    protected JMenuItem mSaveMenuItem;
    protected JMenuItem mUpdateMenuItem;
    protected JMenuItem mDeleteMenuItem;
    protected JMenuItem mCloseMenuItem;
    protected JMenuItem mRenameMenuItem;
    protected JMenuItem mCutItem, mCopyItem, mPasteItem;
    /**
     * When false, close disposes the frame without asking about unsaved changes.
     */
    private boolean mSavable = true;
    /**
     * Shared by save, update and close. Each sets it before working and clears it on every return
     * path inside its try block. The busy variants wait on it in one-millisecond sleeps.
     */
    private boolean mSaveInProgress = false;
    
    /**
     * Filled from the loaded object by populateGeneralValues and set to the current login by save.
     * update writes whatever value it holds into the object's author field.
     */
    protected String mAuthorName = null;
    /**
     * Set by subclasses. The getters below fall back to "" for the name and null for the other
     * fields when it is null, but populateGeneralValues uses it without a check.
     */
    protected INamePanel mNamePanel;
    protected JPanel mTopPanel = new JPanel();
    /**
     * Display title for this frame's type, taken from getType in the constructor and used in every
     * status and dialog message.
     */
    protected String mTypeTitle;
    /**
     * The object this frame edits. getUuid, getDate, update, delete, isDeletePermitted and
     * getStatus all read it.
     */
    protected DomainDataObject mDataObject;
    
    public DomainDataObjectFrame(String pTitle, 
                                 boolean pResizable, 
                                 boolean pClosable, 
                                 boolean pMaximizable, 
                                 boolean pIconifiable) {
        // getType is called from here, while the subclass constructor has not yet run.
        super(pTitle, pResizable, pClosable, pMaximizable, pIconifiable);

        setFrameIcon(DisplayTypes.getIcon(getType(), false));
        mTypeTitle = DisplayTypes.getTitle(getType());

        // Update menu item (shown with the save text).
        Action updateAction = new AbstractAction(
                                                 SAVE_MENU_TEXT, 
                                                 GUIKit.icon("SAVE_SMALL")) {
                public void actionPerformed(ActionEvent e) {
                    // Each modifying action runs inside a StatusTask and refuses to proceed while
                    // ConflictFrame reports conflicts. Failures go to Kit.handleProgramException
                    // rather than up to the menu.
                    StatusTask task = new StatusTask(LEKSKit.STATUS) {
                            public void task() {
                                try {
                                    if (ConflictFrame.conflictsExist()) {
                                        JOptionPane.showMessageDialog(
                                                                      DomainDataObjectFrame.this, 
                                                                      Resources.get("CANT_MODIFY_WHILE_CONFLICTS_EXIST"), 
                                                                      Resources.get("CONFLICTS_EXIST_TITLE"), 
                                                                      JOptionPane.WARNING_MESSAGE);
                                        return;
                                    }
                                    update();
                                } catch (Exception ex) {
                                    Kit.handleProgramException(ex);
                                }
                            } // task()
                        };
                    task.go();
                }
            };
        mUpdateMenuItem = mFileMenu.add(updateAction);
        mUpdateMenuItem.setVisible(false);

        Action saveAction = new AbstractAction(
                                               SAVE_MENU_TEXT, 
                                               GUIKit.icon("SAVE_SMALL")) {
                public void actionPerformed(ActionEvent e) {
                    StatusTask task = new StatusTask(LEKSKit.STATUS) {
                            public void task() {
                                try {
                                    if (ConflictFrame.conflictsExist()) {
                                        JOptionPane.showMessageDialog(
                                                                      DomainDataObjectFrame.this, 
                                                                      Resources.get("CANT_MODIFY_WHILE_CONFLICTS_EXIST"), 
                                                                      Resources.get("CONFLICTS_EXIST_TITLE"), 
                                                                      JOptionPane.WARNING_MESSAGE);
                                        return;
                                    }
                                    save();
                                } catch (Exception ex) {
                                    Kit.handleProgramException(ex);
                                }
                            } // task()
                        };
                    task.go();
                }
            };
        // Before the object is stored, this item runs a plain save. Once its text becomes
        // SAVE_AS_MENU_TEXT, the same item runs a save-as.
        mSaveMenuItem = mFileMenu.add(saveAction);

        Action deleteAction = new AbstractAction(
                                                 Resources.get("MENU_DELETE"), 
                                                 GUIKit.icon("DELETE_SMALL")) {
                public void actionPerformed(ActionEvent e) {
                    StatusTask task = new StatusTask(LEKSKit.STATUS) {
                            public void task() {
                                try {
                                    if (ConflictFrame.conflictsExist()) {
                                        JOptionPane.showMessageDialog(
                                                                      DomainDataObjectFrame.this, 
                                                                      Resources.get("CANT_MODIFY_WHILE_CONFLICTS_EXIST"), 
                                                                      Resources.get("CONFLICTS_EXIST_TITLE"), 
                                                                      JOptionPane.WARNING_MESSAGE);
                                        return;
                                    }
                                    delete();
                                } catch (Exception ex) {
                                    Kit.handleProgramException(ex);
                                }
                            } // task()
                        };
                    task.go();
                }
            };
        mDeleteMenuItem = mFileMenu.add(deleteAction);
        // Delete and rename stay disabled until the object exists in storage.
        mDeleteMenuItem.setEnabled(false);

        Action renameAction = new AbstractAction(
                                                 Resources.get("MENU_RENAME"), 
                                                 GUIKit.icon("BLANK_SMALL")) {
                public void actionPerformed(ActionEvent e) {
                    StatusTask task = new StatusTask(LEKSKit.STATUS) {
                            public void task() {
                                try {
                                    rename();
                                } catch (Exception ex) {
                                    Kit.handleProgramException(ex);
                                }
                            } // task()
                        };
                    task.go();
                }
            };
        mRenameMenuItem = mFileMenu.add(renameAction);
        mRenameMenuItem.setEnabled(false);
        
        Action closeAction = new AbstractAction(
                                                Resources.get("MENU_CLOSE"), 
                                                GUIKit.icon("BLANK_SMALL")) {
                public void actionPerformed(ActionEvent e) {
                    StatusTask task = new StatusTask(LEKSKit.STATUS) {
                            public void task() {
                                try {
                                    close();
                                } catch (Exception ex) {
                                    Kit.handleProgramException(ex);
                                }
                            } // task()
                        };
                    task.go();
                }
            };
        // Close has no conflict check here, because close itself checks for conflicts before
        // offering to save.
        mFileMenu.add(closeAction);       
        // Edit Menu
        ImageIcon cut_icon = new ImageIcon(ClassLoader.getSystemResource(Resources.get("ICON_CUT_SMALL")));
        // Cut, copy and paste act on the text component held in Kit.FOCUSED_TEXTCOMPONENT, not on
        // this frame's focus owner. They do nothing when it is null.
        Action cut_action = new AbstractAction(Resources.get("MENU_CUT"), cut_icon) {
                public void actionPerformed(ActionEvent e) {
                    JTextComponent text_comp = Kit.FOCUSED_TEXTCOMPONENT;
                    if (text_comp != null) {
                        text_comp.cut();
                    }
                }
            };

        ImageIcon copy_icon = new ImageIcon(ClassLoader.getSystemResource(Resources.get("ICON_COPY_SMALL")));
        Action copy_action = new AbstractAction(Resources.get("MENU_COPY"), copy_icon) {
                public void actionPerformed(ActionEvent e) {
                    JTextComponent text_comp = Kit.FOCUSED_TEXTCOMPONENT;
                    if (text_comp != null) {
                        text_comp.copy();
                    }                
                }
            };

        ImageIcon paste_icon = new ImageIcon(ClassLoader.getSystemResource(Resources.get("ICON_PASTE_SMALL")));
        AbstractAction paste_action = new AbstractAction(Resources.get("MENU_PASTE"), paste_icon) {
                public void actionPerformed(ActionEvent e) {
                    JTextComponent text_comp = Kit.FOCUSED_TEXTCOMPONENT;
                    if (text_comp != null) {
                        text_comp.paste();
                    }
                }
            };                    

        // Kept in protected fields with Ctrl+X, Ctrl+C and Ctrl+V accelerators. The constructor
        // itself does not place them in mEditMenu.
        mCutItem = new JMenuItem(cut_action);
        mCopyItem = new JMenuItem(copy_action);
        mPasteItem = new JMenuItem(paste_action);

        mCutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));    
        mCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
        mPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));

        // Add menus...
        mMenuBar.add(mFileMenu);
        mMenuBar.add(mEditMenu);
        mMenuBar.add(mToolsMenu);
        mMenuBar.add(mAdvancedMenu);
        
        // Minimum, maximum and preferred sizes are all set to 220 by 20, so the layout cannot
        // stretch or shrink the bar.
        Dimension menu_size = new Dimension(220,20);
        mMenuBar.setMinimumSize(menu_size);
        mMenuBar.setMaximumSize(menu_size);
        mMenuBar.setPreferredSize(menu_size);

        // The bar fills the centre, the last-edit label sits on the right, and a separator runs
        // underneath.
        mTopPanel.setLayout(new BorderLayout());
        mTopPanel.add(mMenuBar, BorderLayout.CENTER);
        mTopPanel.add(mLastEditLabel, BorderLayout.EAST);
        mTopPanel.add(new JSeparator(), BorderLayout.SOUTH);
        
        mMenuBar.setBorder(null);
        // The panel takes the menu bar's background so the two read as one strip.
        mTopPanel.setBackground(mMenuBar.getBackground());
        mLastEditLabel.setForeground(Color.darkGray);
        
        setOpaque(true);
        // The title-bar close box does nothing by itself. The listener below routes it through
        // close(), which decides whether to dispose or to ask about saving first.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        InternalFrameListener confirm_close_adapter = new InternalFrameAdapter() {
                public void internalFrameClosing(InternalFrameEvent e) {
                    StatusTask task = new StatusTask(LEKSKit.STATUS) {
                            public void task() {
                                try {
                                    close();
                                } catch (Exception ex) {
                                    Kit.handleProgramException(ex);
                                }
                            } // task()
                        };
                    task.go();
                }
            };

        addInternalFrameListener(confirm_close_adapter);
        
        // Clamps the frame's top edge at y = 0 after each move, so the title bar cannot be dragged
        // off the top of the desktop. A move to (40, -15) ends at (40, 0); x is not limited.
        addComponentListener(new ComponentAdapter() {
                public void componentMoved(ComponentEvent pEvent) {
                    Point location = getLocation();
                    if (location.y < 0) {
                        // Don't let it go off the top.
                        location.y = 0;
                        setLocation(location);
                    }
                }
            });
    }
    
    /**
     * Display type code for this frame. It selects the icon and title in the constructor, and the
     * storage lookups in getStatus, isSavePermitted and the name checks.
     */
    public abstract int getType();
    
    public abstract boolean isEmpty();
    /**
     * Appends any problems to pMsgBuffer and returns false when the frame cannot be saved for
     * pAction.
     */
    public abstract boolean isHealthy(StringBuffer pMsgBuffer, String pAction);

    /**
     * save passes true and stores the object it gets back. update and getStatus pass false. update
     * ignores the result and goes on to work with mDataObject.
     */
    public abstract DomainDataObject getDomainDataObject(boolean pForSave) throws Exception;
    
    public boolean isSavable() {
        return mSavable;
    }
    
    public void setSavable(boolean pSavable) {
        mSavable = pSavable;
    }

    /**
     * Only forwards to the name panel. The frame component's own enabled state is not changed.
     */
    public void setEnabled(boolean pEnabled) {
        if ( mNamePanel != null ) mNamePanel.setEnabled(pEnabled);
    }

    public void disableMenus() {
        mFileMenu.setEnabled(false);
        mEditMenu.setEnabled(false);
        mToolsMenu.setEnabled(false);
        mAdvancedMenu.setEnabled(false);
        mSaveMenuItem.setEnabled(false);
        mUpdateMenuItem.setEnabled(false);
        mDeleteMenuItem.setEnabled(false);
    }

    /**
     * Returns null while the frame holds no object. This is also why findObjectFrame cannot find
     * unsaved frames.
     */
    public String getUuid() {
        return (mDataObject != null) ? mDataObject.getUuid() : null;
    }

    public INamePanel getNamePanel() {
        return mNamePanel;
    }

    /**
     * Saves the object without confirmation, unless a save is already in progress.
     */
    public void save() throws Exception {
        // Returns at once if a save or update is running, whereas save(boolean) waits for it to
        // finish.
        if (!mSaveInProgress) {
            save(false);
        }
    }
    
    /**
     * Saves the object. If pConfirm is true, the user is asked to confirm first.
     */
    public boolean save(boolean pConfirm) throws Exception {
        // Waits for any running save, update or close to clear the flag, then claims the flag for
        // this save.
        if (mSaveInProgress) {
            while (mSaveInProgress) {
                Thread.currentThread();
                Thread.sleep(1);
            }
        }
        mSaveInProgress = true;
        
        try {
            boolean needsNewName = false;
            
            StringBuffer msgBuffer = new StringBuffer();
            // The action comes from the save item's current text. A frame that has never been
            // saved runs SAVE_ACTION, and after its first successful save the same item runs
            // SAVEAS_ACTION.
            String action = mSaveMenuItem.getText().equals(SAVE_AS_MENU_TEXT) ? 
                SAVEAS_ACTION : SAVE_ACTION;
        
            // If it is a saveas, get a new name before all this other validation, then do
            // the validation on it.
            if (action == SAVEAS_ACTION) {
                String oldName = getName();
                String newName = getNewName(getType(), oldName, getDomain(), action, this);
                if (newName == null) {
                    mSaveInProgress = false;
                    return false;
                }
                setName(newName);
            }
        
            LEKSKit.STATUS.set(Resources.get("DOF_STATUS_VALIDATING"));
            DomainDataObject obj = getDomainDataObject(true);
        
            // Only a plain save needs a clash check here, because getNewName already loops until a
            // save-as name is unused. The object's own uuid is passed, so its current stored name
            // does not count against it.
            if (
                action != SAVEAS_ACTION
                && isObjectNameUsed(obj.getName(), obj.getUuid(), getType(), getDomain())) {
            
                String oldName = getName();
                String newName = getNewName(getType(), oldName, getDomain(), action, this);
                // If the user cancels the rename prompt, needsNewName makes the save fail, with
                // DOF_NO_NEW_NAME_MSG at the top of the report.
                if (newName == null) {
                    needsNewName = true;
                } else {
                    // The copy built for saving and the frame's panel both take the new name, so
                    // they stay in step.
                    obj.setName(newName); // Set the new name in copied object for later save.
                    setName(newName); // Set the new name in frame object.
                }
            }
            if (needsNewName) {
                msgBuffer.append(Resources.get("DOF_NO_NEW_NAME_MSG"));
            }
            // The checks run in order and stop at the first failure. Permission is checked only
            // with a usable name, and health only when saving is permitted. All messages gathered
            // so far are shown in one report.
            if (
                needsNewName
                || !isSavePermitted(msgBuffer, obj, action)
                || !isHealthy(msgBuffer, action)) {
            
                LEKSKit.showHealthMessage(
                                          Resources.get("CANT_SAVEAS_TITLE"), 
                                          Resources.get("CANT_SAVEAS_BECAUSE", new String[] {mTypeTitle}), 
                                          msgBuffer.toString());
            } else {
                String objName = getName();
                boolean confirmed = true;
                if (pConfirm) {
                    confirmed = LEKSKit.confirmed(this, 
                                                  Resources.get("CONFIRM_SAVEAS_MSG", new String[] {mTypeTitle, objName}), 
                                                  Resources.get("CONFIRM_SAVEAS_TITLE"),
                                                  GUIKit.icon("SAVE_BIG"));
                }
                if (confirmed) {
                    LEKSKit.STATUS.set(Resources.get("PROGRESS_SAVEAS_MSG", new String[] {mTypeTitle, objName}));
                    // The name read just above is what gets added to the related concepts below.
                    String newName = objName;
                    // For a concept, each concept it lists as a type or part gets this concept
                    // added to its own ISA or PART set, then saved. Sets that are null or empty
                    // are left untouched. If Dog lists Poodle as a type and Poodle's ISA set is
                    // {Animal}, that set becomes {Animal, Dog}.
                    if (this instanceof ConceptFrame) {
                        Map mRelationMap = ((ConceptFrame) this).mRelationMap;
                    
                        // Update all concepts so their has(type of) and has(part of) relations
                        // include this concept's new name.
                        if (mRelationMap != null) {
                            Set hasTypesSet = (Set) mRelationMap.get(RelationItem.HAS_TYPES);
                            Set hasPartsSet = (Set) mRelationMap.get(RelationItem.HAS_PARTS);
                        
                            if (hasTypesSet != null) {
                                String conceptName;
                                for (Iterator hti = hasTypesSet.iterator(); hti.hasNext(); ) {
                                    conceptName = (String) hti.next();
                                    ConceptData concept = OntologyKit.getConceptByName(conceptName);
                                    if (concept != null) {
                                        Set typeOfSet = concept.getRelations(OntologyRelation.ISA);
                                        if (typeOfSet != null 
                                            && typeOfSet.size() > 0) {
                                            typeOfSet.add(newName);
                                            concept.setRelations(OntologyRelation.ISA, typeOfSet);
                                            concept.save();
                                        }
                                    }
                                }
                            }
                        
                            if (hasPartsSet != null) {
                                String conceptName;
                                for (Iterator hpi = hasPartsSet.iterator(); hpi.hasNext(); ) {
                                    conceptName = (String) hpi.next();
                                    ConceptData concept = OntologyKit.getConceptByName(conceptName);
                                    if (concept != null) {
                                        Set partOfSet = concept.getRelations(OntologyRelation.PART);
                                        if (partOfSet != null 
                                            && partOfSet.size() > 0) {
                                            partOfSet.add(newName);
                                            concept.setRelations(OntologyRelation.PART, partOfSet);
                                            concept.save();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // The current login becomes the author, and the current time becomes the date,
                    // just before the object is written.
                    mAuthorName = Kit.getUser().getLoginId();
                    obj.setDate(new Date());
                    obj.setAuthor(mAuthorName);
                    obj.save();
                
                    setLastEditedHeader();
                    Domain domain = obj.getDomain();
                    // Only a domain in the COMPANY layer is remembered as the default domain.
                    if (
                        domain != null 
                        && domain.getLayer().equals("COMPANY")
                        ) {
                        prefs.put("default_domain", domain.getUuid());
                    }
                
                    // After a successful save, the menus switch to the saved-object layout. Update
                    // appears as "Save", delete and rename are enabled, and the save item turns
                    // into Save As with its icon, which changes the action the next save takes.
                    mUpdateMenuItem.setVisible(true);
                    mDeleteMenuItem.setEnabled(true);
                    mRenameMenuItem.setEnabled(true);
                    mSaveMenuItem.setText(SAVE_AS_MENU_TEXT); 
                    mSaveMenuItem.setIcon(GUIKit.icon("SAVEAS_SMALL")); 
                    Roster.refreshRosters(obj);
                    LEKSKit.STATUS.set(Resources.get("SUCCESSFUL_SAVEAS_MSG", new String[] {mTypeTitle, objName}));
                    mSaveInProgress = false;

                    // After the first save, the name field becomes read-only, so later name
                    // changes go through rename or save-as.
                    if (mNamePanel != null) {
                        mNamePanel.setReadOnlyName(true);
                    }

                    return true;
                }
            }
        
        } catch (Exception ex) {
            // Any failure is reported rather than thrown. The flag is then cleared and false is
            // returned.
            Kit.handleProgramException(ex);
        } // catch
        mSaveInProgress = false;
        return false;
    }
    
    /**
     * Update the saved object, unless a save is already in progress.
     */
    public void update() throws Exception {
        // Passes true, but returns at once without waiting if a save or update is already running.
        if (!mSaveInProgress) {
            update(true);
        }
    }
    
    /**
     * Update the saved object. The confirm flag is currently not used.
     */
    public boolean update(boolean pConfirm) throws Exception {
        // Waits for any running operation to finish, then claims the shared flag.
        if (mSaveInProgress) {
            while (mSaveInProgress) {
                Thread.currentThread();
                Thread.sleep(1);
            }
        }
        mSaveInProgress = true;
        
        try {
            
            LEKSKit.STATUS.set(Resources.get("DOF_STATUS_VALIDATING"));
            // Called for its effect on the frame. The result is not kept, and the permission check
            // and save below use mDataObject.
            getDomainDataObject(false);
        
            StringBuffer msgBuffer = new StringBuffer();
            String objName = getName();
        
            // Permission is checked before health, and both append to the same message buffer
            // shown in the failure report.
            if (
                !isSavePermitted(msgBuffer, mDataObject, UPDATE_ACTION)
                || !isHealthy(msgBuffer, UPDATE_ACTION)) {
            
                LEKSKit.showHealthMessage(
                                          Resources.get("CANT_SAVE_TITLE"), 
                                          Resources.get("CANT_SAVE_BECAUSE", new String[] {mTypeTitle}), 
                                          msgBuffer.toString());
            } else {
                // Both the main window and this frame show the wait cursor until the write
                // finishes.
                Container window = DictionaryManager.getInstance().getContentPane();
                window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                LEKSKit.STATUS.set(Resources.get("PROGRESS_SAVE_MSG", new String[] {mTypeTitle, objName}));
                mDataObject.setDate(new Date());
                // The author written here is getAuthor(), the loaded or last-saved author, or ""
                // if none, not necessarily the current login.
                mDataObject.setAuthor(getAuthor());
                mDataObject.save();
                setLastEditedHeader();

                // The roster refresh is queued to run later, and its exceptions are swallowed.
                // Frames of type DomainListEntryFrame skip it.
                if (!(this instanceof DomainListEntryFrame)) {
                    Runnable doRefreshRoster = new Runnable() {
                            public void run() {
                                try {
                                    Roster.refreshRosters(mDataObject);
                                } catch (Exception ex) {
                                }
                            }
                        };
                    SwingUtilities.invokeLater(doRefreshRoster);
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                LEKSKit.STATUS.set(Resources.get("SUCCESSFUL_SAVE_MSG", new String[] {mTypeTitle, objName}));
                mSaveInProgress = false;
                return true;
            }
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        } //catch
        mSaveInProgress = false;
        return false;
    }
    
    protected void setLastEditedHeader() {
        // Produces the author, three spaces, the formatted date and a trailing space. With no
        // author and no date, the label shows only blanks.
        mLastEditLabel.setText(getAuthor() + "   " + getDateString(getDate()) + " ");
    }

    /**
     * Check whether deletion is permitted for this object.
     */
    public boolean isDeletePermitted() throws Exception {
        // Without an object, deletion is refused. Users with TOP_LAYERS_PERMISSION may delete in
        // any layer; others may delete only objects whose domain is in the COMPANY layer.
        boolean deletePermitted = false;

        if ( 
            mDataObject != null
            && (
                Execution.context().hasAccess("TOP_LAYERS_PERMISSION")
                || mDataObject.getDomain().getLayer().equals("COMPANY")
                )
            ) {
            deletePermitted = true;
        }
        return deletePermitted;
    }

    /**
     * Delete the object in this frame.
     */
    public boolean delete() throws Exception {
        // After the permission check and confirmation, the stored object is removed, rosters are
        // refreshed, conflict frames that hold this frame are told, and the frame is disposed.
        // Without permission, an information dialog reusing the CANT_SAVE_TOPLEVEL text is shown.
        boolean deleteSucceeded = false;
        String objName = getName();
        if (isDeletePermitted()) {
            String msg = Resources.get("CONFIRM_DELETE_MSG", new String[] {mTypeTitle, objName});
            if (LEKSKit.confirmed(this, msg, Resources.get("CONFIRM_DELETE_TITLE"),
                                  GUIKit.icon("DELETE_BIG"))) {
                try {
                    LEKSKit.STATUS.set(Resources.get("PROGRESS_DELETE_MSG", new String[] {mTypeTitle, objName}));
                    mDataObject.remove();
                    // The flag is set as soon as removal succeeds, so a failure in the steps after
                    // it still returns true.
                    deleteSucceeded = true;
                    Roster.refreshRosters(mDataObject);

                    // Check to see if this frame is being managed by any ConflictFrame objects.
                    if (!isVisible()) {
                        // Get all the frames, find those that are ConflictFrame objects, and
                        // do the end part of the conflict comparison.
                        JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
                        JInternalFrame frame;
                        for (int i = 0; i < allFrames.length; i++) {
                            frame = allFrames[i];
                            if (frame instanceof ConflictFrame) {
                                ConflictFrame conflictFrame = (ConflictFrame)frame;
                            
                                // Frames are compared by identity. Only the exact instance a
                                // ConflictFrame holds as its central or local side triggers that
                                // side's deleted notice.
                                DomainDataObjectFrame centralFrame = conflictFrame.getCentralFrame();
                                if (
                                    centralFrame != null 
                                    && centralFrame == this
                                    ) {
                                    conflictFrame.centralObjectDeleted();
                                }
                                DomainDataObjectFrame localFrame = conflictFrame.getLocalFrame();
                                if (
                                    localFrame != null 
                                    && localFrame == this
                                    ) {
                                    conflictFrame.localObjectDeleted();
                                }
                            }
                        }
                    }
                    // The frame is disposed after the conflict frames have been told, so they
                    // still have a live reference during their update.
                    dispose();
                    LEKSKit.STATUS.set(Resources.get("SUCCESSFUL_DELETE_MSG", new String[] {mTypeTitle, objName}));
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        } else { //display the dialog box to show that they don't have permission
            String msg = Resources.get("CANT_SAVE_TOPLEVEL", new String[] {mTypeTitle});
            JOptionPane.showMessageDialog(this, msg, Resources.get("CANT_DELETE_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }
        return deleteSucceeded;
    }

    /**
     * Rename the object in this frame.
     */
    public boolean rename() {
        // Only the name in the panel changes here; the stored object is not written until the next
        // save or update. getNewName is called without a uuid, so re-entering the object's own
        // current name is reported as already used.
        boolean succeeded = false;
        String oldName = getName();
        String newName = getNewName(getType(), oldName, getDomain(), RENAME_ACTION, this);
        if (newName != null) {
            setName(newName);
            succeeded = true;
            
            if (!isVisible()) {
                // Get all the frames, find those that are ConflictFrame objects, and
                // do the end part of the comparison.
                JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
                JInternalFrame frame;
                for (int i = 0; i < allFrames.length; i++) {
                    frame = allFrames[i];
                    if (frame instanceof ConflictFrame) {
                        ConflictFrame conflictFrame = (ConflictFrame)frame;
                        
                        // Check to see if the name needs to be changed in ConflictFrame.
                        DomainDataObjectFrame centralFrame = conflictFrame.getCentralFrame();
                        if (
                            centralFrame != null 
                            && centralFrame == this
                            ) {
                            // A hidden frame held by a ConflictFrame sends the rename to that
                            // conflict view for the matching side, as delete does.
                            conflictFrame.centralObjectRenamed();
                        }
                        DomainDataObjectFrame localFrame = conflictFrame.getLocalFrame();
                        if (
                            localFrame != null 
                            && localFrame == this
                            ) {
                            conflictFrame.localObjectRenamed();
                        }
                    }
                }
            }
        }     
        return succeeded;
    }
    
    /**
     * close the frame if appropriate.
     */
    public void close() throws Exception {
        // If a save or update is running, close waits for it and then disposes without checking
        // for changes.
        if (mSaveInProgress) {
            while (mSaveInProgress) {
                Thread.currentThread();
                Thread.sleep(1);
            }
            dispose();
            return;
        }
        
        LEKSKit.STATUS.set(Resources.get("DOF_STATUS_CHECKING_FOR_CHANGES"));
        int status = getStatus();
        // The frame is disposed straight away when nothing has changed, when it is empty, or when
        // it has been marked unsavable. A frame whose status is IS_UNCHANGED closes at once.
        if (
            (
                status != IS_NEW 
                && status != IS_CHANGED
                )
            || isEmpty() 
            || !isSavable()) {
            
            LEKSKit.STATUS.clear();
            dispose();
        } else {
            // While conflicts exist, the user is warned, and the frame is disposed without any
            // save.
            if (ConflictFrame.conflictsExist()) {
                JOptionPane.showMessageDialog(this, 
                                              Resources.get("CANT_MODIFY_WHILE_CONFLICTS_EXIST"), 
                                              Resources.get("CONFLICTS_EXIST_TITLE"), 
                                              JOptionPane.WARNING_MESSAGE);
                dispose();
                return;
            }
            
            LEKSKit.STATUS.set(Resources.get("DOF_STATUS_QUERYING_FOR_SAVE"));
            final String objName = getName();
            
            // A never-stored object is offered a save-as. The dialog is queued on the event
            // dispatch thread after this task returns. Yes runs save(false) without a second
            // confirmation and leaves the frame open if saving fails; No discards; anything else
            // just clears the status.
            if (status == IS_NEW) {
                Runnable doNewClose = new Runnable() {
                        public void run() {
                            try {
                                int choice = LEKSKit.confirmed3(Resources.get("CONFIRM_SAVEAS_MSG", new String[] {mTypeTitle, objName}),
                                                                Resources.get("CONFIRM_SAVEAS_TITLE"),
                                                                GUIKit.icon("SAVEAS_BIG"));
                                if (choice == JOptionPane.YES_OPTION) {
                                    boolean success = save(false);
                                    if (success) {
                                        dispose();
                                    } else {
                                        Debug.pl("\n     Save not successful--------------");
                                    }
                                } else if (choice == JOptionPane.NO_OPTION) {
                                    LEKSKit.STATUS.clear();
                                    dispose();
                                } else {
                                    // Cancel - Do nothing (for now).
                                    LEKSKit.STATUS.clear();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    };
                SwingUtilities.invokeLater(doNewClose);
            } else {
                // A stored but changed object is offered a plain save through update(false). The
                // frame stays open if the update fails or the user cancels.
                Runnable doOldClose = new Runnable() {
                        public void run() {
                            try {
                                
                                int choice = LEKSKit.confirmed3(Resources.get("CONFIRM_SAVE_MSG", new String[] {mTypeTitle, objName}),
                                                                Resources.get("CONFIRM_SAVE_TITLE"),
                                                                GUIKit.icon("SAVE_BIG"));
                                if (choice == JOptionPane.YES_OPTION) {
                                    boolean success = update(false);
                                    if (success) {
                                        dispose();
                                    }
                                } else if (choice == JOptionPane.NO_OPTION) {
                                    LEKSKit.STATUS.clear();
                                    dispose();
                                } else {
                                    // Cancel - Do nothing (for now).
                                    LEKSKit.STATUS.clear();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    };
                SwingUtilities.invokeLater(doOldClose);
            }
        }
    }
    
    
    /**
     * Populate values from the DataObject.
     */
    public abstract void populateFromObject(DomainDataObject pObject) throws Exception;

    /**
     * getStatus() is called to let other objects know the current editing status, so they
     * will know what question to ask the user about saving.
     */
    public int getStatus() throws Exception {
        // An object with no uuid, or one not found in storage, counts as new. Otherwise the object
        // built from the editor is compared with the stored copy through equivalentTo. A concept
        // that compares equal is also asked for its own change flag. If building the object
        // throws, the status stays IS_CHANGED.
        String uuid = getUuid();
        DomainDataObject oldObj = (uuid == null) ? null : 
            DictionaryUtilities.getDomainDataService(getType()).get(DisplayTypes.getTypeName(getType()), uuid);
        if (oldObj == null) {
            return IS_NEW;
        }
        int status = IS_CHANGED;
        try {
            DomainDataObject currentObj = getDomainDataObject(false);
            status = (currentObj.equivalentTo(oldObj)) ? IS_UNCHANGED : IS_CHANGED;
            if (status != IS_CHANGED
                && currentObj instanceof ConceptData) {
                // The cast relies on ConceptData objects coming only from a ConceptFrame.
                status = ((ConceptFrame) this).isChanged() ? IS_CHANGED : IS_UNCHANGED;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }
    
    /**
     * Returns true only when the name, description and notes are all null or zero-length. A field
     * holding only spaces counts as filled.
     */
    public boolean isGeneralEmpty() {
        String name = getName();
        String description = getDescription();
        String notes = getNotes();
        if (
            (name != null && name.length() != 0) 
            || (description != null && description.length() != 0) 
            || (notes != null && notes.length() != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Overrides Component.getName, so any code that asks this component for its name gets the
     * edited object's name instead. It returns "" without a panel, which lets isNameHealthy call
     * length() safely.
     */
    public String getName() {
        return (mNamePanel != null)  ? mNamePanel.getName() : "";
    }

    public String getDescription() {
        return (mNamePanel != null) ? mNamePanel.getDescription() : null;
    }

    public String getNotes() {
        return (mNamePanel != null) ? mNamePanel.getNotes() : null;
    }
    
    public Domain getDomain() {
        return (mNamePanel != null) ? mNamePanel.getDomain() : null;
    }
    
    public String getAuthor() {
        return (mAuthorName != null) ? mAuthorName : "";
    }
    
    public Date getDate() {
        return (mDataObject != null) ? mDataObject.getDate() : null;
    }
    
    /**
     * A null name, or the lack of a panel, leaves everything unchanged. This also overrides
     * Component.setName.
     */
    public void setName(String pName) {
        if (
            pName != null 
            && mNamePanel != null
            ) {
            mNamePanel.setName(pName);
        }
    }

    /**
     * The name must be non-empty and pass StringKit.isStringAlphanumeric. Otherwise
     * INVALID_NAME_ERROR is appended with the type title and the name.
     */
    public boolean isNameHealthy(StringBuffer pMsgBuffer) {
        
        String objName = getName();
        if (objName.length() != 0 && StringKit.isStringAlphanumeric(objName)) {
            return true;
        } 
        pMsgBuffer.append(Resources.get("INVALID_NAME_ERROR", new String[] {mTypeTitle, objName}));
        return false;
    }    
            
    public boolean isSavePermitted(StringBuffer pMsgBuffer, DomainDataObject pObject, String pAction) throws Exception {
        // Users with TOP_LAYERS_PERMISSION may always save. Others need the object's domain to be
        // in the COMPANY layer, and for an update the stored copy's domain must be as well. Moving
        // a stored object from another layer into COMPANY is therefore refused.
        boolean saveIsPermitted = true;

        if (!Execution.context().hasAccess("TOP_LAYERS_PERMISSION")) {
            if (!pObject.getDomain().getLayer().equals("COMPANY")) {
                pMsgBuffer.append(Resources.get("CANT_SAVE_TOPLEVEL", new String[] {mTypeTitle}));
                saveIsPermitted = false;
            } else if (pAction.equals(UPDATE_ACTION)) {
                DomainDataObject oldObj;
                try {
                    oldObj = DictionaryUtilities.getDomainDataService(getType()).get(DisplayTypes.getTypeName(getType()), pObject.getUuid());
                    // With no stored copy, or when the lookup throws UserDataException, the update
                    // stays permitted.
                    if (oldObj != null) {
                        Domain oldDomain = oldObj.getDomain();
                        if (oldDomain != null) {
                            if (!oldDomain.getLayer().equals("COMPANY")) {
                                pMsgBuffer.append(Resources.get("CANT_SAVE_PREVIOUS_TOPLEVEL", new String[] {mTypeTitle}));
                                saveIsPermitted = false;
                            }
                        } else {
                            System.err.println("WARNING: oldObj.getName() has no Domain set!");
                        }
                    }
                } catch (UserDataException ex) {
                }
                
            }
        }
        return saveIsPermitted;
    }
    
    public static String getNewName(int pTypeCode, String pOldName, Domain pDomain, String pAction, JInternalFrame pFrame) {
        // Keeps prompting until it gets a name that is not blank, passes the validity check for
        // the type, and is not used. Cancelling returns null. Exception and spell-check lists
        // instead offer a one-time pick from unused language names, and that pick is returned
        // without those checks.
        boolean noName = false;
        String newName = null;
        String noNameMsg = "No name was entered!\nEnter a new name or click Cancel.";
        DisplayTypes.getTypeName(pTypeCode);
        String typeTitle = DisplayTypes.getTitle(pTypeCode);
        // Rules, intents and all answer kinds share one combined title in the prompts.
        if (
            pTypeCode == DisplayTypes.INTENT 
            || pTypeCode == DisplayTypes.RULE 
            || pTypeCode == DisplayTypes.IM_ANSWER 
            || pTypeCode == DisplayTypes.PW_ANSWER 
            || (pTypeCode == DisplayTypes.ANSWER)
            ) {
            typeTitle = "Rule, Intent, or Response";
        }
        String[] msgArgs = {typeTitle};

        String invalidNameMsg;
        String nameUsedMsg;
        // Concepts and clusters get their own invalid-name text. Their name-used text leaves out
        // "same Domain" because isObjectNameUsed checks those names across every domain.
        if (
            (pTypeCode != DisplayTypes.CONCEPT)
            && (pTypeCode != DisplayTypes.CLUSTER)
            ) {
            invalidNameMsg = Resources.get("INVALID_NAME_OPTIONPANE_MESSAGE", msgArgs);

            // Compared by reference, so only the RENAME_ACTION constant selects the rename
            // wording.
            if (pAction == RENAME_ACTION) {
                nameUsedMsg = "The name given is used by another " + typeTitle + " in the same Domain.\n"
                    + "Enter a new name or cancel the rename.";
            } else { 
                nameUsedMsg = "The name given is used by another " + typeTitle + " in the same Domain.\n"
                    + "Enter a new name before trying to save or cancel the changes.";
            }
        } else {
            invalidNameMsg = Resources.get("CONCEPT_INVALID_NAME_MSG", msgArgs);
            nameUsedMsg = "The name given is used by another " + typeTitle + ".\n"
                + "Enter a new name before trying to save or cancel the changes.";
        }            
        
        String saveAsMsg = "Enter the 'Save As' name";
        String renameMsg = "Enter the new name";
        
        String message = null;
        boolean validName;
        do {
            if (noName) {
                message = noNameMsg;
            } else if (newName == null) {
                // The first prompt uses the save-as text only for SAVEAS_ACTION; rename and plain
                // save both get the rename text. A blank entry brings back noNameMsg, and every
                // other rejection re-prompts with nameUsedMsg.
                message = (pAction == SAVEAS_ACTION) ? saveAsMsg : renameMsg;
            } else {
                message = nameUsedMsg;
            }
            
            // todo: Add a warning if this object name is in use by a different foreign language object.
            
            if (
                pTypeCode == DisplayTypes.EXCEPTION_LIST 
                || pTypeCode == DisplayTypes.SPELLCHECK_LIST
                ) {
                
                // Choose an unused language name.
                List<String> unusedNameList = null;
                String noMoreMsg = "";
                // The two list types draw their choices from their name panels' include lists. An
                // empty or null list shows the no-more-languages message, and null is returned.
                if (pTypeCode == DisplayTypes.EXCEPTION_LIST) {
                    unusedNameList = ExceptionListNamePanel.getIncludeList();
                    noMoreMsg = Resources.get("DL_EL_NO_MORE_LANGUAGES_MSG");
                } else if (pTypeCode == DisplayTypes.SPELLCHECK_LIST) {
                    unusedNameList = SpellCheckListNamePanel.getIncludeList();
                    noMoreMsg = Resources.get("DL_SL_NO_MORE_LANGUAGES_MSG");
                }
                if (
                    (unusedNameList != null) 
                    && (unusedNameList.size() > 0)
                    ) {
                    // Before the chosen language is returned, DictionaryUtilities is asked to make
                    // sure a domain exists for it.
                    newName = (String) JOptionPane.showInputDialog(pFrame, 
                                                                   Resources.get("DL_SELECT_SAVE_AS_LANGUAGE_MSG"), 
                                                                   Resources.get("DL_SELECT_SAVE_AS_LANGUAGE_TITLE"),
                                                                   JOptionPane.QUESTION_MESSAGE, null, unusedNameList.toArray(), null);
                    // Make sure the language domain exists.
                    DictionaryUtilities.assureLanguageDomain(newName);
                } else {
                    JOptionPane.showMessageDialog(pFrame, noMoreMsg, 
                                                  Resources.get("DL_NO_MORE_LANGUAGES_TITLE", new String[] {typeTitle}), 
                                                  JOptionPane.INFORMATION_MESSAGE);
                }
                // Don't allow other names for pre-defined list DO.
                return newName;
            } else {
                // The field is pre-filled with the last rejected entry, or with the old name on
                // the first pass, so the user can edit it rather than retype it.
                newName = (String) JOptionPane.showInputDialog(pFrame,
                                                               message,
                                                               "New Object Name",
                                                               JOptionPane.QUESTION_MESSAGE,
                                                               null,
                                                               null,
                                                               (newName != null) ? newName : pOldName);
                // An entry of only spaces, such as "   ", sets noName and loops with the no-name
                // message. Null means the user cancelled.
                if (
                    newName != null
                    && newName.trim().length() == 0
                    ) {
                    noName = true;
                } else {
                    if (newName == null) {
                        // Cancelled by the user.
                        return newName;
                    }
                    noName = false;
                    // Names are stored trimmed, so " Alpha " is checked and returned as "Alpha".
                    newName = newName.trim();
                }
            }
            // Concepts and clusters are checked by OntologyKit.isConceptNameValid; every other
            // type by StringKit.isStringAlphanumeric.
            if (
                (pTypeCode == DisplayTypes.CONCEPT)
                || (pTypeCode == DisplayTypes.CLUSTER)
                ) {
                validName = OntologyKit.isConceptNameValid(newName);
            } else {
                validName = StringKit.isStringAlphanumeric(newName);
            }
            if (!validName) {
                JOptionPane.showMessageDialog(pFrame,
                                              invalidNameMsg,
                                              Resources.get("INVALID_NAME_OPTIONPANE_TITLE", msgArgs),
                                              JOptionPane.WARNING_MESSAGE);
            }
        } while (
                 noName 
                 || !validName
                 || isObjectNameUsed(newName, null, pTypeCode, pDomain)
                 );
        
        return newName;
    }
    
    private static boolean isObjectNameUsed(String pName, String pUuid, int pTypeCode, Domain pDomain) {
        // Looks up stored objects with this name and type. For concepts and clusters, any match
        // counts as used. For other types, the object with pUuid is skipped, and a match counts
        // only when its domain is the same reference, equal, or both null. With answers named
        // "Greeting" in domains A and B, checking "Greeting" in A with A's uuid gives false, and
        // with a null uuid gives true.
        boolean nameIsUsed = false;
        Iterator di;
        try {
            int type = pTypeCode;
            di = DictionaryUtilities.getDomainDataService(type).getAll(DisplayTypes.getTypeName(type), pName);
            if (type == DisplayTypes.CONCEPT 
                || type == DisplayTypes.CLUSTER) {
                // It is not allowed to use the same name for concepts or clusters
                // regardless of domain.
                if (di != null && di.hasNext()) {
                    nameIsUsed = true;
                }
            } else {
                if (di != null) {
                    DomainDataObject sameNameObj;
                    while (di.hasNext()) {
                        sameNameObj = (DomainDataObject) di.next();
                        if (
                            pUuid != null 
                            && sameNameObj.getUuid().equals(pUuid)
                            ) {
                            // This is the same object, so its own name doesn't count.
                            continue;
                        } else {
                            Domain objDomain = sameNameObj.getDomain();
                            if (
                                (objDomain == pDomain) 
                                || (objDomain != null 
                                    && objDomain.equals(pDomain))
                                ) {
                                nameIsUsed = true;
                                break;     
                            }
                        }
                    }
                }
            }
        } catch (UserDataException ex) {
        }
        // A UserDataException during lookup is swallowed, and the name is then reported as unused.
        return nameIsUsed;
    }
    
    public void populateGeneralValues(DomainDataObject pObject) 
    throws Exception {
        // Copies the common fields of a loaded object into the title, header and name panel.
        // mNamePanel must already be set. If a stored copy exists, the menus switch to the
        // saved-object layout.
        String objName = pObject.getName();
        
        // Set the internal frame title to the object name.
        if ( objName != null && objName.length() > 0 ) {
            setTitle(objName);
        }
        // The author must be set before the header is built. The header's date comes from
        // mDataObject, not from pObject.
        mAuthorName = pObject.getAuthor();
        setLastEditedHeader();
        mNamePanel.setName(objName);
        mNamePanel.setDescription(pObject.getDescription());
        mNamePanel.setNotes(pObject.getNotes());
        mNamePanel.setDomain(pObject.getDomain());
        mNamePanel.setEnabled(pObject.isEnabled());

        // A non-blank loaded name becomes read-only, matching the state save leaves behind.
        if ( objName != null && objName.trim().length() > 0 ) {
            mNamePanel.setReadOnlyName(true);
        }
        
        String objectType = pObject.getType();
        // The lookup uses the object's own type string rather than this frame's getType().
        DomainDataObject savedObject = DictionaryUtilities.getDomainDataService(objectType).get(objectType, pObject.getUuid());
        
        if (
            savedObject != null
            ) {
            // Existing object.
            mUpdateMenuItem.setVisible(true);
            // Delete is both shown and enabled for stored objects. Rename is withheld from
            // exclusion and spell-check lists, whose names are fixed language names.
            mDeleteMenuItem.setVisible(true);
            
            // Do not allow rename for pre-defined list types.
            boolean renameable = !(
                (pObject instanceof ExclusionList)
                || (pObject instanceof SpellCheckList)
                );
            mDeleteMenuItem.setEnabled(true);
            mRenameMenuItem.setVisible(renameable);
            mRenameMenuItem.setEnabled(renameable);
            mSaveMenuItem.setText(SAVE_AS_MENU_TEXT); 
            mSaveMenuItem.setIcon(GUIKit.icon("SAVEAS_SMALL")); 
        }
        LEKSKit.STATUS.clear();
    }
    
    public void highlightConflicts(DomainDataObjectFrame pToFrame) {
        // This frame is the central side and pToFrame the local side. Borders and tab colours
        // change on both frames, so the layout is validated afterwards.
        compareComponents(this, pToFrame);
        validate();
    }
    
    protected void repack() {
        // pack is queued on the event dispatch thread, so callers off that thread, or in the
        // middle of building components, get a layout pass after they return.
        Runnable doPack = new Runnable() {
                public void run() {
                    pack();
                }
            };
        SwingUtilities.invokeLater(doPack);
    }

}
