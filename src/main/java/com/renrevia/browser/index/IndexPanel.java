/*
 * Shows one index namespace as a three-level drill-down. At the top is a sortable table of its
 * entries. Below it are the documents of the selected entry and the ranges of the selected
 * document, with the text of the selected range in a text area. Selection listeners added in
 * postInitComponents chain the tables: choosing a row rebuilds the next table's model, and
 * clearing a selection empties it. setNamespace feeds the top table, and setSentences supplies
 * per-document sentences used when the range table is built. initComponents must run before
 * postInitComponents, because the listeners are attached to the tables it creates.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.JumpToDocumentPopup;
import com.renrevia.browser.models.index.IndexEntryTableModel;
import com.renrevia.browser.models.index.IndexNamespaceTableCellRenderer;
import com.renrevia.browser.models.index.IndexNamespaceTableModel;
import com.renrevia.browser.models.index.RangeSetTableModel;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.IndexEntry;
import com.renrevia.retrieve.index.IndexNamespace;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.swingx.table.TableUtils;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Display the contents of an IndexNamespace.
 */
public class IndexPanel
  extends JPanel
{
  private static final long serialVersionUID = 8100L;

  static
  {
    String id = "$Id: IndexPanel.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
  }
  
  /**
   * Builds the widgets and wires the selection chain. It then calls setNamespace(null) so the top
   * table starts with the empty model rather than the one-row placeholder from initComponents.
   */
  public IndexPanel()
  {
    initComponents();
    postInitComponents();
    setNamespace(null);
  }

  /**
   * Namespace currently shown, returned by getNamespace; null when nothing is shown.
   */
  private IndexNamespace ns;
  
  /**
   * Sentences indexed by document ID. When non-null, each range table is built from sent[docID];
   * otherwise it is built from the raw unique ID.
   */
  private Sentence[] sent;
  /**
   * Mouse listener returned by JumpToDocumentPopup for column 0 of the entry table, kept so it can
   * be detached later; null once detached.
   */
  private MouseListener ml;
  
  /**
   * Replaces the sentence array and detaches the document popup listener from the entry table. ml
   * is set to null after removal and only postInitComponents assigns it, so only the first call
   * removes anything; later calls just swap the array. Passing null makes later range tables fall
   * back to the unique ID.
   */
  public void setSentences(Sentence[] s)
  {
    this.sent = s;
    
    if (this.ml != null)
    {
      entryTable.removeMouseListener(this.ml);
      this.ml = null;
    }
  }
  
  private void postInitComponents()
  {
    // Overrides the 300 set in initComponents, leaving the entries table 140 pixels above the
    // divider.
    dataSplitPane.setDividerLocation(140);
    
    // Any exception while wiring is printed and construction continues. The panel is then left
    // with only the listeners attached before the failure.
    try
    {
      dataTable.getSelectionModel()
          .addListSelectionListener(
            new ListSelectionListener()
            {
              public void valueChanged(ListSelectionEvent e)
              {
                // Events fired while the user is still dragging are ignored; only the settled
                // selection is acted on.
                if (e.getValueIsAdjusting()) return;
                
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                
                // Only the first selected row is used. -1 means the selection was cleared, so the
                // documents table is emptied and given the shared empty model.
                int index = lsm.getMinSelectionIndex();
                if (index < 0)
                {
                  entryTable.clearSelection();
                  entryTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
                  return;
                }
                
                // The value at column -1 is cast to IndexEntry, so the namespace model must answer
                // that column with the row's whole entry.
                IndexEntry entry = (IndexEntry)dataTable.getModel().getValueAt(index, -1);
                
                // Only building and installing the new model is guarded. On failure the stack
                // trace is printed and the documents table keeps its previous model.
                try
                {
                  entryTable.setModel(new TableSorter(new IndexEntryTableModel(entry.getData())));
                }
                catch (Exception ex)
                {
                  ex.printStackTrace(System.err);
                }
              }
            }
          );
      
      entryTable.getSelectionModel()
        .addListSelectionListener(
          new ListSelectionListener()
          {
            public void valueChanged(ListSelectionEvent e)
            {
              if (e.getValueIsAdjusting()) return;
              
              ListSelectionModel lsm = (ListSelectionModel)e.getSource();
              
              int index = lsm.getMinSelectionIndex();
              if (index < 0)
              {
                rangeSetTable.clearSelection();
                rangeSetTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
                return;
              }

              // Column 0 holds the document's unique ID. The casts below expect the
              // TableSorter-wrapped IndexEntryTableModel installed by the entries-table listener.
              TableModel model = entryTable.getModel();
              int uniqueID = (Integer)model.getValueAt(index, 0);
              
              MatchLite entry = ((IndexEntryTableModel)((TableSorter)model).getModel()).getEntry();
              // Fetches the ranges the match has within that one document.
              RangeSetLite data = entry.getRangeSetByDocument(uniqueID);
              
              // With sentences, the unique ID is turned into a document ID that indexes sent, so
              // the array must cover every document ID that can appear. Without sentences, the
              // model gets the unique ID itself.
              if (sent != null)
              {
                int docID = ContentStoreHelper.getUniqueIdDocument(uniqueID);
                rangeSetTable.setModel(new RangeSetTableModel(data, sent[docID]));
              }
              else
              {
                rangeSetTable.setModel(new RangeSetTableModel(data, uniqueID));
              }
              
              // The range table has auto-resize off, so the excerpt column (index 2) is given 300
              // pixels each time a new model is installed.
              rangeSetTable.setColumnWidth(2, 300);
              rangeSetTable.invalidate();
            }
          }
        );
      
      this.rangeSetTable.getSelectionModel()
        .addListSelectionListener(
          new ListSelectionListener()
          {
            public void valueChanged(ListSelectionEvent e)
            {
              if (e.getValueIsAdjusting()) return;
              
              ListSelectionModel lsm = (ListSelectionModel)e.getSource();
              
              // A cleared selection blanks the excerpt. Otherwise the String in column 2 of the
              // selected range row is copied into the text area.
              int index = lsm.getMinSelectionIndex();
              if (index < 0)
              {
                excerptText.setText("");
              }
              else
              {
                TableModel model = rangeSetTable.getModel();
                
                String excerpt = (String)model.getValueAt(index, 2);
                excerptText.setText(excerpt);
              } 
            }
          }
        );
      
      // Attaches the jump-to-document popup to the documents table, keyed on column 0, the unique
      // ID. The returned listener is kept in ml so setSentences can remove it.
      this.ml = JumpToDocumentPopup.addMouseListener(this.entryTable, 0);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Clearing the top table's selection fires its listener with index -1, which empties the
   * documents table. If nothing was selected, no event fires and the lower tables stay as they
   * are.
   */
  public void clearSelection()
  {
    dataTable.getSelectionModel().clearSelection();
    dataTable.invalidate();
  }

  /**
   * Clears the selection first so the lower tables are emptied before the top model is replaced. A
   * null namespace shows the empty model and a blank heading. Otherwise the namespace is wrapped
   * in a sorter, Long columns get the namespace cell renderer, and the heading reads collection
   * name, " / ", then namespace name.
   */
  public void setNamespace(IndexNamespace ns)
  {
    clearSelection();
    this.ns = ns;
    
    if (ns == null)
    {
      dataTable.setModel(TableUtils.EMPTY_TABLE_MODEL);
      namespaceURL.setText("");
    }
    else
    {
      TableModel dataModel = new IndexNamespaceTableModel(ns);
      TableSorter sorter = new TableSorter(dataModel);
      dataTable.setModel(sorter);
      
      dataTable.setDefaultRenderer(Long.class, new IndexNamespaceTableCellRenderer());
      
      namespaceURL.setText(ns.getIndex().getCollectionName() + " / " + ns.getName().getName());
      // Set after the new model is installed so that the 160-pixel width applies to the new column
      // 0.
      dataTable.setColumnWidth(0, 160);
    }
    dataTable.invalidate();
  }
  
  public IndexNamespace getNamespace()
  {
    return this.ns;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // GUI Builder component declarations
  //////////////////////////////////////////////////////////////////////////////

  private JPanel jPanel3;

  private JPanel dataPanel;

  private JSplitPane dataSplitPane;

  private JScrollPane dataScroller;

  /**
   * Top table listing the namespace's entries; its selection drives entryTable.
   */
  private JTableEx dataTable;

  private JPanel entryPanel;

  private JPanel documentsPanel;

  private JPanel documentsHeader;

  private JLabel documentsTitle;

  private JLabel entryLabel;

  private JScrollPane entryScroller;

  /**
   * Documents of the selected entry, with the unique ID in column 0; its selection drives
   * rangeSetTable.
   */
  private JTableEx entryTable;

  private JPanel entryDetailsPanel;

  private JPanel entryDetailsHeader;

  private JLabel entryDetailsTitle;

  private JLabel entryLabel1;

  private JPanel entryDetailsBody;

  private JScrollPane excerptScroller;

  private JTextArea excerptText;

  private JScrollPane rangeSetScroller;

  /**
   * Ranges of the selected document with the excerpt text in column 2; its selection fills
   * excerptText.
   */
  private JTableEx rangeSetTable;

  private JLabel excerptTitle;

  private JPanel namespacePanel;

  /**
   * Heading with collection and namespace names, written by setNamespace.
   */
  private JLabel namespaceURL;
  
  //////////////////////////////////////////////////////////////////////////////
  // GUI Builder Code
  //////////////////////////////////////////////////////////////////////////////

  private void initComponents()
  {
    GridBagConstraints gridBagConstraints;

    jPanel3 = new JPanel();
    dataPanel = new JPanel();
    dataSplitPane = new JSplitPane();
    dataScroller = new JScrollPane();
    dataTable = new JTableEx();
    entryPanel = new JPanel();
    documentsPanel = new JPanel();
    documentsHeader = new JPanel();
    documentsTitle = new JLabel();
    entryLabel = new JLabel();
    entryScroller = new JScrollPane();
    entryTable = new JTableEx();
    entryDetailsPanel = new JPanel();
    entryDetailsHeader = new JPanel();
    entryDetailsTitle = new JLabel();
    entryLabel1 = new JLabel();
    entryDetailsBody = new JPanel();
    excerptScroller = new JScrollPane();
    excerptText = new JTextArea();
    rangeSetScroller = new JScrollPane();
    rangeSetTable = new JTableEx();
    excerptTitle = new JLabel();
    namespacePanel = new JPanel();
    namespaceURL = new JLabel();
    
    setLayout(new BorderLayout());
    
    dataPanel.setLayout(new BorderLayout());
    
    dataSplitPane.setBorder(null);
    dataSplitPane.setDividerLocation(300);
    // Vertical split: the entries table goes on top, and setRightComponent later places entryPanel
    // underneath.
    dataSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    dataScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    // Six-column placeholder shown only until setNamespace installs a real model; every cell is
    // read-only.
    dataTable.setModel(
      new DefaultTableModel(
        new Object [][]
        {
          {null, null, null, null, null, null}
        },
        new String []
        {
          "Token", "Type", "DocCount", "OffsetCount", "Data Size", "Data"
        }
      )
      {
        private static final long serialVersionUID = 8100L;
        
        boolean[] canEdit = new boolean []
        {
          false, false, false, false, false, false
        };
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
          return canEdit [columnIndex];
        }
      }
    );
    dataScroller.setViewportView(dataTable);
    
    dataSplitPane.setTopComponent(dataScroller);
    
    entryPanel.setLayout(new GridBagLayout());
    
    documentsPanel.setLayout(new BorderLayout());
    
    documentsHeader.setLayout(new FlowLayout(FlowLayout.LEFT));
    
    documentsTitle.setFont(new Font("Dialog", Font.BOLD, 11));
    documentsTitle.setForeground(new Color(102, 102, 102));
    documentsTitle.setText("Documents");
    documentsHeader.add(documentsTitle);
    
    entryLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
    documentsHeader.add(entryLabel);
    
    documentsPanel.add(documentsHeader, BorderLayout.NORTH);
    
    entryScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    entryScroller.setFont(new Font("Dialog", Font.PLAIN, 11));
    entryTable.setModel(
      new DefaultTableModel(
        new Object [][]
        {
          {null, null, null}
        },
        new String []
        {
          "UniqueID", "CollectionID", "DocID"
        }
      )
    );
    entryTable.setFont(new Font("Dialog", Font.PLAIN, 11));
    entryScroller.setViewportView(entryTable);
    
    documentsPanel.add(entryScroller, BorderLayout.CENTER);
    
    // The documents and entry-details panels share entryPanel's width equally (weightx 0.5 each),
    // with a 2-pixel gap from their facing insets.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 2);
    entryPanel.add(documentsPanel, gridBagConstraints);
    
    entryDetailsPanel.setLayout(new BorderLayout());
    
    entryDetailsHeader.setLayout(new FlowLayout(FlowLayout.LEFT));
    
    entryDetailsTitle.setFont(new Font("Dialog", Font.BOLD, 11));
    entryDetailsTitle.setForeground(new Color(102, 102, 102));
    entryDetailsTitle.setText("Entry Details");
    entryDetailsHeader.add(entryDetailsTitle);
    
    entryLabel1.setFont(new Font("Dialog", Font.PLAIN, 11));
    entryDetailsHeader.add(entryLabel1);
    
    entryDetailsPanel.add(entryDetailsHeader, BorderLayout.NORTH);
    
    // In this grid the range table takes row 0 with 70% of the spare height, the Excerpt title
    // takes row 1, and the excerpt text takes row 2 with the remaining 30%.
    entryDetailsBody.setLayout(new GridBagLayout());
    
    excerptScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    excerptText.setFont(new Font("Dialog", Font.PLAIN, 11));
    // Long excerpts wrap to the viewport width instead of running off to the right.
    excerptText.setLineWrap(true);
    excerptText.setMargin(new Insets(2, 2, 2, 2));
    excerptScroller.setViewportView(excerptText);
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0.3;
    gridBagConstraints.insets = new Insets(4, 0, 0, 0);
    entryDetailsBody.add(excerptScroller, gridBagConstraints);
    
    rangeSetScroller.setBorder(new EmptyBorder(new Insets(4, 0, 0, 0)));
    rangeSetScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    rangeSetScroller.setFont(new Font("Dialog", Font.PLAIN, 11));
    rangeSetTable.setModel(
      new DefaultTableModel(
        new Object [][]
        {
          {null, null, null}
        },
        new String []
        {
          "Start", "End", "Excerpt"
        }
      )
    );
    // Auto-resize is off so the range table scrolls sideways instead of squeezing its wide excerpt
    // column.
    rangeSetTable.setAutoResizeMode(JTableEx.AUTO_RESIZE_OFF);
    rangeSetTable.setFont(new Font("Dialog", Font.PLAIN, 11));
    
    rangeSetScroller.setViewportView(rangeSetTable);
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 0.7;
    gridBagConstraints.insets = new Insets(0, 0, 4, 0);
    entryDetailsBody.add(rangeSetScroller, gridBagConstraints);
    
    excerptTitle.setFont(new Font("Dialog", Font.BOLD, 11));
    excerptTitle.setForeground(new Color(102, 102, 102));
    excerptTitle.setText("Excerpt");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    entryDetailsBody.add(excerptTitle, gridBagConstraints);
    
    entryDetailsPanel.add(entryDetailsBody, BorderLayout.CENTER);
    
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 2, 0, 0);
    entryPanel.add(entryDetailsPanel, gridBagConstraints);
    
    // On a vertical split the right component is the bottom one, so entryPanel sits under the
    // entries table.
    dataSplitPane.setRightComponent(entryPanel);
    
    dataPanel.add(dataSplitPane, BorderLayout.CENTER);
    
    add(dataPanel, BorderLayout.CENTER);
    
    namespacePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
    
    namespaceURL.setFont(new Font("Dialog", Font.BOLD, 14));
    namespaceURL.setForeground(new Color(102, 102, 102));
    // Placeholder text, overwritten when the constructor calls setNamespace.
    namespaceURL.setText("Index Namespace URL");
    namespacePanel.add(namespaceURL);
    
    add(namespacePanel, BorderLayout.NORTH);
  }

}
