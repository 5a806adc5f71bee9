/*
 * Shows how one IML query is parsed, normalized and matched against an index, in a three-tab Swing
 * panel. evaluate drives the flow: it picks a language, parses the query for the Query and
 * Normalized Query tabs, runs an unscored evaluation into the raw result table, then a scored
 * evaluation into the scope result table. Picking a raw row fills the detail table with that
 * document's matched ranges, using the Sentence array kept by the latest raw display. The
 * constructor must build the widgets before postInitComponents adds the tree tables and listeners.
 * clear empties the views and disables the tabs.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.JumpToDocumentPopup;
import com.renrevia.browser.models.index.IMLQueryTreeCellRenderer;
import com.renrevia.browser.models.index.IMLQueryTreeTableModel;
import com.renrevia.browser.models.index.IndexEntryTableModel;
import com.renrevia.browser.models.index.RangeSetTableModel;
import com.renrevia.browser.models.index.scoring.ScoringResultTableModel;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.QueryTransformer;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.sun.JTreeTable;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.swingx.table.TableUtils;
import com.renrevia.util.i18n.Language;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Holds no query state except lastSent. Every view is rebuilt from scratch on each evaluate call,
 * and clear wipes them when an evaluation fails.
 */
public class DirectQueryPanel extends JPanel
{
    private static final long serialVersionUID = 8100L;

    /**
     * Order matters: initComponents creates the scrollers and tables that postInitComponents fills
     * and attaches listeners to. Swapping the two calls would leave those fields null when
     * postInitComponents uses them.
     */
    public DirectQueryPanel()
    {
        initComponents();
        postInitComponents();
    }

    /**
     * The two tree tables are built in postInitComponents rather than initComponents, so they stay
     * null until the constructor finishes.
     */
    private JTreeTable queryTree = null;
    private JTreeTable normalizedQueryTree = null;
    /**
     * Sentences passed to the latest raw display. When not null, the selection listener indexes it
     * by document ID to build the detail rows. When null, the detail model is built from the
     * unique ID alone.
     */
    private Sentence[] lastSent = null;

    /**
     * Kept so removeJumpToDocumentListeners can detach exactly the instances that
     * JumpToDocumentPopup attached.
     */
    private MouseListener    mlRaw;
    private MouseListener    mlScope = null;

    /**
     * Resets counts, query text, trees and all three result tables to empty models, then disables
     * the tabs. evaluate calls it before rethrowing, so a failed query does not leave the previous
     * results showing. The two hashcode labels are not reset here.
     */
    public void clear()
    {
        scopeCount.setText("");
        documentCount.setText("");
        offsetCount.setText("");
        queryTree.setModel(IMLQueryTreeTableModel.EMPTY_MODEL);
        queryText.setText("");
        normalizedQueryTree.setModel(IMLQueryTreeTableModel.EMPTY_MODEL);
        normalizedQueryText.setText("");
        rawResultTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
        scoredResultTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
        resultDetailTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
        // Tabs stay disabled until the next evaluate call gets through both the raw and the scored
        // display.
        tabbedPane.setEnabled(false);
        repaint();
    }

    public JTabbedPane getTabs()
    {
        return tabbedPane;
    }
    
    public JTable getRawResultTable()
    {
        return rawResultTable;
    }
    
    public JTable getScoredResultTable()
    {
        return scoredResultTable;
    }
    
    public JTable getResultDetailTable()
    {
        return resultDetailTable;
    }
    
    /**
     * Builds the two tree tables into the scrollers made by initComponents. It then ties raw-table
     * selection to the detail table and adds jump-to-document popups to the raw and scored tables.
     */
    private void postInitComponents()
    {
        queryTree = new JTreeTable(new IMLQueryTreeTableModel());
        queryTreeScroller.setViewportView(queryTree);
        queryTree.getTree().setCellRenderer(new IMLQueryTreeCellRenderer());
        normalizedQueryTree = new JTreeTable(new IMLQueryTreeTableModel());
        normalizedQueryTreeScroller.setViewportView(normalizedQueryTree);
        normalizedQueryTree.getTree().setCellRenderer(new IMLQueryTreeCellRenderer());
        // Each completed selection change in the raw table rebuilds the detail table for the
        // selected document.
        rawResultTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    //Ignore extra messages.
                    if (e.getValueIsAdjusting())
                    {
                        return;
                    }
                    ListSelectionModel lsm =
                        (ListSelectionModel)e.getSource();
                    int index = lsm.getMinSelectionIndex();
                    // A negative minimum index means nothing is selected, so the detail table and
                    // its range count are emptied rather than left showing the previous document.
                    if (index < 0)
                    {
                        resultDetailTable.clearSelection();
                        resultDetailTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
                        offsetCount.setText("");
                        return;
                    }
                    IndexEntryTableModel model = ((IndexEntryTableModel)rawResultTable.getModel());
                    // Needed because displayResult selects row 0 even when no document matched.
                    // The selection model accepts index 0 without knowing the row count, so this
                    // listener can run against an empty table and must stop here.
                    if (model.getRowCount() == 0)
                    {
                        return;
                    }
                    // Column 0 of the raw table holds the document's unique ID. The match's range
                    // set for that ID may be absent, which counts as 0 ranges.
                    int uniqueID = (Integer)model.getValueAt(index, 0);
                    MatchLite entry = model.getEntry();
                    RangeSetLite data = entry.getRangeSetByDocument(uniqueID);
                    int size = data == null ? 0 : data.size();
                    // Picks singular or plural from the range count: size 1 gives "1 range matched
                    // in document 42", and size 0 or 3 gives "ranges".
                    if (size == 1)
                    {
                        offsetCount.setText(size + " range matched in document " + uniqueID);
                    }
                    else
                    {
                        offsetCount.setText(size + " ranges matched in document " + uniqueID);
                    }

                    if (lastSent != null)
                    {
                        // The unique ID is converted to a document ID through ContentStoreHelper,
                        // and that ID selects the document's sentences from lastSent for the
                        // detail model.
                        int docID = ContentStoreHelper.getUniqueIdDocument(uniqueID);
                        resultDetailTable.setModel(new RangeSetTableModel(data, lastSent[docID]));
                    }
                    else
                    {
                        resultDetailTable.setModel(new RangeSetTableModel(data, uniqueID));
                    }
                    //Widen the third column.
                    resultDetailTable.setColumnWidth(2, 300);
                    // Marks the table for re-layout after the model swap and column widening.
                    resultDetailTable.invalidate();
                }
            }
        );
        // Each call attaches a popup listener to a table for a given column. Both listeners are
        // returned so they can be removed later.
        mlRaw = JumpToDocumentPopup.addMouseListener(rawResultTable, 0);
        mlScope = JumpToDocumentPopup.addMouseListener(scoredResultTable, 7);
    }

    /**
     * Detaches both popup listeners and drops the references, so the tables stop offering the jump
     * popup.
     */
    public void removeJumpToDocumentListeners()
    {
        rawResultTable.removeMouseListener(mlRaw);
        scoredResultTable.removeMouseListener(mlScope);
        mlScope = null;
        mlRaw = null;
    }
    
    /**
     * Parses, normalizes and evaluates the query, filling every tab along the way. A parse error
     * is wrapped in an IndexException, and either error clears the panel before it is rethrown.
     * maxResults chooses between the two evaluate overloads, and the tabs are enabled only after
     * every step succeeded.
     */
    public void evaluate(String iml, Index index, Sentence[] sent, int maxResults, int maxResultsPerDoc)
        throws IndexException
    {
        try
        {
            IndexService indexService = Execution.context().index();
            QueryTransformer normalizer = indexService.normalizer();
            Language language = null;
            // The first sentence's language wins when sentences are given. Otherwise the execution
            // context's language is used, so a null or empty array still yields a language.
            if (sent != null && sent.length > 0)
                language = sent[0].language();
            else
                language = Execution.context().language();
            IMLExpression parsedQuery = IMLExpression.fromString(iml, language);
            // The normalizer gets a parse of its own, so the expression shown on the Query tab and
            // the one passed to transform are separate objects.
            IMLExpression normalizedQuery = normalizer.transform(IMLExpression.fromString(iml, language), language, index); 
            displayQuery(parsedQuery, normalizedQuery);
            // The unscored run takes the raw IML string, not the normalized expression.
            IndexQueryResult rawResult = indexService.evaluateUnscored(iml, index, language);
            // Must run before the scored display: it stores sent in lastSent before selecting row
            // 0, so the selection listener already sees the new sentences.
            displayResult(rawResult, sent);
            ScoringQuery scoringQuery = null;
            // With maxResults of 50 the overload taking both limits is used. With 0 or a negative
            // value, only maxResultsPerDoc is passed.
            if(maxResults > 0)
            {
            	scoringQuery = indexService.evaluate(iml, index, language, maxResults, maxResultsPerDoc);
            }
            else
            {
            	scoringQuery = indexService.evaluate(maxResultsPerDoc, iml, index, language);
            }
            displayResult(scoringQuery, sent);
            tabbedPane.setEnabled(true);
        }
        catch (IMLParseException e)
        {
            clear();
            throw new IndexException(e);
        }
        catch (IndexException e)
        {
            clear();
            throw e;
        }
    }

    /**
     * Fills the Query and Normalized Query tabs with text, tree and hashCode. A null normalized
     * query shows "[null]" and hashcode 0, and its tree model is still built from the null. Each
     * tree gets a fresh renderer after its model is set, then is revalidated and fully expanded.
     */
    private void displayQuery(IMLExpression query, IMLExpression normalizedQuery)
    {
        queryText.setText(query.toString());
        queryTree.setModel(new IMLQueryTreeTableModel(query));
        queryTree.getTree().setCellRenderer(new IMLQueryTreeCellRenderer());
        queryTree.revalidate();
        queryTree.expandAll();
        imlHashcode.setText(Integer.toString(query.hashCode()));
        normalizedHashcode.setText(Integer.toString(normalizedQuery == null ? 0 : normalizedQuery.hashCode()));
        normalizedQueryText.setText(normalizedQuery == null ? "[null]" : normalizedQuery.toString());
        normalizedQueryTree.setModel(new IMLQueryTreeTableModel(normalizedQuery));
        normalizedQueryTree.getTree().setCellRenderer(new IMLQueryTreeCellRenderer());
        normalizedQueryTree.revalidate();
        normalizedQueryTree.expandAll();
    }

    /**
     * Stores the sentences, shows the matched document count, installs the raw table model and
     * selects the first row. That selection fires the listener, so the detail table fills without
     * a click.
     */
    private void displayResult(IndexQueryResult result, Sentence[] sent)
    {
        lastSent = sent;
        MatchLite data = result.getData();
        int docCount = data.getDocumentCount();
        // Picks singular or plural: 1 gives "1 document matched." and 0 gives "0 documents
        // matched."
        if (docCount == 1)
            documentCount.setText(docCount + " document matched.");
        else
            documentCount.setText(docCount + " documents matched.");
        rawResultTable.setModel(new IndexEntryTableModel(data));
        rawResultTable.getSelectionModel().setSelectionInterval(0, 0);
        rawResultTable.revalidate();
    }

    /**
     * Wraps the scored results in a TableSorter so the scope table can be sorted by column, and
     * labels it with the row count. An IndexException from building the model is printed to
     * standard error and not rethrown. evaluate then still enables the tabs, and the scope table
     * keeps whatever model it had before.
     */
    private void displayResult(ScoringQuery result, Sentence[] sent)
    {
        try
        {
            ScoringResultTableModel model = new ScoringResultTableModel(result);
            scoredResultTable.setModel(new TableSorter(model));
            // Count wording follows the unsorted model's row count: 1 gives "1 result.", any other
            // number gives "results.".
            if (model.getRowCount() == 1)
                scopeCount.setText(model.getRowCount() + " result.");
            else
                scopeCount.setText(model.getRowCount() + " results.");
            scoredResultTable.revalidate();
        }
        catch (IndexException e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Builds the widget tree. The Results tab is a vertical split with scope results on top and,
     * below it, a grid with raw results and details side by side, each with its count label
     * underneath. The Query and Normalized Query tabs each stack a text area over a tree, with a
     * hashcode label and value. The tables start with a one-cell model that clear or evaluate
     * replaces.
     */
    private void initComponents()
    {
        tabbedPane = new JTabbedPane();
        resultsTab = new JPanel();
        resultsSplitPane = new JSplitPane();
        scopeResultsPanel = new JPanel();
        scopeResultsHeader = new JPanel();
        scopeResultsLabel = new JLabel();
        scopeCount = new JLabel();
        scoredResultScroller = new JScrollPane();
        scoredResultTable = new JTableEx();
        rawResultsPanel = new JPanel();
        rawResultsGrid = new JPanel();
        rawResultScroller = new JScrollPane();
        rawResultTable = new JTableEx();
        rawResultLabel = new JLabel();
        resultDetailScroller = new JScrollPane();
        resultDetailTable = new JTableEx();
        detailsLabel = new JLabel();
        documentCount = new JLabel();
        offsetCount = new JLabel();
        queryTab = new JPanel();
        queryTreeScroller = new JScrollPane();
        queryTextScroller = new JScrollPane();
        queryText = new JTextArea();
        imlHashcodeLabel = new JLabel();
        imlHashcode = new JLabel();
        normalizedQueryTab = new JPanel();
        normalizedQueryTreeScroller = new JScrollPane();
        normalizedQueryTextScroller = new JScrollPane();
        normalizedQueryText = new JTextArea();
        normalizedHashcodeLabel = new JLabel();
        normalizedHashcode = new JLabel();
        setLayout(new BorderLayout());
        resultsTab.setLayout(new BorderLayout());
        resultsTab.setBorder(new EmptyBorder(new Insets(4, 4, 4, 4)));
        resultsSplitPane.setBorder(null);
        // The divider starts 100 pixels from the top, giving most of the height to the raw and
        // detail grid.
        resultsSplitPane.setDividerLocation(100);
        resultsSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        scopeResultsPanel.setLayout(new BorderLayout());
        scopeResultsHeader.setLayout(new FlowLayout(FlowLayout.LEFT));
        scopeResultsLabel.setText("Scope Results");
        scopeResultsHeader.add(scopeResultsLabel);
        scopeCount.setFont(new Font("Dialog", Font.PLAIN, 11));
        scopeResultsHeader.add(scopeCount);
        scopeResultsPanel.add(scopeResultsHeader, BorderLayout.NORTH);
        scoredResultScroller.setFont(new Font("Dialog", Font.PLAIN, 11));
        scoredResultTable.setModel(new DefaultTableModel(new Object [][] {{null}}, new String [] {"Title 1"}));
        scoredResultTable.setFont(new Font("Dialog", Font.PLAIN, 11));
        scoredResultScroller.setViewportView(scoredResultTable);
        scopeResultsPanel.add(scoredResultScroller, BorderLayout.CENTER);
        resultsSplitPane.setTopComponent(scopeResultsPanel);
        rawResultsPanel.setLayout(new BorderLayout());
        rawResultsGrid.setLayout(new GridBagLayout());
        rawResultScroller.setFont(new Font("Dialog", Font.PLAIN, 11));
        rawResultTable.setModel(new DefaultTableModel(new Object [][] {{null}}, new String [] {"Title 1"}));
        rawResultTable.setFont(new Font("Dialog", Font.PLAIN, 11));
        rawResultScroller.setViewportView(rawResultTable);
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // Both halves get weightx 0.5 so extra width is split evenly between the raw and detail
        // tables. weighty 1.0 gives row 1 all extra height, so the count labels in row 2 keep
        // their preferred height.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        rawResultsGrid.add(rawResultScroller, gridBagConstraints);
        rawResultLabel.setText("Raw Result");
        gridBagConstraints = new GridBagConstraints();
        // Added with default relative constraints, so the label's position in the grid comes from
        // its order of addition.
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        rawResultsGrid.add(rawResultLabel, gridBagConstraints);
        resultDetailScroller.setFont(new Font("Dialog", Font.PLAIN, 11));
        resultDetailTable.setModel(new DefaultTableModel(new Object [][] {{null}}, new String [] {"Title 1"}));
        resultDetailTable.setFont(new Font("Dialog", Font.PLAIN, 11));
        resultDetailScroller.setViewportView(resultDetailTable);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        rawResultsGrid.add(resultDetailScroller, gridBagConstraints);
        detailsLabel.setText("Details");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        rawResultsGrid.add(detailsLabel, gridBagConstraints);
        documentCount.setFont(new Font("Dialog", Font.PLAIN, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 0, 0, 2);
        rawResultsGrid.add(documentCount, gridBagConstraints);
        offsetCount.setFont(new Font("Dialog", Font.PLAIN, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 2, 0, 0);
        rawResultsGrid.add(offsetCount, gridBagConstraints);
        rawResultsPanel.add(rawResultsGrid, BorderLayout.CENTER);
        resultsSplitPane.setBottomComponent(rawResultsPanel);
        resultsTab.add(resultsSplitPane, BorderLayout.CENTER);
        tabbedPane.addTab("Results", resultsTab);
        queryTab.setLayout(new GridBagLayout());
        queryTab.setBorder(new EmptyBorder(new Insets(4, 4, 4, 4)));
        // The scrollbar is always shown, so expanding or collapsing the tree does not change the
        // viewport width.
        queryTreeScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Extra height is split 0.8 to 0.2 between the tree in row 3 and the text in row 2, so the
        // tree gets four times the text's share.
        gridBagConstraints.weighty = 0.8;
        queryTab.add(queryTreeScroller, gridBagConstraints);
        queryText.setLineWrap(true);
        queryText.setMargin(new Insets(2, 2, 2, 2));
        queryTextScroller.setViewportView(queryText);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.2;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        queryTab.add(queryTextScroller, gridBagConstraints);
        imlHashcodeLabel.setText("Hashcode");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        queryTab.add(imlHashcodeLabel, gridBagConstraints);
        imlHashcode.setFont(new Font("Dialog", Font.PLAIN, 11));
        // displayQuery overwrites this label with the parsed query's hashCode.
        imlHashcode.setText("10297190271");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        queryTab.add(imlHashcode, gridBagConstraints);
        tabbedPane.addTab("Query", queryTab);
        normalizedQueryTab.setLayout(new GridBagLayout());
        normalizedQueryTab.setBorder(new EmptyBorder(new Insets(4, 4, 4, 4)));
        normalizedQueryTreeScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Unlike the Query tab's tree, this tree scroller also takes weightx 1.0. Both trees still
        // fill their width through the text scroller above them in the same columns.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.8;
        normalizedQueryTab.add(normalizedQueryTreeScroller, gridBagConstraints);
        normalizedQueryText.setLineWrap(true);
        normalizedQueryText.setMargin(new Insets(2, 2, 2, 2));
        normalizedQueryTextScroller.setViewportView(normalizedQueryText);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.2;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        normalizedQueryTab.add(normalizedQueryTextScroller, gridBagConstraints);
        normalizedHashcodeLabel.setText("Hashcode");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        normalizedQueryTab.add(normalizedHashcodeLabel, gridBagConstraints);
        normalizedHashcode.setFont(new Font("Dialog", Font.PLAIN, 11));
        // displayQuery overwrites this label with the normalized query's hashCode, or 0 when
        // normalization returned null.
        normalizedHashcode.setText("10297190271");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        normalizedQueryTab.add(normalizedHashcode, gridBagConstraints);
        tabbedPane.addTab("Normalized Query", normalizedQueryTab);
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * These widgets are assigned only in initComponents. The tables and labels are later rewritten
     * by clear, the display methods and the selection listener.
     */
    private JTabbedPane tabbedPane;
    private JPanel resultsTab;
    private JSplitPane resultsSplitPane;
    private JPanel scopeResultsPanel;
    private JPanel scopeResultsHeader;
    private JLabel scopeResultsLabel;
    private JLabel scopeCount;
    private JScrollPane scoredResultScroller;
    private JTableEx scoredResultTable;
    private JPanel rawResultsPanel;
    private JPanel rawResultsGrid;
    private JScrollPane rawResultScroller;
    private JTableEx rawResultTable;
    private JLabel rawResultLabel;
    private JScrollPane resultDetailScroller;
    private JTableEx resultDetailTable;
    private JLabel detailsLabel;
    private JLabel documentCount;
    private JLabel offsetCount;
    private JPanel queryTab;
    private JScrollPane queryTreeScroller;
    private JScrollPane queryTextScroller;
    private JTextArea queryText;
    private JLabel imlHashcodeLabel;
    private JLabel imlHashcode;
    private JPanel normalizedQueryTab;
    private JScrollPane normalizedQueryTreeScroller;
    private JScrollPane normalizedQueryTextScroller;
    private JTextArea normalizedQueryText;
    private JLabel normalizedHashcodeLabel;
    private JLabel normalizedHashcode;
}
